/*
 * Unchecked exception for a failure during JSON conversion, with a message and its underlying
 * cause.
 */
package com.quanoren.codec;

/**
 * Raised inside JSON conversion; VersionedGson rethrows it in place of Gson's wrapping exception.
 */
public class CodecException extends RuntimeException {
    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
