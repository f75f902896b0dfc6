/*
 * Maps a version value to the Gson type adapter factory used for it.
 */
package com.quanoren.codec;

import com.google.gson.TypeAdapterFactory;

/**
 * Gives the type adapter factory that reads and writes JSON at one version.
 */
public interface VersionedFactoryProvider<V> {
    TypeAdapterFactory factoryFor(V version);
}
