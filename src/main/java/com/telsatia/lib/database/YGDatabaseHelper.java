/*
 * Opens the app's SQLite database under a fixed name and version and defines its schema: the
 * leaderboard score table from LeaderboardScoreTableMetaData plus feeds, app data, log and cached
 * log tables. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the
 * stored version is below DATABASE_VERSION; the upgrade drops all five tables and calls onCreate,
 * so cached data is discarded rather than migrated.
 */
package com.telsatia.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;

public class YGDatabaseHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION=1;
	public static final String DATABASE_NAME="yg_app";
	
	protected Context mContext=null;
	
	public YGDatabaseHelper(Context context,
			String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// DATABASE_NAME and DATABASE_VERSION are passed in place of the name, factory and version
		// arguments, which therefore have no effect.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		mContext=context;
	}	
	
	public YGDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		mContext=context;
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE);
		
		db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY,created_time LONG,modifieded_time LONG,server_time LONG,feed_id TEXT,type TEXT,photo_url TEXT,message TEXT,params TEXT);");
		
		db.execSQL("CREATE TABLE app_data (_id INTEGER PRIMARY KEY,created_time LONG,modifieded_time LONG,tag TEXT,value TEXT,type TEXT);");
		
		db.execSQL("CREATE TABLE app_log (_id INTEGER PRIMARY KEY,created_time LONG,tag TEXT,value TEXT);");
		
		db.execSQL("CREATE TABLE app_log_cached (_id INTEGER PRIMARY KEY,created_time LONG,status INTEGER,json TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DatabaseHelper", 
				"Upgrading database from version " + oldVersion 
                + " to "
                + newVersion + ", which will destroy all old data");
		
		db.execSQL(LeaderboardScoreTableMetaData.SQL_DROP_TABLE);
		db.execSQL("DROP TABLE IF EXISTS feeds");
		db.execSQL("DROP TABLE IF EXISTS app_data");
		db.execSQL("DROP TABLE IF EXISTS app_log");
		db.execSQL("DROP TABLE IF EXISTS app_log_cached");
		
		onCreate(db);
	}

}
