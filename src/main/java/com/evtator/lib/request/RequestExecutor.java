/*
 * Static entry points that build a request with RequestBuilder and run it. A request can block the
 * calling thread, download a bitmap to a file, or run on a pool of three threads with the callback
 * posted to the main thread. build() returns an anonymous RequestImpl whose overrides read the
 * builder's fields when the request runs, so later changes to the builder still take effect.
 * Bodies are form-encoded, or multipart when upload data and a MIME type are both set.
 * ResponseWrapper turns each BaseResponse into the result.
 */
package com.evtator.lib.request;

import android.os.Handler;
import android.os.Looper;

import com.evtator.utils.KimiDebug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestExecutor {
    
    /**
     * Bit 24, which is 0x01000000. When it is set, the "platform" = "android" parameter is not
     * added.
     */
    public static final int FLAG_NO_PLATFORM          = 0x00000001 << 24;
    /**
     * Bound to the main looper so background results reach callbacks on the UI thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper()); 
    /**
     * Runs the requests of makeRequestInBackground().
     */
    static ThreadPoolExecutor sThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    
    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return sThreadPoolExecutor;
    }
    
    /**
     * Blocks the calling thread, including during retries and the timeout. A relative path is made
     * absolute by wrapUrl(), and a timeout of 0 or less disables the timer.
     */
    public static Object makeBlockRequest(String method, String path,
            HashMap<String, Object> params, int flags, Class<?> glass, long timeout) {
        RequestBuilder builder = new RequestBuilder();
        builder.setMethod(method);
        builder.setUrl(RequestBuilder.wrapUrl(path));
        builder.setFlags(flags);
        builder.setParams(params);
        builder.setTimeout(timeout);
        BaseRequest request = builder.build();
        BaseResponse response = request.makeRequest();
        
        ResponseWrapper wrapper = new ResponseWrapper(response);
        return wrapper.asObject(glass);
    }
    
    public static boolean makeBitmapFileRequest(String url, File filePath) {
        RequestBuilder builder = new RequestBuilder();
        builder.setMethod("GET");
        builder.setUrl(url);
        // -1 arms no timer, so a large download is not cut off at the 30 second default.
        builder.setTimeout(-1L);       
        BaseRequest request = builder.build();
        BaseResponse response = request.makeRequest();        
        ResponseWrapper wrapper = new ResponseWrapper(response);
        return wrapper.asBitmapFile(filePath);
    }
    
    /**
     * execute the request in background and callback result to main thread(UI thread)
     *
     * @param method
     * @param path
     * @param params
     * @param requestFlags
     * @param glass
     * @param cb
     */
    public static void makeRequestInBackground(final String method, final String path,
            final HashMap<String, Object> params, final int requestFlags,
            final Class<?> glass, final RequestCallback cb) {
        // At most three requests run at once, and the rest wait in the pool's queue. setTimeout()
        // is not called here, so the 30 second default applies.
        sThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {      
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod(method);
                builder.setUrl(RequestBuilder.wrapUrl(path));
                builder.setFlags(requestFlags);
                builder.setParams(params);
                BaseRequest request = builder.build();
                BaseResponse response = request.makeRequest();     
                ResponseWrapper wrapper = new ResponseWrapper(response);
                final Object object = wrapper.asObject(glass);              
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A ServerError result goes to onFail(). Any other result, including null,
                        // goes to onSuccess(). Nothing is delivered when cb is null.
                        if (object instanceof ServerError) {
                            if (cb != null)
                                cb.onFail((ServerError) object);
                        } else {
                            if (cb != null)
                                cb.onSuccess(object);
                        }
                    }
                });
            }
        });
    }
    
    public static class RequestBuilder {
        String                   mMethod = "GET";
        String                   mUrl;
        HashMap<String, Object>  mParams;
        /**
         * Tells an explicit timeout, even 0 or -1, apart from one that was never set.
         */
        boolean                  mTimeoutSet = false;         
        long                     mTimeout;
        String                   mContentType;
        byte[]                   mUploadData;
        String                   mUploadKey;
        int                      mFlags;
        HashMap<String,String>   mHeaders = new HashMap<String, String>();
        RetryInterface           mRetryInterface;
        
        public static String wrapUrl(String path) {
            StringBuilder url = new StringBuilder();
            if (!(path.startsWith("https://") || path.startsWith("http://"))) {
                String serverUrl = RequestConfiguration.FEED_URL;
                if (serverUrl != null) {
                    url.append(serverUrl);
                }
                url.append(path);
            } else {
                url.append(path);
            }
            KimiDebug.Log("request url = " + url.toString());      
            return url.toString();
        }
        
        public RequestBuilder setTimeout(long timeout) {
            mTimeout = timeout;
            mTimeoutSet = true;
            return this;
        }
        
        public RequestBuilder setUrl(String url) {
            mUrl = url;
            return this;
        }
        
        public void setFlags(int flags) {
            mFlags = flags;
        }
        
        public void setUploadData(String mime, byte[] data) {
            mContentType = mime;
            mUploadData = data;
        }
        
        public void setUploadKey(String uploadKey) {
        	mUploadKey = uploadKey;
        }
        
        /**
         * A later value for the same key replaces the earlier one. The headers are added in
         * onBeforeConnect().
         */
        public void setHeader(String key, String value) {
           mHeaders.put(key, value);
        }
        
        public RequestBuilder setMethod(String method) {
            mMethod = method;
            return this;
        }
        
        public RequestBuilder setParams(HashMap<String, Object> data) {
            mParams = data;
            return this;
        }
        
        public RequestBuilder setRetryInterface(RetryInterface i) {
        	mRetryInterface = i;
        	return this;
        }

        /**
         * The anonymous subclass reads the builder's fields each time a hook is called, not when
         * build() runs.
         */
        public BaseRequest build() {
            BaseRequest request = new RequestImpl() {
                @Override
                protected RetryInterface getRetryInterface() {
                	return mRetryInterface;
                }
                @Override
                protected String getPath() {
                    return mUrl;
                }
                
                @Override
                protected HashMap<String, Object> getData() {
                    // The "platform" entry is put into the map passed to setParams(). Each attempt
                    // puts the same key again, so no duplicate appears.
                    if (mParams == null) {
                        mParams = new HashMap<String, Object>();
                    }
                    int flags = getFlags();
                    
                    if ((flags & FLAG_NO_PLATFORM) == 0)
                        mParams.put("platform", "android");

                    return mParams;
                }

                @Override
                protected void onWritePostData(HttpURLConnection conn,
                        HashMap<String, ?> data) throws IOException {
                    // Multipart is used only when both the data and the MIME type are set. Chunk
                    // length 0 selects the default chunk size, and the boundary in the header must
                    // match the one MultiProducer writes. Otherwise super writes the form-encoded
                    // body of RequestImpl.
                    if (mUploadData != null && mContentType != null) {
                        conn.setChunkedStreamingMode(0);
                        conn.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + MultiProducer.BOUNDARY);
                        MultiProducer producer = new MultiProducer(mUploadData, mContentType,
                                data);
                        if(mUploadKey != null) {
                        	producer.setUploadKey(mUploadKey);
                        }
                        OutputStream os = conn.getOutputStream();
                        producer.writeTo(os);
                        os.flush();
                        os.close();
                    } else {
                        super.onWritePostData(conn, data);
                    }
                    
                }
                
                @Override
                protected String getMIMEType() {
                    return mContentType;
                }

                @Override
                protected byte[] getUploadData() {
                   return mUploadData;
                }
                
                @Override
                protected void onBeforeConnect(HttpURLConnection conn) {
                    super.onBeforeConnect(conn);
                    // Headers are added after the base hook runs, one addRequestProperty() call
                    // per key.
                    if (mHeaders.size() > 0) {
                        Set<String> keys = mHeaders.keySet();
                        for (String key : keys) {
                           conn.addRequestProperty(key, mHeaders.get(key)); 
                        }
                    }
                }

                @Override
                protected int getFlags() {
                    return mFlags;
                }
                
                @Override
                protected long getTimeout() {
                    // An upload always runs without a timer. Otherwise the explicit value is used,
                    // or the 30 second default.
                    if (mUploadData != null && mContentType != null)
                        return -1;
                    else
                        return mTimeoutSet ? mTimeout : super.getTimeout();
                }
                
                @Override
                protected String getMethod() {
                    return mMethod;
                }
                
            };
            return request;
        }
    }
    
    /**
     * Adds the flags hook and makes a form-encoded body the default for POST.
     */
    static abstract class RequestImpl extends BaseRequest {
        protected abstract int getFlags();
        
        @Override
        protected void onWritePostData(HttpURLConnection conn, HashMap<String, ?> data)
                throws IOException {
            String encoder = getDefaultEncoder();
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            writeGeneralPostEntity(conn, data, encoder);
            
        }
        
        /**
         * Builds "k1=v1&k2=v2", and a null value gives "k=". For example, {q: "a b"} gives
         * "q=a+b", which is 5 bytes. With no parameters a zero-length body is still sent. The
         * exact byte count must be set before getOutputStream() for fixed-length streaming.
         */
        protected void writeGeneralPostEntity(HttpURLConnection conn,
                HashMap<String, ?> params, String encoder)
                throws UnsupportedEncodingException, IOException {
            StringBuilder content = new StringBuilder();
            if (params != null && params.size() > 0) {
                Set<String> keySet = params.keySet();
                boolean isFirstKey = true;
                for (String temp : keySet) {
                    if (!isFirstKey) {
                        content.append("&");
                    }
                    isFirstKey = false;
                    Object value = params.get(temp);
                    content.append(URLEncoder.encode(temp, encoder));
                    content.append("=");
                    content.append(value !=null ? URLEncoder.encode(value.toString(),encoder) : "");
                     
                }
            }
            byte[] conInBytes = content.toString().getBytes();
            conn.setFixedLengthStreamingMode(conInBytes.length);         
            OutputStream os = conn.getOutputStream();
            os.write(conInBytes);
            os.flush();
            os.close();
        }
    }
}
