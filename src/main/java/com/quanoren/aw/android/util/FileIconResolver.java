/*
 * Turns a file name into an icon by mapping its lower-cased extension to a category in a static
 * table, then looking up the drawable named "file_icon_" plus that category in the app's own
 * package. The table is filled once in the static initializer and only read afterwards. An unknown
 * extension, or a category whose drawable is absent, falls back to "file_icon_default_doc". The
 * stored Context is used only for these resource lookups.
 */
package com.quanoren.aw.android.util;

import android.content.Context;

import com.google.common.io.Files;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility to obtain a file's icon from file extension.
 *
 */

public class FileIconResolver {

	/** available default doc type mappings, key values need to be unique */
	private static final Map<String, String> EXTENSION_TYPES = new HashMap<String, String>();

	/** map extension to default icon entry */
	static {
		// Each value becomes a drawable name suffix, so "txt" resolves to file_icon_text; a new
		// category needs a matching drawable, or files of that type get the default icon.
		EXTENSION_TYPES.put("txt", "text");
		EXTENSION_TYPES.put("rtf", "text");
		EXTENSION_TYPES.put("log", "text");
		EXTENSION_TYPES.put("odt", "text");
		EXTENSION_TYPES.put("msg", "text");
		EXTENSION_TYPES.put("wpd", "text");
		EXTENSION_TYPES.put("wps", "text");
		EXTENSION_TYPES.put("dat", "text");
		EXTENSION_TYPES.put("db", "text");

		EXTENSION_TYPES.put("html", "code");
		EXTENSION_TYPES.put("xhtml", "code");
		EXTENSION_TYPES.put("css", "code");
		EXTENSION_TYPES.put("json", "code");
		EXTENSION_TYPES.put("less", "code");
		EXTENSION_TYPES.put("scss", "code");
		EXTENSION_TYPES.put("htm", "code");
		EXTENSION_TYPES.put("jsp", "code");
		EXTENSION_TYPES.put("js", "code");
		EXTENSION_TYPES.put("xml", "code");
		EXTENSION_TYPES.put("java", "code");
		EXTENSION_TYPES.put("class", "code");
		EXTENSION_TYPES.put("php", "code");
		EXTENSION_TYPES.put("asp", "code");
		EXTENSION_TYPES.put("aspx", "code");
		EXTENSION_TYPES.put("c", "code");
		EXTENSION_TYPES.put("cpp", "code");
		EXTENSION_TYPES.put("cs", "code");
		EXTENSION_TYPES.put("h", "code");
		EXTENSION_TYPES.put("pl", "code");
		EXTENSION_TYPES.put("py", "code");
		EXTENSION_TYPES.put("sh", "code");
		EXTENSION_TYPES.put("swift", "code");
		EXTENSION_TYPES.put("vb", "code");
		EXTENSION_TYPES.put("sqlite", "code");
		EXTENSION_TYPES.put("vcxproj", "code");
		EXTENSION_TYPES.put("xcodeproj", "code");

		EXTENSION_TYPES.put("jpg", "image");
		EXTENSION_TYPES.put("jpeg", "image");
		EXTENSION_TYPES.put("bmp", "image");
		EXTENSION_TYPES.put("png", "image");
		EXTENSION_TYPES.put("gif", "image");
		EXTENSION_TYPES.put("psd", "image");
		EXTENSION_TYPES.put("ai", "image");
		EXTENSION_TYPES.put("tiff", "image");
		EXTENSION_TYPES.put("tif", "image");
		EXTENSION_TYPES.put("tga", "image");
		EXTENSION_TYPES.put("dds", "image");
		EXTENSION_TYPES.put("svg", "image");
		EXTENSION_TYPES.put("eps", "image");

		EXTENSION_TYPES.put("mp4", "movie");
		EXTENSION_TYPES.put("mpeg", "movie");
		EXTENSION_TYPES.put("mpg", "movie");
		EXTENSION_TYPES.put("mov", "movie");
		EXTENSION_TYPES.put("m4v", "movie");
		EXTENSION_TYPES.put("swf", "movie");
		EXTENSION_TYPES.put("vob", "movie");
		EXTENSION_TYPES.put("wmv", "movie");
		EXTENSION_TYPES.put("flv", "movie");
		EXTENSION_TYPES.put("mkv", "movie");
		EXTENSION_TYPES.put("avi", "movie");
		// Keys are matched exactly, so "gifv" gets the movie icon while "gif" stays an image.
		EXTENSION_TYPES.put("gifv", "movie");
		EXTENSION_TYPES.put("mp3", "audio");
		EXTENSION_TYPES.put("m4a", "audio");
		EXTENSION_TYPES.put("mid", "audio");
		EXTENSION_TYPES.put("mpa", "audio");
		EXTENSION_TYPES.put("wma", "audio");
		EXTENSION_TYPES.put("iff", "audio");
		EXTENSION_TYPES.put("aiff", "audio");
		EXTENSION_TYPES.put("wav", "audio");
		EXTENSION_TYPES.put("flac", "audio");
		EXTENSION_TYPES.put("ogg", "audio");
		EXTENSION_TYPES.put("speeks", "audio");
		EXTENSION_TYPES.put("fla", "audio");

		EXTENSION_TYPES.put("doc", "word");
		EXTENSION_TYPES.put("docx", "word");
		EXTENSION_TYPES.put("xls", "excel");
		EXTENSION_TYPES.put("xlsx", "excel");
		EXTENSION_TYPES.put("xlr", "excel");
		// csv shares the excel category and so shows file_icon_excel.
		EXTENSION_TYPES.put("csv", "excel");
		EXTENSION_TYPES.put("ppt", "powerpoint");
		EXTENSION_TYPES.put("pptx", "powerpoint");

		EXTENSION_TYPES.put("pdf", "pdf");

		// archives
		EXTENSION_TYPES.put("zip", "zip");
		// Keys must be lower case because the looked-up extension is lower-cased; only the text
		// after the last dot counts, so "backup.tar.gz" looks up "gz".
		EXTENSION_TYPES.put("zipx", "zip");
		EXTENSION_TYPES.put("7z", "zip");
		EXTENSION_TYPES.put("deb", "zip");
		EXTENSION_TYPES.put("pkg", "zip");
		EXTENSION_TYPES.put("rar", "zip");
		EXTENSION_TYPES.put("rpm", "zip");
		EXTENSION_TYPES.put("tar", "zip");
		EXTENSION_TYPES.put("gz", "zip");
	}

