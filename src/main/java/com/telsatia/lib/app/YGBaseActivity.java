package com.telsatia.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGFileDownloader;
import com.telsatia.lib.utils.FileUtils;
import com.telsatia.lib.ws.model.AppConfigObject;
import com.telsatia.lib.ws.model.ContentConfigArray;
import com.telsatia.lib.ws.model.ContentConfigObject;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YGBaseActivity extends Activity  implements WSRequest.IWSRequestCallback,
                                                                  MediaPlayer.OnCompletionListener,
                                                                  MediaPlayer.OnPreparedListener,
                                                                  MediaPlayer.OnErrorListener
{
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    public final static int
        ACT_GAME            = 101,
        ACT_USER_FLOW       = 102,
        ACT_LEADERBOARD     = 103
    ;

    public final static int
        ACT_PKG_INSTALLER = 500 
    ;

    
    
    protected final static int LOGO_VIDEO  = R.raw.nom_logo;


    //------------------------------------------------------------------------------------------------------------------
    // TASKS
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Task that load bundled application configurations into the local database
     */
    public class LoadBundledApplicationConfigTask extends Thread
    {
        @Override
        public void run()
        {
            loadBundledApplicationConfig();
        }
    }//class LoadBundledApplicationConfigTask

    
    
    /**
     * Task that load bundled default feed data into the local database
     */
    public class LoadBundledFeedsTask extends Thread {

        @Override
        public void run()
        {
            loadBundledFeeds();
        }//run()
    }//class LoadBundledFeedsTask


    
    /**
     * Task that load bundled default leaderboard score data into the local database
     */
    public class LoadBundledLeaderboardTask extends Thread {

        @Override
        public void run()
        {
            loadBundledLeaderboard();
        }//run()
    }//class LoadBundledLeaderboardTask



    /**
     * Task that restore contents package from locally cached data
     */
    public class RestoreContentsTask extends Thread
    {
        private String  mContentsName   = null;
        
        
        public RestoreContentsTask(String contentsName)
        {
            // A null name would build tags such as "null.package.cache", so it is rejected up
            // front.
            if(contentsName == null) {
                throw new IllegalArgumentException("The argument 'contentsName' cannot be null");
            }//if

            mContentsName = contentsName;
        }//RestoreContentsTask()


        
        @Override
        public void run()
        {
            // Logging and clean-up happen only when the restore succeeded. On failure the status
            // stays 2 and the cached file stays, so the next restoreContentPackage() tries again.
            if(restoreContentPackage(mContentsName)) {
                YGLogManager.getInstance().addLog("nuf.update.updated", mContentsName, System.currentTimeMillis());
                deleteCachedContents(mContentsName);
            }//if
        }//run()

    }//RestoreContentsTask

    
    
    //------------------------------------------------------------------------------------------------------------------
    // INTERNALS
    //------------------------------------------------------------------------------------------------------------------
    private final static String PKG_SUFFIX_SAVE     = ".save";
    /**
     * Tags have the form "<content>.<key>" with these suffixes appended, e.g.
     * "top6.package.cache". The .save suffix marks rows kept from the previous config.
     */
    private final static String PKG_SUFFIX_CACHE    = ".cache";
    private final static String PKG_SUFFIX_STATUS   = ".status";

    

    /**
     * AIR installation prompting mode
     */
    private final static int
        AIR_INSTALLED       = 0x00000000,
        AIR_NEED_INSTALL    = 0x00000001,
        AIR_NEED_UPGRADE    = 0x00000002
    ;

    private final static String AIR_RUNTIME_PACKAGE_ID  = "com.adobe.air";
    /**
     * The minimum runtime version, compared part by part in compareVersions.
     */
    private final static String AIR_MIN_VER             = "2.6";

    
    
    
    protected YGApplication     mApplication    = null;
    private Class<YGGameActivity>                   mGameActivity           = null;
    private Class<YGUserFlowActivity>               mUserFlowActivity       = null;
    private boolean                                 mPaused                 = true;
    private WSRequest                               mrequestAppConfig       = null;
    private WSRequest                               mrequestSubmitScore     = null;
    
    HashMap<WSRequest, String>                      mrequestQueueDownload   = new HashMap<WSRequest, String>();
    YGFileDownloader                                mAIRLoader              = null;
    
    
    
    //------------------------------------------------------------------------------------------------------------------
    // ACTIVITY EVENTS
    //------------------------------------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature has to run before any content view is set, which is why init(), and
        // with it setContentViewManually, comes after it.
        init();
    }//onCreate()


    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // cancel pending web request
        if(mrequestAppConfig != null) {
            mrequestAppConfig.cancel();
        }//if

        // clean up log requests
        YGLogManager mgrLog = YGLogManager.getInstance();

        if(mgrLog != null) {
            mgrLog.cleanup();
        }//if
        
        super.onDestroy();
    }//onDestroy()

    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // cache application object
        mApplication = (YGApplication)getApplication();
        // Set again on every start so the application refers to this activity after returning from
        // another one.
        mApplication.setBaseActivity(this);

        // detect if the activity was launched from push notification
        Intent intent = getIntent();

        if(intent != null)
        {
            int notifId = intent.getIntExtra("NotificationId", -1);

            // A launch that did not come from a notification carries no id and reads as -1.
            if(notifId > 0)
            {
                NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.cancel(notifId);

                long now = System.currentTimeMillis();
                
                YGLogManager.getInstance().addLog("notification.click", String.valueOf(notifId), now);

                // AIR runtime notification
                if(notifId == 9999) {
                    YGLogManager.getInstance().addLog("air.notification", "", now);
                }//if
            }//if
        }//if

        // mPaused turns false before the splash-completed step below, because startGameActivity
        // and installPackage do nothing while it is true.
        mPaused = false;

        // load UI stuff, if the app has been launched before
        if(mApplication != null && mApplication.isLaunched() == true) {
            onLogoSplashCompleted();
        }//if

        WSRequestFactory requestFactory = mApplication.getRequestFactory();
        // Every start reports a play start; a null request means nothing is sent.
        WSRequest request = requestFactory.createRequestSubmitPlayStart(this);
        
        if(request != null) {
            request.submit();
        }//if
    }//onStart()


    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        // While stopped, startGameActivity and installPackage do nothing.
        mPaused = true;

        // post all log information
        YGLogManager.getInstance().postLogs();

        super.onStop();
    }//onStop()

    
    
    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mvvLogo != null && mvvLogo.isPlaying() == false) {
            mvvLogo.resume();
        }//if
    }//onResume()

    
    
    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if(mvvLogo != null && mvvLogo.isPlaying() == true) {
            // The splash video pauses with the activity. After the splash, mvvLogo is null and
            // nothing happens here.
            mvvLogo.pause();
        }//if
        
        super.onPause();
    }//onPause()


    //------------------------------------------------------------------------------------------------------------------
    // INITIALIZATION
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Override this method to provide manual customized content view setup.
     */
    protected void setContentViewManually() {
        setContentView(R.layout.logo_screen);
    }//setContentViewManually()
    
    
    
    /**
     * do necessary initialization
     */
    private void init()
    {
        setContentViewManually();
        
        // cache application object
        mApplication = (YGApplication)getApplication();
        mApplication.setBaseActivity(this);

        // setPackage limits the service intent to this app. Newer Android versions refuse to start
        // a service from an implicit intent.
        Intent serviceIntent = new Intent("com.telsatia.lib.service.YGNotificationService.intent.action.Launch");
        serviceIntent.setPackage(getPackageName());
        startService(serviceIntent);
        
        Preferences prefs = mApplication.getPreferences();
        
        if(prefs.isInitialized() == false)
        {
            // this is the very first time the app being launched
            doFirstLaunchTasks();
            // The flag is set as soon as the loader threads have been started, not when they
            // finish, so a failed bundled load is not repeated on a later launch.
            prefs.setAppInitialized(true);
        }//if

        
        
        // always load the built-in configurations on start up
        LoadBundledApplicationConfigTask taskLoadAppConfig = new LoadBundledApplicationConfigTask();
        // This runs on its own thread, and the server request below may answer first. The version
        // check in updateApplicationConfigOnLocalDatabase keeps the higher of the two.
        taskLoadAppConfig.start();
        
        // always load the latest application configurations from server on start up
        loadApplicationConfigFromServer();

        // check whether this is the first time launch or not
        if(mApplication.isLaunched() == true) {
            onLogoSplashCompleted();
        }//if
        else
        {
            displayLogoSplash();
        }//else
    }//init()

    
    
    /**
     * do necessary routines for the very first launch of the application
     */
    private void doFirstLaunchTasks()
    {
        // load bundled default feeds data
        LoadBundledFeedsTask taskLoadFeeds = new LoadBundledFeedsTask();
        taskLoadFeeds.start();
        
        
        // load bundled default leaderboard score info
        LoadBundledLeaderboardTask taskLoadLeaderboard = new LoadBundledLeaderboardTask();
        taskLoadLeaderboard.start();
    }//doFirstLaunchTasks()

    

    
    //------------------------------------------------------------------------------------------------------------------
    // APPLICATION CONFIGURATIONS
    //------------------------------------------------------------------------------------------------------------------
    /**
     * load application configurations from remote server
     */
    private void loadApplicationConfigFromServer()
    {
        // Only one config request at a time; the field is cleared when its response or error
        // arrives.
        if(mrequestAppConfig == null) {
            WSRequestFactory requestFactory = mApplication.getRequestFactory();

            int appId   = mApplication.getAppId();
            int yid     = mApplication.getPlayer().getYoinkId();

            mrequestAppConfig = requestFactory.createRequestGetAppConfig(this, appId, yid);

            if(mrequestAppConfig != null) {
                mrequestAppConfig.submit();
            }//if
        }//if
    }//loadApplicationConfigFromServer()

    
    
    /**
     * Downloads the package from remote server and restore the contents in background.
     * Note: This is mainly used for package restoration from previous program interruption
     * @param   contentName     the content name.
     */
    private void downloadContentsPackage(String contentName)
    {
        // At most one download per content: a content already waiting in the queue is skipped. The
        // queue maps each request back to its content name for receivedResponse and receivedError.
        if(mrequestQueueDownload.containsValue(contentName) == false)
        {
            SQLiteDatabase db   = mApplication.getWritableDatabase();
            String         url  = null;


            // get package URL
            Cursor cur = null;
            String tag = contentName + "." + "package";
            String whereClause  = "tag='" + tag + "'";

            // Several rows may carry the same tag; the most recently modified one is used.
            cur = db.query("app_data", null, whereClause, null, null, null, "modifieded_time DESC");
            
            if(cur != null && cur.moveToFirst()) {
                url = cur.getString(cur.getColumnIndex("value"));
            }//if

            if(cur != null) {
                cur.close();
            }//if


            
            // A missing or empty URL leaves the status row as it was.
            if(url != null && url.length() != 0)
            {
                WSRequestFactory requestFactory = mApplication.getRequestFactory();
                
                // The image request fetches the raw package bytes; onPackageDownloaded reads its
                // result as a byte array.
                WSRequest request = requestFactory.createRequestGetImage(this, url);
        
                if(request != null)
                {
                    // mark as download beginning
                    tag += PKG_SUFFIX_STATUS;                    
                    ContentValues values = new ContentValues();

                    values.put("value", String.valueOf(1));
                    values.put("modifieded_time", System.currentTimeMillis());

                    // Status 1 marks a download in progress. restoreContentPackage has no case for
                    // this value.
                    db.update("app_data", values, "tag='" + tag + "'", null);

                    mrequestQueueDownload.put(request, contentName);
                    request.submit();

                    YGLogManager.getInstance().addLog("nuf.update.start_downloading", contentName, System.currentTimeMillis());
                }//if
            }//if
        }//if
    }//downloadContentsPackage()



    /**
     * Called when the application configurations has been loaded from WebService
     * @param   request
     */
    private void onApplicationConfigLoaded(WSRequest request)
    {
        Object result = request.getResult();
        
        if(result != null)
        {
            AppConfigObject latestConf = new AppConfigObject((JSONObject)result);
            // The result is taken to be a JSONObject. Package work is resumed after every config
            // reply, whether or not this update was newer than the stored config.
            updateApplicationConfigOnLocalDatabase(latestConf);

            // restore the game contents, which not yet imported or contains errors in previous try
            restoreContentPackage();
        }//if
    }//onApplicationConfigLoaded()


    
    /**
     * Load bundled built-in application configurations, which app uses in first startup when
     * the network is unavailable.
     * This method is called from background thread.
     * @return  true        the built-in configurations were loaded successfully.
     *          false       the built-in configurations failed to load.
     */
    protected boolean loadBundledApplicationConfig()
    {
        boolean result = false;
        
        // read bundled default configuration file
        String defaultConfigJson = FileUtils.raw2String(mApplication.getResources(),
                                                        mApplication.getDefaultAppConfigResId());
        
        AppConfigObject config = null;
        
        try {
            config = new AppConfigObject(defaultConfigJson);
        }
        catch(JSONException je) {
            Log.e("YGBaseActivity", "Failed to load bundled default configs.");
            return false;
        }//try, catch

        
        // setup local database, which app uses to manage the contents
        result = updateApplicationConfigOnLocalDatabase(config);
        return result;
    }//loadBundledApplicationConfig()


    
    /**
     * Update the application configurations on the local database.
     * @param   config
     * @return  true        the database has been updated successfully.<br>
     *          false       the database has not been updated.
     */
    private synchronized boolean updateApplicationConfigOnLocalDatabase(AppConfigObject config)
    {
        // get current version of the application configurations
        long latestVersion = config.getVersion();
        // This method is synchronized because the bundled-config thread and the server reply on
        // the UI thread can both reach it. The version check and the writes therefore run under
        // one lock.
        Preferences prefs  = mApplication.getPreferences();
        long curVersion    = prefs.getAppConfigVersion();
        
        
        // A config whose version is not above the stored one changes nothing. Example: stored 5,
        // incoming 5 returns false with no writes. Of the bundled and server configs, only the
        // higher version is applied.
        if(latestVersion <= curVersion) {
            return false;
        }//if


        // update the cache data
        ContentConfigArray contents = config.getContentConfigs();
        
        if(contents == null)
        {
            Log.e("YGBaseActivity", "Failed to load bundled default content configs.");
            return false;
        }//if
        
        int     numContents = contents.length();
        
        if(numContents == 0)
        {
            Log.e("YGBaseActivity", "No content config.");
            return false;
        }//if
        
        
        SQLiteDatabase  db          = mApplication.getWritableDatabase();
        long            now         = System.currentTimeMillis();
        ContentValues   values      = new ContentValues();

        db.beginTransaction();

        try 
        {
            for(int i = 0; i < numContents; i++)
            {
                ContentConfigObject content = contents.get(i);
                
                if(content != null)
                {
                    String     contentName  = content.getName();
                    String     val          = null;
                    String     tag          = null;    // tag, identifier element in the data row
                    // Existing rows for this content are renamed with the .save suffix instead of
                    // being deleted. They keep the previous root, start page and package rows
                    // until deleteCachedContents removes them after a successful restore.
                    String     whereClause  = "tag like '" + contentName + ".%'";
                    Cursor cur  = db.query("app_data", null, whereClause, null, null, null, null);

                    if(cur != null && cur.moveToFirst())
                    {
                        do
                        {
                            tag = cur.getString(cur.getColumnIndex("tag"));
                            
                            values.clear();
                            values.put("tag", tag + PKG_SUFFIX_SAVE);
                            values.put("modifieded_time", now);

                            whereClause = "tag='" + tag + "'";
                            db.update("app_data", values, whereClause, null);
                        }
                        while(cur.moveToNext());
                    }//if

                    if(cur != null) {
                        cur.close();
                    }//if
                   
                    
                    
                    
                    // contents root
                    val = content.getRoot();
                    
                    if(val != null)
                    {
                        tag = contentName + "." + "root";
                        
                        values.clear();
                        values.put("tag", tag);
                        values.put("value", val);
                        values.put("type", "text");
                        values.put("created_time", now);
                        values.put("modifieded_time", now);
                        db.insert("app_data", null, values);
                    }//if



                    // contents start page
                    val = content.getStartPage();
                    
                    if(val != null)
                    {
                        tag = contentName + "." + "start_page";
                        
                        values.clear();
                        values.put("tag", tag);
                        values.put("value", val);
                        values.put("type", "text");
                        values.put("created_time", now);
                        values.put("modifieded_time", now);
                        db.insert("app_data", null, values);
                    }//if
                    
                    
                    
                    // package URL
                    // if this is NULL, delete all existing package data
                    val = content.getPackageUrl();
                    
                    // A package URL inserts a fresh status row of 0, so the restoreContentPackage
                    // call that follows a server config schedules a download for it.
                    if(val != null)
                    {
                        tag = contentName + "." + "package";
                        
                        values.clear();
                        values.put("tag", tag);
                        values.put("value", val);
                        values.put("type", "text");
                        values.put("created_time", now);
                        values.put("modifieded_time", now);
                        db.insert("app_data", null, values);
                        
                        // mark the package status as none
                        tag += PKG_SUFFIX_STATUS;
                        values.clear();
                        values.put("tag", tag);
                        values.put("value", 0);
                        values.put("type", "integer");
                        values.put("created_time", now);
                        values.put("modifieded_time", now);
                        db.insert("app_data", null, values);
                    }//if
                    else
                    {
                        // delete related data
                        whereClause = "tag like '" + contentName + ".%" + PKG_SUFFIX_SAVE + "'";
                        db.delete("app_data", whereClause, null);
                    }//else
                }//if
            }//for

            db.setTransactionSuccessful();
        }//try
        catch(Exception ex) {
            // Any exception rolls back every content row of this config and leaves the stored
            // version unchanged, so the same config is applied again on the next load.
            return false;
        }//try
        finally
        {
            db.endTransaction();
        }//finally


        
        // update file configuration
        ContentConfigArray files = config.getFileConfigs();
        
        if(files != null)
        {
            int numFiles = files.length();
            db.beginTransaction();
            
            try
            {
                for(int i = 0; i < numFiles; i++)
                {
                    ContentConfigObject file = files.get(i);
                    
                    if(file != null)
                    {
                        String     contentName  = file.getName();
                        
                        // package URL
                        String val = file.getPackageUrl();
                        
                        if(val != null)
                        {
                            String tag         = contentName + "." + "package";
                            String whereClause = "tag='" + tag + "'";
                            
                            values.clear();
                            values.put("tag", tag);
                            values.put("value", val);
                            values.put("type", "text");
                            values.put("modifieded_time", now);
                            // File entries are upserted: an update first, then an insert with a
                            // creation time when no row had the tag. These rows are not moved to
                            // .save and get no status row.
                            int res = db.update("app_data", values, whereClause, null);
                            
                            if(res < 1) {
                                values.put("created_time", now);
                                db.insert("app_data", null, values);
                            }//if
                        }//if
                    }//if
                }//for


                
                db.setTransactionSuccessful();
            }//try
            catch(Exception ex) {
                return false;
            }//try
            finally
            {
                db.endTransaction();
            }//finally
        }//if
        

        // update the local app config version
        prefs.setAppConfVersion(latestVersion);
        
        // The version is recorded only after both transactions have committed. A null file list
        // still counts as success.
        return true;
    }//updateApplicationConfigOnLocalDatabase()

    
        
    /**
     * Load bundled built-in feeds data, which app uses to fill up the feeds on
     * the start up. This avoid the app showing no feeds on the very visit.
     * This method is called from background thread.
     * @return  true        the built-in feeds were loaded successfully.
     *          false       the built-in feeds failed to load.
     */
    private boolean loadBundledFeeds()
    {
        // read bundled default configuration file
        String defaultFeedsJson = FileUtils.raw2String(mApplication.getResources(),
                                                        mApplication.getDefaultFeedsResId());
        
        FeedArray feeds = null;
    
        try {
            feeds = new FeedArray(defaultFeedsJson);
        }
        catch(JSONException je) {
            Log.e("YGBaseActivity", "Failed to load bundled default feeds.");
            return false;
        }//try, catch

    
        int numFeeds = feeds.length();
        
        SQLiteDatabase  db          = mApplication.getWritableDatabase();
        long            now         = System.currentTimeMillis();
        ContentValues   values      = new ContentValues();
    
        db.beginTransaction();
        // The bundled feeds replace the whole table. The delete runs inside the transaction, so a
        // rollback also restores the old rows.
        db.delete("feeds", null, null);

        try 
        {
            for(int i = 0; i < numFeeds; i++)
            {
                FeedObject feed = feeds.get(i);
                values.clear();
                
                String message = feed.getMessage();

                // A feed without a message is skipped.
                if(message != null)
                {
                    values.put("message", message);
                    values.put("feed_id", feed.getId());
                    values.put("type", feed.getFeedAction());
                    values.put("created_time", now);
                    values.put("modifieded_time", now);
                    values.put("server_time", now);
                    
                    // A failed insert is logged and skipped; the other rows still commit.
                    if(db.insert("feeds", null, values) <= 0) {
                        Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store feed record to database.");
                        // skip to the next record
                    }//if
                }//if
            }//for
            
            db.setTransactionSuccessful();
        }//try
        catch(Exception ex) {
            return false;
        }//try
        finally
        {
            db.endTransaction();
        }//finally
        
        return true;
    }//loadBundledFeeds()
    

    
    /**
     * Load bundled built-in score data, which app uses to fill up the leader boards on
     * the start up. This avoid the app showing no score board on the very visit.
     * This method is called from background thread.
     * @return  true        the built-in scores were loaded successfully.
     *          false       the built-in scores failed to load.
     */
    private boolean loadBundledLeaderboard()
    {
        // read bundled default configuration file
        String defaultScoreJson = FileUtils.raw2String(mApplication.getResources(),
                                                       mApplication.getDefaultLeaderboardResId());
        
        LeaderboardScoreArray scores = null;
    
        try {
            scores = new LeaderboardScoreArray(defaultScoreJson);
        }
        catch(JSONException je) {
            return false;
        }//try, catch

    
        int numScores = scores.length();
        
        SQLiteDatabase  db          = mApplication.getWritableDatabase();
        long            now         = System.currentTimeMillis();
        ContentValues   values      = new ContentValues();
    
        db.beginTransaction();
        // The bundled scores replace the whole table. The delete runs inside the transaction, so a
        // rollback also restores the old rows.
        db.delete("leaderboard_scores", null, null);

        try 
        {
            for(int i = 0; i < numScores; i++)
            {
                LeaderboardScoreObject score = scores.get(i);
                values.clear();
                
                values.put("leaderboard_type", score.getScoreType());
                values.put("yoink_id", score.getYoinkId());
                values.put("play_id", score.getPlayId());
                values.put("nick_name", score.getNickName());
                values.put("first_name", score.getFirstName());
                values.put("last_name", score.getLastName());
                values.put("score", score.getScore());
                values.put("global_rank", score.getGlobalRank());
                values.put("friend_rank", score.getFriendRank());
                values.put("photo_1", "");
                values.put("photo_2", "");
                values.put("created_time", now);
                values.put("modifieded_time", now);
                values.put("server_time", now);
                
                if(db.insert("leaderboard_scores", null, values) <= 0) {
                    Log.e("YGBaseActivity", "loadBundledLeaderboard: Failed to store score record to database.");
                    // skip to the next record
                }//if
            }//for
            
            db.setTransactionSuccessful();
        }//try
        catch(Exception ex) {
            return false;
        }//try
        finally
        {
            db.endTransaction();
        }//finally
        
        return true;
    }//loadBundledLeaderboard()
    

    
    /**
     * Store the package data (HTTP response content) into cache for futures restoration.
     * This method is called from UI Thread.
     * @param   request
     * @param   contentName     the contents name, which correspond to the reponse.
     * @return  the state of this operation. true = succeed, false = failed.
     */
    private boolean onPackageDownloaded(WSRequest request, String contentName)
    {
        byte[]  pkgData = (byte[])request.getResult();
        boolean result  = false;
        
        if(pkgData != null)
        {
             File cacheDir = getCacheDir();
             File f;
    
             try {
                 // A uniquely named temp file in the app's cache directory holds the package until
                 // it is unpacked. Its absolute path is what the .package.cache row stores.
                 f = File.createTempFile("ygpkg", ".tmp", cacheDir);
             } catch (IOException e) {
                 return result;
             }//try, catch
             
             String cachePath = f.getAbsolutePath();
             
             if(FileUtils.exportToFile(cachePath, pkgData) == false) {
                 result = false;
             }//if
             else
             {
                 SQLiteDatabase db  = mApplication.getWritableDatabase();
                 String tag         = contentName + "." + "package" + PKG_SUFFIX_CACHE;
                 long now           = System.currentTimeMillis();
                 
                 ContentValues values = new ContentValues();
                 values.put("tag", tag);
                 values.put("value", cachePath);
                 values.put("type", "text");
                 values.put("created_time", now);
                 values.put("modifieded_time", now);

                 // If the row cannot be stored, the file is removed, since no later step could
                 // locate it without the row.
                 if(db.insert("app_data", null, values) <= 0)
                 {
                     f.delete();
                     result = false;
                 }//if
                 else {
                     result = true;
                 }//else
             }//else
        }//if
    
        return result;
    }//onPackageDownloaded()


    
    /**
     * Restore previously downloaded and saved contents packages.
     * This method is called from UI Thread.
     * @return  the state of this operation.<br>
     *          true: succeed, false: failed to restore the packages.
     */
    public boolean restoreContentPackage()
    {
        SQLiteDatabase  db  = mApplication.getWritableDatabase();

        // Status rows are tagged "<content>.package.status" and hold 0 (no package yet), 1
        // (download started), 2 (downloaded, not yet unpacked) or 3 (cached data to clean up). The
        // switch below has no case for 1, so such rows are left alone.
        String      whereClause  = "tag like '%package.status'";
        Cursor      curContent   = db.query("app_data", null, whereClause, null, null, null, null);

        if(curContent != null && curContent.moveToFirst())
        {
            do
            {
                String  tag = curContent.getString(curContent.getColumnIndex("tag"));
                // The content name is everything before the first dot, so a content name cannot
                // itself contain a dot. Example: "top6.package.status" gives "top6".
                String  contentsName = tag.substring(0, tag.indexOf("."));

                // The value is stored as text; a non-numeric value makes parseInt throw out of
                // this method.
                int status = Integer.parseInt(curContent.getString(curContent.getColumnIndex("value")));
                
                switch(status)
                {
                case 0: // none
                    downloadContentsPackage(contentsName);
                    break;
                case 2: // Download completed, but not installed yet (cancelled in the past)
                    // start restore task
                    RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentsName);
                    taskRestoreContents.start();
                    break;
                case 3:
                    // clean up the cached data
                    deleteCachedContents(contentsName);
                    break;
                }//switch
            }
            while(curContent.moveToNext());
        }//if

        if(curContent != null) {
            curContent.close();
        }//if
        
        // Always true. Downloads and restores started here run asynchronously and report through
        // their own status rows.
        return true;
    }//restoreContentPackage()
    
    
    
    /**
     * Get and restore the specified content's package.
     * This method is called from a RestoreContentsTask thread.
     * @param   contentName
     * @return  the state of this operation.<br>
     *          true: succeed, false: failed to restore the packages.
     */
    public boolean restoreContentPackage(String contentName)
    {
        InputStream isZip   = null;
        SQLiteDatabase  db  = mApplication.getWritableDatabase();

        String  tag     = contentName + "." + "package" + PKG_SUFFIX_CACHE;
        String  whereClause  = "tag='" + tag + "'";

        Cursor cur = db.query("app_data", null, whereClause, null, null, null, null);

        boolean result = false;
        
        if(cur != null && cur.moveToFirst())
        {
            String packageUrl = cur.getString(cur.getColumnIndex("value"));
            cur.close();
            
            if(packageUrl.startsWith("/")) {
                packageUrl = "file://" + packageUrl;
            }//if

            tag = contentName + "." + "root";
            
            whereClause = "tag='" + tag + "'";
            cur = db.query("app_data", null, whereClause, null, null, null, null);
            
            if(cur != null && cur.moveToFirst())
            {
                String  root = cur.getString(cur.getColumnIndex("value"));
                cur.close();

                // The root comes from the content configuration. It must resolve below the app's
                // data directory; otherwise nothing is opened, deleted or unzipped, and false is
                // returned.
                if(root == null || isInsideDirectory(new File("/data/data/" + getPackageName()),
                                                     new File("/data/data/" + getPackageName(), root)) == false) {
                    return false;
                }//if

                try 
                {
                    URL url = new URL(packageUrl);
                    URLConnection con = url.openConnection();
    
                    isZip = con.getInputStream();
                }
                catch(FileNotFoundException e) {
                    return false;
                } catch (MalformedURLException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                }//try, catch
                
                
                StringBuilder   updatesDirPath  = new StringBuilder("/data/data/" + getPackageName());
                String[]        dirNames        = root.split("/");
                
                int     numDirs     = dirNames.length;
                File    updatesDir;
    
                // Every component but the last is created one level at a time, since mkdir creates
                // a single directory per call. For root "updates/top6" this creates <data
                // dir>/updates.
                for(int i = 0; i < numDirs - 1; i++) {
                    updatesDirPath.append("/");
                    updatesDirPath.append(dirNames[i]);
    
                    updatesDir = new File(updatesDirPath.toString());
                    
                    if(updatesDir.exists() == false) {
                        updatesDir.mkdir();
                    }//if
                }//for
                
                updatesDirPath.append("/");
                updatesDirPath.append(dirNames[numDirs - 1]);
                updatesDir = new File(updatesDirPath.toString());
                
                // The last component is the content's own directory. It is wiped and recreated so
                // files from an earlier package cannot remain next to the new ones.
                if(updatesDir.exists() == true) {
                    FileUtils.deleteFile(updatesDir);
                }//if
    
                updatesDir.mkdir();
    
                FileUtils.unzipFileByInputStream(isZip, updatesDirPath.toString());
    
                try {
                    isZip.close();
                } catch (IOException e) {
                }//try
                
                // True means the package stream was opened and handed to the unzip step.
                return true;
            }//if
            else if(cur != null) {
                cur.close();
            }//else if
        }//if
        else if(cur != null) {
            cur.close();
        }//else if

        return result;
    }//restoreContentPackage()



    /**
     * Test whether the target lies below the given base directory.
     * @param   baseDir
     * @param   target
     * @return  true if the target is located inside the base directory.
     */
    private static boolean isInsideDirectory(File baseDir, File target)
    {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison, so a root
            // such as "a/../../x" is judged by where it really lands. Any IOException counts as
            // outside.
            String basePath   = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();

            // The separator is appended so a sibling that only shares the prefix fails. With base
            // /data/data/p, the target /data/data/p2/x fails, /data/data/p/x passes, and the base
            // itself fails.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }//try, catch
    }//isInsideDirectory()

    
    
    /**
     * Remove the unnecessary data row, and the cached package file.
     * The procedure is called from the UI thread and from a RestoreContentsTask thread.
     * @param   contentName
     */
    private void deleteCachedContents(String contentName)
    {
        SQLiteDatabase  db              = mApplication.getWritableDatabase();
        // Runs after a successful restore, when the .save rows from the previous config are no
        // longer needed.
        String          whereClause     = "tag like '" + contentName + ".%" + PKG_SUFFIX_SAVE + "'";
        
        db.delete("app_data", whereClause, null);

        whereClause = "tag='" + contentName + ".package.status'";

        // Removing the status row takes this content out of the scan in restoreContentPackage.
        int res = db.delete("app_data", whereClause, null);

        if(res == 0)
        {
            ContentValues values = new ContentValues();

            values.put("value", String.valueOf(3));
            values.put("modifieded_time", System.currentTimeMillis());

            db.update("app_data", values, whereClause, null);
        }//if

        
        
        String  cachePath   = null;
        whereClause         = "tag='" + contentName + ".package.cache'";
        
        // The newest cache row names the file to delete; afterwards all cache rows for the content
        // are removed together.
        Cursor cur = db.query("app_data", null, whereClause, null, null, null, "modifieded_time DESC");
        
        if(cur != null && cur.moveToFirst()) {
            cachePath = cur.getString(cur.getColumnIndex("value"));
        }//if
        
        if(cur != null) {
            cur.close();
        }//if

        
        if(cachePath != null)
        {
            File cache = new File(cachePath);
            if(cache.exists() == true) {
                FileUtils.deleteFile(cache);
            }//if
        }//if

        db.delete("app_data", whereClause, null);
    }//deleteCachedContents()

    
    
    //------------------------------------------------------------------------------------------------------------------
    // UI INTERFACE
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
        case ACT_GAME:
            // Returning from the game ends this activity as well.
            finish();
            break;

        case ACT_PKG_INSTALLER:
            // The activity finishes only when the runtime is still absent. With an outdated
            // runtime it stays, and onStart on return checks again.
            if(isAIRRuntimeInstalled() == AIR_NEED_INSTALL) {
                finish();
            }//if
            break;
        }//switch
    }//onActivityResult()

    


    
    
    //------------------------------------------------------------------------------------------------------------------
    // GAME CONTROLLERS
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Set child game activity class
     * @param   gameClass
     */
    public void setGameActivity(Class<?> gameClass) {
        mGameActivity = (Class<YGGameActivity>)gameClass;
    }//setGameActivity()



    /**
     * Set child user-flow activity class
     * @param   userflowClass
     */
    public void setUserFlowActivity(Class<?> userflowClass) {
        mUserFlowActivity = (Class<YGUserFlowActivity>)userflowClass;
    }//setUserFlowActivity()


    
    /**
     * open end-user introduction user flow
     */
    public void openUserFlow(Activity callerActivity)
    {
        if(callerActivity == null) {
            throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
        }//if
        
        if(mUserFlowActivity == null) {
            // The class is resolved from the subclass on first use, unless it was set through
            // setUserFlowActivity.
            mUserFlowActivity = (Class<YGUserFlowActivity>)getUserFlowActitity();
        }//if
        
        Intent intent = new Intent(callerActivity, mUserFlowActivity);
        callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
    }//openUserFlow()
    
    
    
    /**
     * open end-user introduction user flow
     * @param   callerActivity      the activity that calls to the user flow activity
     * @param   contentsName        the name of contents, which needs to be opened. (e.g. "top6").
     */
    public void openUserFlow(Activity callerActivity, String contentsName)
    {
        if(callerActivity == null) {
            throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
        }//if
        
        if(mUserFlowActivity == null) {
            mUserFlowActivity = (Class<YGUserFlowActivity>)getUserFlowActitity();
        }//if


        if(mUserFlowActivity != null)
        {
            Intent intent = new Intent(callerActivity, mUserFlowActivity);
            
            // The name is passed as the "UserflowName" extra; without it the flow opens with no
            // contents name.
            if(contentsName != null) {
                intent.putExtra("UserflowName", contentsName);
            }//if
            
            callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
        }//if
    }//openUserFlow()


    
    /**
     * Start game activity
     */
    public void startGameActivity()
    {
        if(mGameActivity == null) {
            mGameActivity = (Class<YGGameActivity>)getGameActitity();
        }//if
        
        Intent intent = new Intent(this, mGameActivity);
        
        // Nothing starts while mPaused is set. mPaused starts true, so the call made from init()
        // during onCreate starts nothing, and the call from onStart then does.
        if(mPaused == false) {
            startActivityForResult(intent, ACT_GAME);
        }//if
    }//startGameActivity()


    

    //------------------------------------------------------------------------------------------------------------------
    // PUBLIC INTERFACE
    //------------------------------------------------------------------------------------------------------------------
    /**
     * submit the local local high score that the app did not submit yet
     */
    public void submitLocalHighScores()
    {
        if(mrequestSubmitScore != null)
        {
            // Only the latest submission stays in flight. The earlier request is cancelled and
            // forgotten, so its reply matches no field.
            mrequestSubmitScore.cancel();
            mrequestSubmitScore = null;
        }//if
        
        YGApplication app = (YGApplication)getApplication();
        Player me = app.getPlayer();
        
        // Timestamp (UNIX 10-digit)
        long now = System.currentTimeMillis() / 1000;

        // scores
        HashMap<Integer, Long> scores   = new HashMap<Integer, Long>();
        int numLeaderboardTypes         = app.getNumLeaderboardType();
        int[][] leaderboardTypes        = app.getLeaderboardTypeMetaData();
        
        for(int i = 0; i < numLeaderboardTypes; i++)
        {
            Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
            
            if(curScore != null)
            {
                long score = curScore.getScore();
                
                // Only positive scores are sent; a type with no score, or with 0, is left out of
                // the map.
                if(score > 0) {
                    scores.put(leaderboardTypes[i][YGApplication.LB_TYPE], score);
                }//if
            }//if
        }//for
        
        WSRequestFactory requestFactory = app.getRequestFactory();
        int appId = ((YGApplication)getApplication()).getAppId();

        // now is in seconds, e.g. 1234567890123 ms becomes 1234567890, which fits the int cast.
        mrequestSubmitScore = requestFactory.createRequestSubmitScores(this, appId, scores, (int)now);
                                                                              
        if(mrequestSubmitScore != null) {
            mrequestSubmitScore.submit();
        }//if
    }//submitLocalHighScores()

    
    
    /**
     * called when the logo splash has finished or is skipped.
     * checks the AIR runtime state, and starts the game activity when it is ready.
     */
    private void onLogoSplashCompleted()
    {
        // The video is dropped on the first call, so a repeated call does not animate it again.
        if(mvvLogo != null)
        {
            Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            mvvLogo.startAnimation(animFadeOut);
            mvvLogo.setVisibility(View.GONE);
            mvvLogo = null;
        }//if
        

        if(isAIRRequired() == true)
        {
            int statusAir = isAIRRuntimeInstalled();
            
            // Any value above AIR_INSTALLED means an install or an upgrade is needed.
            if(statusAir > AIR_INSTALLED)
            {
                // Side-loading the runtime needs the unknown-sources setting on (1); otherwise the
                // store prompt is shown. A missing setting reads as 0.
                int allowUnknownSrc = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);

                if(allowUnknownSrc == 0x00000001)
                {
                    String url = null;
                    
                    Preferences pref = mApplication.getPreferences();
                    
                    if(pref != null) {
                        // An installer file kept from an earlier download is installed directly,
                        // skipping a new download.
                        url = pref.getAIRLocalCache();
                    }//if
                    
                    if(url == null)
                    {
                        url = getPackagePath("air_runtime");

                        if(url != null)
                        {
                            URI uri = null;
                            
                            try
                            {
                                uri = new URI(url);
                            }
                            catch(URISyntaxException e) {
                                // invalid URL is passed on as null
                            }// try, catch

                            // One downloader per activity; a repeated call while it exists only
                            // returns.
                            if(mAIRLoader == null)
                            {
                                mAIRLoader = new YGFileDownloader(this, mhandlerPkgInstaller);
                                mAIRLoader.execute(new URI[] { uri });

                                YGLogManager.getInstance().addLog("air.download.start", "", System.currentTimeMillis());                                
                            }//if

                            // The game is not started here. The handler installs the package once
                            // the download arrives.
                            return;
                        }//if
                        else {
                            promptAIRInstallation(this);
                            return;
                        }//else
                    }//if
                    else {
                        installPackage(url);
                    }//else                    
                    
                    return;
                }//if
                else {
                    promptAIRInstallation(this);
                    return;
                }//else
            }//if
            else {
                // The runtime is present, so any kept installer file is deleted and its path
                // cleared.
                updateAIRLocalCache(null);
            }//else
        }//if
        
        
        startGameActivity();
    }//onLogoSplashCompleted()

    

    /**
     * Get the package URL of the given name from the local database
     * @param   name
     * @return  the package URL. <code>null</code> if none exists.
     */
    private String getPackagePath(String name)
    {
        SQLiteDatabase  db          =  mApplication.getReadableDatabase();
        String      packagePath     = null;


        // get package URL
        Cursor cur = null;
        String tag = name + "." + "package";
        String whereClause  = "tag='" + tag + "'";

        // The newest row for the tag wins; null is returned when none exists.
        cur = db.query("app_data", null, whereClause, null, null, null, "modifieded_time DESC");
        
        if(cur != null && cur.moveToFirst()) {
            packagePath = cur.getString(cur.getColumnIndex("value"));
        }//if

        if(cur != null) {
            cur.close();
        }//if

        return packagePath;
    }//getPackagePath()



    /**
     * replaces current local cache value with the given new one, and release the resource automatically 
     * @param   path
     */
    private void updateAIRLocalCache(String path)
    {
        String oldCache = null;
              
        Preferences pref = mApplication.getPreferences();

        if(pref != null) {
            oldCache = pref.getAIRLocalCache();
        }//if


        // The old file is deleted unless the new path names it again, compared without case. A
        // null path always deletes it.
        if(oldCache != null && oldCache.equalsIgnoreCase(path) == false)
        {
            // release the old data
            File f = new File(oldCache);
            if(f != null) {
                if(f.exists() == true) {
                    f.delete();
                }//if
            }//if
        }//if

        pref.setAIRLocalCache(path);
    }//updateAIRLocalCache()

    

    
    //-----------------------------------------------------------------------------------------------------------------------------
    //  MESSAGE HANDLERS
    //-----------------------------------------------------------------------------------------------------------------------------
    private Handler mhandlerPkgInstaller = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case YGFileDownloader.DOWNLOAD_SUCCEEDED:
                YGLogManager.getInstance().addLog("air.download.downloaded", "", System.currentTimeMillis());

                String cachePath = (String)msg.obj;
                
                if(cachePath != null) {
                    installPackage(cachePath);
                }//if

                // The path is kept so a later run can install without downloading again; any
                // different earlier file is deleted.
                updateAIRLocalCache(cachePath);
                break;

            case YGFileDownloader.DOWNLOAD_CANCELLED:
                YGLogManager.getInstance().addLog("air.download.cancelled", "", System.currentTimeMillis());
                updateAIRLocalCache(null);
                finish();
                break;

            case YGFileDownloader.DOWNLOAD_FAILED:
                YGLogManager.getInstance().addLog("air.download.failed", "", System.currentTimeMillis());

                updateAIRLocalCache(null);
                showErrorDialog();
                break;
            }//switch
        }//handleMessage
    };//mhandlerPkgInstaller

    
    
    /**
     * install the package (apk) using package installer provided in the system  
     * @param   path
     */
    private void installPackage(String path)
    {
        // As startGameActivity: not before onStart, which runs the splash-completed step again.
        if(mPaused == true) {
            return;
        }//if

        Preferences pref = mApplication.getPreferences();
        
        if(pref != null) {
            pref.setLastAIRInstallerTime(System.currentTimeMillis());
        }//if
        
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // No new task: a result is asked for, and one started in a new task comes back cancelled at once.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");

        // The installer's return arrives in onActivityResult as ACT_PKG_INSTALLER, which checks
        // the runtime again.
        startActivityForResult(intent, ACT_PKG_INSTALLER);

        YGLogManager.getInstance().addLog("air.installer.start", "", System.currentTimeMillis());                                
    }//installPackage()

    

    /**
     * show error dialog to user and finish the current activity 
     */
    protected void showErrorDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
       
        dialog.setTitle(getText(R.string.download_error_title));
        dialog.setMessage(getText(R.string.download_error_text));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
            }//onClick()            
        });//OnClickListener()


        dialog.create();
        dialog.show();
    }//showErrorDialog()



    /**
     * update the leaderboard local cache
     * @param   type        score type
     */
    public void updateLocalLeaderboardCache(int type)
    {
        LeaderboardCacheUpdateService task = new LeaderboardCacheUpdateService((YGApplication)getApplication(), type, null);
        task.start();
    }//updateLocalLeaderboardCache()
    
    
    
    /**
     * update the leaderboard local cache of all score types
     */
    public void updateLocalLeaderboardCache()
    {
        int numLeaderboardTypes = mApplication.getNumLeaderboardType();
        int[][] meta = mApplication.getLeaderboardTypeMetaData();
        
        for(int i = 0; i < numLeaderboardTypes; i++) {
            updateLocalLeaderboardCache(meta[i][YGApplication.LB_TYPE]);
        }//for
    }//updateLocalLeaderboardCache()
    


    /* (non-Javadoc)
     * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedResponse(com.telsatia.lib.ws.request.WSRequest)
     */
    @Override
    public void receivedResponse(WSRequest request)
    {
        // Download requests are looked up first. Only a request not in the queue is compared with
        // the config and score requests.
        String contentName = mrequestQueueDownload.get(request);
        
        // download & deflate procedure response handling
        if(contentName != null)
        {
            if(onPackageDownloaded(request, contentName))
            {
                // mark download completed
                SQLiteDatabase db   = mApplication.getWritableDatabase();
                String tag          = contentName + ".package.status";
                String whereClause  = "tag='" + tag + "'";
                ContentValues values = new ContentValues();
                
                // Status 2 is written before the restore starts. If the process ends during
                // unpacking, the next restoreContentPackage() restarts the restore from the cached
                // file.
                values.put("value", String.valueOf(2));
                values.put("modifieded_time", System.currentTimeMillis());
    
                db.update("app_data", values, whereClause, null);

                YGLogManager.getInstance().addLog("nuf.update.downloaded", contentName, System.currentTimeMillis());
                
                // restoration may take long time, make an other thread to restore the contents
                RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentName);
                taskRestoreContents.start();
            }//if
            else
            {
                // mark download aborded
                SQLiteDatabase db   = mApplication.getWritableDatabase();
                String tag          = contentName + ".package.status";
                String whereClause  = "tag='" + tag + "'";
                ContentValues values = new ContentValues();
                
                // Back to 0, so the next restoreContentPackage() requests the package again.
                values.put("value", String.valueOf(0));
                values.put("modifieded_time", System.currentTimeMillis());
    
                db.update("app_data", values, whereClause, null);
            }//else

            // Removed after handling, so containsValue in downloadContentsPackage lets a later
            // retry through.
            mrequestQueueDownload.remove(request);
        }//if

        
        // application configuration loading procedure response handling
        else if(request == mrequestAppConfig)
        {
            onApplicationConfigLoaded(request);
            // Cleared after handling, so loadApplicationConfigFromServer may issue a new request.
            mrequestAppConfig = null;
        }//else if
        

        else if(request == mrequestSubmitScore)
        {
            // when the score submission succeed, update local leaderboard cache
            updateLocalLeaderboardCache();
            mrequestSubmitScore = null;
        }//else if
    }//receivedResponse()

    
    
    /* (non-Javadoc)
     * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedError(com.telsatia.lib.ws.request.WSRequest)
     */
    @Override
    public void receivedError(WSRequest request)
    {
        String contentName = mrequestQueueDownload.get(request);

        // download & deflate procedure response handling
        if(contentName != null)
        {
            SQLiteDatabase db   = mApplication.getWritableDatabase();
            String tag          = contentName + ".package.status";
            String whereClause  = "tag='" + tag + "'";
            ContentValues values = new ContentValues();
            
            // Back to 0, so the next restoreContentPackage() requests the package again.
            values.put("value", String.valueOf(0));
            values.put("modifieded_time", System.currentTimeMillis());
            db.update("app_data", values, whereClause, null);
    
            mrequestQueueDownload.remove(request);
        }//if

        else if(request == mrequestAppConfig)
        {
            request.getResult();
            
            // Cleared so a later loadApplicationConfigFromServer can issue a new request.
            mrequestAppConfig = null;
        }//else if
        

        else if(request == mrequestSubmitScore)
        {
            mrequestSubmitScore = null;
        }//else if
    }//receivedError()
    

    //------------------------------------------------------------------------------------------------------------------
    // LOGO SPLASH SUPPORT
    //------------------------------------------------------------------------------------------------------------------
    private VideoView mvvLogo = null;
    
    
    
    /**
     * Display logo splash movie on startup - for 1st run of the application
     */
    private void displayLogoSplash()
    {
        mvvLogo = (VideoView)findViewById(R.id.vv_logo);
        
        mvvLogo.setVisibility(View.VISIBLE);
        mvvLogo.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + LOGO_VIDEO));

        mvvLogo.setOnCompletionListener(this);
        mvvLogo.setOnPreparedListener(this);
        mvvLogo.setOnErrorListener(this);
    }//displayLogoSplash()

    

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Marked before the step so later starts skip the video and go straight to
        // onLogoSplashCompleted.
        mApplication.markLaunched();
        onLogoSplashCompleted();
    }//onCompletion()

    
    
    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        try {
            mp.start();
        } catch (IllegalStateException e) {
            // If playback cannot start, the splash is skipped as though it had ended.
            onLogoSplashCompleted();
        }//try, catch
    }//onPrepared()

    
    
    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onLogoSplashCompleted();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the splash step runs once.
        return true;
    }//onError()

    
    
    //-----------------------------------------------------------------------------------------------------------------------------
    // APPLICATION REVIEW PROMPT
    //-----------------------------------------------------------------------------------------------------------------------------
    protected int       mAppReviewBackground = R.drawable.rating_bg;
    protected Dialog    mdlgAppReview = null;

    
    /**
     * @return  the background image resource of the app review dialog
     */
    protected int getAppReviewBackgroundResId() {
        return R.drawable.rating_bg;
    }//getAppReviewBackgroundResId()
    
    
    
    /**
     * Prompts app review dialog
     */
    public void promptAppReview(Context context)
    {
        // if there was one enabled, simply ignore the request.
        if(mdlgAppReview != null || mApplication.shouldPromptAppReview() == false) {
            // A non-null dialog means one is already showing; the dismiss and cancel listeners
            // clear the field.
            return;
        }//if


        mdlgAppReview = new Dialog(context, R.style.PopupDialog);
        mdlgAppReview.setContentView(R.layout.rating_prompt);

        ImageView iv = (ImageView)mdlgAppReview.findViewById(R.id.iv_bg);
        iv.setImageResource(getAppReviewBackgroundResId());
        
        ImageButton btnYes = (ImageButton)mdlgAppReview.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                YGLogManager.getInstance().addLog("review.prompt.yes", "", System.currentTimeMillis());
                launchMarketPlace(mApplication.getPackageName());
                mApplication.neverPromptAppReview();

                if(mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }//if
            }//onClick()
        });//OnClickListener()
        
        
        ImageButton btnNo = (ImageButton)mdlgAppReview.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                YGLogManager.getInstance().addLog("review.prompt.no", "", System.currentTimeMillis());

                mApplication.neverPromptAppReview();

                if(mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }//if
            }//onClick()
        });//OnClickListener()


        
        ImageButton btnLater = (ImageButton)mdlgAppReview.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {
                // Later and close only dismiss, without neverPromptAppReview, so the prompt may
                // come again.
                YGLogManager.getInstance().addLog("review.prompt.later", "", System.currentTimeMillis());

                if(mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }//if
            }//onClick()
        });//OnClickListener()

        
        
        ImageButton btnClose = (ImageButton)mdlgAppReview.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                YGLogManager.getInstance().addLog("review.prompt.close", "", System.currentTimeMillis());

                if(mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }//if
            }//onClick()
        });//OnClickListener()
        
        
        mdlgAppReview.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                YGLogManager.getInstance().addLog("review.prompt.cancel", "", System.currentTimeMillis());
                mdlgAppReview = null;
            }//onCancel()
        });//OnCancelListener()
        

        mdlgAppReview.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mdlgAppReview = null;
            }
        });
        
        mdlgAppReview.show();
        
        YGLogManager.getInstance().addLog("review.prompt", "", System.currentTimeMillis());
    }//promptAppReview()
    
    
    
    //-----------------------------------------------------------------------------------------------------------------------------
    // GAME SPECIFIC INTERFACE
    //-----------------------------------------------------------------------------------------------------------------------------
    protected abstract Class<?> getGameActitity();
    protected abstract Class<?> getUserFlowActitity();


    
    //-----------------------------------------------------------------------------------------------------------------------------
    // AIR RUNTIME SUPPORT
    //-----------------------------------------------------------------------------------------------------------------------------
    private String          mCurAirVer  	= "0.0";
    private Dialog          mdlgAirPrompt   = null;

    
    
    /**
     * test if AIR runtime is installed, and return the state
     * @return  0x00000000: if AIR runtime is installed and up to date
     *          0x00000001: if AIR runtime has not been installed yet
     *          0x00000002: if the installed AIR runtime needs upgrade
     */
    public int isAIRRuntimeInstalled()
    {
        // Stays AIR_NEED_INSTALL when the package manager does not know the runtime package.
        int status = AIR_NEED_INSTALL;
        PackageManager packageManager = getPackageManager();

        try 
        {
                PackageInfo localPackageInfo = packageManager.getPackageInfo(AIR_RUNTIME_PACKAGE_ID, PackageManager.GET_GIDS);
                mCurAirVer = localPackageInfo.versionName;
                
                // A missing version name reads as "0.0", which is below AIR_MIN_VER and reports an
                // upgrade.
                if(mCurAirVer == null) {
                    mCurAirVer = "0.0";
                }//if
                
                
                // Compared as numbers, not as strings, so "2.10" passes the "2.6" minimum.
                if(compareVersions(mCurAirVer, AIR_MIN_VER) < 0)
                {
                    status = AIR_NEED_UPGRADE;
                }//if
                else {
                    status = AIR_INSTALLED;
                }//else
        }
        catch(PackageManager.NameNotFoundException e) {
            // not installed
        }//try, catch
        
        return status; 
    }//isAIRRuntimeInstalled()



    /**
     * compare two dotted version names part by part as numbers, so that 2.10 comes after 2.6;
     * a part's leading digits count, and a missing part counts as 0
     * @return  negative, zero or positive as v1 is below, equal to or above v2
     */
    private static int compareVersions(String v1, String v2)
    {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");

        for(int i = 0; i < Math.max(p1.length, p2.length); i++)
        {
            // Only the leading digits of each part count, with "0" prefixed so a part without
            // digits reads 0: "3b2" gives 3, "beta" gives 0. A missing part counts as 0, so "2.6"
            // equals "2.6.0". A part of more than 18 digits can exceed a long and make parseLong
            // throw.
            long n1 = (i < p1.length) ? Long.parseLong("0" + p1[i].replaceAll("\\D.*", "")) : 0;
            long n2 = (i < p2.length) ? Long.parseLong("0" + p2[i].replaceAll("\\D.*", "")) : 0;

            if(n1 != n2) {
                // Example: "2.10" against "2.6" stops at the second part, where 10 > 6, and
                // returns 1.
                return (n1 < n2) ? -1 : 1;
            }//if
        }//for

        return 0;
    }//compareVersions()
    
    
    
    /**
     * @return  whether the AIR runtime is required
     */
    public boolean isAIRRequired() {
        return true;
    }//isAIRRequired()
    

    
    /**
     * prompt for AIR runtime installation
     * @param mode
     *              0x00000001 for install prompt
     *              0x00000002 for upgrade prompt
     */
    private void promptAIRInstallation(int mode)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.air_dlg_title);

        switch(mode)
        {
        case AIR_NEED_INSTALL:
            dialog.setMessage(R.string.air_dlg_text_install);
            break;

        case AIR_NEED_UPGRADE:
            dialog.setMessage(R.string.air_dlg_text_upgrade);
            break;

        default:
            dialog.setMessage(R.string.air_dlg_text_install);
            break;
        }//switch


        
        dialog.setPositiveButton(R.string.air_dlg_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                YGLogManager.getInstance().addLog("air.prompt.ok", mCurAirVer, System.currentTimeMillis());
                launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                finish();
            }
        });//OnClickListener

        
				
        dialog.setNegativeButton(R.string.air_dlg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                YGLogManager.getInstance().addLog("air.prompt.cancel", mCurAirVer, System.currentTimeMillis());
                finish();
            }
        });//OnClickListener
		

		
        dialog.create();
        dialog.show();
        
        YGLogManager.getInstance().addLog("air.prompt", mCurAirVer, System.currentTimeMillis());
    }//promptAIRInstallation()

    
    
    /**
     * prompt for AIR runtime installation
     * @param context
     */
    public void promptAIRInstallation(Context context)
    {
        // Only one prompt at a time; the dismiss and cancel listeners reset the field.
        if(mdlgAirPrompt == null)
        {
            mdlgAirPrompt = new Dialog(context, R.style.PopupDialog);
            mdlgAirPrompt.setContentView(R.layout.air_prompt);

            ImageButton btnYes = (ImageButton)mdlgAirPrompt.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    YGLogManager.getInstance().addLog("air.prompt.ok", mCurAirVer, System.currentTimeMillis());

                    launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                    finish();
                    mdlgAirPrompt.dismiss();
                }//onClick()
            });//OnClickListener()


            
            ImageButton btnClose = (ImageButton)mdlgAirPrompt.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    YGLogManager.getInstance().addLog("air.prompt.cancel", mCurAirVer, System.currentTimeMillis());
                    finish();
                    mdlgAirPrompt.dismiss();
                }//onClick()
            });//OnClickListener()

            
            
            mdlgAirPrompt.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    YGLogManager.getInstance().addLog("air.prompt.cancel", "", System.currentTimeMillis());
                    finish();
                    mdlgAirPrompt = null;
                }//onCancel()
            });//OnCancelListener()
            

            mdlgAirPrompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mdlgAirPrompt = null;
                }
            });
            
            mdlgAirPrompt.show();
            
            YGLogManager.getInstance().addLog("air.prompt", "", System.currentTimeMillis());
        }//if
    }//promptAIRInstallation()
    
    
    
    /**
     * Launch the application that have the given package ID
     * @param   packageId
     */
    public void launchMarketPlace(String packageId)
    {
        try 
        {
            // If no store app can handle the intent, the ActivityNotFoundException is ignored and
            // nothing opens.
            Intent intent = Intent.parseUri("market://details?id=" + packageId, 0);
            intent.setAction(Intent.ACTION_VIEW);
            // The store opens as a new task; no result is expected from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }//try

        catch(ActivityNotFoundException e) {
            // ignore
        }
        catch(URISyntaxException e) {
            // ignore
        }//try, catch
    }//launchMarketPlace()

}//class YGBaseActivity

// __EOF__
