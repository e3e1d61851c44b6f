package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;
import android.net.Uri;

import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link WSRequest} class provides an abstraction layer over the HTTP details related
 * to submitting a request and receiving a response.
 * The {@link WSRequest} class also provided GET and POST methods for parameter submission.
 */
public class WSRequest {
	
	/**
	 * The "/" URI segment separator.
	 */
	private static final String CHAR_PATH_SEPARATOR = "/";
	
	/**
	 * The "=" key-value pair separator.
	 */
	private static final String CHAR_KEY_VALUE_SEPARATOR = "=";
	
	/**
	 * The "&" parameter separator.
	 */
	private static final String CHAR_PARAM_SEPARATOR = "&";
	
	/**
	 * The secure URI scheme prefix.
	 */
	private static final String SECURE_SCHEMA = "https";
	
	/**
	 * The default URI scheme prefix.
	 */
	private static final String DEFAULT_SCHEMA = "http";
	
	/**
	 * Indicates if SSL should be used.
	 */
	private boolean mIsSecure = true;
	
	/**
	 * The request parameters. This will be null until a parameter has been added.
	 */
	private HashMap<String, String> mParams;
	
	/**
	 * The list of HTTP headers in the request
	 */
	private HashMap<String, String> mHeaders;
	
	/**
	 * The list of HTTP attachments to submit with the request
	 */
	private HashMap<String, File> mAttachments;
	
	/**
	 * The {@link WSResponseParser} parser for the request.
	 */
	protected WSResponseParser mResponseParser;
	
	/**
	 * The {@link IWSRequestCallback} callback used to notify the caller 
	 * of the request outcome.
	 */
	protected IWSRequestCallback mCallback;
	
	/**
	 * The {@link ExecutorService} thread pool used to handle network connectivity 
	 * and to submit the request.
	 */
	protected ExecutorService mThreadPool;
	
	/**
	 * The {@link WSRequestDispatcher} used to handle submit requests.
	 */
	protected WSRequestDispatcher mDispatcher;
	
	/**
	 * The {@link HttpClient} used to execute the request.
	 */
	protected HttpClient mHttpClient;

	/**
	 * The {@link ConnectivityManager} used to ensure the client connected to an 
	 * activite network.
	 */
	protected ConnectivityManager mConnectivityManager;

	/**
	 * This keeps track if it's an idempotent request. Idempotent requests are sent
	 * as a GET with the params in the URL query; others are sent as a POST with
	 * the params in the body.
	 */
	private boolean mIsIdempotent = true;
	
	/**
	 * The result data returned from the web service.
	 */
	private Object mResult;
	
	/**
	 * The result status code returned from the web service.
	 */
	private int mStatusCode;
	
	/**
	 * The request hostname (or name of web service request submits to.)
	 */
	private String mServiceHostname;
	
	/**
	 * A prefix to attact to the request path when a request is built out
	 */
	private String mServicePrefix;
	
	/**
	 * The name of the web service to submit a request to.
	 */
	private String mServiceName;
	
	/**
	 * The name of the method to invoke on the web service.
	 */
	private String mActionName;
	
	/**
	 * Indicates if a full URL was provided by the user that should override default behavior
	 * for building the URL
	 */
	private String mFullUrl;
	
	/**
	 * A callback interface with which to respond to requests.
	 */
	public interface IWSRequestCallback {
		
		/**
		 * This is called when the request is successful and properly handled.
		 * @param request The request object used to submit the request.
		 */
		public void receivedResponse(WSRequest request);
		
		/**
		 * This is called if there was an error processing a request.
		 * @param request The request object used to submit the request.
		 */
		public void receivedError(WSRequest request);
	}
	
