/*
 * Turns a string into the enum constant whose name matches it exactly, and reports both unknown
 * and null names as InvalidValueException with the enum type in the message.
 */
package com.quanoren.formatting;

import com.google.common.base.Splitter;
import com.quanoren.common.exception.InvalidValueException;
import com.quanoren.hashing2.Separators;

/**
 * Helper functions for loading enums.
 */
public class EnumValues {
    private static final Splitter commaSplitter = Separators.getTrimmedComma();

    public static <E extends Enum<E>> E parseEnum(Class<E> enumType, String name) throws InvalidValueException {
        try {
            // Null is routed into the same catch block as an unknown name.
            if (name == null) {
                throw new IllegalArgumentException();
            }
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException("Not a valid enum name " + name + " for type " + enumType, e);
        }
    }
}
