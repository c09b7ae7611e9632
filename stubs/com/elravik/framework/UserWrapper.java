// Stand-in for the Elravik plugin framework, the program that loads this plugin: it hands the user
// plugin's results to the host by logging them, and sends the access-token request.
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
    public static void onActionResult(InterfaceUser plugin, int code, String msg) {
        Log.i("UserWrapper", plugin.getPluginId() + " " + code + " " + msg);
    }

    /** POSTs info as a form to its server_url. */
    public static void getAccessToken(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
        PluginWrapper.postForm(info.get("server_url"), info, listener);
    }
}
