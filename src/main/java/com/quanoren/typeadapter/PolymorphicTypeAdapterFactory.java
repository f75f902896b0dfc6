package com.quanoren.typeadapter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;

public class PolymorphicTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        PolymorphicBase rootAnnotation = typeToken.getRawType().getAnnotation(PolymorphicBase.class);
        // Only types carrying PolymorphicBase get this adapter; its subtypes list is the full set
        // that can be read back. nullSafe() writes and reads a null value as a JSON null.
        if (rootAnnotation != null) {
            return new PolymorphicTypeAdapter<T>(gson, rootAnnotation.subtypes()).nullSafe();
        }
        /* Return null to use usual Gson adapter */
        return null;
    }

    /**
     * Type adapter that writes the type of an object as a primitive name and a sub-tree,
     * reads back the tree and re-instantiates the type.
     */
    protected class PolymorphicTypeAdapter<T> extends TypeAdapter<T> {

        private final Gson gson;
        private final Class<?>[] subtypes;

        public PolymorphicTypeAdapter(Gson gson, Class<?>[] subtypes) {
            this.gson = gson;
            this.subtypes = subtypes;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.beginObject();
            // Never null here (nullSafe() handles that), since its runtime class supplies the name.
            Class<?> type = value.getClass();
            // The name goes first because reading matches it against subtypes before picking an
            // adapter.
            out.name(typeNameOf(type));
            adapterFor(type).write(out, value);
            out.endObject();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T read(JsonReader in) throws IOException {
            T result = null;
            in.beginObject();
            String className = in.nextName();
            // First match wins, so subtypes sharing a TypeName or simple name are resolved by list
            // order.
            for (Class<?> subType : subtypes) {
                if (className.equals(typeNameOf(subType))) {
                    result = (T) adapterFor(subType).read(in);
                    break;
                }
            }
            // An unknown name, or a matching adapter that returns null, ends with this error.
            if (result == null) {
                throw new JsonParseException("Could not find class with name " + className + " in references " + Arrays.toString(subtypes));
            }
            in.endObject();
            return result;
        }

        @SuppressWarnings("unchecked")
        private TypeAdapter<T> adapterFor(Class<?> type) {
            return (TypeAdapter<T>) gson.getDelegateAdapter(PolymorphicTypeAdapterFactory.this, TypeToken.get(type));
        }

        /**
         * Writer and reader both use this, so renaming a class without TypeName breaks data
         * already written.
         */
        private String typeNameOf(Class<?> type) {
            TypeName annotation = type.getAnnotation(TypeName.class);
            return annotation != null ? annotation.value() : type.getSimpleName();
        }
    }
}
