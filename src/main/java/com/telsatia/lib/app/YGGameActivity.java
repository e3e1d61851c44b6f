/*
 * Hosts a web-based game in the local web view, guards its loading with a timeout, and turns game
 * events into platform screens and score submissions. init starts a 30-second timer and loads the
 * game contents. onContentsLoaded cancels that timer and closes the loading dialog; if the timer
 * fires first, an exiting dialog is shown and the activity finishes 1.5 seconds later.
 * onShowPlatformScreen opens the feed overlay, leaderboard, user flow or feedback screen as the
 * game requests. onGameover merges the reported scores into the stored player, saves the player
 * and submits the scores. The response callback then refreshes the leaderboard cache and applies
 * the returned ranks.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives web service callbacks itself, but acts only on those for its own pending score
 * submission.
 */
public class YGGameActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback {
	public static final String LOG_TAG_PREFIX = "game";
	public static final String CONTENTS_NAME = "game";
	
	
	// common dialog id 
	private static final int DLG_PROGRESS_LOAD_GAME = 1;
	private static final int DLG_PROGRESS_EXITING = 2;
	
	
	// number in msec
	private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30 * 1000;
	/**
	 * How long the exiting dialog stays up before the activity finishes.
	 */
	private static long INTERVAL_FOR_EXITING_MESSAGE = 1500;
	
	
	// resorce ids of common layout
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	
	
	/**
	 * Non-null only while an overlay is open, so showFeedOverlay never builds a second one;
	 * hideFeedOverlay and the dismiss listener both reset it.
	 */
	private FeedOverlay mFeedOverlay = null;
	/**
	 * Set when the leaderboard activity is started and cleared when its result returns, so
	 * repeated requests from the game open it only once.
	 */
	private boolean mShownLeaderboard = false;

	/**
	 * Runs both timed tasks below on the thread that created the activity; onDestroy removes both.
	 */
	private Handler mTimeoutHandler = new Handler();
	private final Runnable timeoutLoadingTask = new Runnable() {
		@Override
		public void run() {
			onTimeoutLoadingGame();
		}
	};
	private final Runnable exitingApp = new Runnable() {
		@Override
		public void run() {
			onExitGame();
		}
	};
	
	/**
	 * Clears the overlay reference however the overlay closes, so the next show request builds a
	 * fresh one.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			mFeedOverlay = null;
		}
	};
	
	/**
	 * The score submission in flight, or null; callbacks for any other request are ignored.
	 */
	private WSRequest mrequestSubmitScore;
	
	ArrayList<Player> mLeaders = new ArrayList<Player>();

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onDestroy() {
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.cancel();
		}
		// Nor the loading timeout and the exit that follows it.
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
		mTimeoutHandler.removeCallbacks(exitingApp);
		
