/*
 * Shows a full-screen profile for one app, chosen by an intent extra. It asks a web service for
 * the profile, then loads four remote images and an HTML description into the layout. A loading
 * overlay is shown when the request is submitted. The shared set mqueueDownloadings tracks the
 * views still loading. Each image callback and the WebView's page-finished handler removes its
 * view, and whichever empties the set fades the content in. The market button opens the store for
 * the package name the profile returned. Usage events are logged at start, on both buttons, and
 * when the activity is finishing, where the logs are also posted.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashSet;

import org.json.JSONObject;

public class AppProfileActivity extends Activity implements WSRequest.IWSRequestCallback {
	protected int mID_LAYOUT_APP_PROFILE_SCREEN = R.layout.app_profile_screen;

	public static final String LOG_TAG_PREFIX = "app_profile";
	public static final String APP_ID = "AppId";
	public static final String LAYOUT_ID = "LayoutId";
	
	/**
	 * Stays 0 when the intent lacks the AppId extra or is null; this value is sent in the request
	 * and written to the start and end logs.
	 */
	private int						mAppId = 0;
	/**
	 * Initialized from a protected field before any subclass sets it; init() replaces it from
	 * the intent, with that field's value as the fallback.
	 */
	private int						mLayoutId = mID_LAYOUT_APP_PROFILE_SCREEN;
	
	// Layout
	private AsyncImageView 			mivBackground;
	private AsyncImageView			mivTitle;
	private ImageView				mivAndroid;
	private ImageButton				mbtnMarket = null;
	private RelativeLayout			mrlLoadingSplash = null;
	
	private WebView	 				mwvDesc = null;
	
	private AsyncImageView			mivDescBgApp;
	private ImageView				mivDescBgDefault;
	private AsyncImageView			mivFooterBgApp;
	private ImageView				mivFooterBgDefault;
	
	private Animation			  	manimFadeIn = null;
	private Animation			  	manimFadeOut = null;
	
	private String					murlDescBackground = null;
	private String					murlDescContents = null;
	private String					murlAppTitle = null;
	private String					murlScreenBackground = null;
	private String					murlFooterBackground = null;
	private String					mPackageName = null;
	
	/**
	 * Does nothing until a non-null profile result has set mPackageName, or when the application
	 * has no base activity.
	 */
	protected View.OnClickListener		mlistenerOnClickMarket = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".market.click", "", System.currentTimeMillis());
			
			YGApplication app = (YGApplication) getApplication();
			YGBaseActivity base = app.getBaseActivity();
			if ( base != null && mPackageName != null)  {
				base.launchMarketPlace(mPackageName);
			}
		}
	};
	
	private WSRequest				mrequestAppProfile;
	
	/**
	 * Holds the views whose content has not finished loading; it is filled only when a profile
	 * result arrives.
	 */
	HashSet<View>					mqueueDownloadings = new HashSet<View>();
	AsyncImageView.PostLoadCallback	mcallbackFetchImage = new AsyncImageView.PostLoadCallback() {
		@Override
		public void completedLoadImage(AsyncImageView iv, boolean succeeded) {
			// The view is removed whether or not its load succeeded, so a failed image still
			// counts as finished and does not hold the overlay up.
			mqueueDownloadings.remove(iv);
			
			if ( mqueueDownloadings.isEmpty() ) {
				hideLoadingScreen();
			}
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These window features are set before init(), because init() calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
	}

	
	@Override
	protected void onDestroy() {
		// The reference is nulled when a response or error arrives, so only a request still
		// awaiting an answer is cancelled here.
		if ( mrequestAppProfile != null ) {
			mrequestAppProfile.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "app_id:" + mAppId, System.currentTimeMillis());
	}
	
	@Override
	protected void onPause() {
		// The end event and the posting of logs happen only when the activity is finishing, not on
		// each pause, such as moving to the background.
		if ( this.isFinishing() ) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "app_id:" + mAppId, System.currentTimeMillis());
		    YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}
	
	private void init() {
		// intent check
		Intent intent = getIntent();
		// With no intent, the app id stays 0 and the default layout is used.
		if ( intent != null ) {
			mAppId = intent.getIntExtra(APP_ID, 0);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_APP_PROFILE_SCREEN);
		}
		
		// layout
		setContentView(mLayoutId);
		
		manimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		manimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
		mivBackground = (AsyncImageView) findViewById(R.id.iv_bg);
		mivDescBgDefault = (ImageView) findViewById(R.id.iv_desc_bg_default);
		mivDescBgApp = (AsyncImageView) findViewById(R.id.iv_desc_bg_app);
		mivFooterBgDefault = (ImageView) findViewById(R.id.iv_footer_bg_default);
		mivFooterBgApp = (AsyncImageView) findViewById(R.id.iv_footer_bg_app);
		mivTitle = (AsyncImageView) findViewById(R.id.iv_title);
		mivAndroid = (ImageView) findViewById(R.id.iv_android);
		mrlLoadingSplash = (RelativeLayout) findViewById(R.id.grp_loading_message);
		
		mwvDesc = (WebView) findViewById(R.id.wv_desc);
		// Transparent, so the description background image behind the web view can show through.
		mwvDesc.setBackgroundColor(Color.TRANSPARENT);
		mwvDesc.setWebViewClient( new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Uses the same completion rule as the image callback, so the overlay hides only
				// after the page and all four images have finished.
				mqueueDownloadings.remove(view);
				if ( mqueueDownloadings.isEmpty() ) {
					hideLoadingScreen();
				}
			}
		} );
		mwvDesc.clearCache(true);
		
		mbtnMarket = (ImageButton) findViewById(R.id.btn_market);
		mbtnMarket.setOnClickListener(mlistenerOnClickMarket);
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());

				finish();
			}
		});
		
		loadAppProfileFromServer();
	}
	
	private void loadAppProfileFromServer() {
		// Allows only one outstanding request. If the factory returns null, nothing is submitted
		// and the overlay is never shown.
		if ( mrequestAppProfile == null ) {
			YGApplication app = (YGApplication) getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			mrequestAppProfile = requestFactory.createRequestGetAppProfile(this, mAppId);
			if ( mrequestAppProfile != null ) {
				mrequestAppProfile.submit();
				showLoadingScreen();
			}
		}
	}
	
	private void onAppProfileLoadedFromServer(WSRequest req) {
		Object result = req.getResult();
		// With a null result, no view is loaded and nothing empties the set, so the content stays
		// hidden and the overlay stays up.
		if ( result != null ) {
			// The result must be a JSONObject, or this cast throws ClassCastException.
			AppProfileObject profileResult = new AppProfileObject((JSONObject)result);
			
			murlDescBackground = profileResult.getDescBackgroundUrl();
			murlDescContents = profileResult.getDescUrl();
			murlAppTitle = profileResult.getLogoUrl();
			murlScreenBackground = profileResult.getScreenBackgroundUrl();
			murlFooterBackground = profileResult.getFooterBackgroundUrl();
			mPackageName = profileResult.getPackageName();
			
			YGApplication app = (YGApplication) getApplication();
			
			// All five views are added before any load starts. Otherwise one fast completion could
			// empty the set and reveal the screen while other views are still loading.
			mqueueDownloadings.clear();
			mqueueDownloadings.add(mivBackground);
			mqueueDownloadings.add(mivDescBgApp);
			mqueueDownloadings.add(mivFooterBgApp);
			mqueueDownloadings.add(mivTitle);
			mqueueDownloadings.add(mwvDesc);
			// background
			mivBackground.registerPostFetchCallback(mcallbackFetchImage);
			mivBackground.fetch(murlScreenBackground, app);
			// desc background
			Bitmap bmTemplate = BitmapFactory.decodeResource(getResources(), R.drawable.crosssell_desc_bg);
			byte[] chunk = bmTemplate.getNinePatchChunk();
			mivDescBgApp.enable9Patch(true, chunk);
			mivDescBgApp.registerPostFetchCallback(mcallbackFetchImage);
			mivDescBgApp.fetch(murlDescBackground, app);
			// footer background 
			mivFooterBgApp.registerPostFetchCallback(mcallbackFetchImage);
			mivFooterBgApp.fetch(murlFooterBackground, app);
			// title (logo)
			mivTitle.registerPostFetchCallback(mcallbackFetchImage);
			mivTitle.fetch(murlAppTitle, app);
			
			// Loaded last; its completion reaches the set through onPageFinished rather than the
			// image callback.
			mwvDesc.loadUrl(murlDescContents);
		}
	}
	
	private void showLoadingScreen() {
		mrlLoadingSplash.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fades in the content views, then fades out the placeholder image and the overlay. One pair
	 * of Animation objects is shared by every view.
	 */
	private void hideLoadingScreen() {
		mivTitle.startAnimation(manimFadeIn);
		mivTitle.setVisibility(View.VISIBLE);
		
		mivBackground.startAnimation(manimFadeIn);
		mivBackground.setVisibility(View.VISIBLE);
		
		mivAndroid.startAnimation(manimFadeOut);
		mivAndroid.setVisibility(View.GONE);

		mivFooterBgApp.startAnimation(manimFadeIn);
		mivFooterBgApp.setVisibility(View.VISIBLE);
		
		mbtnMarket.startAnimation(manimFadeIn);
		mbtnMarket.setVisibility(View.VISIBLE);

		mrlLoadingSplash.startAnimation(manimFadeOut);
		mrlLoadingSplash.setVisibility(View.GONE);

		mivDescBgApp.startAnimation(manimFadeIn);
		mivDescBgApp.setVisibility(View.VISIBLE);
		
		mwvDesc.startAnimation(manimFadeIn);
		mwvDesc.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void receivedResponse(WSRequest req) {
		// Responses to any other request are ignored. Clearing the reference afterwards keeps
		// onDestroy from cancelling a request that has already completed.
		if ( req == mrequestAppProfile ) {
			onAppProfileLoadedFromServer(req);			
			mrequestAppProfile = null;
		}
	}

	@Override
	public void receivedError(WSRequest req) {
		// An error only clears the reference and loads nothing, so the views stay hidden and the
		// loading overlay remains visible.
		if ( req == mrequestAppProfile ) {
			req.getResult();
			mrequestAppProfile = null;
		}
	}
}
