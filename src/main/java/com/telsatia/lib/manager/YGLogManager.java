/*
 * Buffers log entries in a local SQLite table and sends them to a web service in batches. addLog
 * inserts one row into app_log on a new thread. postLogs starts two threads: one packs all app_log
 * rows into a JSON array, stores the array in app_log_cached with status 1 and deletes the source
 * rows; the other resends each cached batch whose status is not 1. Each submitted request is
 * mapped to its cached row id and to the looper of the thread that submitted it. The callbacks
 * then delete the row on success or mark it -1 on error, and quit that looper once its thread has
 * no request left; all database work holds mLock.
 */
package com.telsatia.lib.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the callback to every request it creates, so each answer comes back to
 * receivedResponse or receivedError.
 */
public class YGLogManager implements WSRequest.IWSRequestCallback {
	/**
	 * Set only by createInstance, so getInstance returns null before that call.
	 */
	private static YGLogManager mInstance = null;

	private YGApplication mApplication;
	private SQLiteDatabase mDatabase = null;
    /**
     * Every read and write of mDatabase in this class holds this lock, so batching, saving and
     * status updates from different threads cannot interleave.
     */
    private Object mLock = new Object();
    // Concurrent maps: task threads, answers and cleanup reach them from different threads.
    private ConcurrentHashMap<WSRequest, Long> mRequestQueue = new ConcurrentHashMap<WSRequest, Long>();
    // The looper of the task thread that submitted each request; its answer arrives there.
    private ConcurrentHashMap<WSRequest, Looper> mRequestLoopers = new ConcurrentHashMap<WSRequest, Looper>();
	
	/**
	 * Prefix of each single-row where clause; the id is appended, e.g. "_id=42".
	 */
	private static final String WHERE_ID = "_id=";
	private static final int STAY_CHECK_INTERVAL = 30;
	
