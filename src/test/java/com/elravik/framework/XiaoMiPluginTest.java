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
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static state between tests: start each one uninited and logged out.
        for (String field : new String[] {"sIsInited", "sIsLogined"}) {
            java.lang.reflect.Field f = XiaoMiWrapper.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, false);
        }
        MiCommplatform.setLoginCode(0);
        MiCommplatform.setPayCode(-18003);
        server = new GameServer(0, "key", "secret");
        Wrapper.setDeveloperInfo(developerInfo("key"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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

    /** Each result that the framework received under tag, as "code msg", and clears the log. */
    private static List<String> results(String tag) {
        List<String> results = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            results.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return results;
    }

    private static List<String> list(String... items) {
        return java.util.Arrays.asList(items);
    }

    private UserXiaoMi initedUser() {
        UserXiaoMi user = new UserXiaoMi(activity);
        idle();
        ShadowLog.clear();
        return user;
    }

    @Test
    public void initReportsToBothPluginsAndInitsSdk() {
        new UserXiaoMi(activity);
        new IAPOnlineXiaoMi(activity);
        idle();
        assertEquals(list("0 "), results("UserWrapper"));
        assertEquals(list("5 "), results("IAPWrapper"));
        assertTrue(XiaoMiWrapper.isInited());
        assertTrue(MiCommplatform.getInstance().canOpenEntrancePage());
    }

    @Test
    public void initWithMissingKeyFails() {
        Hashtable<String, String> info = developerInfo("key");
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
        assertEquals("logout()", ShadowLog.getLogsForTag("UserXiaoMi").get(0).msg);
    }

    @Test
    public void enterPlatformStartsEntrancePageOnlyWhenInited() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = new UserXiaoMi(activity);
        idle();
        ShadowLog.clear();
        user.enterPlatform();
        idle();
        assertEquals(list("1 inited failed!"), results("UserWrapper"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Wrapper.setDeveloperInfo(developerInfo("key"));
        user = initedUser();
        user.enterPlatform();
        idle();
        assertEquals("com.xiaomi.sdk.window.SHOW_ACTIVITY", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void logoutWhenNotInitedReportsFailure() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = new UserXiaoMi(activity);
        idle();
        ShadowLog.clear();
        user.logout();
        idle();
        assertEquals(list("1 inited fialed!"), results("UserWrapper"));
    }

    @Test
    public void loginChecksTokenWithServer() throws Exception {
        UserXiaoMi user = initedUser();
        user.login();
        idle();
        List<String> results = results("UserWrapper");
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("2 "));
        JSONObject ext = new JSONObject(results.get(0).substring(2));
        assertEquals("xiaomi", ext.getString("channel"));
        assertEquals(user.getUserID(), ext.getString("uid"));
        assertTrue(user.isLogined());
    }

    @Test
    public void loginRefusedByServerFails() {
        Wrapper.setDeveloperInfo(developerInfo("wrong-key"));
        UserXiaoMi user = initedUser();
        user.login();
        idle();
        assertEquals(list("5 "), results("UserWrapper"));
        assertFalse(user.isLogined());
    }

    @Test
    public void loginMapsSdkCodes() {
        Wrapper.setDeveloperInfo(new Hashtable<String, String>());
        UserXiaoMi user = new UserXiaoMi(activity);
        idle();
        ShadowLog.clear();
        user.login();
        idle();
        assertEquals(list("1 inited fialed!"), results("UserWrapper"));

        Wrapper.setDeveloperInfo(developerInfo("key"));
        user = initedUser();
        for (int code : new int[] {-12, -18006, -1}) {
            MiCommplatform.setLoginCode(code);
            user.login();
            idle();
        }
        assertEquals(list("6 MI_XIAOMI_GAMECENTER_ERROR_CANCEL", "5 MI_XIAOMI_GAMECENTER_ERROR_ACTION_EXECUTED", "5 "),
                results("UserWrapper"));
        assertFalse(user.isLogined());
    }
}
