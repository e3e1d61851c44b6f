/*
 * A dialog that shows short feed messages in two views over one shared list: a flipper that cycles
 * through at most five items, and an expandable list with every item. mFeeds is filled from the
 * local "feeds" table. A server request for up to twenty feeds is filtered and handed to
 * FeedCacheUpdateService, and its success message on mhandlerUpdateCache runs refreshFeeds, which
 * reloads the table into mFeeds and rebuilds both views. An ads area takes the rotator's place
 * when the preferences hold no token. Key and touch events the dialog does not consume go on to
 * the parent activity.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FeedArrayAdapter;
import com.telsatia.lib.database.FeedCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the request callback so that receivedResponse and receivedError get the outcome of
 * mrequestFeeds.
 */
public class FeedOverlay extends Dialog implements WSRequest.IWSRequestCallback {
	public final static String LOG_TAG_PREFIX = "feed";
	
	/**
	 * Keys for setLayoutResource. The item and leaderboard layout ids are read each time they are
	 * used, but the screen layout id is read only by init, which the constructors call.
	 */
	public final static int LAYOUT_FEED_SCREEN = 1;
	public final static int LAYOUT_FEED_ITEM = 2;
	public final static int LAYOUT_LEADERBOARD_SCREEN = 3;
	
	/**
	 * The rotator gets the first five entries of mFeeds. The list shows all of them, and a server
	 * request asks for twenty.
	 */
	private final static int NUM_FEEDS_IN_ROTATOR = 5;
	private final static int NUM_IN_FEED_LIST = 20;
	
	/**
	 * Default layouts; setLayoutResource can replace any of them.
	 */
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	
	private RelativeLayout mrlFeedRotator = null;
	private ViewFlipper mflipperFeed = null;
	private RelativeLayout mrlFeedList = null;	
	private ListView mlvFeeds = null;
	FeedArrayAdapter mlvAdapter = null;
	
	private LinearLayout mllMainMenu = null;
	
	private RelativeLayout mrlAds = null;
	private ImageButton mbtnCloseAds = null;
	private AdView madmobView = null;
	private AdRequest madmobRequest = null;
	private TextView mtvAdsMsg = null;
	private ImageView mivPaidAds = null;
	
	Activity mParent = null;
	private int mAppId = 0;
	
	/**
	 * The list adapter holds this same list object, so refilling it in place and then calling
	 * notifyDataSetChanged keeps the list view current.
	 */
	ArrayList<Feed> mFeeds;

	/**
	 * Non-null while a feeds request is in flight, which makes loadFeedsFromServer a no-op.
	 * receivedResponse and receivedError clear it.
	 */
	private WSRequest mrequestFeeds = null;
	
	/**
	 * On a failed load the error code's text is shown in mtvAdsMsg; a received ad shows the close
	 * button and clears that message.
	 */
	AdListener mlistenerAds = new AdListener(){
    	@Override
		public void onDismissScreen(Ad arg0) {}
    	
		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			mtvAdsMsg.setText(arg1.toString());
		}
		
		@Override
		public void onLeaveApplication(Ad arg0) { }
		
		@Override
		public void onPresentScreen(Ad arg0) { }
		
