/*
 * Shows a full-screen leaderboard. Type buttons pick a score type, a list shows that type's cached
 * scores from the local database, and a flipping feed shows each type's global top player and the
 * local player's own rank. init wires the views from the application's per-type metadata table,
 * then switchLeaderboard selects the starting type and loadGlobalRankTopsFromServer submits a web
 * request whose response updates the top players and redraws the feed. mLeaderboardType is the
 * shared state read by the adapter, the cache query and the logs. The screen ends through Next or
 * Back with a result naming which was pressed, and prompts for a nickname on creation if the
 * player has none.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.LeaderboardArrayAdapterFlip;
import com.telsatia.lib.animation.FeedBounceInterpolator;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Implements IWSRequestCallback so the global-top request reports back through receivedResponse or
 * receivedError.
 */
public class LeaderboardActivity extends Activity implements WSRequest.IWSRequestCallback{

	/**
	 * Prefix for log tags such as "leaderboard.start" and "leaderboard.type.<name>.click".
	 */
	public static final String LOG_TAG_PREFIX = "leaderboard";
	
	/**
	 * Values stored under EXIT_TYPE in the result intent, so the caller can tell which navigation
	 * button ended the screen.
	 */
	public static final int CLICK_BACK = 1;
	public static final int CLICK_NEXT = 2;
	
	public static final String EXIT_TYPE = "ExitType";
	/**
	 * Intent extra keys. LEADERBOARD_TYPE picks the starting type, defaulting to the last played
	 * one. LAYOUT_ID picks the screen layout, which must hold every view id that init looks up.
	 */
	public static final String LEADERBOARD_TYPE = "LeaderboardType";
	public static final String LAYOUT_ID = "LayoutId";
	
	/* member fields */
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	/**
	 * Row layout handed to the list adapter.
	 */
	protected int mID_LAYOUT_LEADERBOARD_ITEM = R.layout.leaderboard_item_flip;
	
	/* member fields */
	private WSRequest mrequestGlobalRankTops;

	
	/**
	 * Starts at 0, so a requested starting type of 0 already matches it. In that case
	 * switchLeaderboard skips highlighting and the cache update and only reloads the list.
	 */
	private int mLeaderboardType = 0;
	private int mLayoutId = mID_LAYOUT_LEADERBOARD_SCREEN;
	
	/**
	 * Both maps are filled in init from the metadata table: type to display name, and button to
	 * type. The type click listener looks buttons up here.
	 */
	protected HashMap<Integer, String> mlbTypeNames = new HashMap<Integer, String>();
	protected HashMap<ImageButton, Integer> mlbTypeButtons = new HashMap<ImageButton, Integer>();
	
    private LeaderboardArrayAdapterFlip mlvAdapter;
	private ListView mlvLeaderboard;
	private ViewFlipper mflpFeed;
	private ImageButton mbtnNext;
	private ImageButton mbtnBack;

	
	/**
	 * Rows for the current type in descending score order. loadCachedLeaderboard refills the list,
	 * and the nickname listener edits entries in place.
	 */
	private ArrayList<Player> mLeaders = new ArrayList<Player>();
	
