/*
 * Tests the XiaoMi user and payment plugins under Robolectric, against a local GameServer and the
 * stub MiCommplatform, whose login and pay codes each test can set. The stub wrappers log results
 * as "pluginId code msg". Each test idles the main looper so posted callbacks run, then reads
 * those lines per tag through results(). setUp resets XiaoMiWrapper's static flags and the SDK
 * codes, starts a fresh server and points the developer info at it, because static state survives
 * from one test to the next.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XiaoMiPluginTest {
    /**
     * One server per test on a free port, stopped in tearDown so ports are not held.
     */
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static state between tests: start each one uninited and logged out.
        for (String field : new String[] {"sIsInited", "sIsLogined"}) {
            // getDeclaredField with setAccessible reaches the flags whatever their access;
            // set(null, ...) works because they are static.
            java.lang.reflect.Field f = XiaoMiWrapper.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, false);
        }
        // Restores the stub's defaults, sign-in succeeds and payment answers unpaid, because a
        // test that changed them leaves the statics changed.
        MiCommplatform.setLoginCode(0);
        MiCommplatform.setPayCode(-18003);
        server = new GameServer(0, "key", "secret");
        // Must follow the server's creation: developerInfo calls server.url.
        Wrapper.setDeveloperInfo(developerInfo("key"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the key varies, so a test can pass "wrong-key" and have GameServer refuse both login
     * and order while everything else stays valid.
     */
    private Hashtable<String, String> developerInfo(String uApiKey) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("XiaoMiAppId", "2882303761517");
        info.put("XiaoMiAppKey", "5601751752517");
        info.put("uApiKey", uApiKey);
        info.put("uApiSecret", "secret");
        info.put("oauthLoginServer", server.url("/login"));
        info.put("orderServer", server.url("/order"));
        return info;
    }

    /**
     * Count is fixed at 3, so the order's money is the price times 3; EXT is expected on the
     * server as private_data.
     */
    private static Hashtable<String, String> product(String price, String ext) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("Product_Id", "gem60");
        info.put("Product_Price", price);
        info.put("Product_Name", "60 gems");
        info.put("Product_Count", "3");
        info.put("Role_Id", "r1");
        info.put("Role_Name", "Hero");
        info.put("Server_Id", "s1");
        info.put("EXT", ext);
        return info;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each result that the framework received under tag, as "code msg". */
    private static List<String> results(String tag) {
        List<String> results = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Cuts through the first space to drop the plugin id: "000066 0 " becomes "0 ". An
            // empty msg leaves the trailing space, which the expected lists keep.
            results.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return results;
    }

    private static List<String> list(String... items) {
        return java.util.Arrays.asList(items);
    }

    /** A UserXiaoMi whose init, from the developer info set now, has run and been cleared. */
    private UserXiaoMi newUser() {
        UserXiaoMi user = new UserXiaoMi(activity);
        // Construction starts init, whose results are posted to the looper; idling then clearing
        // keeps them out of the test's own results.
        idle();
        ShadowLog.clear();
        return user;
    }

    @Test
    public void initReportsToBothPluginsAndInitsSdk() {
        new UserXiaoMi(activity);
        new IAPOnlineXiaoMi(activity);
        idle();
        // The user plugin reports init success as 0 and the payment plugin as 5, both with an
        // empty message.
        assertEquals(list("0 "), results("UserWrapper"));
        assertEquals(list("5 "), results("IAPWrapper"));
        assertTrue(XiaoMiWrapper.isInited());
        // The stub opens the entrance page only after Init, so this proves the plugin called
        // MiCommplatform.Init.
        assertTrue(MiCommplatform.getInstance().canOpenEntrancePage());
    }

    @Test
    public void initWithMissingKeyFails() {
        Hashtable<String, String> info = developerInfo("key");
        // Without XiaoMiAppKey init must fail: 1 for the user plugin, 6 for payment, and the flag
        // stays false.
        info.remove("XiaoMiAppKey");
        Wrapper.setDeveloperInfo(info);
        new UserXiaoMi(activity);
        new IAPOnlineXiaoMi(activity);
        idle();
        assertEquals(list("1 "), results("UserWrapper"));
        assertEquals(list("6 "), results("IAPWrapper"));
        assertFalse(XiaoMiWrapper.isInited());
    }

    @Test
    public void pluginInfo() {
        UserXiaoMi user = new UserXiaoMi(activity);
        IAPOnlineXiaoMi iap = new IAPOnlineXiaoMi(activity);
        assertEquals("000066", user.getPluginId());
        assertEquals("2.0.8_4.0.11", iap.getPluginVersion());
        assertEquals("4.0.11", user.getSDKVersion());
        assertFalse(user.isSupportFunction("login"));
        user.setDebugMode(true);
        user.logout();
        // get(0) checks that, with debug mode on, logout's first log under the plugin's own tag
        // names the call.
        assertEquals("logout()", ShadowLog.getLogsForTag("UserXiaoMi").get(0).msg);
    }

    @Test
    public void enterPlatformStartsEntrancePageOnlyWhenInited() {
        // An empty table makes init fail, so enterPlatform must report 1 and start no activity.
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = newUser();
        user.enterPlatform();
        idle();
        assertEquals(list("1 inited failed!"), results("UserWrapper"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Wrapper.setDeveloperInfo(developerInfo("key"));
        user = newUser();
        user.enterPlatform();
        idle();
        assertEquals("com.xiaomi.sdk.window.SHOW_ACTIVITY", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void logoutWhenNotInitedReportsFailure() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = newUser();
        user.logout();
        idle();
        // Logout while not inited reports 1; the message must match this text exactly.
        assertEquals(list("1 inited fialed!"), results("UserWrapper"));
    }

    @Test
    public void loginChecksTokenWithServer() throws Exception {
        UserXiaoMi user = newUser();
        user.login();
        idle();
        List<String> results = results("UserWrapper");
        assertEquals(1, results.size());
        // On success the message after "2 " is the ext JSON that GameServer builds from the form's
        // channel and uid, so substring(2) parses it and its uid must equal the plugin's user id.
        assertTrue(results.get(0).startsWith("2 "));
        JSONObject ext = new JSONObject(results.get(0).substring(2));
        assertEquals("xiaomi", ext.getString("channel"));
        assertEquals(user.getUserID(), ext.getString("uid"));
        assertTrue(user.isLogined());
    }

    @Test
    public void loginRefusedByServerFails() {
        // With the wrong key the server answers status fail, which the plugin must report as 5
        // with an empty message and stay logged out.
        Wrapper.setDeveloperInfo(developerInfo("wrong-key"));
        UserXiaoMi user = newUser();
        user.login();
        idle();
        assertEquals(list("5 "), results("UserWrapper"));
        assertFalse(user.isLogined());
    }

    @Test
    public void loginMapsSdkCodes() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = newUser();
        user.login();
        idle();
        assertEquals(list("1 inited fialed!"), results("UserWrapper"));

        Wrapper.setDeveloperInfo(developerInfo("key"));
        user = newUser();
        // Each code gives one result, in order: -12 maps to 6 with the cancel text, -18006 to 5
        // with the action-executed text, and any other failure such as -1 to 5 with no text.
        for (int code : new int[] {-12, -18006, -1}) {
            MiCommplatform.setLoginCode(code);
            user.login();
            idle();
        }
        assertEquals(list("6 MI_XIAOMI_GAMECENTER_ERROR_CANCEL", "5 MI_XIAOMI_GAMECENTER_ERROR_ACTION_EXECUTED", "5 "),
                results("UserWrapper"));
        assertFalse(user.isLogined());
    }

    /** An inited IAP plugin; the user signed in through UserXiaoMi when login is set. */
    private IAPOnlineXiaoMi initedIap(boolean login) {
        // The user plugin is built in both cases, and its init results are cleared along with the
        // payment plugin's.
        UserXiaoMi user = new UserXiaoMi(activity);
        IAPOnlineXiaoMi iap = new IAPOnlineXiaoMi(activity);
        idle();
        if (login) {
            user.login();
            idle();
            assertTrue(user.isLogined());
        }
        ShadowLog.clear();
        return iap;
    }

    @Test
    public void payOrdersFromServerThenPaysThroughSdk() {
        IAPOnlineXiaoMi iap = initedIap(true);
        // 0 makes the stub SDK answer paid, so this payment should succeed.
        MiCommplatform.setPayCode(0);
        iap.payForProduct(product("6", "note"));
        idle();
        assertEquals(list("0 miUniPayOnline success"), results("IAPWrapper"));
        // The plugin's order id must be the one the server handed out, not one it made itself.
        assertEquals(server.lastOrderId, iap.getOrderId());
        // Price 6 times count 3 gives 18.
        assertEquals("18", server.lastOrder.get("money"));
        assertEquals("note", server.lastOrder.get("private_data"));
        assertEquals(XiaoMiWrapper.getUserID(), server.lastOrder.get("user_id"));

        // The amount is price times count, then cut to whole units: 6.5 x 3 = 19.5 gives 19.
        iap.payForProduct(product("6.5", "note"));
        idle();
        assertEquals("19", server.lastOrder.get("money"));

        // A price below 1 counts as 1; an empty EXT sends no private_data.
        iap.payForProduct(product("0.5", ""));
        idle();
        assertEquals("3", server.lastOrder.get("money"));
        assertFalse(server.lastOrder.containsKey("private_data"));
    }

    @Test
    public void payRejectsBadProductInfo() {
        IAPOnlineXiaoMi iap = initedIap(true);
        Hashtable<String, String> missing = product("6", "");
        missing.remove("Role_Name");
        // Three bad inputs, three results in order: a missing field gives 4, a price that is not a
        // number gives 1 from the order step, and a null table gives 1 with a product-info
        // message.
        iap.payForProduct(missing);
        iap.payForProduct(product("six", ""));
        iap.payForProduct(null);
        idle();
        List<String> results = results("IAPWrapper");
        assertEquals(3, results.size());
        assertEquals("4 something is null", results.get(0));
        assertTrue(results.get(1).startsWith("1 getPayOrderId faild"));
        assertEquals("1 ProductInfo error!", results.get(2));
        // GameServer sets lastOrder on every /order request, even a refused one, so null proves
        // none of the three reached the server.
        assertNull(server.lastOrder);
    }

    @Test
    public void paySignsInFirstWhenNotLoggedIn() {
        // The user is not signed in, so the payment must sign in through the SDK first and then
        // pay.
        IAPOnlineXiaoMi iap = initedIap(false);
        MiCommplatform.setPayCode(0);
        iap.payForProduct(product("6", ""));
        idle();
        assertTrue(XiaoMiWrapper.isLogined());
        assertEquals(list("0 miUniPayOnline success"), results("IAPWrapper"));

        ShadowLog.clear();
        // Clearing the flag forces another sign-in, and -12 makes it cancel; the payment plugin
        // must report that as 1 with the cancel text, not the user plugin's 6.
        XiaoMiWrapper.setIsLogined(false);
        MiCommplatform.setLoginCode(-12);
        iap.payForProduct(product("6", ""));
        idle();
        assertEquals(list("1 MI_XIAOMI_GAMECENTER_ERROR_CANCEL"), results("IAPWrapper"));
    }

    @Test
    public void payChecksInitThenNetwork() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        // The payment plugin alone with an empty table: its init fails, so payment reports 6.
        IAPOnlineXiaoMi iap = new IAPOnlineXiaoMi(activity);
        idle();
        ShadowLog.clear();
        iap.payForProduct(product("6", ""));
        idle();
        assertEquals(list("6 inited fialed!"), results("IAPWrapper"));

        Wrapper.setDeveloperInfo(developerInfo("key"));
        iap = initedIap(true);
        // A null active network makes payment stop with 1 before any order request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        iap.payForProduct(product("6", ""));
        idle();
        assertEquals(list("1 Network not available!"), results("IAPWrapper"));
    }

    @Test
    public void payReportsSdkCancelAndUnpaid() {
        IAPOnlineXiaoMi iap = initedIap(true);
        // -18004 must map to 2 (cancel) and -18003 to 1 (failed), in that order.
        MiCommplatform.setPayCode(-18004);
        iap.payForProduct(product("6", ""));
        idle();
        MiCommplatform.setPayCode(-18003);
        iap.payForProduct(product("6", ""));
        idle();
        assertEquals(list("2 miUniPayOnline cancel", "1 miUniPayOnline failed"), results("IAPWrapper"));
    }

    @Test
    public void payFailsWhenOrderServerRefusesOrIsDown() {
        Wrapper.setDeveloperInfo(developerInfo("wrong-key"));
        IAPOnlineXiaoMi iap = initedIap(false);
        // With the wrong key login would be refused, so the flag is set directly to reach the
        // order request.
        XiaoMiWrapper.setIsLogined(true);
        iap.payForProduct(product("6", ""));
        idle();
        // The first order is refused with status fail; once the server is stopped, postForm's
        // connection fails and calls onError, which the plugin reports as the second message.
        server.stop();
        iap.payForProduct(product("6", ""));
        idle();
        assertEquals(list("1 getPayOrderId faild", "1 getPayOrderId->onError"), results("IAPWrapper"));
    }
}