		@Override
		public void onReceiveAd(Ad arg0) { 
			mbtnCloseAds.setVisibility(View.VISIBLE);
			mtvAdsMsg.setText(null);
		}
    };
    
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the dialog. Any message other than CACHE_UPDATE_SUCCESS leaves the feeds as they
     * are.
     */
    private Handler mhandlerUpdateCache = new Handler(){
		@Override
        public void handleMessage(Message msg) 
		{
        	switch(msg.what) {
        		case FeedCacheUpdateService.CACHE_UPDATE_SUCCESS:
        			refreshFeeds();
        			break;
        		default:
        			;
        	}
        }
	};
    
    AdapterView.OnItemClickListener mlistenerOnFeedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> views, View view, int position,
				long id) {
			Feed feed = (Feed)views.getItemAtPosition(position);
			if ( feed != null ) {
				int action = feed.getFeedAction();
				// ACTION_LEADERBOARD opens a leaderboard, but only for this app's own id; a missing
				// "pic" object leaves appid at 0, which matches only when mAppId is also 0.
				if ( action == FeedObject.ACTION_LEADERBOARD ){					
					JSONObject json = feed.getFeedActionParamsInJSON();
					int lbid = 0;
					int appid = 0;
					if ( json != null ) {
						JSONObject objPic = json.optJSONObject("pic");
						if ( objPic != null ) {
							// optInt gives 0 for a missing or non-numeric key. For example,
							// {"pic":{"lbid":3,"appid":12}} with mAppId 12 opens leaderboard 3,
							// while a missing lbid opens it with no LeaderboardType extra.
							lbid = objPic.optInt("lbid");
							appid = objPic.optInt("appid");
						}
					}
					if ( appid == mAppId ) 
						openLeaderboard(lbid);
				} 
				else if ( action == FeedObject.ACTION_APP ) {
					int appid = 0;
					JSONObject json = feed.getFeedActionParamsInJSON();					
					if ( json != null ) {
						JSONObject objPic = json.optJSONObject("pic");
						if ( objPic != null ) {
							appid = objPic.optInt("appid");
						}
					}	
					// ACTION_APP opens another app's profile; a zero appid or this app's own id is
					// ignored.
					if ( appid > 0 && appid != mAppId ) 
						openAppProfile(appid);
				}
			}
		}
	};
	
	/**
	 * Uses the given list as is, with no cache read or server request. The rotator is not filled
	 * here; only refreshFeeds builds it, after a server load that the expand button starts.
	 */
	public FeedOverlay(Activity context, ArrayList<Feed> feeds)
	{
		super(context, R.style.Theme_SlideInDialog);
		mParent = context;
		mFeeds = feeds;
		init();
	}
	
	/**
	 * Shows whatever the cache holds right away, then asks the server. A successful cache update
	 * later runs refreshFeeds again with the new rows.
	 */
	public FeedOverlay(Activity context)
	{
		super(context, R.style.Theme_SlideInDialog);
		mParent = context;
		mFeeds = new ArrayList<Feed>();
		init();
		refreshFeeds();
		
		loadFeedsFromServer();
		
	}	
	
	@Override
	protected void onStart () {
		super.onStart();
		
		// PF_EVENT_OPEN_FEEDS is raised when the overlay starts and PF_EVENT_CLOSE_FEEDS when it
		// stops, each only if the platform event manager exists.
		if ( mParent != null) {
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			YGPlatformEventManager pfEvtmgr = ygApp.getPFEventManager();
			if ( pfEvtmgr != null ) 
				pfEvtmgr.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_FEEDS, null);
		}
		
		// Paired with the ".end" entry in onStop; both carry the current time in milliseconds.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	};
	
	@Override
	protected void onStop() {
		if ( mParent != null) {
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			YGPlatformEventManager pfEvtmgr = ygApp.getPFEventManager();
			if ( pfEvtmgr != null ) 
				pfEvtmgr.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_FEEDS, null);
		}
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		// Runs after the ".end" entry is queued and before super.onStop.
		YGLogManager.getInstance().postLogs();		
		super.onStop();
	}
	
	@Override 
	public void dismiss() {
		// cancel the pending feeds request
		if ( mrequestFeeds != null )
			mrequestFeeds.cancel();
		// Stops any banner load still running before the dialog goes away.
		madmobView.stopLoading();
		super.dismiss();
	}
	
	private void init()
	{
        // Must come before every findViewById below. Because it runs inside the constructor, a
        // screen layout set later through setLayoutResource does not apply to this dialog.
        setContentView(mID_LAYOUT_FEED_SCREEN);
        
        YGApplication ygApp = (YGApplication)mParent.getApplication();
        mAppId =  ygApp.getAppId();
        
        mrlFeedRotator = (RelativeLayout)findViewById(R.id.grp_feed_rotator);
        // Returning true consumes every touch on the rotator panel, so dispatchTouchEvent never
        // forwards those touches to the parent activity.
        mrlFeedRotator.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true; // do nothing;
			}				
		});
        
      mrlFeedList = (RelativeLayout)findViewById(R.id.grp_feed_list);
      mrlFeedList.setOnTouchListener(new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true; // do nothing;
	}
      });
      
        mlvFeeds = (ListView)findViewById(R.id.lv_feeds);
        // The adapter holds the current mFeeds list; setFeeds gives it a new adapter with the new
        // list, and loadCachedFeeds refills the list in place so the adapter stays in sync.
        mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
        mlvFeeds.setAdapter(mlvAdapter);
        mlvFeeds.setOnItemClickListener(mlistenerOnFeedItemClick);
        
        mllMainMenu = (LinearLayout)findViewById(R.id.grp_main_menu);
        ImageButton btnMainMenu = (ImageButton)findViewById(R.id.iv_main_menu_logo);
        btnMainMenu.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openMainMenu();
			}
		});        
               
        mflipperFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
       // Starts with the list hidden, the flipper animations set and flipping started.
       // switchFeedRotator may still hide the rotator at the end of init.
       hideFeedList();
        
        ImageButton btnExpandFeeds = (ImageButton)findViewById(R.id.btn_expand_feeds);
        // Expanding asks the server again, which is a no-op while a request is pending, and shows
        // the list at once with the current mFeeds.
        btnExpandFeeds.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				loadFeedsFromServer();
				showFeedList();
				YGLogManager.getInstance().addLog(
						LOG_TAG_PREFIX +  ".feed.click.show", "", System.currentTimeMillis());
			}
		});
        
        ImageButton btnHideFeeds = (ImageButton)findViewById(R.id.btn_hide_feeds);
        btnHideFeeds.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				hideFeedList();
				YGLogManager.getInstance().addLog(
						LOG_TAG_PREFIX +  ".feed.click.hide", "", System.currentTimeMillis());
			}
		});
        
        mivPaidAds = (ImageView)findViewById(R.id.iv_paid_ads);
        // The paid image and the close-ads button both lead to openMainMenu.
        mivPaidAds.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				openMainMenu();
			}
		});
        
        mrlAds = (RelativeLayout)findViewById(R.id.grp_ads_rotator);
        mbtnCloseAds = (ImageButton)findViewById(R.id.btn_close_ads);
        mbtnCloseAds.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(
						LOG_TAG_PREFIX + ".noads.click", "", System.currentTimeMillis());
				openMainMenu();
			}
		});

		RelativeLayout rlAds = (RelativeLayout)findViewById(R.id.admob_ads);
		mtvAdsMsg = (TextView)findViewById(R.id.tv_ads_message);
		// The banner is built in code with the application's ad unit id, sized full width and wrap
		// height, and added to the admob_ads container.
		madmobView = new AdView(mParent, AdSize.BANNER, ygApp.getAdMobId());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		madmobView.setLayoutParams(lparams);
		madmobRequest = new AdRequest();
		madmobView.setAdListener(mlistenerAds);
		rlAds.addView(madmobView);
		
		// Needs madmobView, mrlAds and mivPaidAds, so it must stay after they are set up.
		switchFeedRotator();
	}

	/**
	 * An unknown type is ignored and leaves every id unchanged.
	 */
	public void setLayoutResource(int type, int id) {
		switch (type) {
			case LAYOUT_FEED_SCREEN:
				mID_LAYOUT_FEED_SCREEN = id;
				break;
			case LAYOUT_FEED_ITEM:
				mID_LAYOUT_FEED_ITEM = id;
				break;
			case LAYOUT_LEADERBOARD_SCREEN:
				mID_LAYOUT_LEADERBOARD_SCREEN= id;
				break;
		}
	}
	
	/**
	 * Three cases. With a token, the rotator shows and the ads area is hidden. With no token and a
	 * paid app, the ads area shows the paid image and the banner is hidden. Otherwise the ads area
	 * shows a banner that starts loading.
	 */
	public void switchFeedRotator() {
		YGApplication ygApp = (YGApplication)mParent.getApplication();
		Preferences pref = ygApp.getPreferences();
		if ( pref.getYoinkToken() != null ) {
			mrlFeedRotator.setVisibility(View.VISIBLE);
			
			// stop admob ads and hide the ads area
			madmobView.stopLoading();
			mrlAds.setVisibility(View.GONE);
		} 
		else {
			if ( ygApp.isPaid() ) {
				mivPaidAds.setVisibility(View.VISIBLE);
				madmobView.stopLoading();
				madmobView.setVisibility(View.GONE);
				
			} else {
				madmobView.loadAd(madmobRequest);
				madmobView.setVisibility(View.VISIBLE);
			}
			mrlAds.setVisibility(View.VISIBLE);
			mrlFeedRotator.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Replaces both the list and the adapter but does not rebuild the rotator. A later
	 * loadCachedFeeds clears and refills the list passed in here.
	 */
	public void setFeeds(ArrayList<Feed> feeds) {
		mFeeds = feeds;
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
	}
	
	/**
	 * Reads every row of the feeds table with no ordering. An empty table or a null cursor leaves
	 * mFeeds untouched; otherwise the list is cleared and rebuilt, so four rows give four Feed
	 * objects.
	 */
	private void loadCachedFeeds() {	
		SQLiteDatabase db = 
			((YGApplication)mParent.getApplication()).getReadableDatabase();		
		Cursor cur = db.query("feeds", null, null, null, null, null, null);
		if ( cur != null ) {
			if ( cur.moveToFirst()  ) {
				// Clearing only after moveToFirst succeeds keeps the old feeds on screen when the
				// cache is empty.
				mFeeds.clear();
				
				int id = cur.getInt(cur.getColumnIndex("feed_id"));
				int type = cur.getInt(cur.getColumnIndex("type"));
				String params = cur.getString(cur.getColumnIndex("params"));
				String message = cur.getString(cur.getColumnIndex("message"));
				String photoUrl = cur.getString(cur.getColumnIndex("photo_url"));
				long modifiedtime = cur.getLong(cur.getColumnIndex("modifieded_time"));
				long createdtime = cur.getLong(cur.getColumnIndex("created_time"));
				long servertime = cur.getLong(cur.getColumnIndex("server_time"));
				
				Feed feed = new Feed();
				feed.setId(id);
				feed.setFeedAction(type);
				feed.setFeedActionParams(params);
				feed.setMessage(message);
				feed.setPhotoUrl(photoUrl);
				feed.setCreatedTime(createdtime);
				feed.setModifiedTime(modifiedtime);
				feed.setFeededTime(servertime);
				
				mFeeds.add(feed);
				// Reads each remaining row with the same column mapping as the first row.
				while( cur.moveToNext() ) {
					id = cur.getInt(cur.getColumnIndex("feed_id"));
					type = cur.getInt(cur.getColumnIndex("type"));
					params = cur.getString(cur.getColumnIndex("params"));
					message = cur.getString(cur.getColumnIndex("message"));
					photoUrl = cur.getString(cur.getColumnIndex("photo_url"));
					createdtime = cur.getLong(cur.getColumnIndex("created_time"));
					modifiedtime = cur.getLong(cur.getColumnIndex("modifieded_time"));
					servertime = cur.getLong(cur.getColumnIndex("server_time"));
					
					feed = new Feed();
					feed.setId(id);
					feed.setFeedAction(type);
					feed.setFeedActionParams(params);
					feed.setMessage(message);
					feed.setPhotoUrl(photoUrl);
					feed.setCreatedTime(createdtime);
					feed.setModifiedTime(modifiedtime);
					feed.setFeededTime(servertime);
					
					mFeeds.add(feed);
				}
			}
			cur.close();
		}			
	}
	
	private void loadFeedsFromServer() {
		if ( mrequestFeeds == null ) {
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			WSRequestFactory reqFactory = ygApp.getRequestFactory();		
			mrequestFeeds = reqFactory.createRequestGetFeeds(this, ygApp.getAppId(), NUM_IN_FEED_LIST);
			// If the factory returns null, mrequestFeeds stays null, so the next call tries again.
			if ( mrequestFeeds != null )
				mrequestFeeds.submit();
		}
	}
	
	/**
	 * The result is cast to JSONArray. Items that are null or have no message are skipped; for
	 * example, three objects where one has a null message yield two feeds. Created and modified
	 * times are set to local now, and the feeded time to the server's creation time. A null result
	 * caches nothing and triggers no refresh.
	 */
	private void onFeedsLoadedFromServer(WSRequest request) {
		Object result = request.getResult();
		if ( result != null ) {
			FeedArray feedResults = new FeedArray((JSONArray)result);			
			int n = feedResults.length();			
			long now = System.currentTimeMillis();
			// skip items without a message and cache the rest in the feeds table
			ArrayList<Feed> feeds = new ArrayList<Feed>();
			for ( int i = 0; i < n; i++ ) {
				FeedObject feedObj = feedResults.get(i);
				if ( feedObj != null ) {
					String smsg = feedObj.getMessage();
					if ( smsg != null ) {
						Feed feed = new Feed();
						feed.setMessage(smsg);
						feed.setId(feedObj.getId());
						feed.setFeedAction(feedObj.getFeedAction());
						JSONObject actionParams = feedObj.getActionParams();
						if ( actionParams != null ) 
							feed.setFeedActionParams(actionParams.toString());
						feed.setPhotoUrl(feedObj.getPhotoUrl());
						feed.setFeededTime(feedObj.getTimeCreated());
						feed.setCreatedTime(now);
						feed.setModifiedTime(now);
						feeds.add(feed);	
					}
				}
			}
			
			// The service gets the filtered feeds and mhandlerUpdateCache; the displayed list
			// changes only when it reports CACHE_UPDATE_SUCCESS.
			FeedCacheUpdateService task = new FeedCacheUpdateService(
					(YGApplication)mParent.getApplication(), mhandlerUpdateCache, feeds);
			task.start();
		}
	}
	
	/**
	 * The order matters: the cache fills mFeeds first, the rotator copies from it, and the adapter
	 * is told last because its list was changed in place.
	 */
	private void refreshFeeds() {		
		loadCachedFeeds();					
		fillFeedRotator();
		
		mlvAdapter.notifyDataSetChanged();
	}
	
    /**
     * Example: eight feeds give five rotator views, and three feeds give three. Null entries are
     * skipped, so there can be fewer.
     */
    private void fillFeedRotator() {
    	int n = mFeeds.size();
    	// limit n items
    	if ( n > NUM_FEEDS_IN_ROTATOR )
    		n = NUM_FEEDS_IN_ROTATOR;
    	
    	LayoutInflater inflater = (LayoutInflater)mParent.getSystemService( 
    			Context.LAYOUT_INFLATER_SERVICE );
    	
    	// Stops flipping and clears the old views before rebuilding, so stale items don't stay in
    	// the cycle.
    	mflipperFeed.stopFlipping();
    	mflipperFeed.removeAllViews();
    	
    	for ( int i = 0; i < n; i++ ) {
    		Feed feed = mFeeds.get(i);
    		if ( feed != null ) {
	    		RelativeLayout  feedView = (RelativeLayout)
	        		inflater.inflate(mID_LAYOUT_FEED_ITEM, null);
	        	
	        	TextView tv = (TextView)feedView.findViewById(R.id.tv_feed_message);
	        	// Rotator items show at most two lines, ending in an ellipsis.
	        	tv.setLines(2);
	        	tv.setEllipsize(TextUtils.TruncateAt.END);
	        	tv.setText(feed.getMessage());
	        	
	        	AsyncImageView iv = (AsyncImageView)feedView.findViewById(R.id.iv_photo);
	        	iv.fetch(feed.getPhotoUrl(), (YGApplication)mParent.getApplication());
	        	mflipperFeed.addView(feedView);
    		}
        }
    	
    	mflipperFeed.startFlipping();
    }
	
	/**
	 * The main menu and rotator are hidden and flipping stops while the list slides in over 500
	 * ms.
	 */
	private void showFeedList(){
		mllMainMenu.setVisibility(View.GONE);
		Animation animIn = AnimationUtils.loadAnimation(
            	getContext(), R.anim.push_up_in);
		animIn.setDuration(500);
		mrlFeedList.setAnimation(animIn);
		mrlFeedList.setVisibility(View.VISIBLE);
		mrlFeedRotator.setVisibility(View.GONE);
		mflipperFeed.stopFlipping();
	}
	
	/**
	 * Reverses showFeedList: the in/out flip animations are set again, flipping restarts, the menu
	 * returns, and the list slides out over 500 ms.
	 */
	private void hideFeedList() {		
		mflipperFeed.setInAnimation(AnimationUtils.loadAnimation(
				getContext(), R.anim.push_up_in));
		mflipperFeed.setOutAnimation(AnimationUtils.loadAnimation(
				getContext(), R.anim.push_up_out));
		
		mrlFeedRotator.setVisibility(View.VISIBLE);
		mflipperFeed.startFlipping();
		mllMainMenu.setVisibility(View.VISIBLE);

    	Animation animOut = AnimationUtils.loadAnimation(
    			getContext(), R.anim.push_down_out);
    	animOut.setDuration(500);
		mrlFeedList.setAnimation(animOut);
		mrlFeedList.setVisibility(View.GONE);
	}

	private void openMainMenu() {
		if ( mParent == null )
			Log.e("YG Platform", "Parent of Feed overlay is null.");
		else {			
			// if it was registered open the feedbackscreenactivity
			// otherwise open the user flow
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			Preferences pref = ygApp.getPreferences();
			// A null token is logged as "non-registered" and leads to the base activity's user
			// flow; otherwise the feedback screen opens.
			if (pref.getYoinkToken() == null) {
				YGBaseActivity mainActivity = ygApp.getBaseActivity();
				if (mainActivity != null) {
					ygApp.getBaseActivity().openUserFlow(mParent);
					
					YGLogManager.getInstance().addLog(
							LOG_TAG_PREFIX + ".menu.click", "non-registered", System.currentTimeMillis());
				} else {
					Log.e("YG Platform", "BaseActivity is null.");
				}
			} else {
				Intent intent = new Intent(mParent,
						YGFeedbackScreenActivity.class);
				mParent.startActivity(intent);
				YGLogManager.getInstance().addLog(
						LOG_TAG_PREFIX + ".menu.click", "registered", 
						System.currentTimeMillis());
			}
		}
	}
	
	// open leaderboard
	private void openLeaderboard(int lbtype) {
		// Passes the layout id chosen through setLayoutResource. An lbtype of 0 or less adds no
		// LeaderboardType extra.
		Intent intent = new Intent(mParent, LeaderboardActivity.class);
		intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
		if ( lbtype > 0 )
			intent.putExtra("LeaderboardType", lbtype);
		// The result of request code ACT_LEADERBOARD is returned to the parent activity, not to this dialog.
		mParent.startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
	}
	
	//open app profile
	private void openAppProfile(int appid) {
		// With appid 0 or less, the profile activity starts with no AppId extra; the item click
		// handler never calls it that way.
		Intent intent = new Intent(mParent, AppProfileActivity.class);
		if ( appid > 0 )
			intent.putExtra("AppId", appid);
		mParent.startActivity(intent);
	}
	
	/**
	 * Any touch the dialog's own views don't consume is handed to the parent activity, so screen
	 * areas without a consuming listener still reach it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean ret = super.dispatchTouchEvent(ev);
		if ( ret == false) 			
			ret = mParent.dispatchTouchEvent(ev);
		
		return ret;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		boolean ret = false;
		// Back collapses the expanded list first; only when the list is hidden is back-down passed
		// to the parent, which answers for it. Back-up is always reported as handled here.
		if ( e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if ( e.getAction() == KeyEvent.ACTION_DOWN){
				if ( mrlFeedList.getVisibility() != View.VISIBLE ) 
					return mParent.dispatchKeyEvent(e);
				else
					hideFeedList();
			}
			ret = true;
		} else {
			// Every key except back goes straight to the parent. super.dispatchKeyEvent is never
			// called, so the dialog's own views receive no key events.
			ret = mParent.dispatchKeyEvent(e);						
		}
			
		return ret;  
	}
	
	/**
	 * Responses to any other request are ignored. Clearing the field after processing lets the
	 * next loadFeedsFromServer submit again.
	 */
	public void receivedResponse(WSRequest request) {
		if ( request == mrequestFeeds) {
			onFeedsLoadedFromServer(request);
			mrequestFeeds = null;
		}		
	}

	/**
	 * An error only drops the request so a later load can retry; mFeeds and the cache are left as
	 * they are.
	 */
	public void receivedError(WSRequest request) {
		if ( request == mrequestFeeds) {
			request.getResult();
			mrequestFeeds = null;
		}
	}
}
