package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * The result handed back by contents: a game result holds each score under its score name
 * ({"<score name>":<score>, ...}); a user info holds the keys of the server's "yuser" object.
 */
public class ContentResultObject extends WSResultObject {

	public final static String YOINK_TOKEN_KEY 			= "yoink_token";
	public final static String YOINK_ID_KEY 			= "yid";
	public final static String NICK_NAME_KEY 			= "display_name";
	public final static String FIRST_NAME_KEY 			= "first_name";
	public final static String LAST_NAME_KEY 			= "last_name";
	public final static String GENDER_KEY 				= "gender";
	public final static String BIRTHDAY_KEY 			= "birthday";
	
	// The birthday is a date as "yyyy-MM-dd".
	private final static String BIRTHDAY_FORMAT			= "yyyy-MM-dd";

	public ContentResultObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}

	/**
	 * A missing or non-numeric score reads as 0, so an absent score cannot be told from a zero
	 * one.
	 */
	public long getGameScore(String scoreName) {
		return jsonObj.optLong(scoreName);
	}
	
	public String getYoinkToken() {
		return (jsonObj.isNull(YOINK_TOKEN_KEY))? null : jsonObj.optString(YOINK_TOKEN_KEY);
	}
	
	/**
	 * Returns 0 when the id is missing or not a number.
	 */
	public int getYoinkId() {
		return jsonObj.optInt(YOINK_ID_KEY);
	}
	
	public String getNickname() {
		return (jsonObj.isNull(NICK_NAME_KEY))? null : jsonObj.optString(NICK_NAME_KEY);
	}
	
	public String getFirstName() {
		return (jsonObj.isNull(FIRST_NAME_KEY))? null : jsonObj.optString(FIRST_NAME_KEY);
	}
	
	public String getLastName() {
		return (jsonObj.isNull(LAST_NAME_KEY))? null : jsonObj.optString(LAST_NAME_KEY);
	}
	
	/**
	 * Returns 0 when the gender is missing.
	 */
	public int getGender() {
		return jsonObj.optInt(GENDER_KEY);
	}
	
	/**
	 * @return The birthday, or null when it is absent or not a "yyyy-MM-dd" date.
	 */
	public Date getBirthday() {
		Date birthday = null;
		String strBirthday = (jsonObj.isNull(BIRTHDAY_KEY))? null : jsonObj.optString(BIRTHDAY_KEY);
		
		if (strBirthday != null && strBirthday.length() > 0) {
			try {
				// A new formatter is made on each call because SimpleDateFormat is not
				// thread-safe. Parsing is lenient and reads only the leading date:
				// "1990-05-12T10:00" parses, and "1990-13-01" becomes 1991-01-01. The result is
				// midnight in the default time zone.
				birthday = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).parse(strBirthday);
			}
			catch (ParseException e) {
				// unknown format
			}
		}
		
		return birthday;
	}

}
