// Stand-in for the Elravik plugin framework, the program that loads this plugin: the user plugin's
// interface, with the members that UserXiaoMi overrides.
package com.elravik.framework;

public interface InterfaceUser {
    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    String getUserID();

    boolean isLogined();

    boolean isSupportFunction(String functionName);

    void login();

    void setDebugMode(boolean debug);
}
