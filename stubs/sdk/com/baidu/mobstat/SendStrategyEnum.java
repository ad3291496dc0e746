/* Stand-in for the Baidu stat SDK (not served by any registry): only the members the app calls. */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}
