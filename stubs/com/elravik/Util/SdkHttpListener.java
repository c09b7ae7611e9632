// Stand-in for the Elravik plugin framework: the callback of its HTTP requests.
package com.elravik.Util;

public interface SdkHttpListener {
    void onResponse(String response);

    void onError();
}
