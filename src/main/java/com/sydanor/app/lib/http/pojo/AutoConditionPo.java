package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One condition group an automation can watch: from /api/app/mission/device_condition for a device
 * model, or from the weather catalogue. keyName names the group, conditions its choices.
 */
public class AutoConditionPo {
    @JSONField(name = "key_name")
    public String keyName;
    @JSONField(name = "value_type")
    public int valueType;
    @JSONField(name = "conditions")
    public List<Condition> conditions;

    /**
     * One choice: condition is the code sent in the automation (e.g. "_009_gt"); valueType 1 is an
     * enum choice, otherwise a number between min and max in unit.
     */
    public static class Condition {
        @JSONField(name = "key_name")
        public String keyName;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "condition")
        public String condition;
        @JSONField(name = "value_type")
        public int valueType;
        @JSONField(name = "unit")
        public String unit;
        @JSONField(name = "min")
        public int min;
        @JSONField(name = "max")
        public int max;
    }
}
