/*
 * A class-level, runtime-retained list of names; being @Inherited, a subclass without its own
 * annotation sees its superclass's through getAnnotation.
 */
package com.sydanor.common.utils.convert.imp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在类上声明需要导入的属性名(在本身以及父类中查找), 子类继承该声明
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ImportValues {
	String[] names();
}