	/**
	 * Supplies the resources and package name for every lookup, so it must be non-null before
	 * getFileIcon runs.
	 */
	private final Context context;

	public FileIconResolver(Context context) {
		this.context = context;
	}

	/**
	 * @param name
	 *            file name
	 * @return Icon drawable resource id for the file name. The "file_icon_default_doc" drawable is returned if no
	 *         mapping was found.
	 */
	public int getFileIcon(String name) {
		// Extract the lower-case file extension
		String extension = Files.getFileExtension(name).toLowerCase();

		// Zero is the value getIdentifier returns when no drawable has the name, and it doubles
		// here as "not found yet".
		int imageResourceId = 0;
		// A name without a dot yields an empty extension, which has no entry and goes straight to
		// the default.
		if ((extension != null) && (EXTENSION_TYPES.containsKey(extension))) {
			imageResourceId = getDrawableId("file_icon_" + EXTENSION_TYPES.get(extension));
		}

		// Also catches a mapped category with no drawable: "report.PDF" becomes "pdf", and if
		// file_icon_pdf does not exist the id stays 0 and the default is used.
		if (imageResourceId == 0) {
			imageResourceId = getDrawableId("file_icon_default_doc");
		}

		return imageResourceId;
	}

	/**
	 * @param name
	 *            the resource name
	 * @return the drawable resource ID, or 0 if there is none with that name.
	 */
	private int getDrawableId(String name) {
		// Resolves the drawable by name in the app's own package at runtime, returning 0 when
		// absent.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

}