    /* listeners */
    protected View.OnClickListener mlistenerOnClickType = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Lookup is by view instance, so a click from a view that init did not register
			// returns null and is ignored.
			Integer lbType = mlbTypeButtons.get(v);
			if(lbType!=null){
				// Clicking the type that is already shown does nothing and logs nothing.
				if(mLeaderboardType!=lbType){
					switchLeaderboard(lbType);	
					
					String scoreName = mlbTypeNames.get(lbType);
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".type." + scoreName + ".click", "", System.currentTimeMillis());
				}
			}
		}
    	
    };
	
 	/**
 	 * Non-null only while the nickname prompt is showing; the dismiss listener resets it to null.
 	 */
 	private YGNicknameDialog mdlgNickname = null;
 	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which runs inside init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		init();
		
		// Runs after init, so the prompt appears over a fully built screen.
		checkNickname();

	}

	@Override
	protected void onDestroy() {
		// Cancels a request still in flight. The field is null once a response or error has
		// arrived, so a finished request is not cancelled again.
		if(mrequestGlobalRankTops!=null){
			mrequestGlobalRankTops.cancel();
		}
		if(mdlgNickname!=null){
			mdlgNickname.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs on every return to the foreground, so the open event and start log can
		// repeat, while the close event in onPause fires only on the final exit.
		YGApplication app = (YGApplication)getApplication();
		YGPlatformEventManager manager = app.getPFEventManager();
		if(manager!=null){
			manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_LEADERBOARD, null);
		}
		
		String log = "type:" + mLeaderboardType;
		YGLogManager.getInstance().addLog(this.LOG_TAG_PREFIX + ".start", log, System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		// Checking isFinishing keeps the end log, close event and postLogs to the final exit, not
		// to every pause.
		if(isFinishing()){
			YGApplication app = (YGApplication)getApplication();
			
			YGPlatformEventManager manager = app.getPFEventManager();
			if(manager!=null){
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_LEADERBOARD, null);
			}
			
			String log = "type:" + mLeaderboardType;
			YGLogManager.getInstance().addLog(this.LOG_TAG_PREFIX + ".end", log, System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}
	
	private void init(){

		YGApplication app = (YGApplication) getApplication();
		// The metadata table has one row per leaderboard type, with columns indexed by the
		// YGApplication.LB_* constants (button id, type value, name strings, images, feed view
		// ids).
		int nLeaderboard = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		int leaderboardType = app.getLastPlayedLeaderboardType();
		
		final Intent intent = getIntent();
		if(intent!=null){
			// An intent extra overrides the last played type; without the extra, the application's
			// value stays.
			leaderboardType = intent.getIntExtra(LEADERBOARD_TYPE, leaderboardType);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
		}
		
		setContentView(mLayoutId);
		
		final Resources res = getResources();
		
		/* link leaderboard type buttons and their names */
		for(int i=0; i<nLeaderboard; i++){
			// Each row's button id must exist in the chosen layout, since the result is used
			// without a null check.
			ImageButton btn = (ImageButton) findViewById(leaderboardTypes[i][YGApplication.LB_BUTTON]);
			mlbTypeButtons.put(btn, leaderboardTypes[i][YGApplication.LB_TYPE]);
			mlbTypeNames.put(leaderboardTypes[i][YGApplication.LB_TYPE], res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]));
			
			btn.setOnClickListener(mlistenerOnClickType);
		}
		
		/* set up next button */
		mbtnNext = (ImageButton) findViewById(R.id.btn_navi_next);
		// Next is required by every layout, while Back below is optional and wired only if
		// present.
		mbtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog("leaderboard.next.click", "", System.currentTimeMillis());
				
				Uri data = Uri.parse("content://dummy");
				Intent resultIntent = new Intent(null, data);
				// The caller receives RESULT_OK with EXIT_TYPE set to CLICK_NEXT (2); the Back
				// handler sends CLICK_BACK (1) instead.
				resultIntent.putExtra(EXIT_TYPE, CLICK_NEXT);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
		
		mbtnBack = (ImageButton) findViewById(R.id.btn_navi_back);
		if(mbtnBack!=null){
			mbtnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("leaderboard.back.click", "", System.currentTimeMillis());
					
					Uri data = Uri.parse("content://dummy");
					Intent resultIntent = new Intent(null, data);
					resultIntent.putExtra(EXIT_TYPE, CLICK_BACK);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			});	
		}
	
		mflpFeed = (ViewFlipper) findViewById(R.id.flipper_feeds);
		
		// The incoming feed slides in over 400 ms with a bounce interpolator; the outgoing one
		// keeps the duration from its animation resource.
		Animation animIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        animIn.setDuration(400);
        animIn.setInterpolator(new FeedBounceInterpolator());
        mflpFeed.setInAnimation(animIn);
        Animation animGone = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mflpFeed.setOutAnimation(animGone);
		// The feed is filled before the list exists, which works because refreshFeeds touches only
		// the flipper and feed text views.
		refreshFeeds();
		
		/* set up leader board */
		mlvLeaderboard = (ListView) findViewById(R.id.lv_leader_board);
		// The adapter is built while mLeaderboardType is still 0; switchLeaderboard then passes
		// the real type through setScoreType.
		mlvAdapter = new LeaderboardArrayAdapterFlip(getApplication(), mLeaders, mID_LAYOUT_LEADERBOARD_ITEM, mLeaderboardType);
		mlvLeaderboard.setAdapter(mlvAdapter);
		
		/* default screen */
		switchLeaderboard(leaderboardType);
		// Submits the global-top request once; its response arrives later through
		// receivedResponse.
		loadGlobalRankTopsFromServer();
	}
	
	
	/**
	 * Highlights the chosen type's button, stores the type, and starts a cache update when the
	 * type changes. It then always reloads the list from the cache and scrolls to the local
	 * player's row.
	 */
	private void switchLeaderboard(int type){
		if(type!=mLeaderboardType){
			/* update layout */
		
			YGApplication app = (YGApplication) getApplication();
			int nLeaderboard = app.getNumLeaderboardType();
			int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
			
			getResources();
			
			/* highlight the selected leaderboard type button */
			for(int i=0; i<nLeaderboard; i++){
				ImageButton btn = (ImageButton) findViewById(leaderboardTypes[i][YGApplication.LB_BUTTON]);
				// Each row's button gets its selected image if its type matches and its default
				// image otherwise, so only the matching type is lit.
				if(type==leaderboardTypes[i][YGApplication.LB_TYPE]){
					btn.setImageResource(leaderboardTypes[i][YGApplication.LB_BUTTON_IMG_SELECTED]);
				}else{
					btn.setImageResource(leaderboardTypes[i][YGApplication.LB_BUTTON_IMG_DEFAULT]);
				}
			}

			// Set before the cache update and the reload, because loadCachedLeaderboard reads this
			// field for its query.
			mLeaderboardType = type;
			mlvAdapter.setScoreType(mLeaderboardType);
			
			/* update db */
			LeaderboardCacheUpdateService task = new LeaderboardCacheUpdateService((YGApplication)getApplication(), mLeaderboardType, null);
			// Started without waiting, while refreshLeaderboard below reads whatever the cache
			// already holds.
			task.start();
		}
		// Runs even when the type is unchanged, for example at start with type 0.
		refreshLeaderboard();
		
		int pos = mlvAdapter.getPlayersPosition();
		// Position 0 is skipped because the list already starts at the top.
		if(pos>0){
			this.mlvLeaderboard.setSelection(pos);
		}
	}
	
	private void refreshFeeds(){
		// Flipping stops while the feed texts are rewritten and restarts at the end.
		mflpFeed.stopFlipping();
		
		final YGApplication app = (YGApplication) getApplication();
		int nLeaderboard = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
	
		final Resources res = getResources();
		String fmtGlobalOne = res.getString(R.string.leaderboard_feed_global_rank_one);		
		String fmtYourRank = res.getString(R.string.leaderboard_feed_your_global_rank);
		
		String noScore = res.getString(R.string.leaderboard_no_score);
		for(int i=0; i<nLeaderboard; ++i){
			int scoreType = leaderboardTypes[i][YGApplication.LB_TYPE];
			
			String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_NAME]);
			Player player = app.getGlobalRank1Player(leaderboardTypes[i][YGApplication.LB_TYPE]);
			Score score = player.getScore(scoreType);
			
			// If the top player has no score of this type, that feed line keeps its previous text.
			if(score!=null){
				long val = score.getScore();
				String strVal;
				// A value of 1500 shows as "1500"; 0 or a negative value shows the no-score string
				// instead.
				if(val>0){
					strVal = String.valueOf(val);
				}else{
					strVal = noScore;
				}
				
				// Format arguments in order: type name, top player's nickname, score text.
				String feedMessage = String.format(fmtGlobalOne, scoreName, player.getNickname(), strVal);
				
				TextView tv = (TextView) findViewById(leaderboardTypes[i][YGApplication.LB_FEED_G1]);
				tv.setText(feedMessage);
			}

			// the local player's own line: its global rank of this type
			Score myScore = app.getPlayer().getScore(scoreType);
			TextView tvMine = (TextView) findViewById(leaderboardTypes[i][YGApplication.LB_FEED_MY_RANK]);
			// Without an own score of this type, the no-score string is shown unformatted rather
			// than a rank.
			tvMine.setText(myScore != null ? String.format(fmtYourRank, scoreName, myScore.getGlobalRank()) : noScore);
		}
		mflpFeed.startFlipping();
	}
	
	private void refreshLeaderboard(){
		// The cache load runs synchronously between showing and hiding the loading indicator.
		findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
		this.loadCachedLeaderboard();
		mlvAdapter.notifyDataSetChanged();
		findViewById(R.id.pb_loading).setVisibility(View.GONE);
	}
	
	private void loadCachedLeaderboard(){
		SQLiteDatabase db = ((YGApplication)getApplication()).getReadableDatabase();
		
		String where = "leaderboard_type='" + this.mLeaderboardType + "'";
		// Filters to the current type and orders by score DESC, so mLeaders is filled from highest
		// to lowest.
		Cursor cur = db.query("leaderboard_scores", null, where, null, null, null, "score DESC");
		if(cur!=null){
			
			// Cleared before reading, so a type with no cached rows shows an empty list rather
			// than the previous type's rows.
			mLeaders.clear();
			// The first row is read here and the remaining rows in the while loop; each becomes a
			// Player carrying one Score of the current type.
			if(cur.moveToFirst()){
				
				int columnIndex;
				
				/* get first row */
				columnIndex = cur.getColumnIndex("yoink_id"); 
				int yoinkId = cur.getInt(columnIndex);
				
				columnIndex = cur.getColumnIndex("global_rank"); 
				long globalRank = cur.getLong(columnIndex);
				
				columnIndex = cur.getColumnIndex("friend_rank"); 
				long friendRank = cur.getLong(columnIndex);
				
				columnIndex = cur.getColumnIndex("nick_name"); 
				String nickname = cur.getString(columnIndex);
				
				columnIndex = cur.getColumnIndex("first_name"); 
				String firstname = cur.getString(columnIndex);
				
				columnIndex = cur.getColumnIndex("last_name"); 
				String lastname = cur.getString(columnIndex);
				
				columnIndex = cur.getColumnIndex("photo_1"); 
				String photo1 = cur.getString(columnIndex);
				
				columnIndex = cur.getColumnIndex("photo_2"); 
				String photo2 = cur.getString(columnIndex);
				
				columnIndex = cur.getColumnIndex("score"); 
				long score = cur.getLong(columnIndex);
				
				columnIndex = cur.getColumnIndex("created_time"); 
				long timeCreated = cur.getLong(columnIndex);
				
				columnIndex = cur.getColumnIndex("modifieded_time"); 
				long timeModified = cur.getLong(columnIndex);
				
				columnIndex = cur.getColumnIndex("server_time"); 
				long timeServer = cur.getLong(columnIndex);
				
				Player player = new Player();
				player.setYoinkId(yoinkId);
				player.setFirstName(firstname);
				player.setLastName(lastname);
				player.setNickname(nickname);
				player.setPhotoUrl1(photo1);
				player.setPhotoUrl2(photo2);
				player.setCreatedTime(timeCreated);
				player.setModifiedTime(timeModified);
				
				Score scoreObj = new Score();
				scoreObj.setYoinkId(yoinkId);
				scoreObj.setScoreType(mLeaderboardType);
				scoreObj.setScore(score);
				scoreObj.setGlobalRank(globalRank);
				scoreObj.setFriendRank(friendRank);
				// The score's created time comes from the server_time column, while created_time
				// goes to the player.
				scoreObj.setCreatedTime(timeServer);
				player.setScore(scoreObj);
				
				mLeaders.add(player);			
	
				while(cur.moveToNext()){
					columnIndex = cur.getColumnIndex("yoink_id"); 
					yoinkId = cur.getInt(columnIndex);
					
					columnIndex = cur.getColumnIndex("global_rank"); 
					globalRank = cur.getLong(columnIndex);
					
					columnIndex = cur.getColumnIndex("friend_rank"); 
					friendRank = cur.getLong(columnIndex);
					
					columnIndex = cur.getColumnIndex("nick_name"); 
					nickname = cur.getString(columnIndex);
					
					columnIndex = cur.getColumnIndex("first_name"); 
					firstname = cur.getString(columnIndex);
					
					columnIndex = cur.getColumnIndex("last_name"); 
					lastname = cur.getString(columnIndex);
					
					columnIndex = cur.getColumnIndex("score"); 
					score = cur.getLong(columnIndex);
					
					columnIndex = cur.getColumnIndex("photo_1"); 
					photo1 = cur.getString(columnIndex);
					
					columnIndex = cur.getColumnIndex("photo_2"); 
					photo2 = cur.getString(columnIndex);
					
					columnIndex = cur.getColumnIndex("created_time"); 
					timeCreated = cur.getLong(columnIndex);
					
					columnIndex = cur.getColumnIndex("modifieded_time"); 
					timeModified = cur.getLong(columnIndex);
					
					columnIndex = cur.getColumnIndex("server_time"); 
					timeServer = cur.getLong(columnIndex);
					
					player = new Player();
					player.setYoinkId(yoinkId);
					player.setFirstName(firstname);
					player.setLastName(lastname);
					player.setNickname(nickname);
					player.setPhotoUrl1(photo1);
					player.setPhotoUrl2(photo2);
					player.setCreatedTime(timeCreated);
					player.setModifiedTime(timeModified);
					
					scoreObj = new Score();
					scoreObj.setYoinkId(yoinkId);
					scoreObj.setScoreType(mLeaderboardType);
					scoreObj.setScore(score);
					scoreObj.setGlobalRank(globalRank);
					scoreObj.setFriendRank(friendRank);
					scoreObj.setCreatedTime(timeServer);
					player.setScore(scoreObj);
					
					mLeaders.add(player);
				}
				
			}
			// Closed after reading so the database cursor is released.
			cur.close();
		}
	}
	
	private void loadGlobalRankTopsFromServer(){
		// Keeps at most one request outstanding; the field is cleared in receivedResponse and
		// receivedError.
		if(mrequestGlobalRankTops==null){
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			int appId = app.getAppId();	
			
			mrequestGlobalRankTops = requestFactory.createRequestGetGlobalRankTops(this, appId);
			// If the factory returns null, nothing is submitted and the field stays null.
			if(mrequestGlobalRankTops!=null){
				mrequestGlobalRankTops.submit();
			}
		}
	}
	
	/**
	 * Copies each returned entry onto the Player the application returns as global rank 1 for that
	 * entry's score type, then redraws the feed once.
	 */
	private void onGlobalRankTopsLoadedFromServer(WSRequest request){
		Object result = request.getResult();
		if(result!=null){
			// The request result is cast to a JSONArray of per-type top entries.
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
	
			int i = 0, scoreType, id;
			int numPlayers = leaderboardResult.length();
			LeaderboardScoreObject scoreObj;
			Player player;
			Score score;
			YGApplication app = (YGApplication)getApplication();
			int myId = app.getPlayer().getYoinkId();
			while(i<numPlayers){
				scoreObj = leaderboardResult.get(i);
				if(scoreObj!=null){
					scoreType = scoreObj.getScoreType();
					player = app.getGlobalRank1Player(scoreType);
					// Entries whose type has no top-player record are skipped.
					if(player==null){
						++i;
						continue;
					}
					
					id = scoreObj.getYoinkId();
					
					player.setYoinkId(id);
					player.setFirstName(scoreObj.getFirstName());
					player.setLastName(scoreObj.getLastName());
					player.setPhotoUrl1(scoreObj.getPhotoUrl1());
					player.setPhotoUrl2(scoreObj.getPhotoUrl2());
					
					String nickname = scoreObj.getNickName();
					// An empty nickname falls back to the local player's own nickname when the id
					// equals myId, and otherwise to the general other-player string.
					if(nickname==null || nickname.length()==0){
						if(id==myId){
							nickname = app.getPlayer().getNickname();
						}else{
							nickname = getString(R.string.general_other_player);
						}
					}
					player.setNickname(nickname);
					
					// Updates the player's existing score of this type, or attaches a new Score
					// filled from the same fields.
					score = player.getScore(scoreType);
					if(score!=null){
						score.setYoinkId(scoreObj.getYoinkId());
						score.setScoreType(scoreType);
						score.setScore(scoreObj.getScore());
						score.setGlobalRank(scoreObj.getGlobalRank());
						score.setFriendRank(scoreObj.getFriendRank());
						score.setCreatedTime(scoreObj.getTimeEarned());
					}else{
						score = new Score();
						score.setYoinkId(scoreObj.getYoinkId());
						score.setScoreType(scoreType);
						score.setScore(scoreObj.getScore());
						score.setGlobalRank(scoreObj.getGlobalRank());
						score.setFriendRank(scoreObj.getFriendRank());
						score.setCreatedTime(scoreObj.getTimeEarned());
						player.setScore(score);
					}
				}
				++i;
			}
			
			// The feed is redrawn only when a result arrived, after all entries are applied.
			refreshFeeds();
		}
	}
	
	private void checkNickname(){
		// A second call while the prompt is showing does nothing.
		if(this.mdlgNickname==null){
			YGApplication app = (YGApplication)getApplication();
			Player me = app.getPlayer();
			String nickname = me.getNickname();
			if(nickname==null || nickname.length()<=0){
				mdlgNickname = new YGNicknameDialog(this);
				mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mdlgNickname = null;
					}
				});
				mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
					
					@Override
					public void onConfirmed(String nickname) {
						YGApplication app = (YGApplication)getApplication();
						Player me = app.getPlayer();		
						String currentNickname = me.getNickname();
						
						// The comparison ignores case, so changing "Sam" to "sam" is not saved. A
						// null current nickname never equals the input, so in that case the new
						// name is saved.
						if(!nickname.equalsIgnoreCase(currentNickname)){
							me.setNickname(nickname);
							
							app.getPreferences().savePlayer(me);
							
							int myId = me.getYoinkId();
							// Only the first row with the local player's id is renamed, then the
							// adapter is notified so the list redraws.
							for(Player player:mLeaders){
								if(myId==player.getYoinkId()){
									player.setNickname(nickname);
									mlvAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				});
				mdlgNickname.show();
				YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		// Matched by identity. Clearing the field afterwards lets loadGlobalRankTopsFromServer
		// submit a new request.
		if(request==mrequestGlobalRankTops){
			this.onGlobalRankTopsLoadedFromServer(request);
			mrequestGlobalRankTops = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		// On error the field is cleared and the feed keeps its earlier text.
		if(request==mrequestGlobalRankTops){
			request.getResult();
			
			mrequestGlobalRankTops = null;
		}
	}

}
