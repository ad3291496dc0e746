/*
 * Builds a multipart/form-data body in one pass. The header text for every param part and for the
 * file part is gathered in a StringBuilder and written as UTF-8. The raw data bytes follow, then
 * the closing boundary. Call setUploadKey before writeTo, because the key becomes both the form
 * field name and the filename of the data part.
 */
package com.evtator.lib.request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a multipart/form-data body: one text part per param, then the data as a file part. The
 * boundary is the one RequestExecutor names in its Content-Type header.
 */
public class MultiProducer {

	static final String BOUNDARY = "----123456789";
	private static final String CRLF = "\r\n";

	private final byte[] mData;
	private final String mMime;
	private final HashMap<String, ?> mParams;
	/**
	 * Used as the field name and the filename when setUploadKey is never called.
	 */
	private String mUploadKey = "file";

	public MultiProducer(byte[] data, String mime, HashMap<String, ?> params) {
		mData = data;
		mMime = mime;
		mParams = params;
	}

	public void setUploadKey(String uploadKey) {
		mUploadKey = uploadKey;
	}

	public void writeTo(OutputStream os) throws IOException {
		StringBuilder head = new StringBuilder();
		if (mParams != null) {
			// HashMap iteration gives the param parts no fixed order.
			for (Map.Entry<String, ?> e : mParams.entrySet()) {
				head.append("--").append(BOUNDARY).append(CRLF);
				head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"").append(CRLF);
				head.append(CRLF);
				// A null value becomes an empty part instead of the text "null".
				head.append(e.getValue() != null ? e.getValue().toString() : "").append(CRLF);
			}
		}
		head.append("--").append(BOUNDARY).append(CRLF);
		head.append("Content-Disposition: form-data; name=\"").append(mUploadKey)
				.append("\"; filename=\"").append(mUploadKey).append("\"").append(CRLF);
		head.append("Content-Type: ").append(mMime).append(CRLF);
		head.append(CRLF);
		os.write(head.toString().getBytes("utf-8"));
		os.write(mData);
		// The leading CRLF ends the data part, and the "--" after the boundary marks the end of
		// the whole body.
		os.write((CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes("utf-8"));
	}
}
