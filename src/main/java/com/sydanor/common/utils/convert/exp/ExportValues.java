/*
 * A runtime-retained class annotation listing names; being @Inherited, a subclass without its own
 * annotation reports its superclass's.
 */
package com.sydanor.common.utils.convert.exp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在类上声明需要导出的 public 属性名, 子类继承该声明
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportValues {
	String[] names();
}
