/*
 * Drives the XiaoMi user and payment plugins through init, login, one purchase, the entrance page
 * and logout, against a local GameServer and the stub SDK, printing after each step what the
 * framework's wrappers received. printResults runs the main looper between steps so callbacks
 * posted there have fired. It then clears the log, so each step prints only its own results.
 */
package com.elravik.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import gameserver.GameServer;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, as a game in the Elravik framework plays it, with Robolectric as Android and the
 * stub game server on 127.0.0.1. Not run by the test command: mvn -q test -Dtest=XiaoMiExample
 */
@RunWith(RobolectricTestRunner.class)
public class XiaoMiExample {
    @Test
    public void run() throws Exception {
        // Port 0 takes a free port. The key and secret must equal uApiKey and uApiSecret below, or
        // GameServer answers every login and order with status fail.
        GameServer server = new GameServer(0, "demo-key", "demo-secret");
        Hashtable<String, String> developerInfo = new Hashtable<String, String>();
        developerInfo.put("XiaoMiAppId", "2882303761517");
        developerInfo.put("XiaoMiAppKey", "5601751752517");
        developerInfo.put("uApiKey", "demo-key");
        developerInfo.put("uApiSecret", "demo-secret");
        // server.url embeds the port the server was given, so this table can only be built after
        // the server has started.
        developerInfo.put("oauthLoginServer", server.url("/login"));
        developerInfo.put("orderServer", server.url("/order"));
        // Set before the plugins are built: their init reads this table, and
        // initWithMissingKeyFails shows a missing key makes init fail.
        Wrapper.setDeveloperInfo(developerInfo);

        // setup() takes the activity through create, start and resume, so it can host the SDK's
        // pages.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserXiaoMi user = new UserXiaoMi(activity);
        IAPOnlineXiaoMi iap = new IAPOnlineXiaoMi(activity);
        printResults("init");

        user.login();
        printResults("login");
        System.out.println("  uid " + user.getUserID() + ", logged in " + user.isLogined());

        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", "gem60");
        product.put("Product_Price", "6");
        product.put("Product_Name", "60 gems");
        // With price 6 and count 1 the order's money should come out as 6, since
        // payOrdersFromServerThenPaysThroughSdk shows it is price times count.
        product.put("Product_Count", "1");
        product.put("Role_Id", "r1");
        product.put("Role_Name", "Hero");
        product.put("Server_Id", "s1");
        iap.payForProduct(product);
        printResults("payForProduct");
        System.out.println("  order id " + iap.getOrderId());

        user.enterPlatform();
        printResults("enterPlatform");
        // Prints the intent that enterPlatform started, or null if it started none.
        System.out.println("  started " + shadowOf(activity).getNextStartedActivity());

        user.logout();
        printResults("logout");
        // Frees the port; the looper has already been idled, so no callback still needs the
        // server.
        server.stop();
    }

    /** Runs the main looper, then prints what UserWrapper and IAPWrapper received. */
    private static void printResults(String step) {
        // Runs everything posted to the main looper, such as PluginWrapper.runOnMainThread
        // results; without it those results would not be logged yet.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + ":");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the two wrapper tags carry results; plugin debug logs under other tags are
            // skipped.
            if (item.tag.equals("UserWrapper") || item.tag.equals("IAPWrapper")) {
                System.out.println("  " + item.tag + " " + item.msg);
            }
        }
        ShadowLog.clear();
    }
}
