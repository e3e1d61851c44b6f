/*
 * Holds the names a leaderboard score cache is stored and reached under: the SQLite table name,
 * its create and drop statements, each column name, and a content URI with its MIME types and
 * default sort. The cache service writes rows using TABLE_NAME and the column constants, and
 * YGDatabaseHelper runs SQL_CREATE_TABLE and SQL_DROP_TABLE, so every column constant must spell a
 * column exactly as the create statement does.
 */
package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class LeaderboardScoreMetaData {
	public static final String AUTHORITY="com.telsatia.provider.LeaderboardScoreDataProvider";
	
	/**
	 * Private so the class only serves as a holder for constants and nested metadata.
	 */
	private LeaderboardScoreMetaData() {
		
	}
	
	/**
	 * Implementing BaseColumns adds _ID, which names the _id primary key declared in
	 * SQL_CREATE_TABLE.
	 */
	public static final class LeaderboardScoreTableMetaData implements BaseColumns {
		private LeaderboardScoreTableMetaData() {
			
		}
		
		public static final String TABLE_NAME="leaderboard_scores";
		
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/leaderboard_score");
		
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory 
		 * of leaderboard scores.
		 */
		public static final String CONTENT_TYPE="vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-leaderboard-score";
		
		public static final String CONTENT_ITEM_TYPE="vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-leaderboard-score";
		
		/**
		 * the default sort order of table
		 */
		public static final String DEFAULT_SORT_ORDER="score DESC";
		
        /*
         * table creation sql
         */		
		public static final String SQL_CREATE_TABLE="CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY," +
				"created_time LONG," +
				"modifieded_time LONG," +
				"server_time LONG," +
				"yoink_id INTEGER," +
				"play_id TEXT," +
				"nick_name TEXT," +
				"last_name TEXT," +
				"first_name TEXT," +
				"score LONG," +
				"app_id INTEGER," +
				"leaderboard_type INTEGER," +				
				"global_rank LONG," +
				"friend_rank LONG," +
				"photo_1 TEXT,"+
				"photo_2 TEXT"+
				");";
		
		public static final String SQL_DROP_TABLE="DROP TABLE IF EXISTS "+TABLE_NAME;
		
		public static final String APP_ID="app_id";
		public static final String LEADERBOARD_TYPE="leaderboard_type";
		
		public static final String CREATED_TIME="created_time";
		/**
		 * Spelled as in SQL_CREATE_TABLE; changing only one of the two makes inserts name a column
		 * the table lacks.
		 */
		public static final String MODIFIED_TIME="modifieded_time";
		public static final String SERVER_TIME="server_time";
		public static final String YOINK_ID="yoink_id";
		public static final String PLAY_ID="play_id";
		public static final String NICK_NAME="nick_name";
		public static final String FIRST_NAME="first_name";
		public static final String LAST_NAME="last_name";
		public static final String SCORE="score";
		public static final String GLOBAL_RANK="global_rank";
		public static final String FRIEND_RANK="friend_rank";
		public static final String PHOTO_1="photo_1";
		public static final String PHOTO_2="photo_2";
	}
}
