/*
 * Gson factory that lets a type choose its concrete class when read. create accepts any type whose
 * raw class has a public method named by getMethodName taking the enum type. The returned adapter
 * calls that method statically with the factory's fixed enum constant, and the next Gson adapter
 * past this factory reads the resulting class. Writing skips the method and uses the declared
 * type.
 */
package com.quanoren.codec;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.quanoren.core.util.ExceptionHelper;
import lombok.SneakyThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AnnotatedMethodAdapterFactory<K extends Enum<K> & Versioned<K>> implements TypeAdapterFactory {
	private final K enumConstant;
  private final Class<K> enumType;

  protected AnnotatedMethodAdapterFactory(K enumConstant, Class<K> enumType) {
		this.enumType = enumType;
		this.enumConstant = enumConstant;
	}

	protected abstract String getMethodName();
	
	/** Adapter that resolves the concrete class by invoking the static method with the enum constant. */
	protected class MethodTypeAdapter<T> extends TypeAdapter<T> {
		private final Gson gson;
		private final Class<T> valueType;
		private final Method method;
		private final K constant;

		public MethodTypeAdapter(Gson gson, K constant, Class<T> valueType, Method method) {
			this.gson = gson;
      this.constant = constant;
			this.valueType = valueType;
			this.method = method;
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			// The method is not called here, so the value is written with the delegate adapter of
			// the declared type, whatever its runtime class.
			TypeAdapter<T> adapter = adapterFor(valueType);
			adapter.write(out, value);
		}

		@SuppressWarnings("unchecked")
		@Override
		public T read(JsonReader in) throws IOException {
			Class<?> c = valueType;
			try {
				// The null target means the method must be static. Its returned Class replaces
				// valueType, and if the call fails, rethrowAsIo throws and reading stops here.
				c = (Class<?>)method.invoke(null, this.constant);
			} catch (IllegalAccessException e) {
				rethrowAsIo(e);
			} catch (InvocationTargetException e) {
				rethrowAsIo(e);
			}
      
			TypeAdapter<?> adapter = adapterFor(c);
			return (T) adapter.read(in);
		}
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		private TypeAdapter<T> adapterFor(Class<?> c) {
			// getDelegateAdapter skips this factory, so the lookup cannot hand back another
			// MethodTypeAdapter for the same class and recurse.
			TypeAdapter<?> adapter = gson.getDelegateAdapter(AnnotatedMethodAdapterFactory.this, TypeToken.get(c));
			return (TypeAdapter<T>)adapter;
		}
	}
	
	@SneakyThrows
	private void rethrowAsIo(Exception e) {
		// @SneakyThrows lets the checked IOException leave without a throws clause. Exceptions the
		// ExceptionHelper checks rethrow leave as they are, and the rest, such as
		// InvocationTargetException, are wrapped in a new IOException.
		ExceptionHelper.throwIfUnchecked(e);
		ExceptionHelper.throwIfInstanceOf(e, IOException.class);
		throw new IOException(e);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<? super T> valueType = type.getRawType();
		
		try {
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is exactly enumType. A missing method lands in the empty catch and returns null so
			// Gson tries other factories.
			Method method = valueType.getMethod(getMethodName(), this.enumType);
			if(method != null) return new MethodTypeAdapter<T>(gson, this.enumConstant, (Class<T>) valueType, method);
		} catch (NoSuchMethodException e) { }
		
		return null;
	}
}
