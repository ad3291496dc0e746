/*
 * Takes the current DataItem from the running SyncService and wraps a link to its web page, titled
 * with ReaderItem.titleOf, in a WeChat webpage message. It then hands the request to the WeChat
 * SDK. The activity has no screen of its own and finishes in onCreate whether or not anything was
 * sent.
 */
package com.evtator.share;

import android.app.Activity;
import android.os.Bundle;

import com.evtator.plugin.DataItem;
import com.evtator.plugin.ShareContext;
import com.evtator.reader.ReaderItem;
import com.evtator.service.SyncService;
import com.evtator.service.SyncServiceAgent;
import com.evtator.utils.ContextUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Sends the article on screen to a WeChat chat, then finishes.
 */
public class SendToWXActivity extends Activity {

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SyncService service = SyncServiceAgent.getSyncService();
		// With no service yet, or no current item, nothing is sent and the activity only finishes.
		DataItem item = service == null ? null : service.getCurrentDataItem();
		if (item != null) {
			IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
			// Registers before sendReq so the request goes out under this app id.
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			// The link combines the item id with this device's udid.
			webpage.webpageUrl = ShareContext.getWebLink(item.dataId, ContextUtils.getUdid(this));
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = ReaderItem.titleOf(item);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction tag is built from the item's type.
			req.transaction = ShareContext.buildTransaction(item.type);
			req.message = msg;
			req.scene = 0;
			api.sendReq(req);
		}
		// Reached on both paths, so the activity never stays on screen.
		finish();
	}
}
