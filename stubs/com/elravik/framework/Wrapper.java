// Stand-in for the Elravik plugin framework, the program that loads this plugin: it holds the
// developer info table that the host (the game) hands in.
package com.elravik.framework;

import java.util.Hashtable;

public class Wrapper {
    private static Hashtable<String, String> sDeveloperInfo = new Hashtable<String, String>();

    public static void setDeveloperInfo(Hashtable<String, String> info) {
        sDeveloperInfo = info;
    }

    public static Hashtable<String, String> getDeveloperInfo() {
        return sDeveloperInfo;
    }
}
