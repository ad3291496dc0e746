/*
 * Stand-in for the WeChat SDK (not served by any registry). There is no WeChat here: the API it
 * hands out keeps the registered app id and the last request sent, so a run can read them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static volatile String registeredAppId;
	public static volatile SendMessageToWX.Req lastRequest;

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastRequest = req;
				return true;
			}
		};
	}
}
