package com.telsatia.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

/**
 * A key-to-bytes cache backed by one SQLite table per cache name, all inside the shared
 * "image_cache" database. It evicts least recently used unpinned rows when the total stored size
 * exceeds mMaxSizeOnDisk.
 */
public class ImageCache {

    // Database
    private static final String DATABASE_NAME = "image_cache";
    private static final int DATABASE_VERSION = 1;

    // SQL columns
    private static final String KEY_COLUMN = "key";
    private static final String PINNED_COLUMN = "pinned";
    private static final String LAST_USE_TIME_COLUMN = "last_use_time";
    private static final String SIZE_COLUMN = "size";
    private static final String DATA_COLUMN = "data";

    private static final double EVICTION_MULTIPLIER = 0.75;

    // Member variables
    private String mTableName;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private Context mContext;
    private int mMaxSizeOnDisk;


    /**
     * The cache name becomes the table name and is concatenated into SQL unescaped. Null or empty
     * is rejected.
     */
    public ImageCache(final Context context,
            final String cacheName, final int maxSizeOnDisk) throws IllegalArgumentException {
        if (cacheName == null || "".equals(cacheName)) {
            throw new IllegalArgumentException("The argument 'cacheName' cannot be null");
        }

        mContext = context;
        mTableName = cacheName;
        mMaxSizeOnDisk = maxSizeOnDisk;
    }

