/*
 * Holds the outcome of one request attempt as filled in by BaseRequest.makeRequest(). When an
 * attempt fails before any response, the response code is 0 and the stream is null.
 */
package com.evtator.lib.request;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class BaseResponse {
    public long          contentLength;
    public String        contentType;
    public boolean       isTimeout;
    public boolean       isException;
    public Exception     exception;
    public int           mResponseCode;
    public InputStream   mResponseStream;
    public Map<String, List<String>> mResponseHeaders;
    HttpURLConnection        mConn;
    String                   mUrl;

    public String getUrl() {
        return mUrl;
    }

    /**
     * Closes a stream that is still open when the object is garbage collected. The time of
     * finalization is not fixed, so it can come late.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mResponseStream != null) {
            try {
                mResponseStream.close();
            } catch (Exception e) {

            }
        }
        super.finalize();
    }

}
