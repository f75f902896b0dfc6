/*
 * Keeps a SQLite record of locally cached copies of remote files and of favorite remote paths, and
 * lets callers move each cached copy through the states IN_PROGRESS, COMPLETE and GARBAGE. Both
 * tables are looked up by a normalized form of the remote path, so different spellings of one path
 * find the same rows. A favorite row can point at one cache row through cache_id, and closeFile
 * moves that link to the newest complete copy. Every public method is synchronized on the store,
 * and each one opens the database and closes it again before returning. Writes run inside
 * Transaction, which commits only when run() calls markSuccessful and rolls back otherwise.
 */
package com.quanoren.aw.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.common.exception.InvalidValueException;
import com.quanoren.formatting.EnumValues;
import com.quanoren.hashing2.DomainNames;

import java.util.ArrayList;
import java.util.List;

public class CacheStore
{
    /**
     * All store and schema messages are logged under the "DB" tag, including those from the nested
     * DbHelper.
     */
    private static final TaggedLogger logger = TaggedLogger.forTag("DB");

    /**
     * The one helper behind every method; reads take the readable database and close it in
     * finally, while writes get their handle through Transaction.
     */
    private final DbHelper dbHelper;

    public CacheStore(Context context, String databaseName)
    {
        this.dbHelper = new DbHelper(context, databaseName);
    }

    public synchronized void close()
    {
        dbHelper.close();
    }

    /**
     * Starts caching a remote file: the new row is read back by its generated id, so the returned
     * CacheFile carries that id for the later closeFile or markGarbage call.
     */
    public synchronized CacheFile openFile(String remotePath, String localPath, long remoteSize, long modifiedTime, String version, String localUniqueId, String localParentUniqueId, Entry.ShareLevel shareLevel)
    {
        logger.log(LogLevel.INFO, "openFile(%s, %s, %d, %d, %s, %s )",
                remotePath, localPath, remoteSize, modifiedTime, version, shareLevel);
        // A null share level is stored as SQL NULL, which queryCacheFiles turns back into a null
        // ShareLevel.
        String shareLevelString = shareLevel != null ? shareLevel.toString() : null;
        // A new row starts IN_PROGRESS with its access time set to now; closeFile later moves it
        // to COMPLETE.
        return insertCacheFile(remotePath, localPath, DomainNames.normalize(remotePath), CacheFile.State.IN_PROGRESS.toString(), remoteSize, System.currentTimeMillis(), modifiedTime, version, localUniqueId, localParentUniqueId, shareLevelString);
    }


    /**
     * Finishes a download and returns the promoted row, or null when the row was no longer
     * IN_PROGRESS, for example because markGarbage ran first.
     */
    public synchronized CacheFile closeFile(final CacheFile cacheFile)
    {
        logger.log(LogLevel.DEBUG, "closeFile(%s)", cacheFile);
        return new Transaction<CacheFile>()
        {
            @Override
            CacheFile run()
            {
                // This must come before the promotion: once this row is COMPLETE it would match
                // the same normalized path and state and be marked garbage too.
                markRemotePathGarbage(this.db, cacheFile.getRemotePath());
                // A compare-and-set on the state, so a row that has already left IN_PROGRESS is
                // not changed and null comes back.
                CacheFile file = updateState(this.db, cacheFile, CacheFile.State.IN_PROGRESS, CacheFile.State.COMPLETE);
                if (file != null) {
                    // Points the favorite for this path, if there is one, at the new copy so it no
                    // longer references the copy just marked as garbage.
                    setFavoriteCacheId(db, file.getRemotePath(), file.getId());
                }
                markSuccessful();
                return file;
            }
        }.execute();
    }

    /**
     * Marks one row as garbage whatever its current state, and stamps its access time; returns
     * null when no row has that id.
     */
    public synchronized CacheFile markGarbage(final CacheFile cacheFile)
    {
        logger.log(LogLevel.DEBUG, "markGarbage(%s)", cacheFile);
        return new Transaction<CacheFile>()
        {
            @Override CacheFile run()
            {
                CacheFile file = updateState(this.db, cacheFile, null, CacheFile.State.GARBAGE);
                markSuccessful();
                return file;
            }
        }.execute();
    }

    /**
     * Removes a row only once it has been marked garbage, so an IN_PROGRESS or COMPLETE copy
     * cannot be deleted by mistake.
     */
    public synchronized CacheFile delete(final CacheFile cacheFile)
    {
        logger.log(LogLevel.DEBUG, "delete(%s)", cacheFile);
        return new Transaction<CacheFile>()
        {
            @Override CacheFile run()
            {
                // The row is read again by id because the caller's object may hold an old state.
                CacheFile file = getFileById(this.db, cacheFile.getId());

                // Only delete items that are garbage
                if (file == null || !file.getState().equals(CacheFile.State.GARBAGE))
                    return null;

                String whereClause = "id = ?";
                String[] whereArgs = { String.valueOf(cacheFile.getId())};
                // The literal table name is the same as Tables.TBL_CACHE.
                int deleted = db.delete("cache_file", whereClause, whereArgs);
                
                // Only mark successful if delete was successful
                if (deleted > 0)
                {
                    markSuccessful();        
                }
                // Null out file if delete failed
                else
                {
                    // With nothing deleted the transaction ends unmarked and rolls back, and the
                    // caller gets null rather than the row it passed in.
                    file = null;
                }

                
                return file;
            }
        }.execute();
    }

