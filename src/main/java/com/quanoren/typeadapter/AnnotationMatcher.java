package com.quanoren.typeadapter;

import com.a.b.b_2;
import com.a.b.c_2;

/**
 * Matches fields and classes marked with {@link Polymorphic}.
 */
public class AnnotationMatcher implements b_2 {

    /**
     * Matches a field when its attributes carry Polymorphic.
     */
    @Override
    public boolean a(c_2 attrs) {
        return attrs.a(Polymorphic.class) != null;
    }

    @Override
    public boolean a(Class<?> clazz) {
        // A class qualifies only when Polymorphic is present on it.
        return clazz.isAnnotationPresent(Polymorphic.class);
    }
}
