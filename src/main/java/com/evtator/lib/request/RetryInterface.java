/*
 * Lets a caller decide from a response whether to retry, and how often.
 */
package com.evtator.lib.request;

public interface RetryInterface{
	public boolean needRetry(BaseResponse responseData);
	public int retryTimes();
}
