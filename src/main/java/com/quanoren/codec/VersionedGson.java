/*
 * Keeps one Gson per constant of a version enum, each built with that version's factory plus the
 * enum and polymorphic factories, and records the latest version. Reads pick the Gson for the
 * requested version, and parse failures have their cause checked before being rethrown.
 */
package com.quanoren.codec;

import com.google.gson.JsonParseException;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanoren.typeadapter.PolymorphicTypeAdapterFactory;
import com.quanoren.core.util.ExceptionHelper;

import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;

public class VersionedGson<V extends Enum<V> & Versioned<V>> {
	private final V latestVersion;
	private final Map<V, Gson> gsonByVersion;

	public VersionedGson(VersionedFactoryProvider<V> factory, Class<V> enumClass) {
		this(factory, enumClass, false);
	}

	@SuppressWarnings("unchecked")
  public VersionedGson(VersionedFactoryProvider<V> factory, Class<V> enumClass, boolean pretty) {
		gsonByVersion = new EnumMap<V, Gson>(enumClass);

		// Track the latest version among the enum constants.
		V latest = null;

		for (V version : enumClass.getEnumConstants()) {
		  // Ties go to the later constant because isGreaterThanOrEqualTo accepts equality. For an
		  // enum with no constants, latest stays null.
		  latest = latest == null || version.isGreaterThanOrEqualTo(latest) ? version : latest;
  
			GsonBuilder builder = new GsonBuilder();

			if (pretty)
				builder.setPrettyPrinting();

			// GsonBuilder gives factories registered later precedence, so the polymorphic factory
			// is asked first and this version factory last.
			builder.registerTypeAdapterFactory(factory.factoryFor(version));
  
      builder.registerTypeAdapterFactory(new EnumTypeAdapterFactory());
      
			builder.registerTypeAdapterFactory(new PolymorphicTypeAdapterFactory());

			gsonByVersion.put(version, builder.create());
		}

		this.latestVersion = latest;
	}

	public V getLatestVersion() {
		return latestVersion;
	}

	public <T> T fromJson(V version, String json, Class<T> classOfT) {
		try {
			Gson gson = gsonFor(version);
			return gson.fromJson(json, classOfT);
		} catch (JsonParseException e) {
			// handleError throws the cause instead when ExceptionHelper finds a CodecException
			// there; otherwise the original exception is rethrown.
			handleError(e);
			throw e;
		}
	}

	public <T> T fromJson(V version, Reader reader, Class<T> classOfT) {
		try {
			Gson gson = gsonFor(version);
			return gson.fromJson(reader, classOfT);
		} catch (JsonParseException e) {
			handleError(e);
			throw e;
		}
	}

  public <T> Gson gsonFor(V version) {
		Preconditions.checkNotNull(version);
		// The constructor puts an entry for every constant, so any non-null version finds a Gson;
		// null fails first with NullPointerException.
		return gsonByVersion.get(version);
	}

	private void handleError(JsonParseException e) {
		ExceptionHelper.throwCauseIfInstanceOf(e, CodecException.class);
	}
}
