package com.gardaza;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowActivity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;
import com.gardaza.menu.MenuItem;
import com.gardaza.server.StubServer;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once per test JVM on a free port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Keeps unique names apart even when two nanoTime readings end alike.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    private static StubServer server;

    static {
        if (System.getProperty("gardaza.api") == null) {
            try {
                // Port 0 lets the system pick a free port; baseUrl carries the port chosen.
                server = StubServer.start(0);
                System.setProperty("gardaza.api", server.baseUrl());
            } catch (Exception e) {
                // A failure here fails loading of the class, so every test of it errors.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Animations run only as the clock is moved on, so that idling ends while a spinner turns; the
     * app's statics start as on a new phone (no stored user, version 1), which has an IMEI.
     */
    @Before
    public void setUpPhone() {
        ShadowChoreographer.setPaused(true);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Utils.imeiNo = "";
        Utils.version_code = "1";
        Utils.getUserDetail(app());
    }

    /**
     * Ends a test only once the requests that it started (AsyncTask, Volley) have come back and their
     * results have run on the main looper, so that no reply reaches the next test. Quiet must hold
     * twice, 50 ms apart, as a thread may be handed a request a moment before it takes it up.
     */
    @After
    public void waitForRequests() throws Exception {
        // AsyncTask's shared pool, cast to read its active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Quiet means no running or queued AsyncTask, every Volley dispatcher idle, and nothing
        // due on the main looper.
        Callable<Boolean> quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().allMatch(AppTestCase::volleyIdle)
                && shadowOf(Looper.getMainLooper()).isIdle();
        waitFor(() -> {
            if (!quiet.call()) {
                return false;
            }
            Thread.sleep(50);
            return quiet.call();
        });
    }

    /** Back on a page of the main menu (it returns to its first entry), then the left page's replies come back. */
    protected void backAndWait(MainActivity main) throws Exception {
        main.onBackPressed();
        // Runs the queued page switch now, so the new page's requests have started before the
        // wait.
        main.getSupportFragmentManager().executePendingTransactions();
        waitForRequests();
    }

    /** Whether the thread is no Volley dispatcher, or one that waits on an empty queue. */
    private static boolean volleyIdle(Thread thread) {
        if (!(thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)) {
            return true;
        }
        // Each dispatcher kind keeps its queue in a private field with its own name.
        Collection<?> queue = ReflectionHelpers.getField(thread, thread instanceof CacheDispatcher ? "mCacheQueue" : "mQueue");
        // Idle only with an empty queue while blocked in take(), so a request already taken but
        // not finished still counts as busy.
        return queue.isEmpty() && thread.getState() == Thread.State.WAITING
                && Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("take"));
    }

    /** The last OTP the backend stand-in sent, as the phone's SMS brings it. */
    protected static String lastOtp() {
        return server.lastOtp();
    }

    /** How many broadcast receivers the app and its screens have registered now. */
    protected static int receivers() {
        return shadowOf(app()).getRegisteredReceivers().size();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A name no other test has used in this JVM. */
    protected static String unique(String prefix) {
        // E.g. prefix "user", nanoTime ending in 12345, counter 7: "user123457".
        return prefix + System.nanoTime() % 100000 + counter.incrementAndGet();
    }

    /** A ten-digit mobile number no other test has used in this JVM. */
    protected static String newMobile() {
        // An 8 and then nanoTime mod 10^9, padded to nine digits, e.g. 42 gives 8000000042.
        // floorMod keeps it non-negative, so the result is always ten digits.
        return "8" + String.format("%09d", Math.floorMod(System.nanoTime(), 1000000000L));
    }

    /**
     * Runs the main looper, a frame at a time (a shown dialog holds messages back until its first
     * frame is drawn), until the condition holds, letting background requests finish.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30 s of real time. After that the assert fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the looper clock 20 ms per turn, so delayed messages fall due and paused
            // animations advance a frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Real time for background threads to get on between turns.
            Thread.sleep(20);
        }
    }

    /**
     * The main menu as the app opens it, once its first page (the wallet) has loaded behind its
     * progress dialog, with the first drawer entry that matches chosen (none for null).
     */
    protected static MainActivity openMenu(Predicate<MenuItem.Menu> entry) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wallet page's progress dialog must have been shown; its closing marks the first load
        // done.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        FragmentDrawer drawer = (FragmentDrawer) main.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // With no entry, or no match, the first page stays.
        for (int i = 0; entry != null && i < Utils.menuItems.menu.size(); i++) {
            if (entry.test(Utils.menuItems.menu.get(i))) {
                drawer.selectItem(null, i);
                break;
            }
        }
        // Runs the page switch the drawer queued, so the chosen page exists on return.
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    /** The main menu with the drawer entry of that id chosen. */
    protected static MainActivity openMenu(String id) throws Exception {
        return openMenu(item -> item.id.equals(id));
    }

    /** Answers the image picker the screen opened as the gallery does: a picture of the phone's media store. */
    protected static void pickImage(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, unique("picked") + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The file path the media store gives the new row. The picture is written there so the
        // screen can read it.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The directory of that path may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the content URI as its data, as a gallery's does.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Posts to the stand-in as the app does and gives back the reply. */
    protected static JSONObject post(String api, String... keyValues) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        // Arguments come in key-then-value pairs. An odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return new JSONObject(EntityUtils.toString(new DataLoader().secureLoadData(Init.API_PATH + api, pairs).getEntity()));
    }

    /** Signs a new user in through the server's `initial`, under the given referral code, and keeps them as the app does. */
    protected static JSONObject signIn(String referralCode) throws Exception {
        String email = unique("user") + "@example.com";
        // A new email and account id on every call, so each call makes a new user.
        JSONObject reply = post("initial", "username", "Test User", "email", email, "google_account_id", unique("g"),
                "referral_code", referralCode, "imei_no", "", "logo", "", "version_code", "1");
        Context context = app();
        // The stored user is read back into the statics before data and menu are set.
        Utils.setUserDetail(reply, context);
        Utils.getUserDetail(context);
        Utils.setData(reply, context);
        Utils.setMenu(reply.toString(), context);
        Utils.setLoginDetail(context, true);
        return reply;
    }

    /** The text of a view of the latest dialog, or null. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
