package com.quanoren.typeadapter;

import com.a.b.f;
import com.a.b.p;
import com.a.b.w;
import com.a.b.x;

import java.io.IOException;
import java.util.Arrays;

public class PolymorphicTypeAdapterFactory implements x {

    @Override
    public <T> w<T> a(f gson, com.a.b.c.a_2<T> typeToken) {
        PolymorphicBase rootAnnotation = typeToken.a().getAnnotation(PolymorphicBase.class);
        // Only types carrying PolymorphicBase get this adapter; its subtypes list is the full set
        // that can be read back.
        if (rootAnnotation != null) {
            return new PolymorphicTypeAdapter<T>(gson, rootAnnotation.subtypes());
        }
        /* Return null to use usual Gson adapter */
        return null;
    }

    /**
     * Type adapter that writes the type of an object as a primitive name and a sub-tree,
     * reads back the tree and re-instantiates the type.
     */
    protected class PolymorphicTypeAdapter<T> extends w<T> {

        private final f gson;
        private final Class<?>[] subtypes;

        public PolymorphicTypeAdapter(f gson, Class<?>[] subtypes) {
            this.gson = gson;
            this.subtypes = subtypes;
        }

        @Override
        public void a(com.a.b.d.c out, T value) throws IOException {
            out.d();
            // The value must not be null, since its runtime class supplies the written name.
            Class<?> type = value.getClass();
            // The name goes first because reading matches it against subtypes before picking an
            // adapter.
            out.a(typeNameOf(type));
            adapterFor(type).a(out, value);
            out.e();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T b(com.a.b.d.a_2 in) {
            T result = null;
            in.c();
            String className = in.g();
            // First match wins, so subtypes sharing a TypeName or simple name are resolved by list
            // order.
            for (Class<?> subType : subtypes) {
                if (className.equals(typeNameOf(subType))) {
                    result = (T) adapterFor(subType).b(in);
                    break;
                }
            }
            // An unknown name, or a matching adapter that returns null, ends with this error.
            if (result == null) {
                throw new p("Could not find class with name " + className + " in references " + Arrays.toString(subtypes));
            }
            in.d();
            return result;
        }

        private w<T> adapterFor(Class<?> type) {
            return gson.a(PolymorphicTypeAdapterFactory.this, com.a.b.c.a_2.b(type));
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
