package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;

import com.telsatia.lib.ws.response.WSResponseParser;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public class WSRequestDispatcher {
    /**
     * Constants used to define request responses
     */
    public static final int HTTP_STATUS_SUCCESSFUL = 200;
    public static final int HTTP_STATUS_MULTIPLE_CHOICES = 300;
    public static final int HTTP_STATUS_CLIENT_ERROR = 400;
    public static final int HTTP_STATUS_SERVER_ERROR = 500;
    
    /**
     * 600 is a non-standard status. Its body is parsed as a string rather than with the request's
     * parser.
     */
    public static final int HTTP_STATUS_YG_SERVICE_ERROR = 600;
    
    /** 
     * Constants used to define callback interface state changes due to errors 
     * */
    public static final int HTTP_STATUS_APP_NO_NETWORK_ERROR = 1001;
    /**
     * These codes are above every HTTP range, so receivedResponse always treats them as errors.
     */
    public static final int HTTP_STATUS_APP_UNKNOWN_ERROR = 1000;
    
    /**
     * Service error code constant.
     */
    public static final int YG_SERVICE_ERROR = 10000;
    
    /**
     * The {@link Future} of the submitted task, used to attempt to honor
     * cancellation requests.
     */
    private Future<?> mFuture;
    
    /**
     * The {@link WSRequest} request object given to us
     */
    protected WSRequest mRequest;
    
    /**
     * The {@link ExecutorService} thread pool used to handle network connectivity 
     * and to submit the request.
     */
    private ExecutorService mThreadPool;
    
    /**
     * The {@link HttpClient} used to execute the request.
     */
    private HttpClient mHttpClient;

    /**
     * The {@link ConnectivityManager} used to ensure the client connected to an activite network.
     */
    private ConnectivityManager mConnectivityManager;
    
    /**
     * The handler attached to the application's main thread. This is
     * used to call back a given caller to notify them of a response
     */
    private final Handler mMainThreadHandler;
    
    /**
     * Constructs a new client instance 
     * @param httpClient
     * @param connectivityManager
     * @param threadPool
     */
    public WSRequestDispatcher(
            HttpClient httpClient,
            ConnectivityManager connectivityManager,
            ExecutorService threadPool) {
        mHttpClient = httpClient;
        mConnectivityManager = connectivityManager;
        mThreadPool = threadPool;
        // A no-argument Handler binds to the looper of the constructing thread, so the dispatcher
        // must be created on the main thread for callbacks to arrive there.
        mMainThreadHandler = new Handler();
    }
    
    /**
     * Cancel this service task
     */
    public boolean cancel () {
        // Cancelling clears mRequest before the worker finishes. The posted callback then no longer
        // matches mRequest and is dropped, so the request gets no callback.
        boolean result = false;
        if (mRequest == null) {
            result = false;
        } else {
            if (mFuture != null) {
                result = mFuture.cancel(true);
            }
            mRequest = null;
            mFuture = null;
        }
        return result;
    }

    /**
     * Executes the request in the background, and when done, notifies a callback interface. This will NOT
     * block the current thread.
     * @param request The {@link WSRequest} to execute.
     */
    public boolean execute(WSRequest request) {
        boolean result = true;
        // Each dispatcher runs at most one request at a time. A second execute call while the
        // first is pending returns false and is ignored.
        if (mRequest != null) {
            result = false;
        } else {
            mRequest = request;
            mFuture =  mThreadPool.submit(new DispatchWorkerThread(mRequest));
        }
        
        return result;
    }

    /**
     * This starts all the network calls in a worker thread. It does all the heavy work in the background and
     * eventually notifies the caller thread.
     * @param request A {@link WSRequest} to start to do network calls properly.
     */
    protected void doInBackground(WSRequest request) {
            Object content = null;
            int statusCode = 0;
            
            // With no ConnectivityManager, the request is attempted regardless of network state.
            if (mConnectivityManager != null ) {
                NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
                
                if (activeNetInfo == null 
                        || !activeNetInfo.isConnected()) {
                    statusCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
                }
            }
            
           /* The status code wasn't set if there was no active network. The key point
            * to remember is that if there IS NO network (AKA: there's no opening up
            * a socket), there will be NO content. These errors are more for
            * network/HTTP errors and not the kind of errors that come from the
            * server. Callers must protect against NPEs or ClassCastExceptions on
            * the resulting content object.
            */
            if (statusCode == 0) {

                try {
                    /*
                     * Generate the HTTP request and execute 
                     */
                    HttpUriRequest httpRequest = request.toHttpRequest();
                    // If toHttpRequest returned null, execute throws. The Throwable catch maps
                    // that to HTTP_STATUS_APP_UNKNOWN_ERROR.
                    HttpResponse httpResponse = mHttpClient.execute(httpRequest);
    
                    /*
                     * Parse the HTTP response
                     */
                    
                    statusCode = httpResponse.getStatusLine().getStatusCode();

                    /* 
                     * On successful requests, extract the response 
                     * */
                    if (statusCode >= HTTP_STATUS_SUCCESSFUL && statusCode < HTTP_STATUS_MULTIPLE_CHOICES) {
                            /*
                             * Get the stream and response parser
                             */
                            WSResponseParser responseParser = request.getResponseParser();
                            
                            HttpEntity responseBodyEntity = httpResponse.getEntity();
                            
                            if (responseBodyEntity != null) {
                                // The body is buffered fully in memory, so the connection is
                                // released before parsing.
                                responseBodyEntity = new BufferedHttpEntity(responseBodyEntity);
                            }
                            
    
                            
                            if (responseBodyEntity != null) {
                                /*
                                 * Get the content from the response and attempt to parse/set it
                                 */
                                InputStream stream = null;
                            
                                try {
                                    stream = responseBodyEntity.getContent();
                                    // A 2xx response with no entity leaves content null.
                                    content = responseParser.parseContent(stream);
    
                                } finally {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                }
                            }
                    } else if (statusCode == HTTP_STATUS_YG_SERVICE_ERROR) {
                        /* 
                         * In the case we get an error from a service, treat it no differently
                         * than if it were a success, just DON'T force the caller to use the
                         * same parser instance as the one used for success cases.
                         */
                        
                        /*
                         * Get the stream and response parser
                         */
                        WSResponseParser responseParser = new WSResponseStringParser();
                        
                        HttpEntity responseBodyEntity = httpResponse.getEntity();
                        
                        if (responseBodyEntity != null) {
                            responseBodyEntity = new BufferedHttpEntity(responseBodyEntity);
                        }

                        if (responseBodyEntity != null) {
                            /*
                             * Get the content from the response and attempt to parse/set it
                             */
                            InputStream stream = null;
                        
                            try {
                                stream = responseBodyEntity.getContent();
                                content = responseParser.parseContent(stream);

                            } finally {
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                        }
                    } else if (statusCode == HTTP_STATUS_SERVER_ERROR) {
                        /* 
                         * In the case we get an error from a service, treat it no differently
                         * than if it were a success, just DON'T force the caller to use the
                         * same parser instance as the one used for success cases.
                         */
                        
                        /*
                         * Get the stream and response parser
                         */
                        WSResponseParser responseParser = new WSResponseStringParser();
                        
                        HttpEntity responseBodyEntity = httpResponse.getEntity();
                        
                        if (responseBodyEntity != null) {
                            responseBodyEntity = new BufferedHttpEntity(responseBodyEntity);
                        }

                        if (responseBodyEntity != null) {
                            /*
                             * Get the content from the response and attempt to parse/set it
                             */
                            InputStream stream = null;
                        
                            try {
                                stream = responseBodyEntity.getContent();
                                content = responseParser.parseContent(stream);

                            } finally {
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                        }
                    } else if (httpResponse.getEntity() != null) {
                        // Other statuses carry no content, but their body is read to the end so the
                        // connection goes back to the pool.
                        httpResponse.getEntity().consumeContent();
                    }
                } catch (ClientProtocolException e) {
                    statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
                } catch (SocketTimeoutException e) {
                    statusCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
                } catch (IllegalStateException e) {
                    statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
                } catch (IOException e) {
                    statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
                } catch (Throwable t) {
                    statusCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
                }
            } 
            
            // Get it to the main thread via the handler, to signal completion
            mMainThreadHandler.post(new MainThreadCallback(request, statusCode, content));
    }
        
    /**
     * This is called when the {@link WSRequestDispatcher} has finished its job and can signal back the
     * calling object with the results.
     * @param statusCode Like the {@link #HTTP_STATUS_SUCCESSFUL} the status code in this case specifies 
     * whether the result was successful. If not, it would hold some other value. 
     * @param content The parsed response content, or null if there was none.
     */
    protected void onPostExecute(int statusCode, Object content) {
        // MainThreadCallback calls this only for the request still being dispatched, so results of
        // requests that were cancelled meanwhile are dropped.
        if (mRequest != null) {
            mRequest.receivedResponse(statusCode, content);
            mRequest = null;
            mFuture = null;
        }
    }
    
    /**
     * A worker task that runs the request in the background
     */
    private class DispatchWorkerThread implements Runnable {
        /**
         * A {@link WSRequest} that we should properly handle 
         */
        private WSRequest mRequest;

        /**
         * Construct a brand new worker thread
         * @param request A {@link WSRequest} that we should properly handle 
         */
        public DispatchWorkerThread(WSRequest request) {
            mRequest = request;
        }
        
        @Override
        public void run() {
            // Background priority keeps network work from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            doInBackground(mRequest);
        }
    }
    
    /**
     * This class represents the result of a request, and runs in the
     * main GUI thread to allow the result of the {@link DispatchWorkerThread}'s 
     * exection to be written back to the UI.
     */
    private class MainThreadCallback implements Runnable {
        /**
         * The {@link WSRequest} this result belongs to
         */
        private WSRequest mRequest;

        /**
         * The HTTP status code, or one of the HTTP_STATUS_APP_* codes
         */
        private int mStatusCode;
        
        /**
         * The content we'll pass to the get response
         */
        private Object mContent;
        
        /**
         * Construct a new main callback handler
         * 
         * @param request The {@link WSRequest} this result belongs to
         * @param statusCode The HTTP status code, or one of the HTTP_STATUS_APP_* codes
         * @param content The parsed response content
         */
        public MainThreadCallback(WSRequest request, int statusCode, Object content) {
            mRequest = request;
            mStatusCode = statusCode;
            mContent = content;
        }

        @Override
        public void run() {
            if (mRequest == WSRequestDispatcher.this.mRequest) {
                onPostExecute(mStatusCode, mContent);
            }
        }
    }
}
