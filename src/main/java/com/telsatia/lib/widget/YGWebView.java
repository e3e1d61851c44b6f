/*
 * A WebView for bundled and remote HTML that exposes a YGJSLibrary to page scripts under the name
 * YGJsLib and hands every tapped link to an external app. Construction clears the cache, enables
 * JavaScript and plugins, and registers the bridge. The context must be an activity that is also a
 * ContentsStatusListener, and loadUrl further needs it to be a YGLocalWebActivity. loadUrl
 * rewrites bundled_assets paths to the local HTTP service port, and rewrites paths with no scheme
 * to the app's data directory. The methods after onResumeView forward to YGApplication and
 * YGLogManager.
 */
package com.telsatia.lib.widget;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGLocalWebActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YGWebView extends WebView {
	
	/**
	 * The bridge object registered through addJavascriptInterface; page scripts call into it.
	 */
	private YGJSLibrary 	mjsHandler = null;
	
	/**
	 * The constructor's context. The casts below assume it is an Activity whose application
	 * context is a YGApplication.
	 */
	private Context			mContext;

	protected static final String YG_JS_LIB = "YGJsLib";
	protected static final String LOCAL_HTTP_SERVICE_HOST = "http://127.0.0.1";
	protected static final String YG_BUNDLED_ASSETS_PATH = "bundled_assets";
	
	public YGWebView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		initView();
	}
	
	public YGWebView(Context context) {
		super(context);
		mContext = context;
		initView();
	}
	
	public YGWebView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		initView();
	}
	
	private void initView() {
		// Passing true also deletes files on disk, so each new view starts with no cached pages.
		clearCache(true);
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setJavaScriptEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// add the JS library and provide a pointer to the web view
		mjsHandler = new YGJSLibrary(this, (ContentsStatusListener)mContext);
		addJavascriptInterface(mjsHandler, YG_JS_LIB);
		
		// The client claims every navigation by returning true, so links never load inside this
		// view. A mailto link builds a mail intent, and any other link gets an ACTION_VIEW intent.
		setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	if (url.startsWith("mailto:")) {
		    		// Create the mail view and let the user choose the mail application
		    		YGApplication app = (YGApplication)mContext.getApplicationContext();
		    		Player me = app.getPlayer();
		    		
		    		Uri uri = Uri.parse(url);
		    		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		    		
		    		// Extras: subject
		    		String templateSubject = app.getString(R.string.feedback_subject);
		    		// The subject template takes the player's nickname as its only format
		    		// argument, so app.getPlayer() must return a player here.
		    		String subject = String.format(templateSubject, me.getNickname());
		    		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    		
		    		// Extras: message
		    		String templateBody = app.getString(R.string.feedback_body_app_info);
		    		// Fills the body template with, in order, app name, app version, device maker,
		    		// model and SDK level; the template's format specifiers must follow that
		    		// order.
		    		String strBody = String.format(templateBody, app.getAppName(), app.getAppVersion(),
		    				Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
		    		intent.putExtra(Intent.EXTRA_TEXT, strBody);
		    		
		    		try {
		    			// If no app can handle the intent, the tap is quietly ignored.
		    			mContext.startActivity(intent);
		    		} catch (ActivityNotFoundException e) {}
		    	}
		    	else {
			        Uri uri = Uri.parse(url);
			        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        try {
			        	mContext.startActivity(intent);
			        } catch (ActivityNotFoundException e) {}
		    	}
		        return true;
		    }
		});
	}
	
	@Override
	public void loadUrl(String url) {
		
		String urlToGo = url;
		
		YGLocalWebActivity hostActivity = (YGLocalWebActivity)mContext;
		YGApplication app = (YGApplication)hostActivity.getApplicationContext();
		Uri uri = Uri.parse(url);
		
		if (url.startsWith(YG_BUNDLED_ASSETS_PATH)) {
			// Create the http service URL where to get the resource
			int port = hostActivity.getHttpServicePort();
			
			urlToGo = LOCAL_HTTP_SERVICE_HOST + ":" + port + url.substring(YG_BUNDLED_ASSETS_PATH.length());
		}
		else if (uri!=null) {
			
			String scheme = uri.getScheme();
			if (scheme==null) {
				urlToGo = "file:///data/data/" + app.getPackageName() + "/" + url;
			}
		}
		
		super.loadUrl(urlToGo);
	}
	
	public void onPauseView() {
    	// Forwards to WebView.onPause through callHiddenWebViewMethod; onResumeView does the same
    	// with onResume.
    	callHiddenWebViewMethod("onPause");
	}
	
	public void onResumeView() {
		callHiddenWebViewMethod("onResume");
	}
    
    /**
     * Looks up a public no-argument WebView method by name and runs it on this view. Every
     * reflective error is caught and ignored, so a missing method makes the call a no-op and the
     * caller gets no signal.
     */
    private void callHiddenWebViewMethod(String name) {
    	
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(this);
        } 
        catch (SecurityException e) {} 
        catch (NoSuchMethodException e) {} 
        catch (IllegalArgumentException e) {}
        catch (IllegalAccessException e) {} 
        catch (InvocationTargetException e) {}
    }
	
	// Javascript library
	public Application getApplication() {
		return (YGApplication)mContext.getApplicationContext();
	}
	
	public WSRequestFactory getWSRequestFactory() {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
	    // Returns null when the application context is null.
	    return app==null? null : app.getRequestFactory();
	}
	
	public boolean isRegisteredPlayer() {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		// The app reports registration as a number, and any positive value counts as registered.
		return app==null? false : app.isRegisteredPlayer()>0;
	}
	
	public void setAppState(String tag, String value) {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		// Needs a non-null YGApplication as the application context, as getAppState below does
		// too.
		app.setAppState(tag, value);
	}
	
	public String getAppState(String tag) {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		return app.getAppState(tag);
	}
	
	public void addLog(String logType, String logContents) {
		// Stamps the entry with the current wall-clock time in milliseconds.
		YGLogManager.getInstance().addLog(logType, logContents, System.currentTimeMillis());
	}
}
