/*
 * Base Android Application for the shared game library: onCreate builds the request factory, image
 * cache, FBSession, log manager and platform event manager, then loads the current player and
 * seeds one placeholder rank-1 player per leaderboard type. Subclasses supply the app id,
 * leaderboard count and metadata and other settings through abstract methods, which onCreate
 * already calls. Preferences and the database helper are created lazily on first use and shared by
 * the player, device-id, review-prompt and app-state helpers. App state lives in the app_data
 * table as tag/value rows, and for a tag the row with the newest modifieded_time wins.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.telsatia.lib.R;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.database.YGDatabaseHelper;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashMap;
import java.util.UUID;

public abstract class YGApplication extends Application
{
	/*
	 * ********************************
	 * * Constants
	 * ********************************
	 */
	// Player info
	public static final String INFO_APP_ID = "AppId";
	/**
	 * Keys for player info; INFO_APP_ID is the extra put on the ACTION_REQUEST_PLAYER_INFO
	 * broadcast in initPlayers.
	 */
	public static final String INFO_YOINK_ID = "YoinkId";
	public static final String INFO_NICKNAME = "Nickname";
	public static final String INFO_DEVICE_ID = "DeviceId";
	public static final String INFO_YOINK_TOKEN = "YoinkToken";

	/**
	 * LB_TYPE is the column read from each row of getLeaderboardTypeMetaData() in initPlayers to
	 * get the score type that keys mG1Players.
	 */
	public static final int LB_TYPE = 0;
	public static final int LB_TYPE_STRING = 1;
	public static final int LB_FEED_G1 = 4;
	public static final int LB_FEED_MY_RANK = 3;
	public static final int LB_BUTTON = 2;
	public static final int LB_BUTTON_IMG_SELECTED = 6;
	public static final int LB_BUTTON_IMG_DEFAULT = 5;
	public static final int LB_NAME = 7;

	/**
	 * Values returned by isRegisteredPlayer; a stored token containing TOKEN_FB_REGISTERED counts
	 * as REG_FB, any other non-null token as REG_EMAIL.
	 */
	public static final int REG_NONE = 0;
	public static final int REG_EMAIL = 1;
	public static final int REG_FB = 2;
	private static final String TOKEN_FB_REGISTERED = "|fb|";

	// Static Constants
	private static final int DEFAULT_REVIEW_PROMPT_INTERVAL = 4; // every 4th
																	// time

	private static final String NO_DEVICE_ID = "n/a";

	// ACTION
	public static final String ACTION_UPDATE_PLAYER_INFO = "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO";
	/**
	 * Broadcast from initPlayers when no token is stored yet, carrying the app id under
	 * INFO_APP_ID.
	 */
	public static final String ACTION_REQUEST_PLAYER_INFO = "com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO";



	/*
	 * ********************************
	 * * Members
	 * ********************************
	 */

	// Players
	protected Player mPlayer = null; // current user
	/**
	 * Keyed by score type (meta[i][LB_TYPE]); initPlayers fills it with placeholder players, so
	 * lookups for unlisted types return null.
	 */
	protected HashMap<Integer, Player> mG1Players = new HashMap<Integer, Player>(); // global rank 1 players

	//
	private ImageCache mImageCache;
	
	// Managers

	private WSRequestFactory mRequestFactory;

	private YGPlatformEventManager mmgrPFEvents = null;

	// references
	private YGBaseActivity mBaseActivity = null;
	private YGDatabaseHelper mDatabaseHelper = null;
	private SQLiteDatabase mdbWritable = null;
	private SQLiteDatabase mdbReadable = null;
	private int mImageCacheMaxSize = 2000000; // 2 Mega bytes

	// configuration
	private boolean mLaunched = false;
	protected Preferences mPrefs;
	
	// System
	private String mDeviceId = null;
	/**
	 * Modulus for the review-prompt counter in shouldPromptAppReview; with the default 4 the
	 * prompt fires on every fourth call, and it must not be zero.
	 */
	private int mAppReviewPromptInterval = DEFAULT_REVIEW_PROMPT_INTERVAL;

	/**
	 * Cache filled by getAppVersion; stays null while the package version name cannot be read, so
	 * the lookup repeats on each call.
	 */
	String mAppVersion = null;

	/**
	 * Order matters: initPlayers runs last because it reads Preferences and calls the subclass's
	 * abstract leaderboard methods, and it also creates mPrefs, which isRegisteredPlayer,
	 * getDeviceId_2 and the review-prompt methods use directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Request Factory
		mRequestFactory = new WSRequestFactory(this);
		mRequestFactory.init();
		
		// Image Cache
		mImageCache = new ImageCache(this, "external_images", mImageCacheMaxSize);
		mImageCache.open();
		
		// Facebook
		FBSession.createInstance(this);		
		
		// Logger
		YGLogManager.createInstance(this);

		// Platform Events
		mmgrPFEvents = new YGPlatformEventManager();

		// Initialize Players
		initPlayers();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		// Closing the helper releases the databases it opened; the cached mdbWritable and
		// mdbReadable handles are not cleared here.
		if (mDatabaseHelper != null)
		{
			mDatabaseHelper.close();
		}

		if (mmgrPFEvents != null)
		{
			mmgrPFEvents = null;
		}

	}

	public void markLaunched()
	{
		mLaunched = true;
	}

	public boolean isLaunched()
	{
		return mLaunched;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	private void initPlayers()
	{
		// getPlayer falls back to a stored player, then to an empty Player, so mPlayer is never
		// null after this.
		mPlayer = getPlayer();

		String yoinkToken = getPreferences().getYoinkToken();

		// No stored token means no registration yet, so another component is asked by broadcast to
		// send the player info.
		if (yoinkToken == null)
		{
			// request player's info
			Intent intent = new Intent(ACTION_REQUEST_PLAYER_INFO);
			intent.putExtra(INFO_APP_ID, getAppId());

			sendBroadcast(intent);
		}

		// Populate G1 Players with dummy users
		int n = getNumLeaderboardType();
		// Must have at least n rows, each with an LB_TYPE column; two rows with the same type
		// leave only the last placeholder in the map.
		int[][] meta = getLeaderboardTypeMetaData();

		for (int i = 0; i < n; ++i)
		{
			Player player = new Player();
			player.setYoinkId(0);
			player.setNickname("Nobody");
			player.setFirstName("Unknown");
			player.setLastName("Name");

			Score score = new Score();
			score.setYoinkId(0);
			score.setScoreType(meta[i][LB_TYPE]);
			score.setScore(0L);

			player.setScore(score);

			mG1Players.put(meta[i][LB_TYPE], player);
		}
	}

	/*
	 * ********************************
	 * Common Data Helpers
	 * ********************************
	 */
	public Player getPlayer()
	{
		if (mPlayer == null)
		{
			mPlayer = getPreferences().loadPlayer();
			if (mPlayer == null)
			{
				mPlayer = new Player();
			}
		}

		return mPlayer;
	}

	/**
	 * Path of a content's start page, '<root>/<start_page>' from app_data; the rows saved for the
	 * installed package ('.save') come first. The web and AIR screens both look it up here.
	 */
	public String getContentPath(String contentName) {
		// For each of root and start_page, the '<name>.<key>.save' tag is tried first and the
		// plain '<name>.<key>' tag only if it has no row; e.g. for "game" the lookups are
		// game.root.save, then game.root.
		SQLiteDatabase db = getReadableDatabase();

		// Get the root path
		String root = null;

		String tag = contentName + "." + "root";
		String where = "tag=?";
		Cursor cur = db.query("app_data", null,
				where, new String[] { tag + ".save" }, null, null, "modifieded_time DESC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				root = cur.getString(
						cur.getColumnIndex("value"));
			}
			cur.close();
		}
		if (root == null) {
			cur = db.query("app_data", null,
					where, new String[] { tag }, null, null, "modifieded_time DESC");
			if (cur != null) {
				if (cur.moveToFirst()) {
					root = cur.getString(
							cur.getColumnIndex("value"));
				}
				cur.close();
			}
		}

		// Get the startpage
		String startPage = null;
		tag = contentName + "." + "start_page";
		cur = db.query("app_data", null,
				where, new String[] { tag + ".save" }, null, null, "modifieded_time DESC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				startPage = cur.getString(
						cur.getColumnIndex("value"));
			}
			cur.close();
		}
		if (startPage == null) {
			cur = db.query("app_data", null,
					where, new String[] { tag }, null, null, "modifieded_time DESC");
			if (cur != null) {
				if (cur.moveToFirst()) {
					startPage = cur.getString(
							cur.getColumnIndex("value"));
				}
				cur.close();
			}
		}

		// e.g. root "files/game" and start page "index.html" give "files/game/index.html".
		return root + "/" +  startPage;
	}

	public int isRegisteredPlayer()
	{
		int res = REG_NONE;

		// Reads mPrefs directly, so it relies on onCreate having run initPlayers, which creates it
		// through getPreferences.
		String token = mPrefs.getYoinkToken();
		if (token != null)
		{
			if (token.contains(TOKEN_FB_REGISTERED))
			{
				res = REG_FB;
			} else
			{
				res = REG_EMAIL;
			}
		}

		return res;
	}

	// returns null if stat type is not populated
	public Player getGlobalRank1Player(int statType)
	{
		return mG1Players.get(statType);
	}

	/*
	 * ********************************************************************* *
	 * Application Helpers * *
	 * *********************************************************************
	 */

	// Preferences
	public final Preferences getPreferences()
	{
		if (mPrefs == null)
		{
			mPrefs = new Preferences(this);
		}
		return mPrefs;
	}

	// Database
	protected final YGDatabaseHelper getDatabaseHelper()
	{
		if (mDatabaseHelper == null)
		{
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}
		return mDatabaseHelper;
	}

	/**
	 * Unlike getDatabaseHelper().getWritableDatabase(), this caches the handle, so later calls
	 * return the same SQLiteDatabase instance.
	 */
	public final SQLiteDatabase getWritableDatabase()
	{
		if (mDatabaseHelper == null)
		{
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}

		if (mdbWritable == null)
		{
			mdbWritable = mDatabaseHelper.getWritableDatabase();
		}

		return mdbWritable;
	}

	public final SQLiteDatabase getReadableDatabase()
	{
		if (mDatabaseHelper == null)
		{
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}

		if (mdbReadable == null)
		{
			mdbReadable = mDatabaseHelper.getReadableDatabase();
		}

		return mdbReadable;
	}
	
	// Remote Servers
	public WSRequestFactory getRequestFactory()
	{
		return mRequestFactory;		
	}

	// Image Cache
	public final ImageCache getImageCache()
	{
		return mImageCache;
	}
	
	// Managers

	// Platform Event Manager
	public final YGPlatformEventManager getPFEventManager()
	{
		return mmgrPFEvents;
	}

	// Facebook Session
	public FBSession getFBSession()
	{
		return FBSession.getInstance();
	}

	// Current Activity
	public void setBaseActivity(YGBaseActivity activity)
	{
		// Rejecting null means getBaseActivity returns null only before the first successful call.
		if (activity == null)
		{
			throw new IllegalArgumentException("The argument 'activity' cannot be null");
		}
		mBaseActivity = activity;
	}

	public final YGBaseActivity getBaseActivity()
	{
		return mBaseActivity;
	}

	// System Convenients
	public final String getDeviceId_2()
	{
		// The stored id is re-read on every call; only when none is stored is a new one made and
		// saved, so later calls return the same value.
		mDeviceId = mPrefs.getDeviceId();
		if (mDeviceId == null)
		{
			// Generate a new device id
			TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (teleMgr == null)
			{
				throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
			}

			// When the telephony service has no device id, a random UUID is used instead, so the
			// method always ends with a non-null id.
			mDeviceId = teleMgr.getDeviceId();
			if (null == mDeviceId)
			{
				mDeviceId = UUID.randomUUID().toString();
			}			
			mPrefs.setDeviceId(mDeviceId);
		}
		return mDeviceId;
	}

	public final String getPhoneNumber()
	{
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr == null)
		{
			throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
		}

		return teleMgr.getLine1Number();
	}

	// Application Helpers
	public boolean shouldPromptAppReview()
	{
		int withPrompt = 0;

		// A negative status, set by neverPromptAppReview, turns prompting off for good until
		// resetPromptAppReview stores 0 again.
		int nCurPrompt = mPrefs.getReviewPromptStatus();

		if (nCurPrompt < 0)
		{
			withPrompt = 0;
		} else
		{
			// With interval 4 and stored status 0, successive calls store 1, 2, 3, 0 and return
			// true only on the call that stores 0.
			int nNewPrompt = (nCurPrompt + 1) % mAppReviewPromptInterval;
			mPrefs.setReviewPromptStatus(nNewPrompt);
			withPrompt = (nNewPrompt == 0) ? 1 : 0;
		}

		return (withPrompt == 0) ? false : true;
	}

	public void neverPromptAppReview()
	{
		mPrefs.setReviewPromptStatus(-1);
	}

	public void resetPromptAppReview()
	{
		mPrefs.setReviewPromptStatus(0);
	}

	public boolean isPaid()
	{
		return false;
	}

	// General information for each app
	public void setAppState(String tag, String value, String type)
	{
		// Looks up the newest row for the tag to choose between insert and update.
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

		// Check if record already exists
		Cursor cur = null;
		String where = "tag=?";
		String[] whereArgs = new String[] { tag };

		String curVal = null;

		cur = db.query("app_data", null, where, whereArgs, null, null, "modifieded_time DESC");
		if (null != cur)
		{
			// Found one
			if (cur.moveToFirst())
			{
				curVal = cur.getString(cur.getColumnIndex("value"));
			}
			cur.close();
		}

		// Values
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();

		// A missing row, or a row whose value is null, leads to an insert with both timestamps set
		// to now.
		if (null == curVal)
		{
			values.put("tag", tag);
			values.put("value", value);
			values.put("type", type);
			values.put("created_time", now);
			values.put("modifieded_time", now);

			db.insert("app_data", null, values);
		} else
		{
			// Update
			values.put("value", value);
			values.put("modifieded_time", now);

			// The update touches every row with this tag, setting value and modifieded_time but
			// keeping type and created_time.
			db.update("app_data", values, where, whereArgs);
		}
	}

	public void setAppState(String tag, String value)
	{
		// Rows written through this overload get the type "text".
		final String DEF_TYPE = "text";
		setAppState(tag, value, DEF_TYPE);
	}

	public String getAppState(String tag)
	{
		SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

		// Check if record already exists
		Cursor cur = null;
		String where = "tag=?";

		String curVal = null;

		// Returns the value of the newest row for the tag, or null when there is none.
		cur = db.query("app_data", null, where, new String[] { tag }, null, null, "modifieded_time DESC");
		if (null != cur)
		{
			// Found one
			if (cur.moveToFirst())
			{
				curVal = cur.getString(cur.getColumnIndex("value"));
			}
			cur.close();
		}

		return curVal;
	}

	public int getLastPlayedLeaderboardType()
	{
		// getPreferences never returns null, so this only ensures mPrefs exists before it is read
		// below.
		if(mPrefs == null && getPreferences() == null) {
			return getDefaultLeaderboardType();
		}
		
		int lastType = mPrefs.getGameTypePlayedLast();
		// A stored value of zero or below falls back to the subclass's default leaderboard type.
		return (lastType > 0) ? lastType : getDefaultLeaderboardType();
	}

	/*
	 * ********************************************************************* *
	 * Abstracts * *
	 * *********************************************************************
	 */

	// Application Tag
	public abstract String getAppTag();
	
	// Application Name
	public abstract String getAppName(); // app name.

	// Application ID
	public abstract int getAppId(); // mandatory

	// Resource ID for default app configuration XML file
	public abstract int getDefaultAppConfigResId(); // mandatory

	// Get AdMob Id
	public abstract String getAdMobId(); // mandatory

	// Resource ID for default leaderboard XML file
	public abstract int getDefaultLeaderboardResId(); // mandatory

	// Resource ID for default feeds XML file
	public abstract int getDefaultFeedsResId(); // mandatory

	// Default stat type
	public abstract int getDefaultLeaderboardType();

	// Launcher Activity class
	public abstract Class<?> getLauncherActitityClass(); // mandatory

	// Number of game types
	public abstract int getNumLeaderboardType();

	// leaderboard metadata
	public abstract int[][] getLeaderboardTypeMetaData();

	/*
	 * ********************************************************************* *
	 * Application Components * *
	 * *********************************************************************
	 */

	public final String getAppVersion()
	{
		if (null == mAppVersion)
		{
			PackageManager pm = this.getPackageManager();

			String version = null;
			String result = null;
			try
			{
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
				version = pi.versionName;
			} catch (NameNotFoundException e)
			{

			}

			if (null != version)
			{
				int i = version.indexOf(".");
				do
				{

					if (i <= 0)
						break;

					i = version.indexOf(".", i + 1);
					if (i < 0)
						break;

					i = version.indexOf(".", i + 1);
					if (i < 0)
						break;

					result = version.substring(0, i);

				} while (false);

				if (null == result)
				{
					result = version;
				}

				mAppVersion = result; // shorter version
			}
		}

		return mAppVersion;
	}

	public void showAbout(Context context)
	{
		PackageManager pm = this.getPackageManager();

		// Stays empty if the package lookup fails, so the title then reads "<app name> Ver.".
		String version = "";
		try
		{
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);

			version = pi.versionName;
		} catch (NameNotFoundException ex)
		{
		}

		String aboutTitle = "Ver." + version;
		String aboutMessage = getResources().getString(R.string.app_copyright);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(getAppName() + " " + aboutTitle);
		dialog.setMessage(aboutMessage);
		dialog.create();
		dialog.show();
	}
}
