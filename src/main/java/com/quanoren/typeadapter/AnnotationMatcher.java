/*
 * A Gson exclusion strategy that drops each field carrying Polymorphic and each class annotated
 * with it, for both serialization and deserialization when registered through
 * setExclusionStrategies.
 */
package com.quanoren.typeadapter;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Matches fields and classes marked with {@link Polymorphic}.
 */
public class AnnotationMatcher implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes attrs) {
        return attrs.getAnnotation(Polymorphic.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return clazz.isAnnotationPresent(Polymorphic.class);
    }
}
