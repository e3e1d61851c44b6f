/*
 * Streams one URL on an AsyncTask worker thread into a cache file named after the URI's last path
 * segment, then reports back through the handler on the UI thread. A non-2xx HTTP status, an
 * exception or a cancellation leaves no partial file behind.
 */
package com.telsatia.lib.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/**
 * Downloads a file into the application's cache folder in the background. When done, the handler
 * receives DOWNLOAD_SUCCEEDED with the local path as obj, DOWNLOAD_CANCELLED, or DOWNLOAD_FAILED.
 * Only the first URI given to execute is downloaded.
 */
public class YGFileDownloader extends AsyncTask<URI, Integer, String> {
	public static final int DOWNLOAD_SUCCEEDED=0;
	public static final int DOWNLOAD_CANCELLED=1;
	public static final int DOWNLOAD_FAILED=2;
	
	private static final String LOG_TAG="YGFileDownloader";
	private static final String DEFAULT_FILE_NAME="download.tmp";
	private static final int BLOCK_SIZE=8192;
	/**
	 * Timeouts are in milliseconds: 30 s to connect and 60 s between reads.
	 */
	private static final int CONNECT_TIMEOUT=30*1000;
	private static final int READ_TIMEOUT=60*1000;
	
	private Context mContext=null;
	private Handler mHandler=null;
	
	public YGFileDownloader(Context context, Handler handler) {
		mContext=context;
		mHandler=handler;
	}
	
	@Override
	protected String doInBackground(URI... uris) {
		if(uris==null || uris.length==0 || uris[0]==null) {
			return null;
		}
		URI uri=uris[0];
		
		File cacheDir=mContext.getCacheDir();
		// URIs that share a last segment write the same file, e.g. two URIs ending in /app.apk
		// both write cacheDir/app.apk.
		File file=new File(cacheDir, getFileName(uri));
		
		InputStream input=null;
		OutputStream output=null;
		boolean succ=false;
		try {
			URLConnection conn=uri.toURL().openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if(conn instanceof HttpURLConnection) {
				// getResponseCode sends the request, so a 404 or 500 returns here before any
				// output file is opened.
				int status=((HttpURLConnection)conn).getResponseCode();
				if(status<200 || status>=300) {
					Log.e(LOG_TAG, "Download failed with status "+status+": "+uri);
					return null;
				}
			}
			
			input=conn.getInputStream();
			output=new FileOutputStream(file);
			byte[] buffer=new byte[BLOCK_SIZE];
			int numRead;
			while((numRead=input.read(buffer))!=-1) {
				// Cancellation is checked once per block, so a stalled read can delay it by up to
				// READ_TIMEOUT; returning here still runs the finally block, which deletes the
				// partial file.
				if(isCancelled()) {
					return null;
				}
				output.write(buffer, 0, numRead);
			}
			output.flush();
			succ=true;
		} catch(Exception e) {
			Log.e(LOG_TAG, "Download failed: "+uri+" ("+e.getMessage()+")");
		} finally {
			if(input!=null) {
				try {
					input.close();
				} catch(IOException e) {}
			}
			if(output!=null) {
				try {
					output.close();
				} catch(IOException e) {}
			}
			if(!succ) {
				file.delete();
			}
		}
		
		if(!succ) {
			return null;
		}
		
		// the package installer reads the file from another process
		file.setReadable(true, false);
		return file.getAbsolutePath();
	}
	
	@Override
	protected void onPostExecute(String path) {
		// A null path covers both a failed download and missing URIs; after cancel, AsyncTask
		// calls onCancelled instead of this method.
		if(path!=null) {
			sendMessage(DOWNLOAD_SUCCEEDED, path);
		} else {
			sendMessage(DOWNLOAD_FAILED, null);
		}
	}
	
	@Override
	protected void onCancelled() {
		sendMessage(DOWNLOAD_CANCELLED, null);
	}
	
	private void sendMessage(int what, Object obj) {
		if(mHandler!=null) {
			Message msg=new Message();
			msg.what=what;
			msg.obj=obj;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The last segment of the URI path, or a default name when the path has none.
	 */
	private static String getFileName(URI uri) {
		String path=uri.getPath();
		if(path!=null) {
			// For /files/game.zip idx is 6 and the name is game.zip; an empty path or one ending
			// in '/' gives an empty name and so the default.
			int idx=path.lastIndexOf('/');
			String name=path.substring(idx+1);
			if(name.length()>0) {
				return name;
			}
		}
		return DEFAULT_FILE_NAME;
	}
}
