/*
 * Copies content URIs into the app's cache directory so they can be handled as ordinary files, and
 * maps each caller key to the copy and its original local path. computeResult calls copyToCache
 * for each URI in turn; virtual documents are read through openStream with a MIME type from
 * getMimeType, and other URIs through openInputStream. When an AnywhereException ends the loop,
 * the result is an error and the copies made so far are deleted. On success nothing here deletes
 * the copies.
 */
package com.quanoren.aw.android.ui.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.CopyException;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Maps each caller key to a pair of the cached copy and the local path that FileUtils.getPath
 * reports for its URI.
 */
public class MakeLocalCopyTask extends BaseTask<Map<String, Pair<File,String>>>{
	private final static TaggedLogger LOG = TaggedLogger.forTag ("MakeLocalCopyTask");
	
	private final Map<String,Uri> uris;

	public MakeLocalCopyTask(AppCompatActivity context,
			TaskCallback<Map<String, Pair<File,String>>> callback, Map<String, Uri> uris) {
		super(context, callback);
		this.uris = uris;
	}

	/**
	 * Copies every given URI into the cache directory
	 */
	@Override
	protected TaskResult<Map<String, Pair<File,String>>> computeResult() {
		// Sized for one entry per given URI.
		Map<String,Pair<File,String>> copies = Maps.newHashMapWithExpectedSize(uris.size());
		TaskResult<Map<String, Pair<File,String>>> result;
		try {
			// The first failure ends the loop, so URIs after it are never copied.
			for (Map.Entry<String,Uri> entry : uris.entrySet ())
			{
				File file = null;
				// retrieve file's original local path
				String localPath = FileUtils.getPath(getContext(), entry.getValue());
				// project file to local cache
				file = copyToCache(entry.getValue());
				// pair the cached file with its original local path
				Pair<File,String> pair = Pair.create(file, localPath);
				copies.put(entry.getKey(), pair);
			}
			
			result = new TaskResult<Map<String, Pair<File,String>>> (copies);
		} 
		catch (AnywhereException ae) {
			result = new TaskResult<Map<String, Pair<File,String>>> (ae);
			// delete the temporary files
			for(Pair<File,String> pair: copies.values ())
				pair.first.delete ();
		}
		
		return result;
	}
    
	/**
	 * Asks the provider which stream types it can supply for the MIME pattern and opens the first
	 * one; when none is offered it throws FileNotFoundException, which copyToCache turns into a
	 * CopyException.
	 */
	private InputStream openStream(Uri uri, String mimeType) throws IOException {
		InputStream stream;
    	ContentResolver contentResolver = getContext().getContentResolver();
    	String[] streamTypes = contentResolver.getStreamTypes(uri, mimeType);
    	if (streamTypes == null || streamTypes.length < 1)
    		throw new FileNotFoundException();
    	
    	stream = contentResolver.openTypedAssetFileDescriptor(uri, streamTypes[0], null).createInputStream();
    	
    	return stream;
	}

	private static String getMimeType (Uri uri)
	{
		// The wildcard matches any type and stays in place unless MimeTypeMap knows the URI's
		// extension.
		String mimeType = "*/*";
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if(mime.hasExtension(extension)){
			mimeType = mime.getMimeTypeFromExtension(Files.getFileExtension(uri.getPath().toString()));
		}
		return mimeType;
	}

	private File copyToCache(Uri uri) throws CopyException {
        
		File cache = null;
		InputStream input = null;
		FileOutputStream out = null;
		try {
			// Slashes in the name are replaced so the prefix stays a single file name in the cache
			// directory; with a null suffix createTempFile adds ".tmp" and a unique part.
			cache = File.createTempFile(("2131558430" + uri.getLastPathSegment()).replace('/','_'), null, getContext().getCacheDir());
			
			if (FileUtils.isVirtualDocument(getContext(), uri))
			{				
				String mimeType = getMimeType(uri);
				input = openStream(uri, mimeType);
			}
			else
				input = getContext().getContentResolver().openInputStream(uri);
			
			out = new FileOutputStream(cache);
				
			// With no stream the copy remains an empty file.
			if (input != null)
			{
				byte[] buffer = new byte[10240];
				int len;
				// Copies in 10240-byte chunks until read signals end of stream with -1.
				while ((len = input.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			}
			
			// Both flags are granted to the owner only.
			cache.setExecutable(true, true);
			cache.setWritable(true, true);
		} 
		catch (IOException e) {
			// A partly written copy is removed before the error is passed on as a CopyException.
			if (cache != null)
				cache.delete();
			throw new CopyException (e);
		}
		finally {
			// Failures while closing are only logged, so they neither replace the returned file
			// nor mask a CopyException thrown above.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ioe)
				{
					LOG.log(LogLevel.INFO, "Exception when closing InputStream", ioe);
				}
			}

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
					LOG.log(LogLevel.INFO, "Exception when closing OutputStream", ioe);
				}
			}
		}
		return cache;
	}
}