    public YGLogManager(YGApplication context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "The argument 'context' cannot be null");
        }
        
        mApplication = context;
        // The database is opened once here and shared by all worker threads.
        mDatabase = mApplication.getWritableDatabase();
        
        // Reset all status='1' to 0
        resetStatusInCaches();
        // No request is in flight yet, so rows still marked 1 were set back to 0 above and this
        // pass sends them again.
        PostCachedLogsTask task = new PostCachedLogsTask();
		task.start();
    }
    
	/**
	 * Each call builds a new manager, which resets cached statuses and starts its own resend
	 * thread.
	 */
	public static void createInstance(YGApplication context) {
		mInstance = new YGLogManager(context);
	}

	public static YGLogManager getInstance() {
		return mInstance;
	}
	
	/**
	 * Cancels every request still mapped to a cached row and releases the looper of the thread
	 * that submitted it.
	 */
	public void cleanup() {
    	if ( mRequestQueue != null) {
    		Iterator<WSRequest> iter = mRequestQueue.keySet().iterator();
        	while (iter.hasNext()) {
        		WSRequest request = iter.next();
        		if (request != null) {
        			request.cancel();
        			// A cancelled request is never answered: its thread stops here.
        			quitLooperIfDone(request);
        		}
        	}
    	}
    }
    
    /**
     * Returns at once; the insert runs on its own thread and waits for mLock there.
     */
    public void addLog(String tag, String message, long time) {
    	AddLogTask task = new AddLogTask(tag, message, time);
		task.start();
    }
    
    /**
     * Both threads contend for mLock, so their order is not fixed; a batch created by PostLogsTask
     * is cached with status 1, so the cached pass skips it if it runs second.
     */
    public void postLogs() {
    	// Get the logs from table 'app_log' and post to WS
    	PostLogsTask task = new PostLogsTask();
		task.start();
    	
    	// Get the cached logs, and post them to WS
    	PostCachedLogsTask task2 = new PostCachedLogsTask();
		task2.start();
    }
    
    private class PostLogsTask extends Thread {
		public PostLogsTask() {
			
		}
		
		/**
		 * The looper is prepared before submitting so each request records this thread's looper;
		 * if nothing was submitted, the thread ends at once instead of looping with nothing to
		 * wait for.
		 */
		public void run() {
			Looper.prepare();
			
			submitLogs();
			
			// The looper runs until the answers to this thread's requests have come.
			if (mRequestLoopers.containsValue(Looper.myLooper())) {
				Looper.loop();
			}
		}
	}
    
    private class PostCachedLogsTask extends Thread {
		public PostCachedLogsTask() {
			
		}
		
		/**
		 * Follows the same looper pattern as PostLogsTask.
		 */
		public void run() {
			Looper.prepare();
			
			submitCachedLogs();
			
			// The looper runs until the answers to this thread's requests have come.
			if (mRequestLoopers.containsValue(Looper.myLooper())) {
				Looper.loop();
			}
		}
	}
    
    private class AddLogTask extends Thread {
    	private String mTag;
    	private String mMessage;
    	private long mTime;
    	
		public AddLogTask(String tag, String message, long time) {
			mTag = tag;
			mMessage = message;
			mTime = time;
		}
		
		public void run() {
			saveLog(mTag, mMessage, mTime);
		}
	}
    
    /**
     * Returns the row id from insert, which is -1 if the insert fails.
     */
    private long saveLog(String tag, String message, long time) {
    	ContentValues cv = new ContentValues();
    	cv.put("tag", tag);
    	cv.put("value", message);
    	cv.put("created_time", time);
    	
    	long recId = 0;
    	synchronized (mLock) {
    		recId = mDatabase.insert("app_log", null, cv);
    	}
    	
    	return recId;
	}
    
    /**
     * Stamps the entry with the current time in milliseconds.
     */
    private long saveLog(String tag, String message) {
    	long now = System.currentTimeMillis();
    	
    	return saveLog(tag, message, now);
	}
    
    /**
     * mLock is held from the query through the submit, so no app_log row can be inserted between
     * reading the batch and deleting it.
     */
    private void submitLogs() {
		synchronized (mLock) {
			// Each tag is sent with this prefix, e.g. app tag "x" and tag "start" give
			// "nom.x.platform.start".
			String prefix = "nom." + mApplication.getAppTag() + ".platform.";
			
			JSONArray jsonLogs = new JSONArray();
			long recId = 0;
			StringBuilder whereToDelete = null;
			HashMap<String, Integer> mapCount = new HashMap<String, Integer>();
			// Sorted by created_time, so the JSON array keeps creation order.
			Cursor cur = mDatabase.query("app_log", null,
					null, null, null, null, "created_time");
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						recId = cur.getLong(cur
								.getColumnIndex("_id"));

						String tag = cur.getString(cur
								.getColumnIndex("tag"));
						String value = cur
								.getString(cur
										.getColumnIndex("value"));
						// Milliseconds are sent as whole seconds, e.g. 1500 ms becomes 1.
						int time = (int) (cur
								.getLong(cur
										.getColumnIndex("created_time")) / 1000);
						
						JSONObject log = new JSONObject();
						try {
							log.put("tag", prefix + tag);
							log.put("value", value);
							log.put("created_time", time);
							
							jsonLogs.put(log);
							
						} catch (JSONException e) {
							// A row that fails JSON encoding is skipped and left out of the delete
							// clause, so it stays in app_log.
							continue;
						}

						// One OR clause covers every batched id, e.g. "_id=3 OR _id=4".
						if (whereToDelete == null) {
							whereToDelete = new StringBuilder(
									WHERE_ID + recId);
						} else {
							whereToDelete.append(" OR " + WHERE_ID
									+ recId);
						}
					} while (cur.moveToNext());
				}
				cur.close();

				long now = System.currentTimeMillis();
				WSRequestFactory requestFactory = mApplication
						.getRequestFactory();

				int appId = mApplication.getAppId();
				// 0 is sent when no player is loaded.
				int yid = 0;
				Player player = mApplication.getPlayer();
				if ( player != null) {
					yid = player.getYoinkId();
				}

				if (jsonLogs.length() > 0) {
					WSRequest request = requestFactory.createPostLogsRequest(
							this, appId, yid, jsonLogs.toString());
					if (request != null) {
						// The batch is cached before the source rows are deleted, so the entries
						// stay in the database until the service confirms them; status 1 keeps the
						// cached pass from sending it again meanwhile.
						ContentValues cv = new ContentValues();
						cv.put("json",
								jsonLogs.toString());
						cv.put("status",
								1);
						cv.put("created_time", now);

						recId = mDatabase.insert(
								"app_log_cached", null, cv);

						mDatabase.delete("app_log",
								whereToDelete.toString(), null);

						// The callback deletes or marks this cached row id, not the app_log ids.
						mRequestQueue.put(request, recId);
						mRequestLoopers.put(request, Looper.myLooper());

						// Submitted only after both maps are filled, so the callback can find its
						// row and looper.
						request.submit();
					}
				}
			}
		}
	}
    
    /**
     * Resends every cached batch not in flight, which includes rows at 0 and rows marked -1 by an
     * earlier error.
     */
    private void submitCachedLogs() {
    	synchronized (mLock) {
    		String where = "status!=1";
    		
    		Cursor cur = mDatabase.query("app_log_cached", null,
    				where, null, null, null, "created_time");
    	
    		if (cur != null) {
    			if (cur.moveToFirst()) {
    				WSRequestFactory requestFactory = mApplication
					.getRequestFactory();

    				int appId = mApplication.getAppId();
    				int yid = 0;
    				Player player = mApplication.getPlayer();
    				if ( player != null) {
    					yid = player.getYoinkId();
    				}
			
    				do {
    					long recId = cur.getLong(cur
    							.getColumnIndex("_id"));
    					String jsonLog = cur
    							.getString(cur
    									.getColumnIndex("json"));
    					
    					WSRequest request = requestFactory.createPostLogsRequest(
    							this, appId, yid, jsonLog);
    					if (request != null) {
    						where = WHERE_ID + recId;
    						ContentValues cv = new ContentValues();
    						cv.put("status",
    								1);

    						mDatabase
    								.update("app_log_cached", cv,
    										where, null);

    						mRequestQueue.put(request, recId);
    						mRequestLoopers.put(request, Looper.myLooper());
    						request.submit();
    					}
				
    				} while (cur.moveToNext());
    			}
    			cur.close();
    		}
    	}
	}
    
    private void resetStatusInCaches() {
    	synchronized (mLock) {
    		String where = "status=1";
    	
    		ContentValues cv = new ContentValues();
    		cv.put("status", 0);
    		mDatabase.update("app_log_cached", cv, where, null);
    	}
    }
    
    // Delete it from cache
    private void onSuccessSubmitLogs(long logId) {
    	synchronized (mLock) {
    		String where = WHERE_ID + logId;
    		mDatabase.delete("app_log_cached", where, null);
    	}
    }
    
    // Set status to -1
    private void onErrorSubmitLogs(long logId) {
    	synchronized (mLock) {
    		String where = WHERE_ID + logId;
    		
    		ContentValues cv = new ContentValues();
    		cv.put("status", -1);
    		
    		mDatabase.update("app_log_cached", cv, where, null);
    	}
    }

    // Quits the looper that waits for this request once no other request of its thread is left.
    private void quitLooperIfDone(WSRequest request) {
    	// remove returns the looper only once, so a second call for the same request does nothing.
    	Looper looper = mRequestLoopers.remove(request);
    	// E.g. a thread with two requests keeps looping after the first answer and quits after the
    	// second.
    	if (looper != null && !mRequestLoopers.containsValue(looper)) {
    		looper.quit();
    	}
    }

	@Override
	public void receivedResponse(WSRequest request) {
		long logId = 0;
		// A missing entry, or a logId of 0 or less, leaves the cached row and the queue untouched.
		Long info = mRequestQueue.get(request);
		if ( info != null ) {
			logId = info; 
			if (logId > 0) {
				onSuccessSubmitLogs(logId);
				mRequestQueue.remove(request);
			}
		}
		// Runs even when the request was not in the queue, so the waiting looper is still
		// released.
		quitLooperIfDone(request);
	}

	@Override
	public void receivedError(WSRequest request) {
		long logId = 0;
		Long info = mRequestQueue.get(request);
		if ( info != null ) {
			logId = mRequestQueue.get(request);
			if (logId > 0) {
				// The row stays cached with status -1 and is sent again by the next cached pass.
				onErrorSubmitLogs(logId);
				mRequestQueue.remove(request);
			}
		}
		quitLooperIfDone(request);
	}
}
