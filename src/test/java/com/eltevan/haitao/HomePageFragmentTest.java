package com.eltevan.haitao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltevan.haitao.view.LocalStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The home page's jobs, through MainActivity as the app starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    private HttpServer server;
    private Properties data;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        idle();
    }

    private void startServer() throws Exception {
        data = StubServer.load("stubs/stubserver/server.properties");
        server = StubServer.start(8080, data);
    }

    private void signIn(String token) {
        LocalStorage.init(RuntimeEnvironment.getApplication());
        LocalStorage.set("phone_token", token);
    }

    private MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the server's answers have been handled. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void homePageStoresTheServersPhoneAndLinks() throws Exception {
        startServer();
        startApp();
        waitFor(() -> LocalStorage.get("tel_mobile") != null);
        JSONObject home = new JSONObject(data.getProperty("home"));
        assertEquals(home.getString("tel"), LocalStorage.get("tel_mobile"));
        for (String url : new String[]{"fee", "contract", "secret", "privacy"}) {
            assertEquals(home.getJSONObject("urls").getString(url), LocalStorage.get(url + "_mobile"));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noServerToastsTheNetworkError() throws Exception {
        startApp();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请求失败,网络异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedRequestToastsTheServersMessage() throws Exception {
        startServer();
        signIn("unknown-token");
        startApp();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
