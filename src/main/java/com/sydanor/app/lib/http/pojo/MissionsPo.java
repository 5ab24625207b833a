/*
 * Models an automation mission as fastjson reads it under the annotated keys: its ids, name,
 * on/off switch, fullfill value, timezone, icon, conditions, directions, and loop or one-shot
 * timers. Writing back does not reuse those mappings. Instead, getToServerUpdateMission assembles
 * a JSONObject by hand from the mission fields and from each item's getToServerCondition or
 * getToServerDirection, so only the keys listed there reach the server. getCreateAutoInitData
 * gives a blank mission with empty, non-null condition and direction lists for building a new one.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class MissionsPo {
    @JSONField(name = "mission_id")
    private int missionId;
    @JSONField(name = "name")
    private String name;
    /**
     * id and mission_id are distinct keys held separately; only mission_id is sent by
     * getToServerUpdateMission.
     */
    @JSONField(name = "id")
    private int id;
    /**
     * The JSON key "switch" is a Java keyword, so it lands in a field named enable;
     * getToServerUpdateMission writes it back under "switch".
     */
    @JSONField(name = "switch")
    private int enable;
    @JSONField(name = "fullfill")
    private int fullfill;
    /**
     * Public and also behind accessors; it is not part of the update body built below.
     */
    @JSONField(name = "timezone")
    public String timezone;

    @JSONField(name = "icon_code")
    private String iconCode;

    @JSONField(name = "conditions")
    private List<ConditionsItem> conditions;

    @JSONField(name = "directions")
    private List<DirectionsItem> directions;

    /**
     * Both timer lists are read from JSON but left out of getToServerUpdateMission. They stay null
     * on a mission made by getCreateAutoInitData.
     */
    @JSONField(name = "loop_timer_conditions")
    public List<LoopTimezoneItem> loopTimers;

    @JSONField(name = "once_timer_conditions")
    public List<Integer> onceTimer;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setDirections(List<DirectionsItem> directions) {
        this.directions = directions;
    }

    public List<DirectionsItem> getDirections() {
        return directions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public int getMissionId() {
        return missionId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setIconCode(String iconCode) {
        this.iconCode = iconCode;
    }

    public String getIconCode() {
        return iconCode;
    }

    public void setFullfill(int fullfill) {
        this.fullfill = fullfill;
    }

    public int getFullfill() {
        return fullfill;
    }

    public void setConditions(List<ConditionsItem> conditions) {
        this.conditions = conditions;
    }

    public List<ConditionsItem> getConditions() {
        return conditions;
    }

    public List<Integer> getOnceTimer() {
        return onceTimer;
    }

    public void setOnceTimer(List<Integer> onceTimer) {
        this.onceTimer = onceTimer;
    }

    public List<LoopTimezoneItem> getLoopTimers() {
        return loopTimers;
    }

    public void setLoopTimers(List<LoopTimezoneItem> loopTimers) {
        this.loopTimers = loopTimers;
    }


    /**
     * The lists are created empty so callers can add items at once. fullfill is set to 0
     * explicitly, the value an int field already starts with, while name, timezone and the timers
     * stay null.
     */
    public static MissionsPo getCreateAutoInitData() {

        MissionsPo missionsPo = new MissionsPo();
        missionsPo.directions = new ArrayList<>();
        missionsPo.conditions = new ArrayList<>();
        missionsPo.fullfill = 0;
        return missionsPo;
    }


    public static class DirectionsItem {
        /**
         * Not backed by the localId field: it returns hashCode(), which this class does not
         * override, so it is the identity hash. Two items with equal contents get different
         * values, and a copy made by reparsing gets a new one.
         */
        public int getLocalId() {
            return hashCode();
        }

        @JSONField(name = "device_name")
        private String deviceName;

        @JSONField(name = "payload")
        private String payload;

        @JSONField(name = "target_id")
        private String targetId;

        @JSONField(name = "target")
        private int target;


        @JSONField(serialize = false, deserialize = false)
        private int localId;


        /**
         * Only target, target_id and payload go to the server; deviceName is dropped. The
         * annotation keeps fastjson from treating this method as a property.
         */
        @JSONField(serialize = false, deserialize = false)
        public JSONObject getToServerDirection() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("target", target);
            jsonObject.put("target_id", targetId);
            jsonObject.put("payload", payload);
            return jsonObject;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public String getTargetId() {
            return targetId;
        }

        public void setTarget(int target) {
            this.target = target;
        }

        public int getTarget() {
            return target;
        }
    }

    public static class ConditionsItem {


        /**
         * Boxed Integer, so a missing device_model_id stays null rather than 0;
         * getToServerCondition does not send it back.
         */
        public Integer getDeviceModelId() {
            return deviceModelId;
        }

        public void setDeviceModelId(Integer deviceModelId) {
            this.deviceModelId = deviceModelId;
        }

        public int getLocalId() {
            return hashCode();
        }

        @JSONField(name = "city_name")
        private String cityName;

        @JSONField(name = "device_name")
        private String deviceName;

        @JSONField(name = "cnd_name")
        private String cndName;

        @JSONField(name = "unit")
        private String unit;

        @JSONField(name = "cnd_type")
        private int cndType;

        @JSONField(name = "condition")
        private String condition;

        @JSONField(name = "location_id")
        private String locationId;

        @JSONField(name = "device_id")
        private String deviceId;

        @JSONField(name = "value")
        private String value;

        @JSONField(name = "device_model_id")
        private Integer deviceModelId;

        /**
         * Sends cnd_type, location_id, device_id, condition and value. city_name, device_name,
         * cnd_name, unit and device_model_id are only read, never sent.
         */
        @JSONField(serialize = false, deserialize = false)
        public JSONObject getToServerCondition() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cnd_type", cndType);
            jsonObject.put("location_id", locationId);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("condition", condition);
            jsonObject.put("value", value);
            return jsonObject;
        }

        public ConditionsItem() {

        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getCondition() {
            return condition;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getCityName() {
            return cityName;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setCndName(String cndName) {
            this.cndName = cndName;
        }

        public String getCndName() {
            return cndName;
        }

        public void setCndType(int cndType) {
            this.cndType = cndType;
        }

        public int getCndType() {
            return cndType;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public String getLocationId() {
            return locationId;
        }
    }

    /**
     * The annotation keeps this builder out of fastjson's property serialization of the mission.
     */
    @JSONField(deserialize = false, serialize = false)
    public JSONObject getToServerUpdateMission() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mission_id", missionId);
        jsonObject.put("name", name);
        jsonObject.put("switch", enable);
        jsonObject.put("fullfill", fullfill);

        JSONArray conditionsJsonArray = new JSONArray();
        // A null or empty list omits the key entirely instead of sending an empty array. The key
        // is "condition", singular, unlike the "conditions" key it is read from.
        if (conditions != null && conditions.size() > 0) {
            for (int i = 0; i < conditions.size(); i++) {
                conditionsJsonArray.add(conditions.get(i).getToServerCondition());
            }
            jsonObject.put("condition", conditionsJsonArray);
        }

        // The same rule applies to directions: two directions give "direction" as an array of two
        // {target, target_id, payload} objects, and none give no "direction" key at all.
        JSONArray directionsJsonArray = new JSONArray();
        if (directions != null && directions.size() > 0) {
            for (int i = 0; i < directions.size(); i++) {
                directionsJsonArray.add(directions.get(i).getToServerDirection());
            }
            jsonObject.put("direction", directionsJsonArray);
        }
        return jsonObject;
    }


    /**
     * Boxed Integer and a list, so missing keys stay null; the class has no accessors.
     */
    public static class LoopTimezoneItem {
        @JSONField(name = "day_second")
        public Integer daySecond;
        @JSONField(name = "weekday")
        public List<Integer> weekday;
    }





}
