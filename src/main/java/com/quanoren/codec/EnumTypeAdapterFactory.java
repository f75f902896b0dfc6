/*
 * Gson factory that reads and writes each enum constant as a string: the @SerializedName value on
 * the constant's field when present, otherwise name(). Each create call builds a new adapter whose
 * bidirectional map serves writing directly and reading through its inverse.
 */
package com.quanoren.codec;

import com.google.common.collect.HashBiMap;
import com.google.gson.JsonSyntaxException;
import com.google.common.collect.BiMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

public class EnumTypeAdapterFactory implements TypeAdapterFactory {
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<? super T> rawType = type.getRawType();
		// Enum.class itself is excluded because it has no constants to map.
		boolean enumType = Enum.class.isAssignableFrom(rawType) && rawType != Enum.class;

		// if the basic type is not an enum the adapter can't handle it.
		if(!enumType) return null;

		// find the correct raw type for enums that contain a body
		Class<?> t = !rawType.isEnum()
							? rawType.getSuperclass()
							: rawType;

		return (TypeAdapter<T>) new EnumTypeAdapter(t);

	}

	private static <T extends Enum<T>> BiMap<T, String> buildNameMap(final Class<T> type) {
		Map<T, String> stringMap = Maps.newEnumMap(type);

		for(T value : type.getEnumConstants()) {
			try {
				Field field = type.getField(value.name());
				SerializedName mapping = field.getAnnotation(SerializedName.class);
				stringMap.put(value, mapping != null ? mapping.value() : value.name());
			} catch(NoSuchFieldException e) {
				// This should never happen.
			}
		}

		return HashBiMap.create(stringMap);
	}

	public class EnumTypeAdapter<T extends Enum<T>> extends TypeAdapter<T> {

		Class<T> enumType;
		BiMap<T, String> nameMap;

		public EnumTypeAdapter(Class<T> type) {
			this.enumType = type;
			this.nameMap = buildNameMap(type);
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			// A null value writes JSON null; otherwise a constant COLOR annotated
			// @SerializedName("colour") is written as "colour".
			String v = value == null
								? null
								: nameMap.get(value);

			out.value(v);
		}

		@Override
		public T read(JsonReader in) throws IOException {
			T value;
			// A JSON null is consumed and returned as null rather than rejected.
			if(in.peek() == JsonToken.NULL) {
				in.nextNull();
				value = null;
			} else {
				String name = in.nextString();
				// Only mapped strings are accepted and matching is case-sensitive, so with the
				// mapping above the input "COLOR" ends in JsonSyntaxException.
				if(nameMap.containsValue(name)) {
					value = nameMap.inverse().get(name);
				} else {
					throw new JsonSyntaxException(String.format("No enum constant for value '%s' " +
						"in %s",
						name,
						enumType.getCanonicalName()));
				}
			}

			return value;
		}

	}
}
