package com.quanoren.formatting;

import com.a.b.f;
import com.a.b.g;
import com.quanoren.typeadapter.AnnotationMatcher;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Json serialization and deserialization helper
 */
public class JsonHelper {

    private static final f gson;
    public static final f prettyGson;

    static {
        AnnotationMatcher polymorphicMatcher = new AnnotationMatcher();
        g baseBuilder = new g()
            .a(polymorphicMatcher);

        // Both start from the same builder carrying the polymorphic matcher; gson is built before
        // the further calls made for prettyGson.
        gson = baseBuilder.c();
        prettyGson = baseBuilder.a().b().c();
    }

    public static String toJson(Object obj, Class<?> type) {
        return gson.a(obj, type);
    }

    public static void toJson(Object obj, Type type, com.a.b.d.c writer) {
        gson.a(obj, type, writer);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.a(json, classOfT);
    }

    public static <T> T fromJson(Reader json, Class<T> classOfT) {
        return gson.a(json, classOfT);
    }
}
