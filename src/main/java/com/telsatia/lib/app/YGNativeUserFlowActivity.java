/*
 * Shows a native sign-up title screen that logs the player in through Facebook and then registers
 * them with the server. The Facebook button first checks the stored terms-of-service agreement and
 * opens the agreement screen if it is missing. Once the player has agreed, the activity registers
 * itself as auth listener and starts the Facebook login. A successful login sends the access token
 * to the server in an auth request, under a progress dialog. The response is parsed into the user,
 * which is followed by a nickname check. The close button opens a yes/no exit popup.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.telsatia.lib.R;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both to server callbacks and to Facebook login results, and passes server callbacks on
 * to the base class.
 */
public class YGNativeUserFlowActivity extends YGUserFlowActivity implements WSRequest.IWSRequestCallback, YGAuthenticationListener {
	/**
	 * Must differ from Facebook's login request codes, since onActivityResult treats every other
	 * code as a login result.
	 */
	public static final int ACT_USER_AGREEMENT			= 201;
	
	
	private static final int DLG_PROGRESS_REGISTERATION	= 1;
	
	
	/**
	 * The pending server auth request, or null; only its callbacks are handled here.
	 */
	private WSRequest mRegisterRequest = null;
	
	/**
	 * The open exit popup, or null.
	 */
	private Dialog mdlgExit = null;

	
	@Override
	protected void onDestroy() {
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
			mRegisterRequest = null;
		}
		// A Facebook login still pending must not call back into this activity.
		FBSession.getInstance().removeAuthListener(this);

		hideProgressSpinner();
		
