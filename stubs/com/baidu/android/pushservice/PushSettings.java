// Stand-in for Baidu Push's PushSettings: the stand-in service has no debug mode to switch.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	public static void enableDebugMode(Context context, boolean debug) {
	}
}
