/* Stand-in for the WeChat SDK (not served by any registry): only the members the app calls. */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		/** 0 chat, 1 moments, 2 favourites */
		public int scene;
	}
}
