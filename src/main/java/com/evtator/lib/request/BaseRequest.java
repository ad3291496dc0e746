/*
 * Runs one HTTP GET or POST over HttpURLConnection, with subclass hooks for the URL, method,
 * parameters, headers, body, timeout and retry policy. makeRequest() loops over attempts. On each
 * one, onPrepareRequest() arms a timeout on a shared background thread and opens the connection,
 * and executeRequest() connects, takes the body or error stream, cancels the timer and reads the
 * headers. The fields of each attempt are copied into a BaseResponse. The timeout runnable and the
 * request thread share mIsTimeout and mUrlConnection under a lock on this instance. An instance
 * can make only one request.
 */
package com.evtator.lib.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evtator.utils.KimiDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base network request class
 *  
 */
public abstract class BaseRequest {
    
    private static final String TAG = "BaseRequest";
    /**
     * Set when makeRequest() starts. It guards against a second call and lets getFinalUrl() run.
     */
    private boolean mRequestIsMade;
    private boolean mIsTimeout;
    private String mUrl;
    private int mResponseCode;
    private InputStream mResponseStream;
    private long mContentLength;
    private String mContentType;
    /**
     * 30 seconds, in milliseconds.
     */
    private static final long TIMEOUT_DEFAULT = 30 * 1000;  
    private HttpURLConnection mUrlConnection;
    private Map<String, List<String>> mResponseHeaders;
    /**
     * Runs on the timer thread when the timeout expires. It disconnects the current connection so
     * the attempt stops waiting, and it marks the response as timed out.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BaseRequest.this) {
                mIsTimeout = true;
                if (mUrlConnection != null) {
                    mUrlConnection.disconnect();
                }
            }
        }
    };
    
	/**
	 * Static, so the single "request_thread" started at class load serves the timers of every
	 * request.
	 */
	private static Handler sTimeoutHandler;
    static {
        HandlerThread ht = new HandlerThread("request_thread");
        ht.start();
        sTimeoutHandler = new Handler(ht.getLooper());
    }
   /**
     * make the network request immediately.
     *
     * Warning: do not call it in main thread. It will block the UI.
     *
     * @return http response
     */
    public BaseResponse makeRequest() {
        if (mRequestIsMade) {
            throw new IllegalStateException("Request can only be made once.");
        }
        
        mRequestIsMade = true;
        int retryCount = 0;
        BaseResponse br;
        boolean isException; 
        RetryInterface retryInterface = getRetryInterface();
        if (retryInterface != null) {
        	// retryTimes() counts extra attempts after the first, and a negative value is clamped
        	// to 0. Without a retry interface the count stays 0, there is one attempt, and
        	// needRetry() is never asked.
        	retryCount = retryInterface.retryTimes();
        	if (retryCount < 0)
        		retryCount = 0;
        }
        KimiDebug.startTimer();
        do {
          KimiDebug.printRunTime("retryCount="+retryCount);
          isException = false;
          Exception exception = null;
          // Reset on every attempt, so a timeout or a response of one attempt does not show in the
          // next one.
          mIsTimeout = false;
          mResponseCode = 0;
          mResponseStream = null;
          mResponseHeaders = null;
          mContentLength = 0;
          mContentType = null;
          try {
              onPrepareRequest();
              executeRequest();
          } catch (Exception e) {
              if (RequestConfiguration.DEBUG_VERSION) {
                  e.printStackTrace();
              }
              isException = true;
              exception = e;
              // A failure before the response leaves the timer set, and it would cut the next
              // attempt short.
              sTimeoutHandler.removeCallbacks(mTimeoutRunnable);
          }
        
          // A new response is built for each attempt, and only the last one is returned.
          br = new BaseResponse();
          br.isTimeout = mIsTimeout;
          br.mResponseCode = mResponseCode;
          br.mResponseStream = mResponseStream;
          br.isException = isException;
          br.contentLength = mContentLength;
          br.contentType = mContentType;
          br.exception = exception;          
          br.mUrl = mUrl;
          br.mResponseHeaders = mResponseHeaders;
          if (retryInterface != null) {
        	  // needRetry() returning false ends the loop early with this attempt's response.
        	  if (!retryInterface.needRetry(br)) {
        		  break;
        	  }
        	  // The connection of an attempt that another one replaces is closed.
        	  if (retryCount > 0 && mUrlConnection != null) {
        		  mUrlConnection.disconnect();
        	  }
          }
        } while(--retryCount >= 0);
        return br;
    }
    
    protected long getTimeout() {
        return TIMEOUT_DEFAULT;
    }
    
    protected abstract String getMethod();
    
    protected abstract String getPath();
    