    /**
     * Records a use of the complete copy of remotePath and returns it with its new access time, or
     * null when the path has no complete copy.
     */
    public synchronized CacheFile touchFile(final String remotePath)
    {
        return new Transaction<CacheFile>()
        {
            @Override
            CacheFile run()
            {
                String normalizedPath = DomainNames.normalize(remotePath);
                CacheFile result = null;
                // Only COMPLETE rows are touched, so a copy that is still downloading or has been
                // marked garbage gets no fresh access time.
                if (touchFileAccessTime(db, normalizedPath))
                {
                    result = getCompleteFileByPath(this.db, normalizedPath);
                    markSuccessful();
                }
                

                return result;
            }
        }.execute();
    }

    /**
     * Lists cache rows of every state that no favorite points at, with the least recently accessed
     * first because the atime order is ascending.
     */
    public synchronized List<CacheFile> listUnfavoritedFiles()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            String whereClause = "id not in (select cache_id from favorite where cache_id is not null)";
            return queryCacheFiles(db, whereClause, null, Columns.COL_ACCESS_TIME);
        }
        finally
        {
            db.close();
        }
    }
    
    
    /**
     * Lists rows waiting for delete; no sort order is given, so the order is whatever SQLite
     * returns.
     */
    public synchronized List<CacheFile> listGarbageFiles()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            String where = Columns.COL_STATE + " = ?";
            String[] args = { CacheFile.State.GARBAGE.toString() };
            return queryCacheFiles(db, where, args, null);
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Lists rows still marked IN_PROGRESS, which includes any download that never reached
     * closeFile.
     */
    public synchronized List<CacheFile> listInProgressFiles()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            String where = Columns.COL_STATE + " = ?";
            String[] args = { CacheFile.State.IN_PROGRESS.toString() };
            return queryCacheFiles(db, where, args, null);
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Sums the sizes of cache rows: with excludeFavorites set it counts the rows no favorite
     * points at, otherwise only the rows a favorite points at.
     */
    public synchronized long getCacheSize(boolean excludeFavorites) 
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try 
        {   
            // The two branches cover both boolean values, so op is always " in " or " not in " by
            // the time the query is built.
            String op = null;
            if (excludeFavorites)
                op = " not in ";
            else if (!excludeFavorites)
                op = " in ";
            
            // The subquery drops NULL cache ids because in SQL a NOT IN list holding a NULL
            // matches no row, which would make the excluded sum count nothing.
            cursor = db.query(Tables.TBL_CACHE, 
                              new String[] { "sum(" + Columns.COL_SIZE + ")" },
                              Columns.COL_ID + op + "(select cache_id from favorite where cache_id is not null)",
                              null,
                              null,
                              null,
                              null);
            
            // An aggregate query with no GROUP BY returns exactly one row, even when no cache row
            // matches.
            cursor.moveToFirst();
            int index = cursor.getColumnIndexOrThrow("sum(" + Columns.COL_SIZE + ")");
            return cursor.getLong(index);   
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            
            db.close();
        }
    }

    /**
     * Adds a favorite for remotePath, or returns the existing one for the same normalized path,
     * and links it to the complete cached copy when one exists.
     */
    public synchronized Favorite addFavorite(final String remotePath, final String uniqueId, final String parentId)
    {
        return new Transaction<Favorite>()
        {
            @Override
            Favorite run()
            {
                String normalizedRemotePath = DomainNames.normalize(remotePath);
                CacheFile cacheFile = null;
                // Pair.first is the remote path as stored, Pair.second the linked cache id or
                // null.
                Pair<String, Long> favoritePair = getFavoritePair(db, normalizedRemotePath);

                // Brand new favorite
                if (favoritePair == null)
                {
                    // The new favorite is linked only to a COMPLETE copy; a copy still in progress
                    // gets linked later by closeFile.
                    cacheFile = getCompleteFileByPath(this.db, normalizedRemotePath);
                    insertFavorite(this.db, remotePath, normalizedRemotePath, uniqueId, parentId, cacheFile);

                    // Refresh Favorite object
                    favoritePair = getFavoritePair(this.db, normalizedRemotePath);
                }
                // Favorite already existed
                else if (favoritePair.second != null)
                {
                    // For an existing favorite the stored row is left as it is; uniqueId and
                    // parentId appear only in the returned object.
                    cacheFile = getFileById(this.db, favoritePair.second);
                }

                markSuccessful();
                // If the favorite existed but had no cache id, cacheFile stays null here.
                return new Favorite(favoritePair.first, uniqueId, parentId, cacheFile);
            }
        }.execute();
    }


    /**
     * Deletes the favorite for remotePath and returns what it held, or null when there was none;
     * any linked cache row stays in the cache table.
     */
    public synchronized Favorite removeFavorite(final String remotePath)
    {
        logger.log(LogLevel.DEBUG, "removeFavorite(%s)", remotePath);
        return new Transaction<Favorite>()
        {
            @Override
            Favorite run()
            {
                Favorite result = null;

                String normalizedRemotePath = DomainNames.normalize(remotePath);

                Pair<String, Long> favoritePair = getFavoritePair(this.db, normalizedRemotePath);
                if (favoritePair != null)
                {
                    String where = Columns.COL_NORMALIZED_PATH + " = ?";
                    String[] whereArgs = { normalizedRemotePath };
                    this.db.delete(Tables.TBL_FAVORITE, where, whereArgs);

                    CacheFile cacheFile = null;
                    if (favoritePair.second != null)
                    {
                        // The linked file is read before commit so that its ids can fill the
                        // returned Favorite.
                        cacheFile = getFileById(this.db, favoritePair.second);
                    }
                    markSuccessful();

                    // The unique and parent ids come from the linked cache row, not from the
                    // deleted favorite row, so both are null when no copy was linked.
                    result = new Favorite(favoritePair.first,
                            cacheFile != null ? cacheFile.getUniqueId() : null,
                            cacheFile != null ? cacheFile.getParentUniqueId() : null,
                            cacheFile);
                }
                return result;
            }
        }.execute();
    }

    /**
     * Builds every favorite together with its linked cached file; the whole read uses one database
     * handle, which is closed only after the loop.
     */
    public synchronized List<Favorite> listFavorites()
    {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Favorite> favorites = new ArrayList<Favorite>();

        try
        {
            cursor = db.query(Tables.TBL_FAVORITE, Columns.FAVORITE_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_REMOTE_PATH));
                String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_UNIQUE_ID));
                String parentId = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_PARENT_UNIQUE_ID));

                int cacheIdIndex = cursor.getColumnIndexOrThrow(Columns.COL_CACHE_ID);
                // A NULL cache_id means the favorite has no cached copy; an id whose row has since
                // been deleted also yields null through getFileById.
                CacheFile cacheFile = cursor.isNull(cacheIdIndex) ? null : getFileById(db, cursor.getLong(cacheIdIndex));
                favorites.add(new Favorite(remotePath, uniqueId, parentId, cacheFile));
            }
            return favorites;
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            db.close();
        }
    }

    /**
     * Normalizes first, so any spelling of a path that is already a favorite answers true.
     */
    public synchronized boolean hasFavorite(String remotePath)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String normalizedRemotePath = DomainNames.normalize(remotePath);

        try
        {
            return getFavoritePair(db, normalizedRemotePath) != null;
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Removes every favorite but no cached file; those rows then count as unfavorited in
     * listUnfavoritedFiles and getCacheSize(true).
     */
    public synchronized void clearFavorites()
    {
        logger.log(LogLevel.WARN, "clearFavorites");
        new Transaction<Void>() {
            @Override
            Void run()
            {
                this.db.delete(Tables.TBL_FAVORITE, null, null);
                markSuccessful();
                return null;
            }
        }.execute();
    }
    
    /**
     * The path must already be normalized, because it is matched against normalized_path as given
     * and also becomes the returned Favorite's remote path.
     */
    public synchronized Favorite updateFavoriteUniqueId(String normalizedRemotePath, String uniqueId, String parentId){
        logger.log(LogLevel.DEBUG, "updateFavoriteUniqueId (%s)", normalizedRemotePath);
        return new Transaction<Favorite>()
        {
            @Override
            Favorite run()
            {
                Favorite fav = null;
                
                ContentValues initialValues = new ContentValues();
                
                initialValues.put(Columns.COL_UNIQUE_ID, uniqueId);
                initialValues.put(Columns.COL_PARENT_UNIQUE_ID, parentId);
                
                String[] normalizedPathArray = { null };
                normalizedPathArray[0] = normalizedRemotePath;
                
                String whereClause = Columns.COL_NORMALIZED_PATH + " = ?";
                
                // update returns how many rows changed; zero means no favorite for that path, and
                // then null is returned.
                int updatedFavoriteCount = this.db.update(Tables.TBL_FAVORITE, initialValues, whereClause, normalizedPathArray);
                
                if(updatedFavoriteCount > 0){
                    CacheFile file = getCompleteFileByPath(this.db, normalizedRemotePath);
                    fav = new Favorite(normalizedRemotePath, uniqueId, parentId, file);
                }
                
                // Committed even when nothing matched, as a zero-row update leaves nothing to
                // undo.
                markSuccessful();
                
                return fav;
            }
        }.execute();
    
    }
    
    /**
     * Sets the ids on every cache row for the normalized path, whatever its state, but returns
     * only the complete copy, or null when no row changed.
     */
    public synchronized CacheFile updateDbCacheUniqueId(final String normalizedRemotePath, final String uniqueId, final String parentId)
    {
        logger.log(LogLevel.INFO, "updateDBCacheUniqueId (%s)", normalizedRemotePath);
        return new Transaction<CacheFile>() {
            @Override
            CacheFile run()
            {
                ContentValues initialValues = new ContentValues();
                
                initialValues.put(Columns.COL_UNIQUE_ID, uniqueId);
                initialValues.put(Columns.COL_PARENT_UNIQUE_ID, parentId);
                
                String[] normalizedPathArray = { null };
                normalizedPathArray[0] = normalizedRemotePath;
                
                String whereClause = Columns.COL_NORMALIZED_PATH + " = ?";
                
                int updatedCount = this.db.update(Tables.TBL_CACHE, initialValues, whereClause, normalizedPathArray);
                // Marking success before the read-back is harmless, since the commit happens only
                // when execute ends the transaction.
                this.markSuccessful();

                CacheFile cacheFile = updatedCount > 0 ? getCompleteFileByPath(db, normalizedRemotePath) : null;
                return cacheFile;
            }
        }.execute();
    }
    

    /**
     * Runs in a transaction of its own, using the writable handle that it opens for itself.
     */
    protected CacheFile insertCacheFile(final String remotePath, final String localPath, final String normalizedPath, final String state, final long remoteSize, final long accessTime, final long modifiedTime, final String version, final String localUniqueId, final String localParentUniqueId, final String shareLevel)
    {
        return new Transaction<CacheFile>()
        {
            @Override CacheFile run()
            {
                ContentValues initialValues = new ContentValues();
                initialValues.put(Columns.COL_LOCAL_PATH, localPath);
                initialValues.put(Columns.COL_REMOTE_PATH, remotePath);
                initialValues.put(Columns.COL_NORMALIZED_PATH, normalizedPath);
                initialValues.put(Columns.COL_STATE, state);
                initialValues.put(Columns.COL_SIZE, remoteSize);
                initialValues.put(Columns.COL_ACCESS_TIME, accessTime);
                initialValues.put(Columns.COL_MODIFIED_TIME, modifiedTime);
                initialValues.put(Columns.COL_VERSION, version);
                initialValues.put(Columns.COL_UNIQUE_ID, localUniqueId);
                initialValues.put(Columns.COL_PARENT_UNIQUE_ID, localParentUniqueId);
                initialValues.put(Columns.COL_SHARE_LEVEL, shareLevel);


                // insertOrThrow raises an exception on failure instead of returning -1, so the
                // transaction rolls back without being marked.
                long id = db.insertOrThrow(Tables.TBL_CACHE, null, initialValues);
                // Reading the row back fills in the generated id and every stored column in one
                // object.
                CacheFile file = getFileById(this.db, id);
                markSuccessful();
                return file;
            }
        }.execute();
    }

    /**
     * Writes on the caller's handle and inside the caller's transaction; a second favorite with
     * the same normalized path fails, since that column is the favorite table's primary key.
     */
    protected void insertFavorite(SQLiteDatabase db, String remotePath, String normalizedRemotePath, String uniqueId, String parentId, CacheFile cacheFile)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Columns.COL_NORMALIZED_PATH, normalizedRemotePath);
        initialValues.put(Columns.COL_REMOTE_PATH, remotePath);
        initialValues.put(Columns.COL_UNIQUE_ID, uniqueId);
        initialValues.put(Columns.COL_PARENT_UNIQUE_ID, parentId);
       
        
        // Without a cache file the column is left out, so cache_id stays NULL and listFavorites
        // reads it as no linked copy.
        if (cacheFile != null)
            initialValues.put(Columns.COL_CACHE_ID, cacheFile.getId());

        db.insertOrThrow(Tables.TBL_FAVORITE, null, initialValues);
    }

    /**
     * Returns the row with this id or null; id is the primary key, so at most one row matches.
     */
    private CacheFile getFileById(SQLiteDatabase db, long id)
    {
        String whereClause = Columns.COL_ID + " = ?";
        String[] whereArgs = { Long.toString(id) };
        List<CacheFile> files = queryCacheFiles(db, whereClause, whereArgs, null);
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * The COMPLETE state is written into the SQL text, so only the path is bound; if several
     * complete rows share the path, the first one returned is used.
     */
    protected CacheFile getCompleteFileByPath(SQLiteDatabase db, String normalizedRemotePath)
    {
        String where = Columns.COL_NORMALIZED_PATH + " = ? AND " + Columns.COL_STATE + " = '" + CacheFile.State.COMPLETE + "'";
        String[] args = { normalizedRemotePath };
        List<CacheFile> files = queryCacheFiles(db, where, args, null);
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * Turns each matching cache row into a CacheFile; the column names come from
     * Columns.CACHE_FILE_COLUMNS, which must list every column read below.
     */
    private List<CacheFile> queryCacheFiles(SQLiteDatabase db, String whereClause, String[] whereArgs, String sortOrder)
    {
        Cursor cursor = db.query(Tables.TBL_CACHE, Columns.CACHE_FILE_COLUMNS, whereClause, whereArgs, null, null, sortOrder);
        try
        {
            List<CacheFile> files = new ArrayList<CacheFile>();
            while (cursor.moveToNext())
            {
                String stateString = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_STATE));
                CacheFile.State state;
                try
                {
                    // A state text that cannot be parsed is raised again as SQLiteException, so
                    // callers only see a database error for a bad row.
                    state = CacheFile.State.parse(stateString);
                }
                catch (InvalidValueException e)
                {
                    // Should never happen
                    throw new SQLiteException("invalid state: " + stateString);
                }
                Entry.ShareLevel shareLevel = null;
                String shareLevelString = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_SHARE_LEVEL));
                // A NULL share level is allowed and stays null; only a non-null value that fails
                // to parse throws.
                if (shareLevelString != null) {
                    try {
                        shareLevel = EnumValues.parseEnum(Entry.ShareLevel.class, shareLevelString);
                    }
                    catch (InvalidValueException e) {
                        // Should never happen
                        throw new SQLiteException("invalid shareLevel: " + shareLevelString);
                    }
                }
                files.add(new CacheFile(
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.COL_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_LOCAL_PATH)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_REMOTE_PATH)),
                        state,
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.COL_SIZE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.COL_ACCESS_TIME)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.COL_MODIFIED_TIME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_VERSION)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_UNIQUE_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_PARENT_UNIQUE_ID)),
                        shareLevel));
            }
            return files;
        }
        finally
        {
            // The cursor is closed in finally, so an exception from a parse above does not leak
            // it.
            cursor.close();
        }
    }

    /**
     * Sets atime to now on the complete rows of the path and tells whether any row changed; the
     * caller commits only when this is true.
     */
    final boolean touchFileAccessTime(SQLiteDatabase db, String normalizedRemotePath)
    {
        ContentValues values = new ContentValues();
        values.put(Columns.COL_ACCESS_TIME, System.currentTimeMillis());
        String where = Columns.COL_NORMALIZED_PATH + " = ? AND " + Columns.COL_STATE + " = ?";
        String[] args = { normalizedRemotePath, CacheFile.State.COMPLETE.toString() };
        return db.update(Tables.TBL_CACHE, values, where, args) > 0;
    }

    /**
     * Sets newState and stamps atime to now; a null currentState updates the row whatever its
     * state, while a given one updates it only from that state.
     */
    private CacheFile updateState(SQLiteDatabase db, CacheFile cacheFile, CacheFile.State currentState, CacheFile.State newState)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Columns.COL_STATE, newState.toString());
        initialValues.put(Columns.COL_ACCESS_TIME, System.currentTimeMillis());

        String whereClause;
        String[] whereArgs;
        if (currentState == null)
        {
            whereClause = Columns.COL_ID + " = ?";
            whereArgs = new String[] { String.valueOf(cacheFile.getId()) };
        }
        else
        {
            whereClause = Columns.COL_ID + " = ? AND " + Columns.COL_STATE + " = ?";
            whereArgs = new String[] { String.valueOf(cacheFile.getId()), currentState.toString() };
        }

        int updateCount = db.update(Tables.TBL_CACHE, initialValues, whereClause, whereArgs);
        // The row is read back only when the update hit it, so null means either no such id or a
        // state other than currentState.
        CacheFile file = updateCount > 0 ? getFileById(db, cacheFile.getId()) : null;
        return file;
    }

    /**
     * Mark complete items for the remotePath as garbage so they can be deleted later.
     */
    final void markRemotePathGarbage(SQLiteDatabase db, String remotePath)
    {
        // This matches on the normalized path, as the lookups do, so a copy stored under another
        // spelling of the path is replaced too. The access time is left unchanged.
        ContentValues values = new ContentValues();
        values.put(Columns.COL_STATE, CacheFile.State.GARBAGE.toString());
        String whereClause = Columns.COL_NORMALIZED_PATH + " = ? AND " + Columns.COL_STATE + " = ?";
        String[] whereArgs = new String[] { DomainNames.normalize(remotePath), CacheFile.State.COMPLETE.toString() };
        db.update(Tables.TBL_CACHE, values, whereClause, whereArgs);
    }

    /**
     * The Pair first component is the remotePath, and the second component is the cache id
     */
    final Pair<String, Long> getFavoritePair(SQLiteDatabase db, String normalizedRemotePath)
    {
        // Matching on normalized_path lets different spellings of a path find one favorite.
        String where = Columns.COL_NORMALIZED_PATH + " = ?";
        String[] whereArgs = { normalizedRemotePath };

        Cursor cursor = db.query(Tables.TBL_FAVORITE, Columns.FAVORITE_COLUMNS, where, whereArgs, null, null, null);
        Pair<String, Long> favoritePair = null;
        try
        {
            if (cursor.moveToNext())
            {
                int cacheIdIndex = cursor.getColumnIndexOrThrow(Columns.COL_CACHE_ID);
                favoritePair = new Pair<String, Long>(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_REMOTE_PATH)),
                        cursor.isNull(cacheIdIndex) ? null : Long.valueOf(cursor.getLong(cacheIdIndex)));
                // A second row for the same normalized path throws rather than picking one; the
                // favorite table declares that column as its primary key.
                if (cursor.isLast())
                {
                    return favoritePair;
                }
                throw new SQLiteException("more than one Favorite with normalizedRemotePath: " + normalizedRemotePath);
            }
            return favoritePair;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Links the favorite of the path to cacheId; when the path has no favorite the update changes
     * nothing.
     */
    private void setFavoriteCacheId(SQLiteDatabase db, String remotePath, long cacheId)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Columns.COL_CACHE_ID, cacheId);
        String whereClause = Columns.COL_NORMALIZED_PATH + " = ?";
        String[] whereArgs = { DomainNames.normalize(remotePath) };
        db.update(Tables.TBL_FAVORITE, initialValues, whereClause, whereArgs);
    }

    /**
     * Each instance takes a writable handle as it is built, so it should be created and executed
     * straight away; subclasses put their work in run() and call markSuccessful to commit.
     */
    protected abstract class Transaction<T>
    {
        protected final SQLiteDatabase db;

        Transaction()
        {
            db = dbHelper.getWritableDatabase();
        }

        abstract T run();

        protected T execute()
        {
            try
            {
                db.beginTransaction();
                // Any exception from run() leaves the transaction unmarked, so the finally block
                // rolls it back.
                return run();
            }
            finally
            {
                // endTransaction commits only when setTransactionSuccessful was called during
                // run(), and the handle is closed right after.
                db.endTransaction();
                db.close();
            }
        }

        protected void markSuccessful()
        {
            db.setTransactionSuccessful();
        }
    }


    /**
     * Column names shared by the queries and the DbHelper schema, so a renamed column must be
     * changed here and in any upgrade step that adds it.
     */
    protected static class Columns
    {
        public static final String COL_ID = "id";
        public static final String COL_LOCAL_PATH = "local_path";
        public static final String COL_REMOTE_PATH = "remote_path";
        public static final String COL_NORMALIZED_PATH = "normalized_path";
        public static final String COL_STATE = "state";
        public static final String COL_SIZE = "size";
        public static final String COL_ACCESS_TIME = "atime";
        public static final String COL_MODIFIED_TIME = "mtime";
        public static final String COL_VERSION = "version";
        public static final String COL_UNIQUE_ID = "unique_id";
        public static final String COL_PARENT_UNIQUE_ID = "parent_unique_id";
        public static final String COL_CACHE_ID = "cache_id";
        public static final String COL_SHARE_LEVEL = "share_level";

        /**
         * The projection used by queryCacheFiles; every column that method reads has to be in this
         * list.
         */
        public static final String[] CACHE_FILE_COLUMNS = {COL_ID, COL_LOCAL_PATH, COL_REMOTE_PATH, COL_NORMALIZED_PATH, COL_STATE, COL_SIZE, COL_ACCESS_TIME, COL_MODIFIED_TIME, COL_VERSION, COL_UNIQUE_ID, COL_PARENT_UNIQUE_ID, COL_SHARE_LEVEL};

        /**
         * The projection for favorite rows, read by listFavorites and getFavoritePair.
         */
        public static final String[] FAVORITE_COLUMNS =
        { COL_NORMALIZED_PATH, COL_REMOTE_PATH, COL_UNIQUE_ID, COL_PARENT_UNIQUE_ID, COL_CACHE_ID };
    }

    protected static class Tables
    {
        private static final String TBL_CACHE = "cache_file";
        private static final String TBL_FAVORITE = "favorite";
    }

    protected static class DbHelper extends SQLiteOpenHelper
    {
        /**
         * SQLiteOpenHelper compares this against the stored schema version to decide whether
         * onCreate or onUpgrade runs, and onUpgrade's case label uses this same constant.
         */
        private static final int VERSION = 4400;
        /**
         * A fresh install gets every column at once, so the ALTER statements below are needed only
         * for databases made by older schema versions.
         */
        static final String CREATE_CACHE_DB = "create table " 
        		     + Tables.TBL_CACHE + "(" 
        		     + Columns.COL_ID + " INTEGER PRIMARY KEY, " 
                     + Columns.COL_LOCAL_PATH + " TEXT, " 
                     + Columns.COL_REMOTE_PATH + " TEXT, " 
                     + Columns.COL_NORMALIZED_PATH + " TEXT, " 
                     + Columns.COL_STATE + " TEXT, " 
                     + Columns.COL_SIZE + " INTEGER, " 
                     + Columns.COL_ACCESS_TIME + " INTEGER, " 
                     + Columns.COL_VERSION + " TEXT, " 
                     + Columns.COL_UNIQUE_ID + " TEXT, "
                     + Columns.COL_PARENT_UNIQUE_ID + " TEXT, "
                     + Columns.COL_MODIFIED_TIME + " INTEGER, " 
                     + Columns.COL_SHARE_LEVEL + " TEXT)";

        public static final String ADD_SHARE_LEVEL_COLUMN = "ALTER TABLE " + Tables.TBL_CACHE + " ADD COLUMN " + Columns.COL_SHARE_LEVEL + " TEXT";

        public static final String ADD_CACHE_UNIQUE_ID_COLUMN = "ALTER TABLE " + Tables.TBL_CACHE + " ADD COLUMN " + Columns.COL_UNIQUE_ID + " TEXT";
        public static final String ADD_CACHE_PARENT_UNIQUE_ID_COLUMN = "ALTER TABLE " + Tables.TBL_CACHE + " ADD COLUMN " + Columns.COL_PARENT_UNIQUE_ID + " TEXT";

        /**
         * normalized_path is the primary key, so each normalized path can have at most one
         * favorite.
         */
        final static String CREATE_FAVORITE_DB =
                "create table " + Tables.TBL_FAVORITE + "(" + Columns.COL_NORMALIZED_PATH + " TEXT PRIMARY KEY, " + Columns.COL_REMOTE_PATH +
                        " TEXT, " + Columns.COL_UNIQUE_ID + " TEXT, " + Columns.COL_PARENT_UNIQUE_ID + " TEXT, " + Columns.COL_CACHE_ID + " INTEGER)";

        public static final String ADD_FAVORITE_UNIQUE_ID_COLUMN = "ALTER TABLE " + Tables.TBL_FAVORITE + " ADD COLUMN " + Columns.COL_UNIQUE_ID + " TEXT";
        public static final String ADD_FAVORITE_PARENT_UNIQUE_ID_COLUMN = "ALTER TABLE " + Tables.TBL_FAVORITE + " ADD COLUMN " + Columns.COL_PARENT_UNIQUE_ID + " TEXT";

        DbHelper(Context context, String name)
        {
            super(context, name, null, VERSION);
        }

        /**
         * Called only when the database file has no tables yet, and creates both tables with their
         * full current columns.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            logger.log(LogLevel.INFO, "Creating database tables");
            db.execSQL(CREATE_CACHE_DB);
            db.execSQL(CREATE_FAVORITE_DB);

        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            logger.log(LogLevel.DEBUG, "Opening database");
        }

        /**
         * The checks are cumulative: a database at 1200 runs all three steps, one at 1500 skips
         * the path migration, and one at 3000 only gets the four unique id columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            logger.log(LogLevel.INFO, "Upgrading database from %d to %d", oldVersion, newVersion);

            switch (newVersion)
            {
                case VERSION:
                    // Databases older than 1300 have normalized_path recomputed from remote_path
                    // in both tables.
                    if (oldVersion < 1300)
                    {
                        migrateCacheNormalizedPaths(db);
                        migrateFavoriteNormalizedPaths(db);
                    }
                    if(oldVersion < 2000)
                    {
                        addShareLevelColumn(db);
                    }
                    if(oldVersion < 4400)
                    {
                        addFavoriteUniqueIdColumn(db);
                        addFavoriteParentUniqueIdColumn(db);
                        
                        addCacheUniqueIdColumn(db);
                        addCacheParentUniqueIdColumn(db);
                    }
                    break;
                default:
                    throw new SQLiteException("Can't upgrade database from version " + oldVersion + " to " + newVersion);
            }
        }

        /**
         * Overrides SQLiteOpenHelper's default, which throws on a downgrade; here the schema is
         * kept and only a log line is written.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            logger.log(LogLevel.INFO, "Downgrading database from %d to %d", oldVersion, newVersion);
        }

        /**
         * Recomputes normalized_path for each cache row from its remote_path, matching rows by
         * primary key.
         */
        private void migrateCacheNormalizedPaths(SQLiteDatabase db)
        {
            Cursor cursor = db.query(Tables.TBL_CACHE, new String[] { Columns.COL_ID, Columns.COL_REMOTE_PATH }, null, null, null, null, null);
            try
            {
                while (cursor.moveToNext())
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.COL_ID));
                    String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_REMOTE_PATH));
                    ContentValues values = new ContentValues();
                    values.put(Columns.COL_NORMALIZED_PATH, DomainNames.normalize(remotePath));
                    db.update(Tables.TBL_CACHE, values, Columns.COL_ID + " = ?", new String[] { String.valueOf(id) });
                }
            }
            finally
            {
                cursor.close();
            }
        }

        /**
         * Rows are found by their old normalized_path, the favorite table's key, and given the
         * value newly derived from remote_path.
         */
        private void migrateFavoriteNormalizedPaths(SQLiteDatabase db)
        {
            Cursor cursor = db.query(Tables.TBL_FAVORITE, new String[] { Columns.COL_REMOTE_PATH, Columns.COL_NORMALIZED_PATH }, null, null, null, null, null);
            try
            {
                while (cursor.moveToNext())
                {
                    String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_REMOTE_PATH));
                    String normalizedPath = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COL_NORMALIZED_PATH));
                    ContentValues values = new ContentValues();
                    values.put(Columns.COL_NORMALIZED_PATH, DomainNames.normalize(remotePath));
                    db.update(Tables.TBL_FAVORITE, values, Columns.COL_NORMALIZED_PATH + " = ?", new String[] { normalizedPath });
                }

            }
            finally
            {
                cursor.close();
            }
        }
        
        private void addFavoriteUniqueIdColumn(SQLiteDatabase db){
            logger.log(LogLevel.INFO, "Adding {%s} column to {%s} table", Columns.COL_UNIQUE_ID, Tables.TBL_FAVORITE);

            Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.TBL_FAVORITE + ")", null);
            boolean hasColumn = false;

            // The loop reads the first row without checking moveToFirst, so the table must exist
            // and have at least one column.
            cursor.moveToFirst();
            do
            {
                String type = cursor.getString(1);
                if (type.equals(Columns.COL_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            
            if (!hasColumn)
                db.execSQL(ADD_FAVORITE_UNIQUE_ID_COLUMN);
        }
        
        /**
         * The same guarded add as above, for the favorite table's parent unique id column.
         */
        private void addFavoriteParentUniqueIdColumn(SQLiteDatabase db){
            logger.log(LogLevel.INFO, "Adding {%s} column to {%s} table", Columns.COL_PARENT_UNIQUE_ID, Tables.TBL_FAVORITE);

            Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.TBL_FAVORITE + ")", null);
            boolean hasColumn = false;

            cursor.moveToFirst();
            do
            {
                String type = cursor.getString(1);
                if (type.equals(Columns.COL_PARENT_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            
            if (!hasColumn)
                db.execSQL(ADD_FAVORITE_PARENT_UNIQUE_ID_COLUMN);
        }
        
        /**
         * Guarded add of unique_id to the cache table; only reached for databases older than 4400.
         */
        private void addCacheUniqueIdColumn(SQLiteDatabase db){
            logger.log(LogLevel.INFO, "Adding {%s} column to {%s} table", Columns.COL_UNIQUE_ID, Tables.TBL_CACHE);

            Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.TBL_CACHE + ")", null);
            boolean hasColumn = false;

            cursor.moveToFirst();
            do
            {
                String type = cursor.getString(1);
                if (type.equals(Columns.COL_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            
            if (!hasColumn)
                db.execSQL(ADD_CACHE_UNIQUE_ID_COLUMN);
        }
        
        private void addCacheParentUniqueIdColumn(SQLiteDatabase db){
            logger.log(LogLevel.INFO, "Adding {%s} column to {%s} table", Columns.COL_PARENT_UNIQUE_ID, Tables.TBL_CACHE);

            Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.TBL_CACHE + ")", null);
            boolean hasColumn = false;

            cursor.moveToFirst();
            do
            {
                String type = cursor.getString(1);
                if (type.equals(Columns.COL_PARENT_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            
            if (!hasColumn)
                db.execSQL(ADD_CACHE_PARENT_UNIQUE_ID_COLUMN);
        }
        
        /**
         * Guarded add of share_level to the cache table, run for databases older than 2000.
         */
        private void addShareLevelColumn(SQLiteDatabase db)
        {
            logger.log(LogLevel.INFO, "Adding {%s} column to {%s} table", Columns.COL_SHARE_LEVEL, Tables.TBL_CACHE);

            Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.TBL_CACHE + ")", null);
            boolean hasColumn = false;

            cursor.moveToFirst();
            do
            {
                String type = cursor.getString(1);
                if (type.equals(Columns.COL_SHARE_LEVEL))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
                db.execSQL(ADD_SHARE_LEVEL_COLUMN);
        }
    }
}