	/**
	 * A constructor used to construct a {@link WSRequest} with the given parameters.
	 * @param callback A {@link IWSRequestCallback} notified of the request outcome.
	 * @param responseParser A {@link WSResponseParser} with which to parse a response.
	 * @param httpClient A {@link HttpClient} used to execute the request.
	 * @param connectivityManager A manager to ensure the radios are actually on prior to 
	 *        firing off a network request.
	 * @param threadPool A {@link ExecutorService} thread pool used to handle network 
	 * connectivity and to submit the request.
	 */
	public WSRequest(
			IWSRequestCallback callback, 
			WSResponseParser responseParser, 
			HttpClient httpClient, 
			ConnectivityManager connectivityManager, 
			ExecutorService threadPool) {
		// The connectivity manager is the only optional dependency. When it is null, the
		// dispatcher skips its network check.
		if (callback == null) {
			throw new IllegalArgumentException("The variable 'callback' cannot be null");
		}
		
		if (responseParser == null) {
			throw new IllegalArgumentException("The variable 'responseParser' cannot be null");
		}
		
		if (httpClient == null) {
			throw new IllegalArgumentException("The variable 'httpClient' cannot be null");
		}
		
		if (threadPool == null) {
			throw new IllegalArgumentException("The variable 'threadPool' cannot be null");
		}
		
		mCallback = callback;
		mResponseParser = responseParser;
		mHttpClient = httpClient;
		mConnectivityManager = connectivityManager;
		mThreadPool = threadPool;
		
		// Defaults give the path "/" + service + "/" + action, with an empty host, until the
		// setters are called.
		mServiceHostname = "";
		mServicePrefix = CHAR_PATH_SEPARATOR;
	}
	
	/**
	 * Set the idempotent flag. Prior to that, this defaults to True.
	 * @param isIdempotentIn True if it's an idempotent request, false if not.
	 */
	public void setIsIdempotent(boolean isIdempotentIn) {
		mIsIdempotent = isIdempotentIn;
	}
	
	public void setUseSSL(boolean useSSL) {
		mIsSecure = useSSL;
	}
	
	/**
	 * Sets the service hostname for the outgoing request
	 * @param hostname The hostname to set for the outgoing request
	 */
	public void setServiceHostname(String hostname) {
		if (hostname == null) {
			throw new IllegalArgumentException("The variable 'hostname' cannot be null");
		}
		
		mServiceHostname = hostname;
	}

	/**
	 * Sets the service prefix for the outgoing request
	 * @param prefix The prefix to append to the path on the outgoing request
	 */
	public void setServicePrefix(String prefix) {
		// The result always begins and ends with "/". "api" and "/api/" both become "/api/", and
		// null becomes "/".
		StringBuilder path = new StringBuilder();
		
		if (prefix == null) {
			path.append(CHAR_PATH_SEPARATOR);
		} else {
			if (!prefix.startsWith(CHAR_PATH_SEPARATOR)) {
				path.append(CHAR_PATH_SEPARATOR);
			}
			
			path.append(prefix);
			
			if (!prefix.endsWith(CHAR_PATH_SEPARATOR)) {
				path.append(CHAR_PATH_SEPARATOR);
			}
		}
		
		mServicePrefix = path.toString();
	}

	/**
	 * Sets the service name for the outgoing request
	 * @param service The name of the web service for the outgoing request
	 */
	public void setService(String service) {
		if (service == null) {
			throw new IllegalArgumentException("The variable 'service' cannot be null");
		}
		
		mServiceName = service;
	}
	
	/**
	 * Sets action the web service should perform fro mthe outgoing request
	 * @param action The action to perform on the remote web service
	 */
	public void setAction(String action) {
		if (action == null) {
			throw new IllegalArgumentException("The variable 'action' cannot be null");
		}
		
		mActionName = action;
	}

	/**
	 * Adds a parameter for the outgoing request
	 * @param key The parameter key
	 * @param value The parameter value
	 */
	public void addParam(String key, String value) {
		if (key != null) {
			if (mParams == null) {
				mParams = new HashMap<String, String>();
			}
			
			// A null value is stored as an empty string, so the key is still sent as "key=".
			if (value == null) {
				value = "";
			}
			
			mParams.put(key, value);
		}
	}
	
