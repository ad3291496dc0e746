/*
 * Intercepts every navigation in the reader WebView and returns true, so the WebView itself never
 * loads a URL. Links starting with "reader:" are URL-decoded after the prefix. "SHARE" opens the
 * activity's menu, and any other value is logged as an original-content event and opened with
 * ACTION_VIEW. Other URLs are opened with ACTION_VIEW directly, and a failure to start an activity
 * is only printed.
 */
package com.evtator.reader;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtator.global.KimiActivity;
import com.evtator.utils.AnalysisUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReaderWebViewClient extends WebViewClient {
	private final ReaderPlugin readerPlugin;

	ReaderWebViewClient(ReaderPlugin readerPlugin) {
		this.readerPlugin = readerPlugin;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(ReaderPlugin.APP_SCHEME))
			try {
				String data = URLDecoder.decode(
						url.substring(ReaderPlugin.APP_SCHEME.length()),
						"UTF-8");
				if (data.equals("SHARE")) {
					// Assumes the hosting activity is a KimiActivity; "reader:SHARE" lands here.
					KimiActivity ka = (KimiActivity) readerPlugin.getActivity();
					ka.onPressMenuKey();
				} else {
					String from = readerPlugin.getAttachedItem().dataId;
					AnalysisUtils.onEvent(readerPlugin.getActivity(), AnalysisUtils.STATIC_ORIGNAL_CONTENT,
							from);

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(data));
						readerPlugin.getActivity().startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Returning true still keeps the WebView from loading the undecodable link.
				return true;
			}
		else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				readerPlugin.getActivity().startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return true;
	}
}
