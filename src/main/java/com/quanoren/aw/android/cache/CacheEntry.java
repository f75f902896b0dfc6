package com.quanoren.aw.android.cache;

/**
 * A path kept in the cache as a favourite, with the cache file that holds its copy (null until one
 * is downloaded). The transfer service calls the unique id of the entry its "directory" and the
 * unique id of its parent its "name".
 */
public class CacheEntry
{
    private final String path;
    private final String directory;
    private final String name;
    private final CacheFile file;

    public CacheEntry(String path, String directory, String name, CacheFile file)
    {
        this.path = path;
        this.directory = directory;
        this.name = name;
        this.file = file;
    }

    public String getPath()
    {
        return path;
    }

    public String getDirectory()
    {
        return directory;
    }

    public String getName()
    {
        return name;
    }

    public CacheFile getFile()
    {
        return file;
    }
}
