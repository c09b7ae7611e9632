// Stand-in for the Elravik plugin framework, the program that loads this plugin: the payment
// plugin's interface, with the members that IAPOnlineXiaoMi overrides.
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
    void payForProduct(Hashtable<String, String> info);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();

    String getPluginId();

    String getOrderId();
}
