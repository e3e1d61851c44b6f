/*
 * Hosts an AIR game and links it to the platform library through a local bridge service. On
 * creation it builds the bridge with the app id, waits until the bridge is ready, and publishes
 * the bridge port as app state and in the private file yg_app; onDestroy stops the bridge and
 * deletes that file. Requests from the content arrive through onContentStatusChanged, are passed
 * to a Handler and routed by type to overridable hooks. Replies go back on the DataOutputStream
 * that each event carries as its source. Platform events received between onStart and onStop are
 * sent on the stream registered by SET_YGPF_EVENT_LISTENER, and touches can be forwarded to the
 * web view in an 800x480 space.
 */
package com.telsatia.lib.app;

import air.airapp.AppEntry;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGLibraryBridgeService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGAIRAppActivity extends AppEntry
        implements YGPlatformEventListener,ContentsStatusListener {

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final static int DLG_PROGRESS_LOAD_GAME    = 1;    
	private final static int DLG_PROGRESS_EXITING      = 2;

	/**
	 * Logical size of the game content; resetConversionParameters converts touch coordinates into
	 * this space.
	 */
	private final static float GAME_CONTENTS_X      = 800f;
	private final static float GAME_CONTENTS_Y      = 480f;
		    
    protected YGWebView mContentsView           = null;
    protected String mContentsName              = null;
    /**
     * Layout for the loading dialog; subclasses may replace it in setLayoutResourceIds, and it
     * must contain a TextView with id tv_message.
     */
    protected int mLoadingScreenBG              = R.layout.splash_screen;
    
    /**
     * Stays 0 until init reads it from the application; it is written into every reply frame.
     */
    private int mAppId                          = 0;

    private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30 * 1000; // 30 seconds
    private static long INTERVAL_FOR_EXITING_MESSAGE      = 3 * 500;   // 1.5 seconds

    private YGLibraryBridgeService mAPIBridgeService = null;
    private Handler mTimeoutHandler = new Handler();
    /**
     * Exit chain: timeoutLoadingTask shows the exiting dialog, and exitingApp runs
     * INTERVAL_FOR_EXITING_MESSAGE later to dismiss it and finish.
     */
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

    
    /**
     * Name of the JavaScript function that receives touch-down events; null while forwarding is
     * off.
     */
    private String mcallbackInputEvent = null;
    private View.OnTouchListener mlistenerOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Removes the letterbox offset, then scales screen pixels into the 800x480 space.
                // On a 1280x720 display the X offset is 40 and the ratio 2/3, so a touch at (640,
                // 360) becomes (400, 240), the centre of the content.
                float x = (event.getX() - mConvOffsetX) * mConvRatio;
                float y = (event.getY() - mConvOffsetY) * mConvRatio;

                // ACTION_DOWN is 0, so the string reads like 0,400.0,240.0.
                String strEvent = String.valueOf(action)+","
                                +String.valueOf(x)+","+String.valueOf(y);

                // Calls the registered page function with the event string as its only argument.
                String url =  "javascript:"+mcallbackInputEvent+"('"+strEvent+"')";

                mContentsView.loadUrl(url);
            }
            // Returning false leaves the event unconsumed, so the web view still handles the touch
            // itself.
            return false;
        }
    };
    
    /**
     * Conversion factor and letterbox offsets; all three are 0 until resetConversionParameters
     * runs when a listener is set.
     */
    float mConvRatio = 0f;
    float mConvOffsetX = 0f;;
    float mConvOffsetY = 0f;
    
    /**
     * Stream of the content connection that asked for platform events; while it is null, events
     * are dropped.
     */
    private DataOutputStream mwriterYGPFEvent = null;
    
    /**
     * A Handler built with no looper binds to the thread that constructed the activity, so the
     * hooks and socket writes below run there, not on the thread that raised the event.
     */
    private Handler mhandlerContentStatusChanged = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            ContentsStatusEvent event = (ContentsStatusEvent)msg.obj;
            // The event source is the stream that replies must be written to.
            DataOutputStream writer = (DataOutputStream)event.getSource();
            
            MethodParamArray params = null;
            try {
                // A parse failure leaves params null. The cases that use params check for null,
                // while the get, set and registered hooks parse the data themselves.
                params = new MethodParamArray((JSONArray)event.getData());
            } catch (Exception ex) {}
            
            switch (event.getType()) {
            case ContentsStatusEvent.CONTENTS_LOADED:
                onContentsLoaded(event);
                
                break;
            case ContentsStatusEvent.CONTENTS_FINISHED:
                onContentsFinished(event);
                
                break;
            case ContentsStatusEvent.GET_APP_DATA:
                onGetAppData(event);
                
                break;
            case ContentsStatusEvent.SET_APP_DATA:
                onSetAppData(event);
                
                break;
            case ContentsStatusEvent.IS_REGISTERED:
                onIsRegisteredPlayer(event);

                break;
            case ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
            	// An empty callbackName turns event forwarding off, a missing one leaves the
            	// current setting unchanged, and any other name registers this request's stream.
            	if(params!= null)
            	{
	            	String callback = params.get("callbackName");	
                	if(callback!= null)
                	{
                		if(callback.length()==0)
                			setYGPlatformEventListener(null);
                		else
                			setYGPlatformEventListener(writer);
                	}
            	}

                break;
                
            case ContentsStatusEvent.FEEDS_SHOW:
                onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS,
                                                    true,params);

                break;
            case ContentsStatusEvent.ANDROID_BACK_BUTTON:
                onClickBack();
                
                break;
            case ContentsStatusEvent.FEEDS_HIDE:
                
                onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS,
                                                    false,params);
                break;
            case ContentsStatusEvent.LEADERBOARD_SHOW:
                onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD,
                                                    true,params);
                
                break;
            case ContentsStatusEvent.NEW_USER_FLOW_SHOW:
                onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW,
                                                    true,params);
                
                break;
            case ContentsStatusEvent.FEEDBACK_SHOW:
                onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK,
                                                    true,params);
                
                break;
            case ContentsStatusEvent.GAME_OVER:
            	if(params!= null)
            	{
	            	String scores = params.get("scores");
	            	// Only non-empty scores reach onGameover, wrapped in a new event with the same
	            	// source and type that carries GAME_OVERED and the scores.
	            	if(scores!=null && scores.length()>0)
	            	{
	            		ContentsStatusEvent ev = new ContentsStatusEvent(event.getSource(),
	            						event.getType(),"GAME_OVERED",scores);
	            		onGameover(ev);
	            	}
            	}
            	
                break;
            case ContentsStatusEvent.POST_ON_FACEBOOK:
                onPostOnFacebook(event);
                
                break;
            case ContentsStatusEvent.ADD_LOG:
            	if(params!= null)
            	{
	            	String tag = params.get("tag");
	            	// A log entry needs a tag; its value may be null, and the entry is stamped
	            	// with the current time.
	            	if(tag!=null)
	            	{
		            	String value = params.get("value");
		            	YGLogManager.getInstance().addLog(tag, value, System.currentTimeMillis());
	            	}
            	}
                break;
            // Unknown event types are ignored.
            default:
                
                break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 
        // The window is set up before super.onCreate, because requestWindowFeature must be called
        // before any content is added to the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // init runs before super.onCreate, so the bridge exists and its port is published before
        // the base class's onCreate runs.
        init();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        // The port file is deleted only when a bridge was created, so no stale port outlives the
        // service.
        if (mAPIBridgeService != null) {
            mAPIBridgeService.stopTask();
            mAPIBridgeService = null;
            deleteFile("yg_app");
        }
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Platform events are received only while the activity is started; this registration pairs
        // with the unregistration in onStop.
        YGApplication app = (YGApplication) getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if (manager != null) {
            manager.registerListener(this);
        }      
    }
    
    @Override
    public void onStop() {
        YGApplication app = (YGApplication) getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if (manager != null) {
            manager.unregisterListener(this);
        }
        
        super.onStop();
    }
    
    private void init() {
        // Runs first so a subclass can swap layout ids before any dialog is built.
        setLayoutResourceIds();
        
        YGApplication app = (YGApplication)getApplication();
        // The app id must be read before the bridge is built, because the bridge receives mAppId
        // when it is constructed.
        mAppId = app.getAppId();

        getAPIBridgeService();
        // Does not return until the bridge reports ready.
        int port = getAPIBridgePort();
        try {
            savePortNumber(port);
        } catch (IOException ioEx) {
            // A failed write is only logged; the port already set as app state is kept.
            Log.e("YGAIRAppActivity", "Fail to write the port number to files.");
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Keep-screen-on is added again on resume because onPause clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mContentsView!=null)
        	mContentsView.onResumeView();
    }

    @Override
    public void onPause() {
    	if(mContentsView!=null)
    		mContentsView.onPauseView();
    	
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Builds dialogs on first request from showDialog; unknown ids yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        TextView tvMsg;
        ProgressDialog progressDialog;
        
        switch (id) {
        case DLG_PROGRESS_LOAD_GAME:
            dialog = new Dialog(this, R.style.Theme_PopupDialog);
            dialog.setContentView(mLoadingScreenBG);
            tvMsg = (TextView) dialog.findViewById(R.id.tv_message);
            tvMsg.setText(getResources()
                    .getString(R.string.msg_in_progress_load_game));
            break;
        case DLG_PROGRESS_EXITING:
            progressDialog = new ProgressDialog(YGAIRAppActivity.this);
            progressDialog.setMessage(getResources()
                    .getString(R.string.msg_in_progress_exiting_app_with_trouble)
                    );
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
     * First step of the exit path: the notice stays up for INTERVAL_FOR_EXITING_MESSAGE, then
     * onExitGame closes it and finishes.
     */
    private void onTimeoutLoadingGame() {
        
        showDialog(DLG_PROGRESS_EXITING);
        mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);
    }
    
    private void onExitGame() {
        dismissDialog(DLG_PROGRESS_EXITING);
        finish();
    }
    
    protected void setLayoutResourceIds() {}

    /**
     * Creates the bridge once and returns the same instance on later calls.
     */
    private final YGLibraryBridgeService getAPIBridgeService() {
        if (mAPIBridgeService == null) {
            
            mAPIBridgeService = new YGLibraryBridgeService(this, mAppId);
        }
        return mAPIBridgeService;
    }
    
    /**
     * Returns 0 only if no bridge exists; otherwise it does not return until isReady() reports
     * true.
     */
    public int getAPIBridgePort() {
        if (mAPIBridgeService == null) {
            getAPIBridgeService();
        }
        
        int port = 0;
        if (mAPIBridgeService != null) {
            // busy-wait until the bridge service has bound its port
            while (!mAPIBridgeService.isReady()) {;;}
            port = mAPIBridgeService.getPort();
            
        }
        return port;
    }
    
    /**
     * Publishes the port in two places: as the app state air.bridge.port, which the content can
     * read through GET_APP_DATA, and as plain decimal text in the private file yg_app. For
     * example, port 50123 is written as the five characters 50123 with no newline.
     */
    private void savePortNumber(int port) throws IOException {
        YGApplication app = (YGApplication) getApplication();
        app.setAppState("air.bridge.port", String.valueOf(port));
        
        FileOutputStream fos = null;
        BufferedWriter br = null;
        try {
            fos = openFileOutput("yg_app", MODE_PRIVATE);
            br = new BufferedWriter(new OutputStreamWriter(fos));
            br.write(String.valueOf(port));
            br.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (br != null) {
                br.close();
            }
        }
    }

    protected void onContentsLoaded(ContentsStatusEvent event) {}
    
    /**
     * By default the activity closes when the content finishes; subclasses may override this.
     */
    protected void onContentsFinished(ContentsStatusEvent event) {
    	finish();
    }
    
    protected void onContentsFullscreenModeChanged(boolean fullscreened) {}
    
    /**
     * Replies only when a key is given, and a missing state value is sent as an empty string. For
     * example, key air.bridge.port with 50123 stored answers {"return_data":"50123"}.
     */
    protected void onGetAppData(ContentsStatusEvent event) {
        DataOutputStream writer = (DataOutputStream)event.getSource();
        MethodParamArray params = new MethodParamArray((JSONArray)event.getData()); 
        String key = params.get("key");
        if (key != null) {
            YGApplication app = (YGApplication)getApplicationContext();
            String value = app.getAppState(key);
            if (value == null) {
                value = "";
            }
        
            // return data as JSON object
            String data = "{}";
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("return_data", value);
                data = jsonData.toString();
            } catch (JSONException jsonEx) {
                // just ignore this error
            }
            sendBackDataViaSocket(writer, data);
        }
    }
    
    /**
     * Stores the pair only when both key and value are present. No reply is sent in either case.
     */
    protected void onSetAppData(ContentsStatusEvent event) {
    	
        MethodParamArray params = new MethodParamArray((JSONArray)event.getData()); 
        String key = params.get("key");
        String value = params.get("value");
        if (key != null && value != null) {
            YGApplication app = (YGApplication)getApplicationContext();
            app.setAppState(key, value);
        }
    }
    
    protected void onIsRegisteredPlayer(ContentsStatusEvent event) {
            
        YGApplication app = (YGApplication)getApplicationContext();
        // Any positive result from isRegisteredPlayer counts as registered; the reply is
        // {"return_data":"true"} or the same with "false".
        Boolean bRegistered = (app.isRegisteredPlayer()>0)?true:false;
        String data = "{}";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("return_data", bRegistered.toString());
            data = jsonData.toString();
        } catch (JSONException jsonEx) {
            // just ignore this error
        }
        DataOutputStream writer = (DataOutputStream)event.getSource();
        sendBackDataViaSocket(writer, data);
    }
    
    

    /**
     * Empty hooks for subclasses; the base activity does nothing for these requests.
     */
    protected void onGameover(ContentsStatusEvent event) {}
    protected void onPostOnFacebook(ContentsStatusEvent event) {}
    protected void onShowPlatformScreen(int type, boolean show, Object params) {}
    protected void onClickBack() {}

    public void loadContents(String contentName) {
        
    }
    
    public final String getContentsName() { 
        return mContentsName; 
    }
    
    /**
     * Frames each reply as the four ASCII bytes ygpf, then the app id as a 4-byte big-endian int,
     * then the JSON via writeUTF. writeUTF adds a 2-byte length prefix, which limits the payload
     * to 65535 encoded bytes. Write errors are swallowed, so the content then gets no reply.
     */
    protected void sendBackDataViaSocket(DataOutputStream writer, String data) {
        if (writer == null || data == null) {
            return;
        }
        
        try {
            writer.write("ygpf".getBytes());            
            writer.writeInt(mAppId);
            writer.writeUTF(data);
            writer.flush();
        } catch (IOException e) {
        }        
    }

    /**
     * Null or empty turns forwarding off. mContentsView is used directly, so a content view must
     * be assigned first. The conversion is recalculated each time forwarding is turned on, so it
     * picks up the current display size.
     */
    public void setInputEventListener(String listener) {
        if (listener == null || listener.length() == 0) {
            mContentsView.setOnTouchListener(null);
            mcallbackInputEvent = null;
        } else {
            resetConversionParameters();
            mContentsView.setOnTouchListener(mlistenerOnTouch);
            mcallbackInputEvent = listener;
        }
    }

    private void resetConversionParameters() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dispY = metrics.heightPixels;
        float dispX = metrics.widthPixels;

        // Example: 1280x720 has a ratio of 1.78 against 1.67 for 800x480, so the wide branch gives
        // a ratio of 480/720 = 0.667 and an X offset of (1280 - 1200) / 2 = 40. A 1024x768 display
        // is tall, giving a ratio of 800/1024 = 0.78125 and a Y offset of (768 - 614.4) / 2 =
        // 76.8.
        float dispRat = dispX / dispY;
        float mediaRat = GAME_CONTENTS_X / GAME_CONTENTS_Y;

        if (dispRat > mediaRat) {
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

    /**
     * Null turns forwarding off; a later registration replaces the stored stream.
     */
    public void setYGPlatformEventListener(DataOutputStream writer) {
        mwriterYGPFEvent = writer;
    }
    
    /**
     * Uses the same frame as sendBackDataViaSocket, with the event id as a decimal string, for
     * example {"return_data":"3"}. Nothing is sent while no stream is registered.
     */
    public void raiseYGPlatformEvent(int eventId) {
        if (mwriterYGPFEvent != null) {
            
            String data = "{}";
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("return_data", String.valueOf(eventId));
                data = jsonData.toString();
            } catch (JSONException jsonEx) {
                // just ignore this error
            }
            try {
                mwriterYGPFEvent.write("ygpf".getBytes());            
                mwriterYGPFEvent.writeInt(mAppId);
                mwriterYGPFEvent.writeUTF(data);
                
                mwriterYGPFEvent.flush();
            } catch (IOException e) {
            }
        }
    }
    
    protected String getContentPath(String contentName) {
        return ((YGApplication)getApplication()).getContentPath(contentName);
    }

	@Override
	public void onReceivedEvent(YGPlatformEvent event) {
        // The event type is sent as the event id without change.
        int eventType = event.getType();
        raiseYGPlatformEvent(eventType);                        
	}
	
	@Override
	public void onContentStatusChanged(ContentsStatusEvent event) {
		// Only queues the event; handling happens on the Handler's thread, so this can be called
		// from the connection's thread.
		Message msg = new Message();
		msg.what = event.getType();
		msg.obj = event;
		mhandlerContentStatusChanged.sendMessage(msg);		
	}
		
	}
