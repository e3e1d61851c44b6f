/*
 * Hosts a game's embedded content and reacts to the events it raises: it logs start, end and load,
 * opens feed, leaderboard, user-flow and feedback screens, stores game-over scores locally and
 * submits them, and relays posts to Facebook. Every web request created here reports back through
 * receivedResponse or receivedError, which sort requests by identity. A post request is found in
 * mRequestQueue and its JSON result is written to that request's socket writer. The score request
 * refreshes the leaderboard cache and the ranks, which can in turn start a profile update.
 * onDestroy cancels whatever requests are still held.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.FacebookPostObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for every WSRequest it creates, so both result methods must tell post,
 * score and profile requests apart by identity.
 */
public class YGAIRGameActivity extends YGAIRAppActivity implements WSRequest.IWSRequestCallback
{
	public final static String CONTENTS_NAME = "game";
	public final static String LOG_TAG_PREFIX = CONTENTS_NAME; // for logs
	
	/**
	 * These layout ids are protected so a subclass can swap layouts before the overlay or
	 * leaderboard is opened; they are passed on as they are.
	 */
	protected int mID_LAYOUT_FEED_SCREEN = com.telsatia.lib.R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = com.telsatia.lib.R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = com.telsatia.lib.R.layout.leaderboard_screen;
	/**
	 * Holds the score submission started by onGameover until its response or error arrives, when
	 * it is set back to null.
	 */
	private WSRequest mrequestSubmitScore;
	/**
	 * While non-null, a profile update is in flight and updateNicknameOnServer starts no other.
	 */
	private WSRequest mrequestUpdateProfile;
	/**
	 * Null whenever no overlay is on screen; the dismiss listener resets it so showFeedOverlay can
	 * build a fresh one.
	 */
	private FeedOverlay mFeedOverlay = null;
	/**
	 * Set by openLeaderboard and cleared when ACT_LEADERBOARD returns, so only one leaderboard
	 * screen is launched at a time.
	 */
	private boolean mShownLeaderboard = false;
	
	/**
	 * Maps each post request to the socket writer waiting for its answer; an entry is removed once
	 * a response or error has been written back.
	 */
	HashMap<WSRequest, DataOutputStream> mRequestQueue = new HashMap<WSRequest, DataOutputStream>();
	
	/**
	 * Shared by every overlay this activity creates, so a dismissal from any source lets
	 * showFeedOverlay create a new overlay.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			mFeedOverlay = null;
		}
	};
	
	ArrayList<Player> mLeaders = new ArrayList<Player>();
	
    /**
     * Cancels the score, profile and queued post requests before the base teardown; queue entries
     * are cancelled but left in the map.
     */
    @Override
    public void onDestroy() 
    {
        if (mrequestSubmitScore != null) {
        	mrequestSubmitScore.cancel();
        }
        
        if (mrequestUpdateProfile != null) {
        	mrequestUpdateProfile.cancel();
        }
        
        for (WSRequest request : mRequestQueue.keySet()) {
        	request.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// log "game.start"
    	YGLogManager.getInstance().addLog( "game.start", mContentsName, System.currentTimeMillis() );
    }
    
    /**
     * The end entry is added before postLogs, so it is sent in the same flush rather than waiting
     * for a later one.
     */
    @Override
    public void onStop()
    {
    	// log "game.end"
    	YGLogManager.getInstance().addLog( "game.end", mContentsName, System.currentTimeMillis() );
    	
    	// flush log
    	YGLogManager.getInstance().postLogs();
    	super.onStop();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// ACT_USER_FLOW is handled for the feed overlay, and ACT_LEADERBOARD is the code used by
		// openLeaderboard.
		case YGBaseActivity.ACT_USER_FLOW:
			// The overlay may have been dismissed while the user flow ran, so the rotator is
			// switched only if one still exists.
			if (mFeedOverlay != null) {
				mFeedOverlay.switchFeedRotator();
			}
			break;
		case YGBaseActivity.ACT_LEADERBOARD:
			// Leaderboard
			mShownLeaderboard = false;
			break;
		}
	}
    
	/**
	 * Calling this again while an overlay is showing does nothing; the layouts and listener are
	 * set before show().
	 */
	protected void showFeedOverlay()
	{
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
	}
	
	protected void hideFeedOverlay()
	{
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
	}
	
