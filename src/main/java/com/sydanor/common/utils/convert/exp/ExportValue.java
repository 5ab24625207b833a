/*
 * A runtime-retained annotation for a field or method, with an optional name that defaults to the
 * empty string.
 */
package com.sydanor.common.utils.convert.exp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导出属性: BeanConvert 以属性名(或 name 指定)导出该属性/方法的值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ExportValue {
	String name() default "";
}
