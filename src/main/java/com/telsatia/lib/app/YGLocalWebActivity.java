package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGHttpService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import org.json.JSONArray;

/**
 * Hosts local web contents in a YGWebView; the web twin of YGAIRAppActivity. The contents talk
 * to it through YGJSLibrary, which raises ContentsStatusEvents on this activity.
 */
public class YGLocalWebActivity extends Activity
		implements ContentsStatusListener, YGPlatformEventListener {

	private final static int DLG_PROGRESS_LOAD_GAME    = 1;
	private final static int DLG_PROGRESS_EXITING      = 2;

	/**
	 * Size of the contents' own coordinate space. Touches are scaled into it.
	 */
	private final static float GAME_CONTENTS_X      = 800f;
	private final static float GAME_CONTENTS_Y      = 480f;

	protected YGWebView mWebView                = null;
	protected String mContentsName              = null;
	protected int mLoadingScreenBG              = R.layout.splash_screen;
	protected boolean mUseLoadingSplash         = false;
	protected boolean mContentsLoaded           = false;

	private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30 * 1000; // 30 seconds
	private static long INTERVAL_FOR_EXITING_MESSAGE      = 3 * 500;   // 1.5 seconds

	// serves the app's assets to the web view ('bundled_assets' URLs)
	private YGHttpService mHttpService = null;

	/**
	 * Created on the activity's thread, so the timeout and exit tasks run there.
	 */
	private Handler mTimeoutHandler = new Handler();
	private final Runnable timeoutLoadingTask = new Runnable() {
		public void run() {
			onTimeoutLoadingGame();
		}
	};
	private final Runnable exitingApp = new Runnable() {
		public void run() {
			onExitGame();
		}
	};

	// the page's callbacks: platform events (SET_YGPF_EVENT_LISTENER) and touches (SET_INPUT_EVENT_LISTENER)
	private String mcallbackYGPFEvent = null;
	private String mcallbackInputEvent = null;
	private View.OnTouchListener mlistenerOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Removes the letterbox band, then scales into the 800x480 space (see
				// resetConversionParameters).
				float x = (event.getX() - mConvOffsetX) * mConvRatio;
				float y = (event.getY() - mConvOffsetY) * mConvRatio;

				String strEvent = String.valueOf(action) + ","
						+ String.valueOf(x) + "," + String.valueOf(y);

				// Only touch-down is sent, as "0,x,y" since ACTION_DOWN is 0. Returning false lets
				// the web view handle the touch as well.
				mWebView.loadUrl("javascript:" + mcallbackInputEvent + "('" + strEvent + "')");
			}
			return false;
		}
	};

	float mConvRatio = 0f;
	float mConvOffsetX = 0f;
	float mConvOffsetY = 0f;

	/**
	 * The contents call YGJSLibrary on the web view's own thread; the events are handled here, on
	 * the activity's thread.
	 */
	private Handler mhandlerContentStatusChanged = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ContentsStatusEvent event = (ContentsStatusEvent)msg.obj;

			MethodParamArray params = null;
			// Parameters come only from a JSONArray. A parse failure leaves params null, and
			// GAME_OVER then passes the event on as it is.
			if (event.getData() instanceof JSONArray) {
				try {
					params = new MethodParamArray((JSONArray)event.getData());
				} catch (Exception ex) {}
			}

			switch (event.getType()) {
			case ContentsStatusEvent.CONTENTS_LOADED:
				// hideLoadingSplash also cancels the load timeout, so a page that reports loaded
				// never reaches the exiting message.
				mContentsLoaded = true;
				hideLoadingSplash();
				onContentsLoaded(event);

				break;
			case ContentsStatusEvent.CONTENTS_FINISHED:
				onContentsFinished(event);

				break;
			case ContentsStatusEvent.FEEDS_SHOW:
				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, true, params);

				break;
			case ContentsStatusEvent.ANDROID_BACK_BUTTON:
				onClickBack();

				break;
			case ContentsStatusEvent.FEEDS_HIDE:
				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, false, params);

				break;
			case ContentsStatusEvent.LEADERBOARD_SHOW:
				onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD, true, params);

				break;
			case ContentsStatusEvent.NEW_USER_FLOW_SHOW:
				onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW, true, params);

				break;
			case ContentsStatusEvent.FEEDBACK_SHOW:
				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK, true, params);

				break;
			case ContentsStatusEvent.SET_INPUT_EVENT_LISTENER:
				setInputEventListener((String)event.getData());

				break;
			case ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
				String callback = (String)event.getData();
				// An empty name clears the callback, and platform events then stop reaching the
				// page.
				mcallbackYGPFEvent = (callback == null || callback.length() == 0) ? null : callback;

				break;
			case ContentsStatusEvent.GAME_OVER:
				// With parameters present, a game over whose "scores" is missing or empty is
				// dropped.
				if (params != null) {
					// scores given as a parameter, as the AIR contents do
					String scores = params.get("scores");
					if (scores != null && scores.length() > 0) {
						ContentsStatusEvent ev = new ContentsStatusEvent(event.getSource(),
								event.getType(), "GAME_OVERED", scores);
						onGameover(ev);
					}
				} else {
					// scores given as they are (YGJSLibrary.gameOvered)
					onGameover(event);
				}

				break;
			default:

				break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Must come before setContentView, which init calls. Calling init first makes
		// requestWindowFeature throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending timeout and exit tasks so they cannot show a dialog on, or finish, a
		// destroyed activity.
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
		mTimeoutHandler.removeCallbacks(exitingApp);

		if (mHttpService != null) {
			// Stops the asset server that getHttpServicePort started.
			mHttpService.stopTask();
			mHttpService = null;
		}
		super.onDestroy();
	}

	/**
	 * Builds the web view as the content view. Subclasses that override it and do not call it
	 * have no web view.
	 */
	protected void init() {
		setLayoutResourceIds();

		mWebView = new YGWebView(this);
		setContentView(mWebView);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered only between onStart and onStop, so platform events reach the page only while
		// the activity is visible.
		YGPlatformEventManager manager = ((YGApplication) getApplication()).getPFEventManager();
		if (manager != null) {
			manager.registerListener(this);
		}
	}

	@Override
	protected void onStop() {
		YGPlatformEventManager manager = ((YGApplication) getApplication()).getPFEventManager();
		if (manager != null) {
			manager.unregisterListener(this);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Screen-on is held only while resumed. onPause clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event is handled here. Repeats from holding the key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onClickBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		TextView tvMsg;
		ProgressDialog progressDialog;

		switch (id) {
		case DLG_PROGRESS_LOAD_GAME:
			dialog = new Dialog(this, R.style.Theme_PopupDialog);
			// The layout must hold R.id.tv_message, or setText below throws.
			dialog.setContentView(mLoadingScreenBG);
			tvMsg = (TextView) dialog.findViewById(R.id.tv_message);
			tvMsg.setText(getResources()
					.getString(R.string.msg_in_progress_load_game));
			break;
		case DLG_PROGRESS_EXITING:
			progressDialog = new ProgressDialog(YGLocalWebActivity.this);
			progressDialog.setMessage(getResources()
					.getString(R.string.msg_in_progress_exiting_app_with_trouble));
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * The loading splash is shown only when mUseLoadingSplash is set; if the contents do not
	 * report loaded in time, the exiting message shows and the activity finishes.
	 */
	private void showLoadingSplash() {
		if (mUseLoadingSplash) {
			try {
				// A failure to show the dialog is ignored, and the timeout is still armed.
				showDialog(DLG_PROGRESS_LOAD_GAME);
			} catch (Exception ex) {}

			// Removing the task first keeps only one timeout pending when contents are loaded
			// again.
			mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
			mTimeoutHandler.postDelayed(timeoutLoadingTask, INTERVAL_FOR_TIMEOUT_LOADING_GAME);
		}
	}

	private void hideLoadingSplash() {
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);

		if (mUseLoadingSplash) {
			try {
				// dismissDialog throws for a dialog that was never shown, and that is ignored.
				dismissDialog(DLG_PROGRESS_LOAD_GAME);
			} catch (Exception ex) {}
		}
	}

	private void onTimeoutLoadingGame() {
		hideLoadingSplash();

		showDialog(DLG_PROGRESS_EXITING);
		// The exiting message stays for INTERVAL_FOR_EXITING_MESSAGE before the activity finishes.
		mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);
	}

	private void onExitGame() {
		try {
			dismissDialog(DLG_PROGRESS_EXITING);
		} catch (Exception ex) {}
		finish();
	}

	protected void setLayoutResourceIds() {}

	/**
	 * Port of the local HTTP service that serves the app's assets; 0 when it could not start.
	 */
	public int getHttpServicePort() {
		// The service is created once and reused by later calls.
		if (mHttpService == null) {
			mHttpService = new YGHttpService(getAssets());
		}

		// wait until the service has bound its port (or has given up)
		while (!mHttpService.isReady() && mHttpService.isAlive()) {
			Thread.yield();
		}

		int port = 0;
		if (mHttpService.isReady()) {
			port = mHttpService.getPort();
		}
		return port;
	}

	protected void onContentsLoaded(ContentsStatusEvent event) {}

	protected void onContentsFinished(ContentsStatusEvent event) {
		finish();
	}

	protected void onGameover(ContentsStatusEvent event) {}
	protected void onShowPlatformScreen(int type, boolean show, Object params) {}
	protected void onClickBack() {}

	/**
	 * Loads the start page of the named contents, as the app data gives it, into the web view.
	 */
	public void loadContents(String contentName) {
		mContentsName = contentName;
		mContentsLoaded = false;

		// Without a web view, only the name is recorded, and no splash or timeout starts.
		if (mWebView == null) {
			return;
		}

		String path = getContentPath(contentName);

		// The splash and its 30 s timeout start before the load. Only CONTENTS_LOADED cancels
		// them.
		showLoadingSplash();
		mWebView.loadUrl(path);
	}

	/**
	 * Path of the start page: '<root>/<start_page>' from the app data; the rows saved for the
	 * installed package ('.save') come first.
	 */
	protected String getContentPath(String contentName) {
		return ((YGApplication)getApplication()).getContentPath(contentName);
	}

	public void setInputEventListener(String listener) {
		if (listener == null || listener.length() == 0) {
			mWebView.setOnTouchListener(null);
			mcallbackInputEvent = null;
		} else {
			// Computed when the page registers, so a later display change is not picked up until
			// it registers again.
			resetConversionParameters();
			mWebView.setOnTouchListener(mlistenerOnTouch);
			mcallbackInputEvent = listener;
		}
	}

	// touches are given in the contents' 800x480 space, as YGAIRAppActivity gives them
	private void resetConversionParameters() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dispY = metrics.heightPixels;
		float dispX = metrics.widthPixels;

		// Wide example: a 1280x720 display gives 1.78 > 1.67, a ratio of 480/720 = 0.667 and an X
		// offset of (1280 - 1200)/2 = 40, so x = 40 maps to 0 and x = 1240 maps to 800. Tall
		// example: 800x600 gives a ratio of 1 and a Y offset of 60.
		if (dispX / dispY > GAME_CONTENTS_X / GAME_CONTENTS_Y) {
			// display is 'wide' ==> black band at left/right
			mConvRatio = GAME_CONTENTS_Y / dispY;
			mConvOffsetX = (dispX - GAME_CONTENTS_X / mConvRatio) / 2;
			mConvOffsetY = 0;
		} else {
			// display is 'tall' ==> black band at up/down
			mConvRatio = GAME_CONTENTS_X / dispX;
			mConvOffsetY = (dispY - GAME_CONTENTS_Y / mConvRatio) / 2;
			mConvOffsetX = 0;
		}
	}

	/** Hands each platform event to the page's callback, when it has set one. */
	@Override
	public void onReceivedEvent(YGPlatformEvent event) {
		if (mcallbackYGPFEvent != null && mWebView != null) {
			// The event type is passed to the page's callback as a quoted string.
			mWebView.loadUrl("javascript:" + mcallbackYGPFEvent + "('" + event.getType() + "')");
		}
	}

	@Override
	public void onContentStatusChanged(ContentsStatusEvent event) {
		// Hands the event to the handler above, on the activity's thread. msg.what carries the
		// event type.
		Message msg = new Message();
		msg.what = event.getType();
		msg.obj = event;
		mhandlerContentStatusChanged.sendMessage(msg);
	}
}
