/*
 * Runs the real MainActivity under Robolectric while StubServer serves the loaded properties on
 * port 8080, and checks what the home page stores, shows and starts. Tests sign in by writing
 * phone_token to LocalStorage before the activity starts, and may edit the shared properties so
 * the server answers differently. Answers arrive on HttpView's background thread and are posted to
 * the main looper, so tests poll with waitFor, which sleeps and idles that looper, instead of
 * idling once. tearDown stops the server and drains queued messages so that late answers stay out
 * of the next test.
 */
package com.eltevan.haitao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The home page's jobs, through MainActivity as the app starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    private HttpServer server;
    /**
     * The same Properties object the running server reads on every request, so a setProperty here
     * changes the server's next answer.
     */
    private Properties data;

    @After
    public void tearDown() {
        // Null in tests that never start a server, such as the signed-out and no-server cases.
        if (server != null) {
            server.stop(0);
        }
        // Runs whatever answers were posted before the server stopped, so they are not handled
        // during a later test.
        idle();
    }

    private void startServer() throws Exception {
        // A relative path, resolved against the working directory of the test run.
        data = StubServer.load("stubs/stubserver/server.properties");
        server = StubServer.start(8080, data);
    }

    private void signIn(String token) {
        // The token is written before MainActivity.onCreate calls init, so init is needed here;
        // both use the application context and the same file, so onCreate still sees the token.
        LocalStorage.init(RuntimeEnvironment.getApplication());
        LocalStorage.set("phone_token", token);
    }

    /** Signs in as the verified borrower of the server's data with one field changed. */
    private void signInAsVerifiedWith(String field, String value) throws Exception {
        // Always starts from the verified-token JSON, so changes do not pile up across calls; for
        // example, ("v_status", "none") gives a verified borrower except for v_status "none",
        // served under token changed-token.
        data.setProperty("user.changed-token", new JSONObject(data.getProperty("user.verified-token")).put(field, value).toString());
        signIn("changed-token");
    }

    private MainActivity startApp() {
        // setup() takes the activity through create, start and resume, so the fragment's views
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startAppAndLoadBorrower() throws InterruptedException {
        MainActivity activity = startApp();
        TextView state = activity.findViewById(R.id.approve_renz);
        // Waits until approve_renz no longer reads 认证, taken as the sign that the borrower's
        // answer has been applied.
        waitFor(() -> !"认证".contentEquals(state.getText()));
        return activity;
    }

    /** Clicks a home page button and gives the class name of the screen it started, or null. */
    private static String click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        // The started-activity list is a queue that this pops, so each click reads only what that
        // click started; null when it started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Assumes an explicit intent, since getComponent is null for an implicit one.
        return started == null ? null : started.getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the server's answers have been handled. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 seconds, before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checked once more after the loop so that a timeout fails here with a message.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void homePageStoresTheServersPhoneAndLinks() throws Exception {
        startServer();
        startApp();
        // Waiting on this one key assumes the other home values are stored in the same step.
        waitFor(() -> LocalStorage.get("tel_mobile") != null);
        JSONObject home = new JSONObject(data.getProperty("home"));
        assertEquals(home.getString("tel"), LocalStorage.get("tel_mobile"));
        for (String url : new String[]{"fee", "contract", "secret", "privacy"}) {
            assertEquals(home.getJSONObject("urls").getString(url), LocalStorage.get(url + "_mobile"));
        }
        // With the data file's own version no update dialog appears; the update test raises
        // version to 2 to get one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noServerToastsTheNetworkError() throws Exception {
        // No server is started here, so the connection fails and HttpView sends 404.
        startApp();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请求失败,网络异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedRequestToastsTheServersMessage() throws Exception {
        startServer();
        // The server has no user.unknown-token entry, so it answers code 1 with its msg, which
        // HttpView passes on as message 888.
        signIn("unknown-token");
        startApp();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void borrowerSeesCreditAndVerificationState() throws Exception {
        startServer();
        signIn("verified-token");
        MainActivity activity = startAppAndLoadBorrower();
        JSONObject user = new JSONObject(data.getProperty("user.verified-token"));
        assertEquals(user.getString("credit_limit"), ((TextView) activity.findViewById(R.id.undrawn)).getText().toString());
        assertEquals("剩余可用额度:" + user.getString("can_borrow_amount"),
                ((TextView) activity.findViewById(R.id.remaining_undrawn)).getText().toString());
        assertEquals(user.getString("mobile"), LocalStorage.get("secret_mobile_idd"));
        assertEquals(user.getString("name"), LocalStorage.get("secret_name_na"));
        // Rows give the v_status to serve, the expected label and its colour; the last row serves
        // an empty v_status and expects the red failure text.
        String[][] states = {{"yes", "完成认证", "#04AE29"}, {"none", "你尚未完成认证", "#518FD1"},
                {"waiting", "正在认证中……", "#518FD1"}, {"", "认证未通过", "#D44238"}};
        for (String[] state : states) {
            signInAsVerifiedWith("v_status", state[0]);
            // A fresh activity is started for each row, because the data changed after the
            // previous one loaded.
            activity = startAppAndLoadBorrower();
            TextView text = activity.findViewById(R.id.approve_renz);
            assertEquals(state[1], text.getText().toString());
            assertEquals(Color.parseColor(state[2]), text.getCurrentTextColor());
            // The verification banner is hidden only when v_status is "yes".
            assertEquals(state[0].equals("yes") ? View.GONE : View.VISIBLE, activity.findViewById(R.id.approve_lin).getVisibility());
        }
    }

    @Test
    public void signedOutButtonsStartSignIn() {
        MainActivity activity = startApp();
        // With no token stored, all four buttons lead to sign-in, and no server is needed because
        // nothing waits for an answer.
        for (int id : new int[]{R.id.huankuan, R.id.approve_ok, R.id.renzhen, R.id.me_woyjk}) {
            assertEquals(EnterActivity.class.getName(), click(activity, id));
        }
    }

    @Test
    public void verifiedBorrowerButtonsStartTheirScreens() throws Exception {
        startServer();
        signIn("verified-token");
        MainActivity activity = startAppAndLoadBorrower();
        // The four buttons lead to three different screens; approve_ok and renzhen both go to
        // ApproveActivity.
        assertEquals(BorrowOrderActivity.class.getName(), click(activity, R.id.huankuan));
        assertEquals(ApproveActivity.class.getName(), click(activity, R.id.approve_ok));
        assertEquals(ApproveActivity.class.getName(), click(activity, R.id.renzhen));
        assertEquals(BorrowMoneyActivity.class.getName(), click(activity, R.id.me_woyjk));
    }

    @Test
    public void unverifiedBorrowerIsSentToVerification() throws Exception {
        startServer();
        signIn("unverified-token");
        MainActivity activity = startAppAndLoadBorrower();
        // huankuan and me_woyjk send an unverified borrower to ApproveActivity, and each click
        // shows the same toast.
        for (int id : new int[]{R.id.huankuan, R.id.me_woyjk}) {
            assertEquals(ApproveActivity.class.getName(), click(activity, id));
            assertEquals("您尚未完成认证，请先认证", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void borrowIsRefusedWithNoCreditLeftOrNoApplyAllowed() throws Exception {
        startServer();
        // Each row is the field to change, the value to serve and the refusal toast expected.
        String[][] cases = {{"can_borrow_amount", "0", "您的额度已用完，请先还款。"},
                {"is_apply_borrow", "no", "借款申请失败，如有疑问请联系客服！"}};
        for (String[] refusal : cases) {
            signInAsVerifiedWith(refusal[0], refusal[1]);
            // Null shows that the click started no screen at all.
            assertNull(click(startAppAndLoadBorrower(), R.id.me_woyjk));
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Points the public download directory at external storage, so the stale file and the
        // download destination share one folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The download manager shadow keeps its requests between tests, so they are cleared here
        // for the count of 1 below to hold.
        ShadowDownloadManager.reset();
        startServer();
        // Version 2 is served as newer than the installed build, so the update dialog appears.
        JSONObject home = new JSONObject(data.getProperty("home")).put("version", 2);
        data.setProperty("home", home.toString());
        // Granted, so the RxPermissions request emits true and confirming goes on to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString("update_msg"), shadowOf(dialog).getMessage().toString());
        // Puts a file where the apk will land before confirming, to show that confirming deletes
        // it first.
        File staleApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "haitaoApp.apk");
        staleApk.getParentFile().mkdirs();
        assertTrue(staleApk.createNewFile());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse("a stale apk would make the download land under another name", staleApk.exists());
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Exactly one download is queued for one confirmation.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(home.getString("download_url"), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/haitaoApp.apk"));
        // Stands for the system's completion broadcast, which the page's receiver answers by
        // starting the installer.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertNull("only the installer is started", shadowOf(activity).getNextStartedActivity());
        assertEquals("content://com.eltevan.haitao.fileprovider/download/haitaoApp.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Second half: with the permission denied, confirming must not queue a second download.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        // Waits for a new dialog, because the latest dialog is still the first one until the
        // second activity shows its own.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Still 1, so the denied run queued nothing.
        assertEquals(1, downloads.getRequestCount());
    }
}