		super.onDestroy();
	}


	@Override
	protected void init() {
		super.init();
		
		// The timer is armed before loading starts, so a load that never reports back still ends
		// the game after 30 s.
		mTimeoutHandler.postDelayed(timeoutLoadingTask, INTERVAL_FOR_TIMEOUT_LOADING_GAME);
		
		loadContents(CONTENTS_NAME);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// The web view may not exist yet; resume and pause are forwarded only when it does.
		if (mWebView != null) {
			mWebView.onResumeView();
		}
	}
	
	@Override
	protected void onPause() {
		if (mWebView != null) {
			mWebView.onPauseView();
		}
		
		super.onPause();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
	}


	@Override
	protected void onStop() {
		// The end event is queued before postLogs, so it is sent in the same flush.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
		YGLogManager.getInstance().postLogs();
		
		super.onStop();
	} 
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DLG_PROGRESS_LOAD_GAME:
			dialog = new Dialog(this, R.style.Theme_PopupDialog);
			// Reuses the loading screen view held by the base class and sets only its message
			// text.
			dialog.setContentView(mLoadingScreenBG);
			
			TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_message);
			tvMsg.setText(getResources().getString(R.string.msg_in_progress_load_game));
			break;
		case DLG_PROGRESS_EXITING:
			ProgressDialog progressDialog = null;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.msg_in_progress_exiting_app_with_trouble));
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		
		return (dialog);
	}	 
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case YGBaseActivity.ACT_LEADERBOARD:
			// returned from the leaderboard screen
			mShownLeaderboard = false;
			break;
		case YGBaseActivity.ACT_USER_FLOW:
			// After a user flow returns, an open overlay switches its feed rotator.
			if (mFeedOverlay != null) {
				mFeedOverlay.switchFeedRotator();
			}
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Timeout path: the exit message is shown first, and exitingApp runs
	 * INTERVAL_FOR_EXITING_MESSAGE later to close it and finish.
	 */
	private void onTimeoutLoadingGame() {
		showDialog(DLG_PROGRESS_EXITING);
		
		mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);		
	}
	
	
	@Override
	protected void onClickBack() {
		confirmExitGame();
	}
	
	
	private void onExitGame() {
		// Reached only from the timeout path, after DLG_PROGRESS_EXITING was shown.
		dismissDialog(DLG_PROGRESS_EXITING);
		
		finish();
	}
	
	
	protected void showFeedOverlay() {
		// All three layouts and the dismiss listener are set before show; a request while an
		// overlay is already open does nothing.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
	}
	
	protected void hideFeedOverlay() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
			mFeedOverlay = null;
		}
	}
	
	
	/**
	 * Back press lands here; only the positive button finishes the activity.
	 */
	protected void confirmExitGame() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.game_exit_confirm_title));
		dialog.setMessage(getText(R.string.game_exit_confirm_text));
		dialog.setPositiveButton(android.R.string.yes, 
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	finish();
			    }
			}
		);
		dialog.setNegativeButton(android.R.string.no, 	
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
						dialog.dismiss();
					}
				}
		);
		dialog.create();
		dialog.show();
	}
	
	
	@Override
	protected void onContentsLoaded(ContentsStatusEvent event) {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload", mContentsName, System.currentTimeMillis());		
		
		// Stops the timeout so a late task cannot exit a game that did load.
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);

		// The loading dialog may not have been shown through showDialog, and dismissDialog throws
		// in that case, so the error is ignored.
		try {
			dismissDialog(DLG_PROGRESS_LOAD_GAME);
		} catch (Exception ex) {}
	}
	
	
	@Override
	protected void onShowPlatformScreen(int type, boolean show, Object params) {
		switch (type) {
		case ContentsStatusEvent.PF_FEEDS:
			// feed overlay
			if (show) {
				showFeedOverlay();
			} else {
				hideFeedOverlay();
			}
			break;
		case ContentsStatusEvent.PF_LEADERBOARD:
			// leaderboard
			if (show) {
				// 0 means no metadata row matched. For example, params with type equal to row 2's
				// score string give row 2's LB_TYPE; a missing or unknown type keeps 0.
				int leaderboardType = 0;
				
				if (params != null) {
					// Non-null params are expected to be a MethodParamArray.
					MethodParamArray jsonParams = (MethodParamArray)params;					
					String lbName = jsonParams.get("type");
					
					if (lbName != null) {
						YGApplication app = (YGApplication)getApplication();
						int numLeaderboardTypes = app.getNumLeaderboardType();
						int [][] leaderboardTypes = app.getLeaderboardTypeMetaData();
						Resources res = this.getResources();
						
						// Each metadata row holds the leaderboard type in LB_TYPE and the string resource
						// id of its score name in LB_TYPE_STRING; the name match ignores case.
						for (int i=0; i<numLeaderboardTypes; i++) {
							String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
							if (lbName.equalsIgnoreCase(scoreName)) {
								leaderboardType = leaderboardTypes[i][YGApplication.LB_TYPE];
								break;
							}
						}
					}
				}
				
				// Runs even when no type matched, so the game still gets a leaderboard, shown with
				// the default layout.
				openLeaderboard(leaderboardType);
			}
			break;
		case ContentsStatusEvent.PF_NEW_USER_FLOW:
			// user flow
			if (show) {
				YGApplication app = (YGApplication)getApplication();

				if (params != null) {
					MethodParamArray jsonParams = (MethodParamArray)params;					
					String nufName = jsonParams.get("name");
					
					if (nufName != null) {
						// A named flow opens directly; params without a name open nothing.
						app.getBaseActivity().openUserFlow(this, nufName);
					}
				} else {			
					// Without a named flow, registration state picks it: REG_NONE opens the prompt flow,
					// REG_EMAIL the Facebook flow, anything else nothing.
					int registered = app.isRegisteredPlayer();
					
					switch (registered) {
					case YGApplication.REG_NONE:
						app.getBaseActivity().openUserFlow(this, "nuf_prompt");
						break;
					case YGApplication.REG_EMAIL:
						app.getBaseActivity().openUserFlow(this, "nuf_fb"); 
						break;
					default:
						break;
					}
				}
			}
			break;
		case ContentsStatusEvent.PF_FEEDBACK:
			// feedback survey
			if (show) {
				Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
				startActivity(intent);
			}
			break;
		}		
	}


	@Override
	protected void onGameover(ContentsStatusEvent event) {
		YGApplication app = (YGApplication)getApplication();
		
		// The review prompt is requested on every game over, before the result is checked.
		if(app.getBaseActivity() != null)
			app.getBaseActivity().promptAppReview(this);
		
		String json = (String)event.getData();
		
		// A missing or empty result stops here; nothing is saved or submitted.
		if (json == null || json.length() == 0)
			return;
		
		ContentResultObject result = null;
		
		try {
			result = new ContentResultObject(json);
		} catch (JSONException e) {
			// A result that is not valid JSON finishes the game activity.
			finish();
			return;
		}
		
		Player me = app.getPlayer();
		// Seconds since the epoch; used as the local created time and, cast to int, as the
		// submission time.
		long now = System.currentTimeMillis() / 1000;
		HashMap<Integer, Long> scores = new HashMap<Integer, Long> ();
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int [][] leaderboardTypes = app.getLeaderboardTypeMetaData();
							
		// For each leaderboard type, the stored score is raised only by a higher value (stored
		// 120, new 90 keeps 120), but the map sent to the server always gets the new value (90).
		for (int i=0; i<numLeaderboardTypes; i++) {
			String scoreName = getResources().getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
			long newScore = result.getGameScore(scoreName);
			
			Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
			if (curScore != null) {
				if (newScore > curScore.getScore()) {
					curScore.setScore(newScore);
					curScore.setCreatedTime(now);
				}
			} else {
				Score createdScore = new Score();
				createdScore.setYoinkId(me.getYoinkId());
				createdScore.setScoreType(leaderboardTypes[i][YGApplication.LB_TYPE]);
				createdScore.setScore(newScore);
				createdScore.setCreatedTime(now);
				
				me.setScore(createdScore);
			}
			
			scores.put(leaderboardTypes[i][YGApplication.LB_TYPE], Long.valueOf(newScore));
		}
		// The player is saved once, after every type has been merged.
		app.getPreferences().savePlayer(me);
		
		WSRequestFactory requestFactory = app.getRequestFactory();
		int appId = ((YGApplication)getApplication()).getAppId();
		
		// Submits one entry per leaderboard type, keyed by LB_TYPE; this activity receives the
		// callback.
		mrequestSubmitScore = requestFactory.createRequestSubmitScores(this, appId, scores, (int)now);
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}


	protected void openLeaderboard(int type) {
		if (mShownLeaderboard == false) {
			Intent intent = new Intent(this, LeaderboardActivity.class);
			
			// A positive type opens that leaderboard; 0 or less passes the overlay's leaderboard
			// layout id instead.
			if (type > 0) {
				intent.putExtra("LeaderboardType", type);
			} else {
				intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
			}
			startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
			
			mShownLeaderboard = true;
		}
	}
	
	
	private void onGotLatestRanks(WSRequest request) {
		// The result is expected to be a JSONArray of per-type entries; a null result changes
		// nothing.
		Object result = request.getResult();
		
		if (result != null) {
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
			
			int numPlayers = leaderboardResult.length();
			Player me = ((YGApplication)getApplication()).getPlayer();
			
			for (int i=0; i<numPlayers; i++) {
				LeaderboardScoreObject score = leaderboardResult.get(i);
				
				if (score != null) {
					int scoreType = score.getScoreType();
					Score curMyScore = me.getScore(scoreType);
					
					// For a type the player has no score for, a new Score is seeded with the
					// server's score. An existing Score keeps its local value and takes only the
					// ranks and time.
					if (curMyScore == null) {
						curMyScore = new Score();
						curMyScore.setYoinkId(me.getYoinkId());
						curMyScore.setScoreType(scoreType);
						curMyScore.setScore(score.getScore());
					}

					curMyScore.setGlobalRank(score.getGlobalRank());
					curMyScore.setFriendRank(score.getFriendRank());					
					// The server's earned time overwrites the local created time set in
					// onGameover.
					curMyScore.setCreatedTime(score.getTimeEarned());
					
					me.setScore(curMyScore);
				}
			}
		}
	}
	
	
	private void updateLocalLeaderboardCache() {
	    YGApplication app = (YGApplication)getApplication();
	    YGBaseActivity base = app.getBaseActivity();
	    
	    // The base activity may be absent, in which case no cache refresh happens.
	    if (base != null) {
			base.updateLocalLeaderboardCache();
	    }
	}


	@Override
	public void receivedResponse(WSRequest request) {
		// The cache is refreshed before the ranks are applied; clearing the field afterwards marks
		// no submission as pending.
		if (request == mrequestSubmitScore) {
			updateLocalLeaderboardCache();			
			onGotLatestRanks(request);
			mrequestSubmitScore = null;
		}
	}


	@Override
	public void receivedError(WSRequest request) {
		if (request == mrequestSubmitScore) {			
			request.getResult();
			mrequestSubmitScore = null;
		}
	}
}
