/*
 * Holds one player's profile fields and a map of scores keyed by score type. The PlayerObject
 * constructor copies names, photo URLs and the Yoink id from a web-service object, and turns each
 * non-null leaderboard entry into a Score. That constructor and setScore both replace any score
 * already stored under the same type.
 */
package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.PlayerObject;

import java.util.Date;
import java.util.HashMap;

public class Player {
	/**
	 * Inclusive nickname length bounds; YGBroadcastReceiver checks them before sending or
	 * accepting a nickname.
	 */
	public static final int NICKNAME_MIN_CHARS = 4;
	public static final int NICKNAME_MAX_CHARS = 16;
	
	private long mId;
	private int mYoinkId;
	/**
	 * Starts empty, but setNickname and the PlayerObject constructor can still set it to null.
	 */
	private String mNickname = "";
	private String mFirstname;
	private String mLastname;
	private int mGender;
	private Date mBirthday;
	private String mPhotoUrl1;
	private String mPhotoUrl2;
	private long mCreatedTime;
	private long mModifiedTime;
	private long mServerTime;
	/**
	 * Holds one score per type; a later score of the same type replaces the earlier one.
	 */
	private HashMap<Integer, Score> mScores = new HashMap<Integer, Score>();
	
	public Player() {
		
	}
	
	/**
	 * Id, gender, birthday and the time fields stay at their defaults.
	 */
	public Player(PlayerObject json) {
		mFirstname = json.getFirstName();
		mLastname = json.getLastName();
		mNickname = json.getNickName();
		mPhotoUrl1 = json.getPhotoUrl1();
		mPhotoUrl2 = json.getPhotoUrl2();
		mYoinkId = json.getYoinkId();
		
		LeaderboardScoreArray arrayScore = json.getScores();
		if ( arrayScore != null ) {
			int num = arrayScore.length();
			LeaderboardScoreObject objScore;
			Score score;
			for (int i = 0; i < num; i++) {
				objScore = arrayScore.get(i);
				if ( objScore != null ) {
					score = new Score();
					score.setFriendRank(objScore.getFriendRank());
					score.setGlobalRank(objScore.getGlobalRank());
					score.setScore(objScore.getScore());
					score.setScoreType(objScore.getScoreType());
					score.setCreatedTime(objScore.getTimeEarned());
					
					mScores.put(score.getScoreType(), score);
				}
			}
		}
	}

	/**
	 * Takes an int and stores it widened to long.
	 */
	public void setId(int id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}
	
	public void setYoinkId(int id) {
		mYoinkId = id;
	}
	
	public int getYoinkId() {
		return mYoinkId;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setFirstName(String firstname) {
		this.mFirstname = firstname;
	}

	public String getFirstName() {
		return mFirstname;
	}

	public void setLastName(String lastname) {
		this.mLastname = lastname;
	}

	public String getLastName() {
		return mLastname;
	}

	public void setGender(int gender) {
		this.mGender = gender;
	}

	public int getGender() {
		return mGender;
	}

	public void setBirthday(Date date) {
		mBirthday = date;
	}

	public Date getBirthday() {
		return mBirthday;
	}
	
	public void setScore(Score score) {
		mScores.put(score.getScoreType(), score);
	}
	
	public Score getScore(int scoreType) {
		return mScores.get(scoreType);
	}

	public HashMap<Integer, Score> getScores() {
		// HashMap.clone is shallow: callers can add or remove entries without touching this map,
		// but the Score objects are shared.
		return (HashMap<Integer, Score>)mScores.clone();
	}

	public void setPhotoUrl1(String url) {
		mPhotoUrl1 = url;
	}

	public String getPhotoUrl1() {
		return mPhotoUrl1;
	}

	public void setPhotoUrl2(String url) {
		mPhotoUrl2 = url;
	}

	public String getPhotoUrl2() {
		return mPhotoUrl2;
	}

	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setModifiedTime(long time) {
		mModifiedTime = time;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	/**
	 * Nothing in this class assigns mServerTime, so this returns 0.
	 */
	public long getServerTime() {
		return mServerTime;
	}
}
