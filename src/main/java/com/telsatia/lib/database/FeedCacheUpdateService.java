package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;

/**
 * Worker thread that replaces the rows of the local feeds cache table with the given feeds. The
 * result is posted to the listener handler as CACHE_UPDATE_SUCCESS or CACHE_UPDATE_FAIL.
 */
public class FeedCacheUpdateService extends Thread {
	public static final int CACHE_UPDATE_SUCCESS=0;
	public static final int CACHE_UPDATE_FAIL=-1;
	
	private static final String TABLE_NAME="feeds";
	
	private YGApplication mApplication=null;
	private SQLiteDatabase mDatabase=null;
	private Handler mHandlerOnListnerThread=null;
	
	private ArrayList<Feed> mFeeds=null;
	
	/**
	 * 'application' must not be null; 'handler' may be null, in which case no result message is
	 * sent. A null 'feeds' list empties the cache.
	 */
	public FeedCacheUpdateService(YGApplication application,
								Handler handler,ArrayList<Feed> feeds) {
		if(application==null)
			throw new IllegalArgumentException("'application' must not null.");
		mApplication=application;
		
		// init feed list
		mFeeds=(feeds!=null)? feeds : new ArrayList<Feed>();
		
		// get database
		mDatabase=mApplication.getWritableDatabase();
	
		// set message loop handler on listner's thread, 
		// for sending message of update finish.
		mHandlerOnListnerThread=handler;
	}
	
	@Override
	public void run() {
		// update cache in db
		updateCache();
	}
	
	/**
	 * update cache in database.
	 */
	private void updateCache() {
		// begin transaction for insert data into database
		mDatabase.beginTransaction();
		
		boolean succ=false;
		// The delete and the inserts share one transaction. If an insert fails or anything throws,
		// it ends without being marked successful and the old rows stay.
		try {
			// delete all cached feeds
			deleteCache();
			
			// add cache
			int n=addCache();
			// n is -1 only after a failed insert. Zero rows, from no feeds or only nulls, still
			// commits and leaves the table empty.
			if(n>=0) {
				succ=true;
				
				// commit to database
				mDatabase.setTransactionSuccessful();
			}
		} catch(Exception e) {
			succ=false;
		} finally {
			mDatabase.endTransaction();
		}
		
		// Sent after the transaction has ended, so a listener that reads the table sees the
		// outcome.
		sendResult(succ? CACHE_UPDATE_SUCCESS : CACHE_UPDATE_FAIL);
	}
	
	/**
	 * Removes all cached feed rows. Returns the number of rows deleted.
	 */
	private int deleteCache() {
		return mDatabase.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Returns the number of rows inserted, or -1 as soon as one insert fails.
	 */
	private int addCache() {
		int n=0;
		ContentValues values=new ContentValues();
		for(Feed f:mFeeds) {
			// Null entries are skipped and not counted.
			if(f==null) {
				continue;
			}
			// One ContentValues is reused for every row, so it is cleared to stop columns carrying
			// over.
			values.clear();
			
			values.put("feed_id", f.getId());
			values.put("type", f.getFeedAction());
			values.put("params", f.getFeedActionParams());
			values.put("message", f.getMessage());
			values.put("photo_url", f.getPhotoUrl());
			values.put("created_time", f.getCreatedTime());
			values.put("modifieded_time", f.getModifiedTime());
			values.put("server_time", f.getFeededTime());
			
			// insert into database
			long ret=mDatabase.insert(TABLE_NAME, null, values);
			// insert returns -1 on failure. A return of 0 is treated as a failure too.
			if(ret<=0) {
				// insert failed
				n=-1;
				break;
			}
			
			// count+1
			n++;
		}
		return n;
	}
	
	private void sendResult(int what) {
		if(mHandlerOnListnerThread!=null) {
			try {
				Message msg=new Message();
				msg.what=what;
				msg.obj=null;
				// Delivered on the handler's thread. Send errors are ignored, and the worker ends
				// either way.
				mHandlerOnListnerThread.sendMessage(msg);
			} catch(Exception e) {}
		}
	}

}
