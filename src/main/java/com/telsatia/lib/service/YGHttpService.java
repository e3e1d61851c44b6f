/*
 * Serves files from the app's asset folder through a minimal HTTP/1.0 server bound to the loopback
 * address. Each constructor starts the thread at once; run binds, using a system-chosen port when
 * the port is 0, then sets mIsReady and handles one connection at a time. A GET gets the asset's
 * bytes, a HEAD only the header, any other method a 501, and a missing asset a 404. The loop ends
 * when the path "finish" is requested or when stopTask closes the socket; a failed bind ends the
 * thread before the loop.
 */
package com.telsatia.lib.service;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class YGHttpService extends Thread
	{
		private static final String YDEBUGTAG="YHTTPSERVER";
		private final int BLOCK_SIZE = 1024;
		/**
		 * Reused for every connection, which works because run handles connections one after
		 * another.
		 */
		private byte[] mWorkBuffer = new byte[BLOCK_SIZE];
		private static final boolean YDEBUG=false;
		/**
		 * Volatile, so a thread polling isReady sees the write made by the server thread.
		 */
		private volatile boolean mIsReady = false;
		private InetSocketAddress mServiceAddress;
		
		private void ylog(String pmsg)
		{
			if (YDEBUG)
			{
				Log.d(YDEBUGTAG, pmsg);
			}
		}
	
		// AssetManager is used to access the application's asset folder; its data is
		// served over HTTP by this service.
		private AssetManager mAssetManager;
		
		private ServerSocket serversocket=null;
		private Socket connectionsocket=null;
		private int mPort=0;

		/**
		 * Holds the constructor value until run binds; with port 0 that is 0, so read it only
		 * after isReady returns true.
		 */
		public int getPort()
		{
			return mPort;
		}
		
		public YGHttpService(int listen_port, AssetManager assetManager)
		{
			mPort=listen_port;
			mAssetManager=assetManager;
			start();
		}
		public YGHttpService(AssetManager assetManager)
		{
			mAssetManager=assetManager;
			start();
		}
		public boolean isReady()
		{
			return mIsReady;
		}
		public void run() {
			try {
				ylog("Trying to bind to localhost on port "+mPort+"...");
				// getByName(null) returns the loopback address, so only clients on this device can
				// connect.
				InetAddress loopback = InetAddress.getByName(null);
				if(mPort==0)
				{
					serversocket = new ServerSocket();
					serversocket.bind(new InetSocketAddress(loopback, 0));
				}
				else
				{
					// A backlog of 0 makes ServerSocket use its default queue length.
					serversocket = new ServerSocket(mPort, 0, loopback);
				}
				mPort=serversocket.getLocalPort();
				mServiceAddress = (InetSocketAddress)serversocket.getLocalSocketAddress();
				
				mServiceAddress.getAddress();
			} catch (Exception e) {
				ylog("Failed to start YGHttpService. Fatal Error:"+e.getMessage());
				return;
			}
			ylog("YGHttpService is ready!");
			mIsReady = true;
			// stopTask may null the field from another thread; the loop keeps its own reference
			ServerSocket server = serversocket;
			
			while(true)
			{
				ylog("YGHttpService is ready, Waiting for requests...");
				try
				{
					// Blocks until a client connects; after stopTask closes the socket this
					// throws, and the isClosed check below ends the loop.
					connectionsocket = server.accept();
					BufferedReader input = new BufferedReader (new InputStreamReader (connectionsocket.getInputStream()));
					DataOutputStream output = new DataOutputStream (connectionsocket.getOutputStream());	
					if(http_handler(input, output))
					{
						break;
					}
				}
				catch (IOException e)
				{
					ylog("Got exception during handling the received request. Error:"+e.getMessage());
					// Any other I/O error drops only that connection, and the loop keeps
					// accepting.
					if(server.isClosed()) break;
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
			try	
			{
				if(connectionsocket!=null)  connectionsocket.close();
				
			} catch(IOException e) {}
			connectionsocket=null;
		}
		/**
		 * Returns true only for the "finish" request; every other path, failures included, returns
		 * false so the server keeps running.
		 */
		private boolean http_handler(BufferedReader input, DataOutputStream output){
			int method = 0;
			String path = new String();
			try {
				//Read Client request
				String requestLine = input.readLine();
				requestLine.toUpperCase();
				//Get method from client request
				if (requestLine.startsWith("GET")){
					method = 1;
				}
				if (requestLine.startsWith("HEAD")){
					method = 2;
				}
				// The 501 header is built with an empty path, so its content type is text/html.
				if ( method== 0){
					try{
						output.writeBytes(construct_http_header(501,path));
						output.close();
						return false;
					}catch (Exception e3){ 
						ylog("Got exception in http_handler. Error:"+e3.getMessage());
					}
				}
				// Finds the first two spaces, e.g. "GET /a.png HTTP/1.0" gives start 3 and end 10,
				// so the path is "a.png" with the leading slash dropped.
				int start = 0, end = 0;
				for (int a=0; a<requestLine.length(); a++) {
					if (requestLine.charAt(a)==' ' && start!=0) {
						end=a;
						break;
					}
					if (requestLine.charAt(a)==' ' && start==0){
						start = a;
					}
				}
				//Get requested client file
				path = requestLine.substring(start+2, end);
				
			} catch (Exception e) {
				ylog("errorr"+ e.getMessage());
				
			}
			ylog("Client requested:"+path);
			//a request for 'finish' answers DONE and tells the caller to shut down the server
			if (path.equals("finish"))
			{
				try{
					output.writeBytes(construct_http_header(200,path));
					output.writeBytes("DONE");
					output.close();
				}
				catch (IOException e) {e.printStackTrace();}
				return true;
			}
			try{
				InputStream asset=null;
				//check if the client is requested an absolute path
				if(path.startsWith("/"))
				{
					//load the file data from game's assets too, so nothing outside them is served
					asset = mAssetManager.open(path.replaceFirst("^/+", ""));
				}
				else
				{
					//load the file data from game's assets
					asset = mAssetManager.open(path);
				}
				
				try{
					// Send the header to client
					output.writeBytes(construct_http_header(200,path));
					// Method 1 is GET; a HEAD (2) gets the header only.
					if (method==1){ //read file method
						int numRead;
						int offset=0;
						while( true ){
							// The offset stays 0, so each read refills the buffer from its start.
							numRead=asset.read(mWorkBuffer,offset, BLOCK_SIZE);
							if( numRead==-1) break;
							output.write(mWorkBuffer, 0, numRead);
						} 
					}
					// Closing the output stream also closes the client socket, which ends the
					// response.
					output.close();
					asset.close();
					
				}catch (Exception e){
					ylog("error"+e.getMessage());
					try { asset.close(); output.close(); } catch (IOException e2) {}
				}
			}
			catch(Exception e)
			{
				// The asset was not found. Handle 404 error
				try	{
					// 404 not found
					output.writeBytes(construct_http_header(404,path));
					output.close();
				} catch (Exception e2){}
				ylog("error"+e.getMessage());
			}
			return false;
		}

		/**
		 * Takes the extension from the last dot before any query string, e.g. "img/a.PNG?v=2"
		 * gives "png"; a path with no dot falls back to html.
		 */
		private String construct_http_header(int return_code, String path){
			String s = "HTTP/1.0 ";
			//build the HTTP header
			int extEnd = path.indexOf("?");
			if (extEnd<0) {
				extEnd = path.length();
			}
			int dotIndex = path.lastIndexOf(".", extEnd);
			String ext;
			if (dotIndex<0) {
				ext = "html";
			}
			else {
				ext = path.substring(dotIndex+1, extEnd).toLowerCase();
			}
			// Only these six codes get a reason phrase; the callers here pass 200, 404 and 501.
			switch (return_code){
			case 200:
				s = s + "200 OK";
				break;
			case 400:
				s = s + "400 Bad Request";
				break;
			case 403:
				s = s + "403 Forbidden";
				break;
			case 404:
				s = s + "404 Not Found";
				break;
			case 500:
				s = s + "500 Internal Server Error";
				break;
			case 501:
				s = s + "501 Not Implemented";
				break;
		}
			s = s + "\r\n";
			// Matches the server closing each connection after one response.
			s = s + "Connection: close\r\n";
			s = s + "Server: SimpleHTTPtutorial v0\r\n";
			if (ext.equals("jpg") || ext.equals("jpeg")) {
				s = s + "Content-Type: image/jpeg\r\n";
			}
			else if (ext.equals("gif")) {
				s = s + "Content-Type: image/gif\r\n";
			}
			else if (ext.equals("png")) {
				s = s + "Content-Type: image/png\r\n";
			}
			else if (ext.equals("js")) {
				s = s + "Content-Type: application/x-javascript\r\n";
			}
			else if (ext.equals("swf")) {
				s = s + "Content-Type: application/x-shockwave-flash\r\n";
			}
			else if (ext.equals("mp3")) {
				s = s + "Content-Type: audio/mpeg3\r\n";
			}
			else {
				s = s + "Content-Type: text/html\r\n";
			}
			// The blank line ends the header block; any body bytes follow it.
			s = s + "\r\n";
			return s;
		}	
}
