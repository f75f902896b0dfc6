/*
 * Describes one chunk of a file as a byte size plus a hex string of its hash, and builds that
 * description per API version. The create methods either encode raw hash bytes through the
 * protected constructor or read JSON from a stream into FileChunkV210. getHashBytes turns the
 * stored hex back into bytes. Every version check accepts VERSION_210 or later and rejects
 * anything older.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.common.exception.CryptoException;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Base FileChunk resource, holding the chunk size and the hex encoded hash of its contents.
 *
 * Posted chunks are read from input streams rather than from strings.
 */
public abstract class FileChunk extends BaseResource<FileChunk> {
    private long size;
    private String hash;

    /**
     * Get the file chunk resource class associated with a specific version of the API.
     */
    public static Class<? extends FileChunk> getRestApiClass(RestApiVersion apiVersion) {
        // Versions below VERSION_210 have no chunk class and get UnsupportedOperationException
        // here, whereas the create methods report the same case as ResourceJsonException.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return FileChunkV210.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
    }

    public static FileChunk create(long size, byte[] hashBytes)
            throws ResourceJsonException {
        // Delegates with RestApiVersion.getLatest(), so the result is whichever class the newest
        // version maps to.
        return create(RestApiVersion.getLatest(), size, hashBytes);
    }

    public static FileChunk create(RestApiVersion apiVersion, long size, byte[] hashBytes)
            throws ResourceJsonException {
        FileChunk file;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            file = new FileChunkV210(size, hashBytes);
        } else {
            throw new ResourceJsonException("Attempted to create a FileChunk with invalid version " + apiVersion);
        }
        return file;
    }

    public static FileChunk create(RestApiVersion apiVersion, InputStream fileContents)
            throws ResourceJsonException {
        FileChunk file;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            // InputStreamReader is built without a charset, so the stream is decoded with the
            // platform default charset.
            file = fromJson(apiVersion, new InputStreamReader(fileContents), FileChunkV210.class);
        } else {
            throw new ResourceJsonException("Attempted to create a FileChunk with invalid version " + apiVersion);
        }
        return file;
    }

    protected FileChunk(long size, byte[] hashBytes) {
        this.size = size;
        // The hash is stored as lowercase hex, two characters per byte, so bytes {0x0a, 0xff}
        // become 0aff.
        this.hash = new String(Hex.encodeHex(hashBytes));
    }

    @Override
    public void validate() throws ResourceJsonException {
        // A size of zero passes and only negative sizes fail; the hash must also be present.
        ResourceUtils.checkParameterValidity(size >= 0);
        ResourceUtils.checkMissingParameter(hash);
    }

    public long getSize() {
        return size;
    }
    public String getHash() {
        return hash;
    }
    public byte[] getHashBytes() throws CryptoException {
        try {
            // Reverses the constructor's encoding; hex of odd length or with a non-hex character
            // raises DecoderException, which is rethrown wrapped in CryptoException.
            return Hex.decodeHex(hash.toCharArray());
        } catch (DecoderException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Returns the helper unrendered so a caller can add more fields before calling toString on it.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
        MoreObjects.ToStringHelper toStringHelper
            = MoreObjects.toStringHelper(this);
        toStringHelper.add("size", size);
        toStringHelper.add("hash", hash);
        return toStringHelper;
    }

    /**
     * V210 of FileChunk resource.
     */
    public static class FileChunkV210 extends FileChunk {

        /**
         * Constructor for chunk version V210
         * @param size size of the chunk in bytes
         * @param hashBytes a hash of the chunk's contents
         */
        public FileChunkV210(long size, byte[] hashBytes) {
            super(size, hashBytes);
        }
    }
}