		super.onDestroy();
	}
	

	@Override
	protected void init() {
		
		mUseLoadingSplash = true;
		
		String contentsName = null;
		Intent intent = getIntent();
		
		if (intent != null) {
			contentsName = intent.getStringExtra("UserflowName");
		}

		setLayoutResourceIds();
		
		setContentView(R.layout.nuf_title_screen);
		
		// Each button click is logged before it acts.
		ImageButton btnLoginFacebook = (ImageButton)findViewById(R.id.btn_login_facebook);
		btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".facebook.click", "", System.currentTimeMillis());
				getAgreements();
			}
		});
		
		ImageButton btnClose = (ImageButton)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				confirmExit();
			}
		});
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		
		switch (id) {
		case DLG_PROGRESS_REGISTERATION:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.msg_in_progress_registeration));
			dialog.setIndeterminate(true);
			break;
		default:
			dialog = null;
			break;
		}
		
		return (dialog);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// ACT_USER_AGREEMENT is the agreement screen; every other code is handed to the Facebook
		// session as its login result.
		switch (requestCode) {
		case ACT_USER_AGREEMENT:
			// Login starts only on an OK result with AgreementStatus true; a cancel or a refusal
			// leaves the title screen as it is.
			if (Activity.RESULT_OK == resultCode) {
				boolean agreed = data.getBooleanExtra("AgreementStatus", false);
				
				if (agreed) {
					loginFBConnect(this);
				}
			}
			break;
		default:
			// The spinner goes up as soon as a login result returns; the error handler or the
			// server callbacks take it down.
			showProgressSpinner();
			FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}

	
	private void confirmExit() {
		// Only one exit popup at a time; the field is cleared whenever it closes, by a button or
		// the back key.
		if (mdlgExit == null) {
			mdlgExit = new Dialog(this, R.style.PopupDialog);		
			mdlgExit.setContentView(R.layout.nuf_exit_popup);
			mdlgExit.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mdlgExit = null;
				}
			});
				
			ImageButton btnYes = (ImageButton)mdlgExit.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.leave", "", System.currentTimeMillis());
					mdlgExit.dismiss();
					
					finish();
					
					mdlgExit = null;
				}
			});
			
			
			ImageButton btnNo = (ImageButton)mdlgExit.findViewById(R.id.btn_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.cancel", "", System.currentTimeMillis());
					mdlgExit.dismiss();
	
					mdlgExit = null;
				}
			});
			
			
			mdlgExit.show();
			
			YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
		}
	}

	
	private void getAgreements() {
		YGApplication app = (YGApplication)getApplication();
		Preferences pref = app.getPreferences();
		
		// An agreement already stored in preferences skips the agreement screen.
		boolean agreed = pref.isAgreedOnTOS();
		
		if (agreed) {
			loginFBConnect(this);
		} else {
			Intent intent = new Intent(this, UserAgreementActivity.class);
			startActivityForResult(intent, ACT_USER_AGREEMENT);
		}
	}
	
	
	private void loginFBConnect(YGAuthenticationListener listener) {
		// The listener is added before login so the result reaches this activity; the success
		// handler, the error handler and onDestroy remove it again.
		FBSession.getInstance().addAuthListener(listener);
		FBSession.getInstance().login(this);
	}
	
	
	private void onAuthenticated(String userInfo) {
		parseUserInfo(userInfo);
	}
	

	private void showProgressSpinner() {
		// Failures from showing or dismissing are ignored, so hiding a spinner that is not shown
		// has no effect.
		try {
			showDialog(DLG_PROGRESS_REGISTERATION);
		}catch (Exception ex) {}
	}


	private void hideProgressSpinner() {
		try {
			dismissDialog(DLG_PROGRESS_REGISTERATION);
		} catch (Exception ex) {}
	}
	
	
	@Override
	public void loginSucceeded(String accessToken) {
		onSuccessFacebookConnect(accessToken);
	}

	
	@Override
	public void loginFailed(int errorCode, String error) {
		onErrorFacebookConnect(errorCode, error);
	}

	
	private void onSuccessFacebookConnect(String accessToken) {
		// Stops listening first, then replaces any earlier auth request with one that carries the
		// new token.
		FBSession.getInstance().removeAuthListener(this);
		
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
		}

		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		
		mRegisterRequest = requestFactory.createRequestAuthByFB(this, accessToken);
		if (mRegisterRequest != null) {
			// The spinner is shown only when a request was actually created.
			showProgressSpinner();
			
			mRegisterRequest.submit();
		}
	}
	
	
	private void onErrorFacebookConnect(int errorCode, String error) {
		FBSession.getInstance().removeAuthListener(this);
		
		// Every Facebook login error shows the same auth error popup.
		YGErrorDialog dialog = new YGErrorDialog(this);
		dialog.setBackgroundImage(R.drawable.error_popup_bg_auth);
		dialog.show();
		
		hideProgressSpinner();
	}
	
	
	@Override
	public void receivedResponse(WSRequest request) {
		if (request == mRegisterRequest) {
			JSONObject jsonUser = null;

			try {
				// If the result lacks yuser, an empty object is passed on so onAuthenticated
				// still runs.
				JSONObject json = (JSONObject)request.getResult();			
				jsonUser = json.optJSONObject("yuser");
				
				if (jsonUser != null) {
					jsonUser.getString("yoink_token");
				} else {
					jsonUser = new JSONObject ();
				}
			} catch (JSONException je) {}
			
			hideProgressSpinner();
			
			// The user JSON reaches onAuthenticated before the field is cleared and the nickname
			// check runs.
			onAuthenticated(jsonUser.toString());
			mRegisterRequest = null;
			
			checkNickname();
		}

		// The base class receives every response, including those for other requests.
		super.receivedResponse(request);
	}


	@Override
	public void receivedError(WSRequest request) {		
		if (request == mRegisterRequest) {
			request.getResult();
			
			hideProgressSpinner();
			mRegisterRequest = null;
			
			// Only the no-network status shows a popup; other failures just take the spinner down.
			switch (request.getResultStatusCode()) {
			case WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR:
				// cannot connect to the server
				{
					YGErrorDialog dialog = new YGErrorDialog(this);
					dialog.setBackgroundImage(R.drawable.error_popup_bg_connection);
					dialog.show();
				}
				break;
			}
		}

		super.receivedError(request);
	}
	
	
}
