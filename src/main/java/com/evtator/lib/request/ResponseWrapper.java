/*
 * Turns a finished BaseResponse into a result the caller can test. asObject maps the UTF-8 body to
 * one of four results: the raw string, a Gson-built object, a ServerError or a shared sentinel.
 * asBitmapFile saves the body to a file and checks that it decodes as an image. Both methods
 * branch first on the timeout and exception flags, and consumeSafely closes the response stream on
 * the paths that give up. Callers identify the fixed error cases by comparing against the static
 * instances.
 */
package com.evtator.lib.request;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.evtator.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ResponseWrapper {

	/**
	 * Code carried by each of the four locally built errors, as opposed to a status taken from a
	 * server reply.
	 */
	private final static int ERROR_CODE_UNSET = -75124;
	public static final ServerError TIMEOUT_ERROR = new ServerError();
	public static final ServerError IO_ERROR = new ServerError();
	public static final ServerError PARSE_JSON_OBJECT_ERROR = new ServerError();
	public static final ServerError DATA_ERROR = new ServerError();
	/**
	 * Returned by asObject when the reply has code 200 and no target class was given; compare it
	 * by identity.
	 */
	public static final Object SUCCESS_IGNORE_RESPONSE = new Object();
	private BaseResponse mResponse;
	private final static String TAG = "ResponseWrapper";

	static {
		TIMEOUT_ERROR.err_code = ERROR_CODE_UNSET;
		TIMEOUT_ERROR.err_detail = "Timeout error";

		IO_ERROR.err_code = ERROR_CODE_UNSET;
		IO_ERROR.err_detail = "IO error";

		PARSE_JSON_OBJECT_ERROR.err_code = ERROR_CODE_UNSET;
		PARSE_JSON_OBJECT_ERROR.err_detail = "Parse JSON object error";

		DATA_ERROR.err_code = ERROR_CODE_UNSET;
		DATA_ERROR.err_detail = "Data error";
	}

	public ResponseWrapper(BaseResponse response) {
		mResponse = response;
	}

	/**
	 * The stream is read to a string before the flags are checked, so it is consumed on every
	 * path. String.class returns the raw text unparsed, and null means only the status matters.
	 */
	public Object asObject(Class<?> clazz) {
		BaseResponse res = mResponse;
		String respStr = Utils.getInputStreamAsString(res.mResponseStream, "utf-8");
		Object o = respStr;
		if (res.isTimeout) {
			if (RequestConfiguration.DEBUG_VERSION)
				Log.i(TAG, res.getUrl() + "---[TIMEOUT]");
			o = TIMEOUT_ERROR;
		} else if (res.isException) {
			if (RequestConfiguration.DEBUG_VERSION) {
				Log.i(TAG, res.getUrl() + "---[EXCEPTION], " + res.exception.getMessage());
				res.exception.printStackTrace();
			}
			o = IO_ERROR;
		} else {
			if (RequestConfiguration.DEBUG_VERSION)
				Log.i(TAG, res.getUrl() + "---" + respStr);
			if (clazz != String.class) {
				try {
					JSONObject jObj = new JSONObject(respStr);
					int status = jObj.getInt("code");
					// Example: {"code":404,"result":"missing"} gives a new ServerError with code
					// 404 and detail "missing", while code 200 with a null clazz gives
					// SUCCESS_IGNORE_RESPONSE.
					if (status == 200) {
						if (clazz == null) {
							o = SUCCESS_IGNORE_RESPONSE;
						} else {
							try {
								Gson gson = new Gson();
								Object obj = gson.fromJson(respStr, clazz);
								if (obj != null) {
									o = obj;
								} else {
									o = PARSE_JSON_OBJECT_ERROR;
								}
							} catch (Exception e) {
								o = PARSE_JSON_OBJECT_ERROR;
							}
						}
					} else {
						ServerError se = new ServerError();
						se.err_code = status;
						se.err_detail = jObj.getString("result");
						o = se;
					}
				} catch (Exception e) {
					// A non-JSON body, or a missing code or result key, ends here.
					o = PARSE_JSON_OBJECT_ERROR;
				}
			}
		}
		return o;
	}

	/**
	 * Returns true only when the saved file decodes with known dimensions; the file stays on disk
	 * whatever the outcome.
	 */
	public boolean asBitmapFile(File filePath) {
		BaseResponse res = mResponse;
		if (res.isTimeout) {
			if (RequestConfiguration.DEBUG_VERSION)
				Log.i(TAG, res.getUrl() + "---[TIMEOUT]");
			consumeSafely();
		} else if (res.isException) {
			if (RequestConfiguration.DEBUG_VERSION) {
				Log.i(TAG, res.getUrl() + "---[EXCEPTION], " + res.exception.getMessage());
				res.exception.printStackTrace();
			}
			consumeSafely();
		} else {
			InputStream is = res.mResponseStream;
			FileOutputStream fos = null;
			FileInputStream fileIs = null;
			try {
				fos = new FileOutputStream(filePath);
				Utils.copyStreamAndLeaveOpen(is, fos);
				fos.close();
				is.close();
				fileIs = new FileInputStream(filePath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Reads bounds only, so no pixels are allocated; BitmapFactory sets outWidth and
				// outHeight to -1 when decoding fails.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fileIs, null, opts);
				if (opts.outWidth != -1 && opts.outHeight != -1) {
					return true;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
					}
				if (fileIs != null)
					try {
						fileIs.close();
					} catch (IOException e) {
					}
			}
			// Reached after a failed decode or an IOException.
			consumeSafely();
		}
		return false;
	}

	public void consumeSafely() {
		InputStream is = mResponse.mResponseStream;
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

}