    /**
     * Adds "?" or "&" depending on whether the URL already has a query. For example, "/a?x=1" with
     * {b: "c d"} becomes "/a?x=1&b=c+d". A null value gives "b=". Keys follow HashMap iteration
     * order, not insertion order.
     */
    private void appendGetParams(StringBuilder urlBuilder,
            HashMap<String, ?> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        // url already has a query string or not.
        if (urlBuilder.indexOf("?") == -1) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }
        Set<String> keySet = params.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        String encoder = getDefaultEncoder();
        try {
            for (int i = 0; i < keys.length; i++) {
                Object value = params.get(keys[i]);
                urlBuilder.append(URLEncoder.encode(keys[i], encoder));
                urlBuilder.append("=");
                urlBuilder
                        .append(value != null ? URLEncoder.encode(value.toString(), encoder)
                                : "");
                if (i != keys.length - 1) {
                    urlBuilder.append("&");
                }
            }
            
            
        } catch (UnsupportedEncodingException e) {
            
        }
    }
    
    protected String getMIMEType() {
        return null;
    }
    
    protected byte[] getUploadData() {
        return null;
    }
 
    protected HashMap<String, Object> getData() {
        return null;
    }
    

    
    /**
     * Charset used to URL-encode parameter keys and values.
     */
    protected String getDefaultEncoder() {
        return "UTF-8";
    }
    
    /**
     * Writes the POST body; override it to send data.
     *
     * @param conn
     * @param data
     * @throws IOException
     */
    protected void onWritePostData(HttpURLConnection conn,
            HashMap<String, ?> data) throws IOException {
    }
    
    /**
     * @param conn before connection
     * if you need it, override it and set header property here.
     * HTTPS connections keep the platform's default certificate and
     * hostname checks.
     *
     */
    protected void onBeforeConnect(HttpURLConnection conn) {
    }
    

    
    /**
     * The timer is armed first, so it also covers opening the connection and writing the POST
     * body, and a timeout of 0 or less arms no timer. The method name is compared without regard
     * to case. Any other method throws, and makeRequest() records that like any other failure.
     */
    private void onPrepareRequest() throws IOException {   
        long timeout = getTimeout();
        if (timeout > 0) {
            sTimeoutHandler.postDelayed(mTimeoutRunnable, timeout);
        }
        
        StringBuilder urlBuilder = new StringBuilder(getPath());
        String method = getMethod();
        HashMap<String, ?> data = getData();
        URL url;
        
        if ("POST".equalsIgnoreCase(method)) {            
            mUrl = urlBuilder.toString();
            url = new URL(mUrl);
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setRequestMethod("POST");
            mUrlConnection.setDoOutput(true);   
            // Headers must be set before the body is written, so onBeforeConnect() runs before
            // onWritePostData().
            onBeforeConnect(mUrlConnection);
            onWritePostData(mUrlConnection, data);    
        } else if ("GET".equalsIgnoreCase(method)) {
            // For GET, the parameters go into the query string. For POST they go to
            // onWritePostData() instead.
            appendGetParams(urlBuilder, data);
            mUrl = urlBuilder.toString();
            url = new URL(mUrl);
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setRequestMethod("GET");
            onBeforeConnect(mUrlConnection);
        } else {
            throw new IllegalArgumentException("Method '" + method
                    + "' is not supported in current http library.");
        }
        
    }
    
    /**
     * getInputStream() throws on HTTP error statuses, so the error stream is used in that case and
     * its status is still reported.
     */
    private void executeRequest() throws IOException {        
       
        if (RequestConfiguration.DEBUG_VERSION) {
            Log.d(TAG, mUrl);
        }
        
        mUrlConnection.connect();       
        try {
            mResponseStream = mUrlConnection.getInputStream();
        } catch (IOException e) {
            // getInputStream may throw Exception when error occurs
            mResponseStream = mUrlConnection.getErrorStream();
        }
        
        // Locking on this keeps the check and the cancel from interleaving with the timeout
        // runnable. If the timer has already fired, there is nothing to cancel.
        synchronized (this) {
            if (!mIsTimeout) {               
                sTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            }
        
            // A missing stream throws, so makeRequest() reports the attempt with isException set
            // and response code 0.
            if (mResponseStream == null) {
                throw new IOException("InputStream null, no response got from server.");
            }

            mResponseHeaders = mUrlConnection.getHeaderFields();
            mContentType = mUrlConnection.getContentType();
            // getContentLength() gives -1 when the length is not known.
            mContentLength = mUrlConnection.getContentLength();
            mResponseCode = mUrlConnection.getResponseCode();
        }
    }
    
    /**
     * Returns the URL of the last attempt, including any GET query. Calling it before
     * makeRequest() throws.
     */
    public final String getFinalUrl() {
        if (!mRequestIsMade) {
            throw new IllegalStateException("request has not been made");
        }
        
        return mUrl;
    }
    /**
     * Returning null means a single attempt with no retry check.
     */
    protected RetryInterface getRetryInterface() {
        return null;
    }    
}
