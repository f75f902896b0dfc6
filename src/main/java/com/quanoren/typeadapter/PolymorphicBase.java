/*
 * Runtime-visible annotation on a base type whose subtypes element lists the concrete classes that
 * can be read back.
 */
package com.quanoren.typeadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a base type whose values are written with their type name, and lists the subtypes that
 * can be read back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolymorphicBase {
    Class<?>[] subtypes();
}