	/**
	 * Adds every key of a JSON object as a parameter for the outgoing request
	 * @param json The JSON object string holding the parameters
	 */
	public void addParamWithJSON(String json) {
		if (json != null) {

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				return;
			}
			
			Iterator<String> iter = jsonObject.keys();
			if (iter == null) {
				return;
			}
			
			if (mParams == null) {
				mParams = new HashMap<String, String>();				
			}
			
			// Each value is taken via getString, which coerces numbers and booleans to text. A key
			// that already exists is overwritten.
			while (iter.hasNext()) {
				String key = iter.next();
				String value = null;

				try {
					value = jsonObject.getString(key);
				} catch (JSONException e) {
					continue;
				}
				
				if (value == null) {
					continue;
				}
								
				mParams.put(key, value);
			}
		}
	}
	
	/**
	 * Remove the specified parameter from the outgoing request
	 * @param key The parameter key
	 */
	public void removeParam(String key) {
		if (key != null) {
			if (mParams != null) {
				mParams.remove(key);
			}
		}
	}

	/**
	 * Adds a header to the http request
	 * @param key The header key
	 * @param value The header value
	 */
	public void addHeader(String key, String value) {
		if (key != null) {
			if (mHeaders == null) {
				mHeaders = new HashMap<String, String>();
			}
			
			if (value == null) {
				value = "";
			}
			
			mHeaders.put(key, value);
		}
	}


	/**
	 * Convert the {@link WSRequest} to an {@link HttpUriRequest} object to submit.
	 * 
	 * @return An {@link HttpUriRequest} that may be submitted to a web service
	 */
	public HttpUriRequest toHttpRequest() {
		HttpUriRequest result = null;
		
		if (mResponseParser != null) {
			URI uri = getURI();
			
			if (uri != null) {
				// Only GET requests carry the params, and they carry them in the URI query built
				// by getURI. POST requests carry them in the multipart body instead.
				if (mIsIdempotent) {
					result = new HttpGet(uri);
				} else {
					HttpPost request = new HttpPost(uri);
					addParamsToPostRequest(request);
					result = request;	
				}
				
				if (mHeaders != null) {
					Iterator<Map.Entry<String, String>> iter = mHeaders.entrySet().iterator();
					
					if (iter != null) {
						while (iter.hasNext()) {
							Map.Entry<String, String> entry = iter.next();
							result.addHeader(entry.getKey(), entry.getValue());
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Sets the full url to submit to. If set, this will override the 
	 * service path in the request.
	 * @param fullUrl Full URL to submit to
	 */
	public void setFullUrl(String fullUrl) {
		this.mFullUrl = fullUrl;
	}
	
	/**
	 * Returns the path for this url request
	 * 
	 * @return A string containing the path for this url request
	 */
	public String getPath() {
		// If setService or setAction was never called, "null" appears literally in the path, for
		// example "/null/null".
		return mServicePrefix + mServiceName + CHAR_PATH_SEPARATOR + mActionName;
	}
	
	/**
	 * Returns the {@link URI} for this {@link WSRequest}. This should be
	 * valid pre-HTTP request.
	 * 
	 * @return A {@link URI} for this {@link WSRequest}
	 */
	public URI getURI() {
		String path = getPath();
		URI uri = null;
		
		// path is never null here, so this condition always holds. A full URL takes precedence and
		// ignores the host, prefix, scheme and params.
		if (path != null || mFullUrl != null) {
			try {
				if (mFullUrl != null) {
					// An unparsable full URL makes getURI return null, and toHttpRequest then
					// returns null.
					uri = new URI(mFullUrl);					
				} else {
					String schema = mIsSecure ? SECURE_SCHEMA : DEFAULT_SCHEMA;
					String query = null;
					if (mIsIdempotent) {
						query = getQuery();
					}
					// The multi-argument URI constructor quotes illegal characters in the path. The
					// query, whose values getQuery has already encoded, is appended as it is.
					uri = new URI(schema, mServiceHostname, path, null, null);
					if (query != null) {
						uri = new URI(uri + "?" + query);
					}
				}
			} catch (URISyntaxException e) {
			}
		}
				
		return uri;
	}
	
	/**
	 * Returns the URI fragment of the query
	 * 
	 * @return A URI fragment containing the query parameters
	 */
	public String getQuery() {
		String result = null;
		// Parameter order follows HashMap iteration and is not stable. {a=1, b=2} yields something
		// like "a=1&b=2". Values are percent-encoded, so "&" or "=" in a value stays in that value.
		if (mParams != null && mParams.size() > 0) {
			StringBuilder builder = new StringBuilder();
			Iterator<Map.Entry<String, String>> iter = mParams.entrySet().iterator();
			if (iter != null) {
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					builder.append(entry.getKey());
					builder.append(CHAR_KEY_VALUE_SEPARATOR);
					builder.append(Uri.encode(entry.getValue()));
					builder.append(CHAR_PARAM_SEPARATOR);
				}
				
				// This drops the trailing "&" added after the last pair. The method returns null,
				// not "", when there are no params.
				builder.deleteCharAt(builder.length() - 1);
				result = builder.toString();
			}
		}
		
		return result;
	}
	

	/**
	 * Adds the request parameters to a post request
	 * 
	 * @param request An {@link HttpPost} that will have all the parameters
	 * for the {@link WSRequest} as post parameters.
	 */
	public void addParamsToPostRequest(HttpPost request) {
		if (request != null) {
			MultipartEntity entity = new MultipartEntity();
			
			if (mParams != null && mParams.size() > 0) {
				Iterator<Map.Entry<String, String>> iter = mParams.entrySet().iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						try {
							// A parameter whose value cannot be encoded is silently omitted.
							entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
			}
			
			if (mAttachments != null && mAttachments.size() > 0) {
				Iterator<Map.Entry<String, File>> iter = mAttachments.entrySet().iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						Map.Entry<String, File> entry = iter.next();
						entity.addPart(entry.getKey(), new FileBody(entry.getValue()));
					}
				}
			}
				
			request.setEntity(entity);
		}
	}
	
	/**
	 * Adds a file to the request
	 * @param path The file path to add to the request
	 */
	public void addAttachment(String path) {
		if (path != null) {
			File attachment = new File(path);
			
			if (attachment.exists()) {
				String filename = attachment.getName();
				
				if (mAttachments == null) {
					mAttachments = new HashMap<String, File>();
				}
				
				// Attachments are keyed by file name, so two paths that share a name keep only the
				// last one added. A path to a file that does not exist is ignored.
				mAttachments.put(filename, attachment);
			}
		}
	}
	
	/**
	 * Submit the {@link WSRequest} to a web service. This method is non-blocking
	 * and will submit the request in the background, using a {@link WSRequestDispatcher}. 
	 * When the request response is received, {@link #receivedResponse(int, Object)} 
	 * will be called in lieu of submit returning a result.
	 */
	public void submit() {
		// While a dispatch is outstanding, further submit calls do nothing. The dispatcher is
		// cleared by cancel or when a response arrives.
		if (mDispatcher == null) {
			mDispatcher = new WSRequestDispatcher(mHttpClient, mConnectivityManager, mThreadPool);
			mDispatcher.execute(this);
		}
	}
	
	/**
	 * Cancels the request if submitting, this will have no effect if there
	 * is no outstanding request.
	 */
	public void cancel() {
		if (mDispatcher != null) {
			mDispatcher.cancel();
			mDispatcher = null;
		}
	}
	
	/**
	 * This is invoked after a request has processed and the response has been parsed. If
	 * the status code is in the 200-399 range, the callback's success method is invoked;
	 * otherwise its error method is invoked.
	 *  
	 * @param statusCode The status code of the request
	 * @param content The response data from the web service
	 */
	public void receivedResponse(int statusCode, Object content) {
		mStatusCode = statusCode;
		mResult = content;
		
		// 3xx counts as success here, whereas the dispatcher parses bodies only for 2xx. The
		// app-side codes 1000 and 1001, and 0, go to receivedError.
		if (statusCode >= WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL
				&& statusCode < WSRequestDispatcher.HTTP_STATUS_CLIENT_ERROR) {
			mCallback.receivedResponse(this);
		} else {
			mCallback.receivedError(this);
		}
		
		// Clearing the dispatcher lets the same request be submitted again.
		mDispatcher = null;
	}
	
	public int getResultStatusCode() {
		return mStatusCode;
	}
	
	public Object getResult() {
		return mResult;
	}
	
	/**
	 * @return The {@link WSResponseParser} currently attached to this request.
	 */
	public WSResponseParser getResponseParser() {
		return mResponseParser;
	}
}
