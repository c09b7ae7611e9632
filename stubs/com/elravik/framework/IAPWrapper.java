// Stand-in for the Elravik plugin framework, the program that loads this plugin: it hands the
// payment plugin's results to the host by logging them, and asks the order server for an order id.
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class IAPWrapper {
    public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
        Log.i("IAPWrapper", plugin.getPluginId() + " " + code + " " + msg);
    }

    /** POSTs info as a form to the order server that the developer info names as orderServer. */
    public static void getPayOrderId(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
        PluginWrapper.postForm(Wrapper.getDeveloperInfo().get("orderServer"), info, listener);
    }
}
