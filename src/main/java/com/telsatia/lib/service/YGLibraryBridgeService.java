package com.telsatia.lib.service;

import android.util.Log;

import com.telsatia.lib.app.YGAIRAppActivity;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.MethodObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loopback socket server through which the AIR content calls the library. Every request is framed
 * the same way as the replies written by YGAIRAppActivity.sendBackDataViaSocket: the four bytes
 * "ygpf", the app id (writeInt) and the JSON of a MethodObject (writeUTF). A connection stays open
 * and is read request after request until the content closes it.
 */
public class YGLibraryBridgeService extends Thread
	{
		private static final String YDEBUGTAG="YBRIDGESERVER";
		private static final boolean YDEBUG=false;
		private static final byte[] FRAME_MARKER = "ygpf".getBytes();
		// read by the activity's busy-wait on another thread
		private volatile boolean mIsReady = false;
		
		private void ylog(String pmsg)
		{
			if (YDEBUG)
			{
				Log.d(YDEBUGTAG, pmsg);
			}
		}
	
		// The activity whose onContentStatusChanged receives the requests of the content.
		private YGAIRAppActivity mActivity;
		private int mAppId=0;
		
		private volatile ServerSocket serversocket=null;
		private ArrayList<Socket> connectionsockets=new ArrayList<Socket>();
		private volatile int mPort=0;

		public int getPort()
		{
			return mPort;
		}
		
		/**
		 * The constructor starts the thread. Callers wait for isReady() before reading getPort().
		 * If the bind fails, the service never becomes ready and the port stays 0.
		 */
		public YGLibraryBridgeService(YGAIRAppActivity activity, int appId)
		{
			mActivity=activity;
			mAppId=appId;
			start();
		}
		public boolean isReady()
		{
			return mIsReady;
		}
		public void run() {
			try {
				ylog("Trying to bind to localhost...");
				// getByName(null) is the loopback address, so only processes on the device can
				// connect. Port 0 lets the system pick a free port, which is read back into mPort.
				InetAddress loopback = InetAddress.getByName(null);
				serversocket = new ServerSocket();
				serversocket.bind(new InetSocketAddress(loopback, 0));
				mPort=serversocket.getLocalPort();
			} catch (Exception e) {
				ylog("Failed to start YGLibraryBridgeService. Fatal Error:"+e.getMessage());
				return;
			}
			ylog("YGLibraryBridgeService is ready on port "+mPort);
			// Set after mPort: both fields are volatile, so a thread that sees ready also sees the
			// port.
			mIsReady = true;
			
			while(true)
			{
				ylog("YGLibraryBridgeService is ready, Waiting for connections...");
				try
				{
					// A local copy, because stopTask may set the field to null between the check
					// and accept().
					ServerSocket server = serversocket;
					if(server==null) break;
					final Socket connectionsocket = server.accept();
					synchronized(connectionsockets)
					{
						connectionsockets.add(connectionsocket);
					}
					// each connection is read on its own thread until it is closed
					Thread connectionThread = new Thread() {
						public void run() {
							connection_handler(connectionsocket);
						}
					};
					connectionThread.start();
				}
				catch (IOException e)
				{
					ylog("Got exception during accepting a connection. Error:"+e.getMessage());
					// stopTask closes the socket, which makes accept() throw. The loop ends only
					// once the field is null; other accept errors are retried.
					if(serversocket==null) break;
				}
			}
		}
		public void stopTask()
		{
			try	
			{
				if(serversocket!=null) serversocket.close();
				
			} catch(IOException e) {}
			serversocket=null;
			synchronized(connectionsockets)
			{
				for(Socket connectionsocket:connectionsockets)
				{
					try	
					{
						connectionsocket.close();
					} catch(IOException e) {}
				}
				connectionsockets.clear();
			}
		}
		private void connection_handler(Socket connectionsocket)
		{
			try {
				DataInputStream input = new DataInputStream(new BufferedInputStream(connectionsocket.getInputStream()));
				DataOutputStream output = new DataOutputStream(connectionsocket.getOutputStream());
				byte[] marker = new byte[FRAME_MARKER.length];
				while(true)
				{
					// read one frame: "ygpf", app id, UTF json
					input.readFully(marker);
					int appId = input.readInt();
					// readUTF reads a two-byte length first, so one request holds at most 65535
					// encoded bytes.
					String json = input.readUTF();
					
					// The whole frame has been read before this check, so skipping it leaves the
					// stream at the start of the next frame.
					if(!Arrays.equals(marker, FRAME_MARKER) || appId!=mAppId)
					{
						ylog("Ignored a frame with a wrong marker or app id:"+appId);
						continue;
					}
					// Requests on one connection are handled one at a time, in the order received.
					request_handler(json, output);
				}
			} catch (EOFException e) {
				ylog("Connection closed by the content.");
			} catch (IOException e) {
				ylog("Got exception during reading a request. Error:"+e.getMessage());
			} finally {
				synchronized(connectionsockets)
				{
					// The list holds only open connections, so stopTask closes exactly those.
					connectionsockets.remove(connectionsocket);
				}
				try	
				{
					connectionsocket.close();
				} catch(IOException e) {}
			}
		}
		private void request_handler(String json, DataOutputStream output)
		{
			ylog("Content requested:"+json);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e) {
				ylog("Invalid request:"+e.getMessage());
				return;
			}
			MethodObject method = new MethodObject(jsonObj);
			String name = method.getName();
			// A request with no name, or with an unknown one, gets no reply.
			if(name==null) return;
			
			Integer type = ContentsStatusEvent.MethodMap.get(name);
			if(type==null)
			{
				ylog("Unknown method:"+name);
				return;
			}
			
			// null when the content sent no params: the activity then takes its no-params branches
			JSONArray params = jsonObj.optJSONArray(MethodObject.PARAMS_KEY);
			
			if(mActivity!=null)
			{
				mActivity.onContentStatusChanged(
						new ContentsStatusEvent(output, type.intValue(), name, params));
			}
		}
}
