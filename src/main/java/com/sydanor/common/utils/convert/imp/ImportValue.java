/*
 * The import-side counterpart of ExportValue: runtime-retained, placed on fields or methods, with
 * a name defaulting to the empty string.
 */
package com.sydanor.common.utils.convert.imp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导入属性: BeanConvert 把导出方同名(或 name 指定)的值写入该属性/方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ImportValue {
	String name() default "";
}
