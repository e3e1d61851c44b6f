package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Worker thread that fetches one leaderboard type from the server, merges the local player's score
 * into it and replaces that type's rows in the local cache table. The result is posted to the
 * listener handler as CACHE_UPDATE_SUCCESS or CACHE_UPDATE_FAIL.
 */
public class LeaderboardCacheUpdateService extends Thread 
 implements WSRequest.IWSRequestCallback {
	public static final int CACHE_UPDATE_SUCCESS=0;
	public static final int CACHE_UPDATE_FAIL=-1;
	private YGApplication mApplication=null;
	private SQLiteDatabase mDatabase=null;
	private Handler mHandlerOnListnerThread=null;
	
	private int mAppId=0;
	private int mType=0;	
	private ArrayList<Player> mLeaderboardPlayers=null;
	
	private WSRequest mrequestLeaderboard=null; 
	
	
	/**
	 * 'application' must not be null; 'handler' may be null, in which case no result message is
	 * sent.
	 */
	public LeaderboardCacheUpdateService(YGApplication application,
								int type,Handler handler) {
		if(application==null)
			throw new IllegalArgumentException("'application' must not null.");
		mApplication=application;		
		mType=type;
		
		// init leaderboard list 
		mLeaderboardPlayers=new ArrayList<Player>();
		
		// get app id
		mAppId=mApplication.getAppId(); 
		
		// get database
		mDatabase=mApplication.getWritableDatabase();
	
		// set message loop handler on listner's thread, 
		// for sending message of loading finish.
		mHandlerOnListnerThread=handler;
	}
	
	/**
	 * The looper is prepared before the request is submitted so that callbacks tied to this thread
	 * can be delivered. Looper.loop() blocks until the looper is quit, which the request's
	 * callbacks do, so the thread ends once the request is answered.
	 */
	@Override
	public void run() {
		// current thread must have looper. 
		Looper.prepare();
		// start loading...
		loadLeaderboardFromServer();
		// loop message
		Looper.loop();
	}

	/**
	 * Any request still in flight is cancelled first, so only the newest request is matched in
	 * receivedResponse and receivedError.
	 */
	private void loadLeaderboardFromServer() {
		if(mrequestLeaderboard!=null) {
			mrequestLeaderboard.cancel();
			mrequestLeaderboard=null;
		}
		
		WSRequestFactory requestFactory=mApplication.getRequestFactory();
		int yid=mApplication.getPlayer().getYoinkId();
		// Requests the first 20 entries, with the offset counted from 1.
		int offset=1;
		int limit=20;
		mrequestLeaderboard=requestFactory.createRequestGetLeaderboard(
								this,mType, mAppId,yid, offset,limit);
		if(mrequestLeaderboard!=null)
			mrequestLeaderboard.submit();
	}
	
	/**
	 * A null result leaves the cache untouched and sends no message to the listener.
	 */
	private void onLeaderboardLoadedFromServer(WSRequest leaderboardRequest) {
		Object obj=leaderboardRequest.getResult();
		if(obj!=null) {
			// parse json
			JSONArray jsonLeaderboard=(JSONArray)obj;
			LeaderboardScoreArray arr=new LeaderboardScoreArray(jsonLeaderboard);
			
			int len=arr.length();
			int i=0;
			int myPosition=-1;
			int scoreType=mType;
			String myNickname=null;
			boolean myOwn=false;	
			Player me=mApplication.getPlayer();
			Score myScore=null;
			
			mLeaderboardPlayers.clear();
			for(i=0;i<len;i++) {
				LeaderboardScoreObject s=arr.get(i);
				if(s!=null) {
					Player p=new Player();
					p.setYoinkId(s.getYoinkId());
					p.setNickname(s.getNickName());
					p.setFirstName(s.getFirstName());
					p.setLastName(s.getLastName());
					p.setPhotoUrl1(s.getPhotoUrl1());
					p.setPhotoUrl2(s.getPhotoUrl2());
					p.setGender(s.getGender());
					
					scoreType=s.getScoreType();
					Score ss=new Score();
					ss.setYoinkId(s.getYoinkId());
					ss.setScoreType(scoreType);
					ss.setScore(s.getScore());
					ss.setGlobalRank(s.getGlobalRank());
					ss.setFriendRank(s.getFriendRank());
					ss.setCreatedTime(s.getTimeEarned());
					p.setScore(ss);
					
					// add player to leaderboard list
					mLeaderboardPlayers.add(p);
					
					// check it is me?
					if(p.getYoinkId()>0) {						
						// On a match, the higher of the local and server scores is kept, the ranks
						// are taken from the server, and the updated local player is saved to
						// preferences.
						if(me.getYoinkId()==p.getYoinkId()) {
							myOwn=true;
							myNickname=p.getNickname();
							myScore=me.getScore(scoreType);
							if(myScore!=null) {
								// keep the higher score, take ranks from server
								if(myScore.getScore()>ss.getScore()) {
									ss.setScore(myScore.getScore());
								}
								myScore.setGlobalRank(ss.getGlobalRank());
								myScore.setFriendRank(ss.getFriendRank());
								
								// record me position
								myPosition=i;
								
								// save to preferences
								mApplication.getPreferences().savePlayer(me);
							}
						} 
					}
					
				}	// end-if(s!=null)		
			}	// end-for
			
			// if my nickname not match, set game server nickname.
			if(myNickname!=null && myNickname.length()>0) {
				String localNickname=me.getNickname();
				if(localNickname==null || 
					localNickname.equalsIgnoreCase(myNickname)==false) {
					me.setNickname(myNickname);
					mApplication.getPreferences().savePlayer(me);
				}
			}
			
			// if my own does not contain, add it into leaderboard list
			if(me.getScore(scoreType)!=null && myOwn==false && scoreType>0) {
				Player p=new Player();
				p.setYoinkId(me.getYoinkId());
				p.setNickname(me.getNickname());
				p.setFirstName(me.getFirstName());
				p.setLastName(me.getLastName());
				Score ss=me.getScore(scoreType);
				if(ss!=null)
					p.setScore(ss);
				
				mLeaderboardPlayers.add(p);
			}
			
			// re-order by player score, high to low.
			if(myPosition>-1 && scoreType>0) {
				int newPosition=myPosition;
				Player playerme=mLeaderboardPlayers.get(myPosition);
				long myScoreValue=playerme.getScore(scoreType).getScore();	
				for(i=newPosition-1;i>=0;i--) {
					Player other=mLeaderboardPlayers.get(i);
					long otherScoreValue=other.getScore(scoreType).getScore();
					if(myScoreValue>otherScoreValue) {
						// Shifts the lower-scored entry down one slot into the gap left by my
						// entry.
						mLeaderboardPlayers.set(i+1,other);
						newPosition=i;
					} else {
						break;
					}
				}
				
				if(newPosition!=myPosition) {
					// set myself in right rank
					mLeaderboardPlayers.set(newPosition,playerme);
				}
			}
			
			// update cache in db
			updateCache();
		}	// end-if(obj!=null)
	}
	
	/**
	 * update cache in database.
	 */
	private void updateCache() {
		// begin transaction for insert data into database
		mDatabase.beginTransaction();
		
		boolean succ=false;
		try {
			// delete cache by type
			deleteCache(mType);
			
			// add cache
			int n=addCache();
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
		
		if(succ==false) {
			onErrorUpdateCache();
		} else {
			onSuccessUpdateCache();
		}
	}
	
	/**
	 * Removes all cached rows of one leaderboard type, whatever their app id. Returns the number
	 * of rows deleted.
	 */
	private int deleteCache(int type) {
		String where=LeaderboardScoreTableMetaData.LEADERBOARD_TYPE
				+"="+type;
		return mDatabase.delete(LeaderboardScoreTableMetaData.TABLE_NAME, 
				where, null);
	}
	
	/**
	 * Returns the number of rows inserted, or -1 as soon as one insert fails. Players with no
	 * score for mType are skipped, not treated as failures.
	 */
	private int addCache() {
		int n=0;
		ContentValues values=new ContentValues();
		for(Player p:mLeaderboardPlayers) {
			values.clear();		
			
			// get player score
			Score s=p.getScore(mType);
			if(s==null) {
				// ignore player that has no score.
				continue;
			}
			
			values.put(LeaderboardScoreTableMetaData.APP_ID, mAppId);
			values.put(LeaderboardScoreTableMetaData.LEADERBOARD_TYPE, mType);
			values.put(LeaderboardScoreTableMetaData.YOINK_ID, p.getYoinkId());
			values.put(LeaderboardScoreTableMetaData.PLAY_ID, "");
			values.put(LeaderboardScoreTableMetaData.NICK_NAME, p.getNickname());
			values.put(LeaderboardScoreTableMetaData.FIRST_NAME, p.getFirstName());
			values.put(LeaderboardScoreTableMetaData.LAST_NAME, p.getLastName());			
			values.put(LeaderboardScoreTableMetaData.PHOTO_1, p.getPhotoUrl1());
			values.put(LeaderboardScoreTableMetaData.PHOTO_2, p.getPhotoUrl2());			
			values.put(LeaderboardScoreTableMetaData.CREATED_TIME, p.getCreatedTime());
			values.put(LeaderboardScoreTableMetaData.MODIFIED_TIME, p.getModifiedTime());
			
			// get score data
			values.put(LeaderboardScoreTableMetaData.SCORE, s.getScore());
			values.put(LeaderboardScoreTableMetaData.GLOBAL_RANK, s.getGlobalRank());
			values.put(LeaderboardScoreTableMetaData.FRIEND_RANK, s.getFriendRank());
			values.put(LeaderboardScoreTableMetaData.SERVER_TIME, s.getCreatedTime());
			
			// insert into database
			long ret=mDatabase.insert(LeaderboardScoreTableMetaData.TABLE_NAME,
										null, values);
			
			// SQLiteDatabase.insert returns -1 on error. Any row id of 0 or below is treated as a
			// failure here.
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
	
	private void onSuccessUpdateCache() {
		if(mHandlerOnListnerThread!=null) {
			try {
				Message msg=new Message();
				msg.what=CACHE_UPDATE_SUCCESS;
				msg.obj=null;
				mHandlerOnListnerThread.sendMessage(msg);
			} catch(Exception e) {}
		}
	}
	
	private void onErrorUpdateCache() {
		if(mHandlerOnListnerThread!=null) {
			try {
				Message msg=new Message();
				msg.what=CACHE_UPDATE_FAIL;
				msg.obj=null;
				mHandlerOnListnerThread.sendMessage(msg);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Responses for any request other than the current one are ignored.
	 */
	public void receivedResponse(WSRequest request) {
		if(request==mrequestLeaderboard) {
			onLeaderboardLoadedFromServer(request);
			mrequestLeaderboard=null;
			Looper.myLooper().quit();
		}
	}
	
	/**
	 * Reports failure to the listener; the existing cache rows stay as they were.
	 */
	public void receivedError(WSRequest request) {
		if(request==mrequestLeaderboard) {
			request.getResult();
			onErrorUpdateCache();
			mrequestLeaderboard=null;
			Looper.myLooper().quit();
		}
	}

}