	/**
	 * Yes finishes this activity; No only closes the dialog and the game keeps running.
	 */
	protected void confirmExitGame()
	{
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.game_exit_confirm_title));
		dialog.setMessage(getText(R.string.game_exit_confirm_text));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		});
	
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
	
		dialog.create();
		dialog.show();
	}

    @Override
	protected void onContentsLoaded(ContentsStatusEvent event) 
	{
    	super.onContentsLoaded(event);
    	
    	// log "game.appload"
    	YGLogManager.getInstance().addLog( "game.appload", mContentsName, System.currentTimeMillis() );
	}
    
    /**
     * Only the feed screen supports hiding; for the other screen types a hide request is ignored.
     */
    @Override
    protected void onShowPlatformScreen(int platformScreeType, boolean show, Object params)
    {
    	switch( platformScreeType ) 
    	{
    	case ContentsStatusEvent.PF_FEEDS:
    		// Feed list
    		if (show) {
    			showFeedOverlay();
    		}
    		else {
    			hideFeedOverlay();
    		}
    		break;
    	case ContentsStatusEvent.PF_LEADERBOARD:
    		// Leaderboard
    		if (show) {
    			// Stays 0 when no type is given or no name matches; openLeaderboard then adds no
    			// type extra. For example, type "HighScore" matches a score name resource reading
    			// "highscore" and selects that row's LB_TYPE.
    			int leaderboardType = 0;
    			
    			if (params != null) {
    				// Get the leaderboard type requested
    				MethodParamArray jsonParams = (MethodParamArray)params;
    				String lbName = jsonParams.get("type");
    				if (lbName != null) {
    					YGApplication app = (YGApplication) getApplication();
    					int numLeaderboardTypes = app.getNumLeaderboardType();
    					int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
    					
    					// Find the leaderboard type whose score name matches the requested one
    					Resources res = getResources();
    					// Each metadata row holds a type id in LB_TYPE and a string resource id
    					// for its score name in LB_TYPE_STRING; names are compared ignoring case.
    					for( int i = 0; i < numLeaderboardTypes; i++) {
    						String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
        					if (lbName.equalsIgnoreCase(scoreName)) {
        						leaderboardType = leaderboardTypes[i][YGApplication.LB_TYPE];
        						break;
        					}
    					}
    				}
    			}
    			openLeaderboard(leaderboardType);
    		}
    		break;
    		
    	case ContentsStatusEvent.PF_NEW_USER_FLOW:
    		// User flow
    		if (show) {
    			// A named screen is opened as given; without params the screen depends on the
    			// registration state below.
    			YGApplication app = (YGApplication) getApplication();
    			
    			if (params != null) {
    				// Get the User-Flow screen name requested
    				MethodParamArray jsonParams = (MethodParamArray)params;
    				String nufName = jsonParams.get("name");
    				if (nufName != null) {
    					app.getBaseActivity().openUserFlow(this, nufName);
    				}
    			}
    			else {
    				// Without parameters, invoke the default nuf screen according to the login status.
					int registered = app.isRegisteredPlayer();
					// Registration states other than REG_NONE and REG_EMAIL open no user-flow screen.
					switch (registered) {
					case YGApplication.REG_NONE:
						app.getBaseActivity().openUserFlow(this, "nuf_prompt");
    					break;
					case YGApplication.REG_EMAIL:
						app.getBaseActivity().openUserFlow(this, "nuf_fb");
    					break;
					}
    			}
    		}
    		break;
    		
    	case ContentsStatusEvent.PF_FEEDBACK:
    		// Feedback
    		if (show) {
    			// Opened with startActivity rather than for a result, so no request code comes
    			// back to onActivityResult.
    			Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
    			startActivity(intent);
    		}
    		break;    		
    	}
    }
    
    /**
     * Prompts for a review, then parses the game's JSON result and, for each leaderboard type with
     * a non-zero score, updates the player's in-memory Score and the leaderboard_scores table and
     * recomputes friend ranks. All scores found are then sent in one submission, whose response
     * arrives in receivedResponse.
     */
    @Override
	protected void onGameover(ContentsStatusEvent event)	
	{
    	YGApplication app = (YGApplication)getApplication();
    	if( app.getBaseActivity() != null )
    	{
    		app.getBaseActivity().promptAppReview(this);
    	}

		// Empty or unparsable data ends the method after the review prompt, so nothing is stored
		// or submitted.
		String strScore = (String)event.getData();
		if ((strScore == null) || (strScore.length() == 0)) {
			return;
		}

		ContentResultObject result;
		try {
			result = new ContentResultObject(strScore);
		} catch (JSONException e) {
			return;
		}
		
		Preferences prefs = app.getPreferences();
		
		// Update the high score here.		
		SQLiteDatabase db = app.getWritableDatabase();
		Cursor cur = null;
		Player me = app.getPlayer();
		// Seconds since the epoch; the same value stamps the local rows and is cast to int for the
		// submission.
		long now = (System.currentTimeMillis() / 1000L);
		HashMap<Integer, Long> scoresEachType = new HashMap<Integer, Long>(); // score type -> score
		
		// Get the score name of each leaderboard type of the game/application
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		
		for( int i = 0; i < numLeaderboardTypes; i++)
		{
			String scoreName = getResources().getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
			
		    // A score of 0 is treated as absent, so that type is skipped entirely and not marked
		    // as played last.
		    long newScore = result.getGameScore(scoreName);
		    if( newScore != 0) 
		    {
		    	// Found 
		    	Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
		    	// With a stored best of 1200, a new 1500 replaces it and takes the new time; a new
		    	// 900 leaves it as it is.
		    	if (curScore != null) {
		    		// Keep the higher score only, as the local table below does
		    		if (newScore > curScore.getScore()) {
		    			curScore.setScore(newScore);
		    			curScore.setCreatedTime(now);
		    		}
		    	}
		    	else {
		    		curScore = new Score();
		    		curScore.setYoinkId(me.getYoinkId());
		    		curScore.setScoreType(leaderboardTypes[i][YGApplication.LB_TYPE]);
		    		curScore.setScore(newScore);
		    		curScore.setCreatedTime(now);
		    		me.setScore(curScore);
		    	}
		    	
		    	// The new score goes into the submission even when it is lower than the best kept
		    	// locally, and the last type handled is the one saved as played last.
		    	scoresEachType.put(leaderboardTypes[i][YGApplication.LB_TYPE], newScore);
		    	prefs.setGameTypePlayedLast(leaderboardTypes[i][YGApplication.LB_TYPE]);
		    	
				// Update leaderboard score table.
		    	ContentValues values = new ContentValues();
		    	// Selects this player's row for this type; ids are concatenated into the clause
		    	// rather than bound as arguments.
		    	String where = "leaderboard_type=" + leaderboardTypes[i][YGApplication.LB_TYPE] + " AND yoink_id=" + me.getYoinkId();
		    	cur = db.query("leaderboard_scores", new String[] {"score"}, 
		        		where, null, null, null, null);
		        if (cur != null) {
		        	if (cur.moveToFirst()) {
		        		long storedScore = cur.getLong(cur.getColumnIndex("score"));
		        		// The local table keeps only the best score: a lower or equal new score
		        		// leaves the row as it is, as it leaves the in-memory Score above.
		        		if (newScore > storedScore) {
		        			// Replace the stored score with the higher one
		                    values.put("score", newScore);
		                    values.put("modifieded_time", now);
		                    db.update("leaderboard_scores", values, where, null);
		        		}
		        	}
		        	else {
		        		// No record
		                values.put("leaderboard_type", curScore.getScoreType());
		                values.put("yoink_id", curScore.getYoinkId());
		                values.put("play_id", "");
		                values.put("nick_name", me.getNickname());
		                values.put("first_name", me.getFirstName());
		                values.put("last_name", me.getLastName());
		                values.put("score", curScore.getScore());
		                values.put("global_rank", curScore.getGlobalRank());
		                values.put("friend_rank", curScore.getFriendRank());
		                values.put("photo_1", me.getPhotoUrl1());
		                values.put("photo_2", me.getPhotoUrl2());
		                values.put("created_time", now);
		                values.put("modifieded_time", now);
		                values.put("server_time", now);
		                db.insert("leaderboard_scores", null, values);
		        	}
		        	cur.close();
		        	
		        	// Update all friend ranks.
		        	int rank = 1;
		        	String order = "score DESC";
		        	where = "leaderboard_type=" + leaderboardTypes[i][YGApplication.LB_TYPE];
		        	cur = db.query("leaderboard_scores", null, where, null, null, null, order);
		        	if (cur != null) {
		        		if (cur.moveToFirst()) {
		        			do {
		        				values.clear();
		        				values.put("friend_rank", rank);
				        		long recId = cur.getLong(cur.getColumnIndex("_id"));
		        				where = "_id=" + recId;
			        			db.update("leaderboard_scores", values, where, null);
			        			rank++;
		        			} while(cur.moveToNext());
		        		}
		        		cur.close();
		        	}
		        }
		    }
		}
		
		// Saved once after all types, so in-memory changes from every type are persisted together.
		prefs.savePlayer(me);
		
		// Submit the score to our server.
		WSRequestFactory fac = app.getRequestFactory();
		int appId = ((YGApplication)getApplication()).getAppId();
		// Held in the field so receivedResponse and receivedError can recognise it; a new game
		// over replaces any earlier reference.
		mrequestSubmitScore = fac.createRequestSubmitScores(this, appId, scoresEachType, (int)now);
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}

	/**
	 * The event source is the socket writer of the caller, and the data is a JSON parameter array.
	 * A "type" builds the message through FacebookPostObject, otherwise "message" is used as is.
	 * With no message, nothing is sent and the writer receives no reply.
	 */
	@Override
	protected void onPostOnFacebook(ContentsStatusEvent event)
	{
		DataOutputStream writer = (DataOutputStream)event.getSource();
		
		MethodParamArray methodParams = new MethodParamArray( (JSONArray)event.getData() );
		String type = methodParams.get("type");
		String params = methodParams.get("params");
		String message = null;
		if( type != null )
		{
			// construct the message string by ourselves
			FacebookPostObject fbPost = new FacebookPostObject(type, params);
			message = fbPost.toMessageToSubmit();
			
		}
		else
		{
			message = methodParams.get("message");
		}
		
		if( message != null )
		{
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			WSRequest request = factory.createRequestPostMessageOnFacebook(this, app.getAppId() ,message);
			if( request != null )
			{
				// Registered before submit so the callback can find the writer when the result
				// arrives.
				mRequestQueue.put(request, writer);
				request.submit();
			}
		}
	}
	

	protected void openLeaderboard(int leaderboardType) {
		// The flag keeps a second leaderboard screen from being launched until onActivityResult
		// sees request code ACT_LEADERBOARD come back.
		if (!mShownLeaderboard) {
			// Launch the leader board screen activity
			Intent intent = new Intent(this, LeaderboardActivity.class);
			// Types of 0 or below add no extra, and LeaderboardActivity chooses its own type.
			if (leaderboardType > 0) {
				intent.putExtra("LeaderboardType", leaderboardType);
			}
			intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
			startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
			mShownLeaderboard = true;
		}
	}
	
	/**
	 * Reads the score request's result as an array of per-type leaderboard records and copies
	 * global rank, friend rank and time earned onto the player's Score for that type. A Score is
	 * created from the server value when the player has none. If no record carries a nickname, the
	 * local nickname is sent to the server.
	 */
	private void onGotLatestRanks(WSRequest request)
	{
		Object result = request.getResult();
		if (result != null) {
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
			int numPlayers = leaderboardResult.length();
			boolean noNicknameOnServer = true;
			Player me = ((YGApplication)getApplication()).getPlayer();

			for (int i = 0; i < numPlayers; i++) {
				LeaderboardScoreObject score = leaderboardResult.get(i);
				
				if (score != null) {
					int scoreType = score.getScoreType();
					
					Score curMyScore = me.getScore(scoreType);
					if (curMyScore == null) {
						curMyScore = new Score();
						curMyScore.setYoinkId(me.getYoinkId());
						curMyScore.setScoreType(scoreType);
						curMyScore.setScore(score.getScore());
					}
					curMyScore.setGlobalRank(score.getGlobalRank());
					curMyScore.setFriendRank(score.getFriendRank());
					curMyScore.setCreatedTime(score.getTimeEarned());
					me.setScore(curMyScore);

					if (score.getNickName() != null) {
						noNicknameOnServer = false;
					}
				}
			}
			
			if (noNicknameOnServer) {
				// None of the records has a nickname on the server.
				// Therefore, the local nickname is sent to the server.
				updateNicknameOnServer(me.getNickname());
			}
		}
	}
	
	private void updateLocalLeaderboardCache()
	{
		YGApplication app = (YGApplication)getApplication();
		YGBaseActivity base = app.getBaseActivity();
		if (base != null) {
			base.updateLocalLeaderboardCache();
		}
	}
	
	private void updateNicknameOnServer(String nickname) {
		// Update the display name of the player on the server,
		// unless an update is already in progress.
		
		if (nickname != null && nickname.length() != 0) {
			// A null or empty nickname, or an update already in flight, sends nothing.
			if (mrequestUpdateProfile == null) {
				YGApplication app = (YGApplication)getApplication();

				// Construct the specified user-profile
				String userProfile = null;
				
				try {
					JSONObject jsonProfile = new JSONObject();
					jsonProfile.put("display_name", nickname);
					userProfile = jsonProfile.toString();
				} catch (JSONException e) {
					return;
				}
				
				// Give the user-profile to the specified player to update via WebService.
				WSRequestFactory fac = app.getRequestFactory();
				int appId = ((YGApplication)getApplication()).getAppId();
				mrequestUpdateProfile = fac.createRequestSetUserProfile(this, appId, userProfile);
				if (mrequestUpdateProfile != null) {
					mrequestUpdateProfile.submit();
				}
			}
		}
	}
	
	/**
	 * Post requests are answered over their socket as {"return_data": "<result JSON as a
	 * string>"}, with statusCode added to the result first; the inner JSON is therefore encoded
	 * twice. The score request refreshes the local cache and ranks, and the profile request is
	 * only cleared.
	 */
	@Override
	public void receivedResponse(WSRequest request) 
	{
		DataOutputStream writer = mRequestQueue.get(request);
		if (writer != null) {
			JSONObject result = null;			
			
			try {
				result = (JSONObject)request.getResult();
				result.put("statusCode", WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// If the wrapper cannot be built, the caller still receives an empty JSON object so it
			// is not left waiting.
			String dataString = "{}";
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("return_data", result.toString());
				dataString = jsonData.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(writer, dataString);
			mRequestQueue.remove(request);
		}
		else if (request == mrequestSubmitScore) {
			// Update the score cached locally
			updateLocalLeaderboardCache();
			
			// Now the score was submitted correctly.
			// So, we get the latest ranks from the server and update them.
			onGotLatestRanks(request);
			// Cleared after the ranks are read, since onGotLatestRanks reads this request's
			// result.
			mrequestSubmitScore = null;
		}
		else if (request == mrequestUpdateProfile) {
			// the user profile of this player was updated on the server.
			// done
			mrequestUpdateProfile = null;
		}
	}

	/**
	 * For a post request, a service error is read from the "error" object of the response body:
	 * its code plus YG_SERVICE_ERROR becomes statusCode and "code" is dropped, so code 5 gives 5 +
	 * YG_SERVICE_ERROR. A body without "error" gets statusCode 19999. Any other status is sent
	 * with the message "Server error". Both cases are wrapped as in receivedResponse.
	 */
	@Override
	public void receivedError(WSRequest request) 
	{
		DataOutputStream writer = mRequestQueue.get(request);
		if (writer != null) {
			JSONObject jsonError = null;
			
			int statusCode = request.getResultStatusCode();
			if (statusCode == WSRequestDispatcher.HTTP_STATUS_YG_SERVICE_ERROR) {
				try {
					String jsonString = (String)request.getResult();
					JSONObject jsonReturned = new JSONObject(jsonString);
					jsonError = jsonReturned.optJSONObject("error");
					if (jsonError == null) {
						jsonError = new JSONObject();
						jsonError.put("statusCode", 19999);
					}
					else {
						statusCode = jsonError.getInt("code");
						statusCode += WSRequestDispatcher.YG_SERVICE_ERROR;
						jsonError.put("statusCode", statusCode);
						jsonError.remove("code");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				jsonError = new JSONObject();
				try {
					jsonError.put("statusCode", statusCode);
					jsonError.put("message", "Server error");
				} catch (JSONException e) {
				}
			}
		
			String dataString = "{}";
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("return_data", jsonError.toString());
				dataString = jsonData.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(writer, dataString);
			mRequestQueue.remove(request);
		}
		else if (request == mrequestSubmitScore) {
			request.getResult();
			mrequestSubmitScore = null;
		}
		else if (request == mrequestUpdateProfile) {
			// failed to update the user profile for this player.
			mrequestUpdateProfile = null;
		}		
	}	
}
