/*
 * Builds web-service requests that all share one HTTP client set up here. init creates a pooled,
 * thread-safe Apache HttpClient, a cached thread pool and the connectivity manager, and every
 * WSRequest built afterwards receives those three objects. Each builder goes through the
 * four-argument createRequest, which takes host, prefix and SSL flag from the application's
 * Preferences, adds an Accept-Language header for non-default locales and the stored token, and
 * then sets a service/action pair, a response parser and parameters. init must run before requests
 * are built or close/destroy are called, and the application must be a YGApplication because it is
 * cast to one throughout.
 */
package com.telsatia.lib.ws.request;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.response.WSResponseByteArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONObjectParser;
import com.telsatia.lib.ws.response.WSResponseParser;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRequestFactory
{
	// Constants
    private static final int	CONN_MAX_PER_ROUTE				= 30;
    /**
     * Pool limits used by init: at most 50 open connections overall and at most 30
     * (CONN_MAX_PER_ROUTE) to any one host and port.
     */
    private static final int	CONN_MAX_TOTAL					= 50;
    /**
     * Idle threshold for close, in milliseconds: connections left unused for longer than 10 ms are
     * closed.
     */
    private static final long	CONN_MILLIS_IDLE				= 10;
    /**
     * The connect timeout limits only how long setting up the socket may take. The response value
     * becomes SO_TIMEOUT, the longest wait for incoming data, not a limit on the whole response.
     */
    private static final int	CONN_MILLIS_TIMEOUT_CONNECT		= 5000;		// 5sec
    private static final int	CONN_MILLIS_TIMEOUT_RESPONSE	= 30000;	// 30sec
    private static final int	SOCKET_BUFFER_SIZE				= 16384;
    
    /**
     * Accept-Language is sent only when the device locale differs from this value, compared
     * case-insensitively.
     */
    private static final String	DEFAULT_LOCALE	        = "en_US";	
	/**
	 * Used by createPostLogsRequest in place of the configured service prefix.
	 */
	private static final String WS_LOG_SERVICE_PREFIX = "/";

	// Fields
	private Application				mApplication;
	/**
	 * These three stay null until init runs, and requests built before then receive the nulls.
	 */
	private HttpClient 				mHttpClient;
	private ExecutorService 		mThreadPool;
	private ConnectivityManager 	mConnectivityManager;
	
	
	/**
	 * Only stores the application, so nothing network-related exists until init. Passing an
	 * Application that is not a YGApplication fails later with ClassCastException, at the first
	 * cast.
	 */
	public WSRequestFactory(Application application)
	{
		if (application == null) throw new IllegalArgumentException(
				"The argument 'application' cannot be null");
		
		mApplication = application;
	}
	
	// Initialize the `HttpClient` & `ConnectionManager`
	public void init()
	{
		// One params object holds the limits and protocol version and is given to both the
		// connection manager and the client.
		HttpParams params = new BasicHttpParams();
		
		ConnManagerParams.setMaxTotalConnections(params, CONN_MAX_TOTAL);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CONN_MAX_PER_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		// Port and SSL flag are read once, so the registered schemes reflect Preferences only as
		// of this call.
		Preferences prefs = ((YGApplication) mApplication).getPreferences();
		boolean ssl = prefs.isSSL();
		int port = prefs.getServicePort();
						
		// Only the scheme that matches the SSL preference gets the configured port, and the other
		// keeps the Preferences default. Example: ssl true with port 8443 registers https on 8443
		// and http on the default HTTP port.
		if (ssl)
		{
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), Preferences.DEFAULT_SERVICE_PORT_HTTP));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
		}
		else
		{
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), Preferences.DEFAULT_SERVICE_PORT_HTTPS));
		}
		
		// The thread-safe manager lets requests running on several pool threads share this single
		// client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		mHttpClient = new DefaultHttpClient(cm, params);
		
		// These values are set on the client's params after construction, so they apply to every
		// request it executes.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONN_MILLIS_TIMEOUT_CONNECT);
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CONN_MILLIS_TIMEOUT_RESPONSE);
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, SOCKET_BUFFER_SIZE);
		
		// A cached pool creates threads on demand and reuses idle ones, with no fixed maximum.
		mThreadPool = Executors.newCachedThreadPool();
		
		mConnectivityManager = (ConnectivityManager) mApplication.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// Close idle connections over specified idle time.
	public void close()
	{
		// Drops only idle connections. Connections in use stay open and the client stays usable,
		// unlike destroy. This throws NullPointerException if init has not run.
		mHttpClient.getConnectionManager().closeIdleConnections(CONN_MILLIS_IDLE, TimeUnit.MILLISECONDS);
	}
	
	// Destroy the connection manager
	public void destroy()
	{
		// Releases every connection the manager holds, after which the client cannot serve new
		// requests. The thread pool from init is not shut down here.
		mHttpClient.getConnectionManager().shutdown();
	}	
	
	// Create a basic request to service.
	public WSRequest createRequest(WSRequest.IWSRequestCallback callback, WSResponseParser parser)
	{
		// Resolves host and prefix from Preferences itself. The overload would give the same
		// result if passed nulls.
		Preferences prefs = ((YGApplication) mApplication).getPreferences();
		String hostname = prefs.getServiceHostname();
		String prefix = prefs.getServicePrefix();
		
		return createRequest(callback, parser, hostname, prefix);
	}
	
	public WSRequest createRequest(WSRequest.IWSRequestCallback callback, 
									WSResponseParser parser,
									String serviceHost, 
									String servicePrefix)
	{
		// Every request shares the factory's client, connectivity manager and thread pool, not
		// copies of them.
		WSRequest newRequest = new WSRequest(callback, parser,
				mHttpClient, mConnectivityManager, mThreadPool);
		
		Preferences prefs = ((YGApplication) mApplication).getPreferences();
		
		String hostname = serviceHost;
		// A null host or prefix falls back to Preferences, so a caller can override just one of
		// them. createPostLogsRequest depends on this by passing a null host.
		if (hostname == null)
			hostname = prefs.getServiceHostname();
		
		newRequest.setServiceHostname(hostname);
		
		String prefix = servicePrefix;
		if (prefix == null)
			prefix = prefs.getServicePrefix();
		
		newRequest.setServicePrefix(prefix); 
		// The SSL flag is read fresh for each request, unlike the port, which init fixed.
		newRequest.setUseSSL(prefs.isSSL());
		
		// Add locale to request headers. [Omitting default locale, which is 'en_US']
		String strLocale = Locale.getDefault().toString();
		// Example: a device locale of fr_FR sends "fr_FR;q=1.0,en_US;q=0.5", which ranks the
		// device language first and English second. A locale of en_US, or en_us in any case, sends
		// no header.
		if (strLocale != null && !strLocale.equalsIgnoreCase(DEFAULT_LOCALE))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(strLocale).append(";q=1.0,").append(DEFAULT_LOCALE).append(";q=0.5");
			
			newRequest.addHeader("Accept-Language", sb.toString());
		}
		
		String token = ((YGApplication) mApplication).getPreferences().getYoinkToken();
		// The token is added only when one is stored, so a request built before login carries
		// none.
		if (token != null)
		{
			newRequest.addParam("yoink_token", token);
		}
		
		return newRequest;
	}
	
	// [app/play] Submit player startup [data]
	public WSRequest createRequestSubmitPlayStart(WSRequest.IWSRequestCallback callback)
	{
		WSRequest request = createRequest(callback, new WSResponseStringParser());
		
		request.setService("app");
		request.setAction("play");
		request.setIsIdempotent(false);
		
		YGApplication app = (YGApplication) mApplication;
		
		JSONObject jsonParam = new JSONObject();
		try
		{
			jsonParam.put("deviceid", app.getDeviceId_2());
			jsonParam.put("appid", app.getAppId());
			jsonParam.put("version", app.getAppVersion());
			jsonParam.put("android", Build.VERSION.SDK);
			jsonParam.put("manufacturer", Build.MANUFACTURER);
			jsonParam.put("model", Build.MODEL);
			
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null)
			{
				jsonParam.put("phone_number", phoneNumber);
			}
			
			// Reads the unknown-sources setting and falls back to 0 when it is absent, so this
			// field is always present in the JSON.
			int allowUnknownSrc = Settings.Secure.getInt(
					app.getContentResolver(), 
					Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			
			jsonParam.put("install_non_market_apps", allowUnknownSrc);
		}
		catch (JSONException e)
		{
			// A JSON failure returns null, not a half-built request. Callers must handle null. The
			// same applies to the two login builders.
			return null;
		}
		
		// The whole JSON object travels as one string parameter named data.
		request.addParam("data", jsonParam.toString());
		
		return request;
	}

	// [leaderboards/add] Submit scores [data]
	public WSRequest createRequestSubmitScores(WSRequest.IWSRequestCallback callback,
											int appId, 
											HashMap<Integer, Long> scores, 
											int time)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONArrayParser());
		
		request.setService("leaderboards");
		request.setAction("add");
		request.setIsIdempotent(false);
		
		request.addParam("appid", String.valueOf(appId));
		
		JSONArray scoreArray = new JSONArray();		
		{
			// A null scores map throws NullPointerException here, before any parameter for the
			// scores is added.
			Iterator<Map.Entry<Integer, Long>> scoreIter = scores.entrySet().iterator();
			
			if(scoreIter != null)
			{
				while (scoreIter.hasNext()) 
				{
					Map.Entry<Integer, Long> score = scoreIter.next();
					
					int type = score.getKey();
					long val = score.getValue();
				
					// Only positive scores are sent, and each entry uses the same time value.
					// Example: {3=120, 5=0} with time 1000 yields one entry, {lbid 3, score 120,
					// earned_timestamp 1000}.
					if(val > 0)
					{
						// A JSON failure skips only this score, and the remaining ones are still
						// added.
						try
						{
							JSONObject scoreObj = new JSONObject();		
							scoreObj.put("lbid", type);
							scoreObj.put("score", val);
							scoreObj.put("earned_timestamp", time);				
							
							scoreArray.put(scoreObj);
						}
						catch (JSONException e) {}
					}									
				}
			}
		}
		
		// When no score is positive, the parameter is still sent, as the empty array "[]".
		request.addParam("score", scoreArray.toString());
		
		return request;
	}

	// [leaderboards/friends] Submit leaderboard request
	public WSRequest createRequestGetLeaderboard(WSRequest.IWSRequestCallback callback,
											 	int type, 
											 	int appId,
											 	int yoinkId,
											 	int startPosition,
											 	int count)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONArrayParser());
		
		request.setService("leaderboards");
		request.setAction("friends");
		
		// yid is sent only for a positive id. Otherwise the parameter is left out.
		if(yoinkId > 0)
			request.addParam("yid", String.valueOf(yoinkId));
		
		request.addParam("appid", String.valueOf(appId));
		request.addParam("lbid", String.valueOf(type));
		// Callers give 1-based positions and the parameter is 0-based. startPosition 1 sends
		// offset 0, and startPosition 11 sends offset 10.
		request.addParam("offset", String.valueOf(startPosition - 1));
		request.addParam("count", String.valueOf(count));
		
		return request;
	}

	public WSRequest createRequestGetGlobalRankTops(WSRequest.IWSRequestCallback callback,
											 	int appId)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONArrayParser());
		
		request.setService("leaderboards");
		request.setAction("globalAllTopOne");
		
		// appId is sent unchecked, even when it is zero or negative.
		request.addParam("appid", String.valueOf(appId));
		
		return request;
	}
	
	// [feeds/listBefore]
	public WSRequest createRequestGetFeeds(WSRequest.IWSRequestCallback callback, int appId, int count)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONArrayParser());
		
		request.setService("feeds");
		request.setAction("listBefore");
		
		// A non-positive appId or count leaves that parameter out instead of sending it.
		if (appId > 0)
			request.addParam("appid", String.valueOf(appId));
		
		if (count > 0)
			request.addParam("count", String.valueOf(count));
		
		return request;
	}
	
	// [notifications/latest] Get notifications.
	public WSRequest createRequestGetNotifications(WSRequest.IWSRequestCallback callback)
	{
		// Carries only the header and token that createRequest adds.
		WSRequest request = createRequest(callback, new WSResponseJSONArrayParser());
		
		request.setService("notifications");
		request.setAction("latest");
		
		return request;
	}
	
	// [login/facebook] Authenticate user with facebook access token. [data]
	public WSRequest createRequestAuthByFB(WSRequest.IWSRequestCallback callback, String token)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("login");
		request.setAction("facebook");
		request.setIsIdempotent(false);
		
		YGApplication app = (YGApplication) mApplication;
		
		JSONObject jsonParam = new JSONObject();
		try
		{
			// The Facebook token goes inside data. Any stored session token is still sent
			// separately as yoink_token.
			jsonParam.put("fbtoken", token);
			jsonParam.put("deviceid", app.getDeviceId_2());
			jsonParam.put("appid", app.getAppId());
			jsonParam.put("version", app.getAppVersion());
			
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null)
			{
				jsonParam.put("phone_number", phoneNumber);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		request.addParam("data", jsonParam.toString());
		
		return request;
	}
	
	// [login/email] Authenticate/register user with email address and password. [data]
	public WSRequest createRequestAuthByEmail(WSRequest.IWSRequestCallback callback,
											 String email, String password, boolean register)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("login");
		request.setAction("email");
		request.setIsIdempotent(false);
		
		YGApplication app = (YGApplication) mApplication;
		int appId = app.getAppId();
		String deviceId = app.getDeviceId_2();
		String appVersion = app.getAppVersion();
		
		JSONObject jsonParam = new JSONObject();
		try
		{
			// Credentials sit in a nested email_form object, while device and app fields stay at
			// the top level of data.
			JSONObject jsonEmail = new JSONObject();
			jsonEmail.put("email", email);
			jsonEmail.put("password", password);
			jsonEmail.put("register", register);
			
			jsonParam.put("email_form", jsonEmail);
			jsonParam.put("deviceid", deviceId);
			jsonParam.put("appid", appId);
			jsonParam.put("version", appVersion);
			
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null)
			{
				jsonParam.put("phone_number", phoneNumber);
			}
		}
		catch (JSONException e)
		{
			return null;
		}
		
		request.addParam("data", jsonParam.toString());
		
		return request;
	}
	
	// [user/update] Create/update user. [data]
	public WSRequest createRequestSetUserProfile(WSRequest.IWSRequestCallback callback, int appId, String userProfile)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("user");
		request.setAction("update");
		request.setIsIdempotent(false);
		
		// An appId of 0 means the application's own id. Any other value, negatives included, is
		// sent as given.
		if (appId == 0)
			request.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		else
			request.addParam("appid", String.valueOf(appId));
			
		String profileData = userProfile;
		// If userProfile is not valid JSON, the empty catch leaves profileData as the original
		// string, and it is sent unchanged.
		try
		{
			JSONObject jsonProfile = new JSONObject(userProfile);
			// A token found inside the profile JSON is moved into a request parameter and removed
			// from "data". It replaces the one from createRequest, as params are kept by key.
			String token = jsonProfile.optString("yoink_token", null);
			if (token != null)
			{
				request.addParam("yoink_token", token);
				jsonProfile.remove("yoink_token");
				profileData = jsonProfile.toString();
			}
		}
		catch (JSONException e) {}
		
		request.addParam("data", profileData);
		
		return request;
	}
	
	// [user/view] Get user
	public WSRequest createRequestGetUserProfile(WSRequest.IWSRequestCallback callback, int yoinkId)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("user");
		request.setAction("view");
		
		// 0 is sent as "me". Any other id, negatives included, is sent as a number.
		if (yoinkId == 0)
			request.addParam("yid", "me");
		else
			request.addParam("yid", String.valueOf(yoinkId));
		
		return request;
	}
	
	public WSRequest createRequestGetImage(WSRequest.IWSRequestCallback callback, String imageUrl)
	{
		// The byte-array parser hands the caller raw image bytes instead of text or JSON.
		WSRequest request = createRequest(callback, new WSResponseByteArrayParser());
		
		// The full URL replaces host, prefix, service and action. The locale header from
		// createRequest is still sent; its token param is not, as a full URL carries no params.
		request.setFullUrl(imageUrl);
		
		return request;
	}
	
	// [app/getConfig]
	public WSRequest createRequestGetAppConfig(WSRequest.IWSRequestCallback callback, int appId, int yoinkId)
	{
		// The check runs before any request is built, so a bad id throws instead of returning a
		// request.
		if (appId <= 0) {
			throw new IllegalArgumentException(
					"The argument 'appId' must be greater than 0");
		}
		
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("app");
		request.setAction("getConfig");
		
		request.addParam("appid", String.valueOf(appId));
		
		if (yoinkId > 0)
			request.addParam("yid", String.valueOf(yoinkId));
		
		return request;
	}
	
	/**
	 * Passes yoinkId 0, so no yid parameter is sent.
	 */
	public WSRequest createRequestGetAppConfig(WSRequest.IWSRequestCallback callback, int appId)
	{
		return createRequestGetAppConfig(callback, appId, 0);
	}
	
	// [facebook/post]
	public WSRequest createRequestPostMessageOnFacebook(WSRequest.IWSRequestCallback callback, int appId, String message)
	{
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("facebook");
		request.setAction("post");
		request.setIsIdempotent(false);
		
		// Unlike createRequestSetUserProfile, both 0 and negative ids fall back to the
		// application's own id here.
		if (appId > 0)
			request.addParam("appid", String.valueOf(appId));
		else
			request.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
			
		String msgToPost = message;
		try
		{
			// When message parses and has an attachments array, each entry becomes an attachment
			// and the array is removed from data. If the key is missing or message is not JSON,
			// the empty catch sends the text unchanged.
			JSONObject json = new JSONObject(message);
			JSONArray attachments = json.getJSONArray("attachments");
			if (attachments != null)
			{
				int num = attachments.length();
				for (int i = 0; i < num; i++)
				{
					// getString turns a non-string entry into its text, which addAttachment takes
					// as a path like any other.
					String path = attachments.getString(i);
					if (path != null)
						request.addAttachment(path);
				}
			
				json.remove("attachments");
				msgToPost = json.toString();
			}
		}
		catch (JSONException e) {}
		
		request.addParam("data", msgToPost);
		
		return request;
	}
	
	// [app/getCrossSell]
	public WSRequest createRequestGetAppProfile(WSRequest.IWSRequestCallback callback, int appId)
	{
		// The check comes before the request is built, as in createRequestGetAppConfig.
		if (appId <= 0) {
			throw new IllegalArgumentException(
					"The argument 'appId' must be greater than 0");
		}
		
		WSRequest request = createRequest(callback, new WSResponseJSONObjectParser());
		
		request.setService("app");
		request.setAction("getCrossSell");
		
		request.addParam("appid", String.valueOf(appId));
		
		return request;
	}
	
	// [track/track.php]
	public WSRequest createPostLogsRequest(WSRequest.IWSRequestCallback callback, int appId, int yoinkId, String logs)
	{
		// Null logs return null instead of a request, so callers must check the result.
		if (logs == null)
			return null;
		
		// A null host keeps the configured hostname, and only the prefix is replaced with "/".
		WSRequest request = createRequest(callback, new WSResponseStringParser(), null, WS_LOG_SERVICE_PREFIX);
		
		request.setService("track");
		request.setAction("track.php");
		request.setIsIdempotent(false);
		
		if (yoinkId > 0)
			request.addParam("yid", String.valueOf(yoinkId));
		
		if (appId > 0)
			request.addParam("appid", String.valueOf(appId));
			
		request.addParam("data", logs);
	
		return request;
	}
}
