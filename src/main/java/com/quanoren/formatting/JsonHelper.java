/*
 * Wraps two shared Gson instances that both skip fields and classes marked Polymorphic through
 * AnnotationMatcher. The compact gson, which every helper method uses, is created before pretty
 * printing and disabled HTML escaping are added to the shared builder, so only the public
 * prettyGson has them.
 */
package com.quanoren.formatting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.quanoren.typeadapter.AnnotationMatcher;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Json serialization and deserialization helper
 */
public class JsonHelper {

    private static final Gson gson;
    public static final Gson prettyGson;

    static {
        AnnotationMatcher polymorphicMatcher = new AnnotationMatcher();
        GsonBuilder baseBuilder = new GsonBuilder()
            .setExclusionStrategies(polymorphicMatcher);

        gson = baseBuilder.create();
        prettyGson = baseBuilder.setPrettyPrinting().disableHtmlEscaping().create();
    }

    public static String toJson(Object obj, Class<?> type) {
        return gson.toJson(obj, type);
    }

    public static void toJson(Object obj, Type type, JsonWriter writer) {
        gson.toJson(obj, type, writer);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(Reader json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