    /**
     * Open the cache's database.
     *
     * @return This cache
     * @throws SQLException if the database cannot be opened
     */
    public ImageCache open() throws SQLException {
        // Must be called before any other method. Until then mDatabase is null.
        mDatabaseHelper = new DatabaseHelper(mContext, mTableName);
        mDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * Close the cache's database.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Add an item to the cache.
     *
     * @param item      The item to be added
     * @param key       The key to be associated with the item
     * @param isPinned  If true, item is pinned and will not be evicted due to
     *                  size limit
     */
    public void addItem(final byte[] item, final String key, final boolean isPinned) {
        if (key == null || item == null) {
            return;
        }

        // Can only store somewhere around 75% of allotted memory.
        if (item.length > mMaxSizeOnDisk * EVICTION_MULTIPLIER) {
            return;
        }

        // Replace any existing entry for this key.
        removeItemForKey(key);

        Date currentTime = new Date();

        ContentValues newEntry = new ContentValues();
        newEntry.put(KEY_COLUMN, key);
        // The boolean is stored as 1 or 0, which is what the pinned = '0' filter in evictToSize
        // relies on.
        newEntry.put(PINNED_COLUMN, isPinned);
        newEntry.put(LAST_USE_TIME_COLUMN, currentTime.getTime());
        newEntry.put(SIZE_COLUMN, item.length);
        newEntry.put(DATA_COLUMN, item);
        mDatabase.insert(mTableName, null, newEntry);
        // Evict after inserting, so the new item's size counts toward the limit and the new item
        // itself may be evicted if the cache has too much pinned data.
        evictToSize();
    }

    /**
     * Get an item from the cache.
     *
     * @param key The key whose associated value is to be returned
     * @return    The item if found, null otherwise
     */
    public byte[] getItemForKey(final String key) {
        if (key == null) {
            return null;
        }

        byte[] result = null;

        Cursor cursor = mDatabase.query(false, mTableName, new String[] { DATA_COLUMN },
                getWhereClause(KEY_COLUMN, key), null, null, null, null, null);
        // A hit refreshes the row's last use time, so reads count for LRU order, not only writes.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getBlob(0);

            Date currentTime = new Date();
            ContentValues updatedValues = new ContentValues();
            updatedValues.put(LAST_USE_TIME_COLUMN, currentTime.getTime());
            mDatabase.update(mTableName, updatedValues, getWhereClause(KEY_COLUMN, key), null);
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Checks whether the cache contains an item associated with the specified key.
     *
     * @param key The key to check.
     * @return    True if the cache contains an item for that key, false otherwise
     */
    public boolean hasKey(final String key) {
        if (key == null) {
            return false;
        }

        boolean result = false;

        Cursor cursor = mDatabase.query(false, mTableName, new String[] { DATA_COLUMN },
                getWhereClause(KEY_COLUMN, key), null, null, null, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Remove an item from the cache.
     *
     * @param key The key for which the item should be removed
     */
    public void removeItemForKey(final String key) {
        if (key == null) {
            return;
        }
        mDatabase.delete(mTableName, getWhereClause(KEY_COLUMN, key), null);
    }

    /**
     * Remove all items from the cache.
     */
    public void removeAll() {
        mDatabase.delete(mTableName, null, null);
    }

    /**
     * Single quotes are doubled so the value stays one SQL string literal. For example, O'Brien
     * becomes key='O''Brien'.
     */
    private String getWhereClause(final String columnName, final String value) {
        // Escape the value so we don't pass a malformed statement to the db.
        String escapedValue = value.replace("'", "''");
        return new StringBuilder(columnName).append("=").append("'").append(escapedValue)
                .append("'").toString();
    }

    /**
     * Get the current sized used on disk
     *
     * @return  Current size of the cache's table on disk in bytes.
     */
    private int getCurrentSize() {
        // Sums SIZE_COLUMN over all rows, pinned included. An empty table yields 0.
        int result = 0;

        Cursor cursor = mDatabase.query(false, mTableName, new String[] { SIZE_COLUMN },
                null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Iterate through all rows and add the total current size.
                result += cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Evicts LRU items down to the preset max size.
     */
    private void evictToSize() {
        // Only unpinned rows, oldest use first, are eviction candidates. Pinned rows still count
        // toward the size total.
        Cursor cursor = mDatabase.query(
                false,
                mTableName,
                new String[] { SIZE_COLUMN, LAST_USE_TIME_COLUMN },
                getWhereClause(PINNED_COLUMN, "0"),
                null,
                null,
                null,
                LAST_USE_TIME_COLUMN + " ASC",
                null);
        if (cursor != null && cursor.getCount() > 0) {
            int currentSize = getCurrentSize();
            /**
             * We only need to evict if the user is attempting to add something that is larger
             * than the current free space left on disk.
             */
            if (currentSize > mMaxSizeOnDisk) {
                // Reduce current size to ~75% of our original allotted disk size.
                int targetSize = (int) (mMaxSizeOnDisk * EVICTION_MULTIPLIER);
                int newCurrentSize = currentSize;
                cursor.moveToFirst();
                long timestampBeforeWhichToEvict;
                do {
                    // Decrement by each item's size until we've reached the targetSize
                    newCurrentSize -= cursor.getInt(0);
                    timestampBeforeWhichToEvict = cursor.getLong(1);
                } while (newCurrentSize > targetSize && cursor.moveToNext());

                // Delete all unpinned rows used no later than
                // timestampBeforeWhichToEvict
                mDatabase.delete(
                        mTableName,
                        LAST_USE_TIME_COLUMN + " <= " + timestampBeforeWhichToEvict
                        + " AND " + getWhereClause(PINNED_COLUMN, "0"),
                        null);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Drops the table from the cache's database.
     *
     * <b>Caution:</b> After calling this method, no items can be added to the cache unless
     * it's reopened.
     */
    public void drop() {
        // Only this cache's table is dropped. Other caches in the same database file are kept.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + mTableName);
    }

    /**
     * Get the number of items held in the cache instances files on disk.
     *
     * @return  The number of the items on disk for this instance of the ImageCache class
     */
    public int getNumItems() {
        int numItems = 0;

        Cursor cursor = mDatabase.query(false, mTableName, new String[] { KEY_COLUMN },
                null, null, null, null, null, null);
        if (cursor == null) {
            return 0;
        } else {
            numItems = cursor.getCount();
            cursor.close();
            return numItems;
        }
    }

    /**
     * Database helper for image cache class
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private String mTableName;

        DatabaseHelper(final Context context, final String tableName) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mTableName = tableName;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            createTable(db);
        }

        /**
         * Runs on every writable open, so each new cache name gets its table even though the
         * database file already exists and onCreate will not run again.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
            if (!db.isReadOnly()) {
                createTable(db);
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                final int newVersion) {
            Log.d(ImageCache.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Only the table for this helper's cache name is dropped and recreated on a version
            // change.
            dropTable(db);
            onCreate(db);
        }

        private void createTable(final SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS " + mTableName + " ("
                    + KEY_COLUMN + " TEXT PRIMARY KEY, "
                    + PINNED_COLUMN + " INTEGER NOT NULL, "
                    + LAST_USE_TIME_COLUMN + " INTEGER NOT NULL, "
                    + SIZE_COLUMN + " INTEGER NOT NULL, "
                    + DATA_COLUMN + " BLOB NOT NULL)";
            db.execSQL(sql);
        }

        private void dropTable(final SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + mTableName);
        }
    }
}
