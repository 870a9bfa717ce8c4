// The launcher that runs the app in Robolectric for the README's start command (not a test of the
// app, and not run by `mvn test`: its name does not end in Test). It plays the phone: it starts the
// backend stand-in (stubs/server) in-process, starts the app's launcher activity (or the one named in
// -Dhost.activity, as `am start -n` does), follows the activities the app starts, and plays the steps
// of -Dhost.steps / -Dhost.stepsFile (the user's and the phone's part). After the start and each step
// it prints the foreground screen's texts, dialogs and toast, and writes its PNG to target/host/.
//   mvn -o -q test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false -Dhost.steps="wait 5; ..."
// Steps (one per `;` or per line of the file): tap ID_OR_TEXT, type ID TEXT, menu NAME,
// account EMAIL [DISPLAY NAME], image, allow, back, wait N, sms SENDER BODY, installed PACKAGE.
package com.gardaza.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.gardaza.FragmentDrawer;
import com.gardaza.Init;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MenuItem;
import com.gardaza.server.StubServer;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    private static StubServer server;

    static {
        if (System.getProperty("gardaza.api") == null) {
            try {
                server = StubServer.start(0);
                System.setProperty("gardaza.api", server.baseUrl());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final List<String> PICKERS = Arrays.asList(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT,
            MediaStore.ACTION_IMAGE_CAPTURE);
    /** How far the clock moves after each step: the time a person takes to look, so animations end. */
    private static final long STEP_MILLIS = 1000;

    /** One activity of the back stack, with who started it for which result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        int requestCode;
        boolean resumed = true;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final File outDir = new File("target/host");
    private Intent outside;        // an intent the app sent out of the app (chooser, picker, browser)
    private Entry outsideCaller;
    private int outsideRequest;
    private Toast lastToast;
    private Bitmap frame;          // what render() draws into
    private int stepNo;
    private final List<String> problems = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowChoreographer.setPaused(true);
        // a phone's screen unless another is named: the app sizes its fields from the screen's pixel height
        RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers", "w360dp-h640dp-xhdpi"));
        outDir.mkdirs();
        for (File old : outDir.listFiles((dir, name) -> name.endsWith(".png"))) {
            old.delete();
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        // the phone has an IMEI, which the app reads and sends (e.g. with an install credit)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        System.out.println("backend stand-in: " + Init.API_PATH);
        List<String> steps = new ArrayList<>();
        if (System.getProperty("host.stepsFile") != null) {
            steps.addAll(Files.readAllLines(new File(System.getProperty("host.stepsFile")).toPath(), StandardCharsets.UTF_8));
        }
        if (System.getProperty("host.steps") != null) {
            steps.addAll(Arrays.asList(System.getProperty("host.steps").split(";")));
        }
        try {
            if (System.getProperty("host.user") != null) {
                storeUser(System.getProperty("host.user"));
            }
            launch();
            settle(STEP_MILLIS);
            report("start");
            for (String step : steps) {
                step = step.trim();
                if (step.isEmpty() || step.startsWith("#")) {
                    continue;
                }
                if (stack.isEmpty()) {
                    miss("the app has closed; left: " + step);
                    break;
                }
                String[] w = step.split("\\s+", 2);
                long millis = STEP_MILLIS;
                try {
                    millis = play(w[0].toLowerCase(Locale.ROOT), w.length > 1 ? w[1].trim() : "");
                } catch (Miss e) {
                    miss(step + ": " + e.getMessage());
                }
                settle(millis);
                report(step);
            }
        } catch (Miss e) {
            miss(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("!! the app crashed: " + e);
            e.printStackTrace(System.out);
            problems.add("the app crashed: " + e);
        }
        if (!problems.isEmpty()) {
            fail("host: " + problems);
        }
    }

    /** A step that cannot be played as asked: the run goes on and fails at the end. */
    private static class Miss extends RuntimeException {
        Miss(String message) {
            super(message);
        }
    }

    private void miss(String problem) {
        problems.add(problem);
        System.out.println("!! " + problem);
    }

    // ---------------------------------------------------------------- start

    /** Keeps a known user the way the app does after the server's `initial`, so the start goes straight in. */
    private void storeUser(String email) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<org.apache.http.NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("email", email));
        pairs.add(new BasicNameValuePair("version_code", Utils.version_code));
        pairs.add(new BasicNameValuePair("gcm_id", ""));
        JSONObject reply = new JSONObject(EntityUtils.toString(
                new DataLoader().secureLoadData(Init.API_PATH + "initial", pairs).getEntity()));
        if (!reply.has("content")) {
            throw new Miss("no such user " + email + ": " + reply);
        }
        Utils.setUserDetail(reply, context);
        Utils.getUserDetail(context);
        Utils.setData(reply, context);
        Utils.setMenu(reply.toString(), context);
        Utils.setLoginDetail(context, true);
        System.out.println("stored user: " + email + " (id " + Utils.userId + ")");
    }

    private void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("host.activity");
        Intent intent;
        if (name == null || name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        push(intent, null, -1);
    }

    // ---------------------------------------------------------------- steps

    /** Plays one step; gives how far the clock moves afterwards. */
    private long play(String verb, String arg) throws Exception {
        if (outside != null && Arrays.asList("tap", "type", "menu").contains(verb)) {
            throw new Miss("the app is behind " + outside() + ": answer it or go back");
        }
        switch (verb) {
            case "tap":
                tap(find(arg, false));
                return STEP_MILLIS;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View view = find(a[0], true);
                if (!(view instanceof EditText)) {
                    throw new Miss(a[0] + " is no text field");
                }
                view.requestFocus();
                // {otp}: the code the user reads in the SMS the backend stand-in last sent
                ((EditText) view).setText(a.length < 2 ? "" : server == null ? a[1] : a[1].replace("{otp}", server.lastOtp()));
                ((EditText) view).setSelection(((EditText) view).length());
                return STEP_MILLIS;
            }
            case "menu":
                menu(arg);
                return STEP_MILLIS;
            case "account": {
                String[] a = arg.split("\\s+", 2);
                waiting(Arrays.asList(SIGN_IN), "an account");
                answer(new Intent().putExtra("id", "g" + Math.abs(a[0].toLowerCase(Locale.ROOT).hashCode()))
                        .putExtra("email", a[0]).putExtra("displayName", a.length > 1 ? a[1] : a[0].split("@")[0]));
                return STEP_MILLIS;
            }
            case "image":
                waiting(PICKERS, "an image");
                answer(pickImage());
                return STEP_MILLIS;
            case "allow": {
                waiting(Arrays.asList(PERMISSIONS), "a permission answer");
                String[] names = outside.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                answer(new Intent());
                return STEP_MILLIS;
            }
            case "back":
                back();
                return STEP_MILLIS;
            case "wait":
                if (!arg.matches("[0-9]+(\\.[0-9]+)?")) {
                    throw new Miss("wait takes seconds");
                }
                return (long) (Double.parseDouble(arg) * 1000);
            case "sms": {
                String[] a = arg.split("\\s+", 2);
                String body = a.length > 1 ? a[1] : "";
                if (server != null) {   // {otp}: the code in the SMS the backend stand-in last sent
                    body = body.replace("{otp}", server.lastOtp());
                }
                Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                        .putExtra("pdus", new Object[]{smsPdu(a[0], body)}).putExtra("format", "3gpp");
                broadcast(sms);
                return STEP_MILLIS;
            }
            case "installed": {
                PackageInfo info = new PackageInfo();
                info.packageName = arg;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = arg;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                // Sent without EXTRA_UID, which Android puts in ACTION_PACKAGE_ADDED; a receiver
                // reading the uid gets its default.
                broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + arg)));
                return STEP_MILLIS;
            }
            default:
                throw new Miss("unknown step");
        }
    }

    /** A view by id name (R.id) or else by its text, in the showing dialog first, then the screen. */
    private View find(String what, boolean idOnly) {
        int id = 0;
        try {
            id = R.id.class.getField(what).getInt(null);
        } catch (ReflectiveOperationException e) {
            if (idOnly) {
                throw new Miss("no id " + what);
            }
        }
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) {
            roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(top().activity.getWindow().getDecorView());
        // on screen first, then scrolled out of sight (the tap scrolls to it, as the user does)
        for (int pass = 0; pass < 4; pass++) {
            for (View root : roots) {
                List<View> all = new ArrayList<>();
                walk(root, all, pass < 2);
                for (View v : all) {
                    String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
                    boolean match = id != 0 ? v.getId() == id
                            : pass % 2 == 0 ? text.equalsIgnoreCase(what)
                            : text.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT));
                    if (match) {
                        return v;
                    }
                }
            }
        }
        throw new Miss("nothing shown is " + what);
    }

    /** A finger's tap at the view's middle, through its window, as the touch screen sends it. */
    private void tap(View view) {
        Rect seen = new Rect();
        if (!view.getGlobalVisibleRect(seen) || seen.height() < view.getHeight()) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            settle(0);
            if (!view.getGlobalVisibleRect(seen)) {
                throw new Miss("it is off the screen and nothing scrolls it on");
            }
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Opens the main screen's drawer and chooses the entry with that name. */
    private void menu(String name) {
        Activity main = top().activity;
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        if (drawer == null) {
            throw new Miss("no drawer on " + main.getClass().getSimpleName());
        }
        int position = -1;
        List<MenuItem.Menu> items = Utils.menuItems.menu;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.trim().equalsIgnoreCase(name)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new Miss("no drawer entry " + name);
        }
        FragmentDrawer fragment = (FragmentDrawer) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer);
        View view = fragment.getView();
        RecyclerView list = (RecyclerView) (view instanceof RecyclerView ? view : view.findViewById(R.id.drawerList));
        drawer.openDrawer(GravityCompat.START);
        list.scrollToPosition(position);
        settle(STEP_MILLIS);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        if (row != null && row.itemView.isShown()) {
            tap(row.itemView);
        } else {
            // When the row cannot be shown, the entry is chosen by code, which a user on a phone
            // could not do.
            fragment.selectItem(row == null ? null : row.itemView, position);
        }
    }

    /** Back goes to the showing dialog, else to the screen; it also leaves an outside app with no answer. */
    private void back() {
        if (outside != null) {
            answer(null);
            return;
        }
        // the key's press and release through the window, as the phone sends them: the focused
        // view's key listener first, then the dialog's or the activity's Back handling
        List<Dialog> shown = dialogs();
        View window = !shown.isEmpty() ? shown.get(shown.size() - 1).getWindow().getDecorView()
                : top().activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void waiting(List<String> actions, String what) {
        if (outside == null || !actions.contains(outside.getAction())) {
            throw new Miss("the app is not waiting for " + what);
        }
    }

    /** Closes the outside screen, giving the app its result (null: cancelled). */
    private void answer(Intent data) {
        Intent asked = outside;
        outside = null;
        if (PERMISSIONS.equals(asked.getAction())) {
            // the system's permission dialog answers as the system does: all granted, or nothing (Back)
            String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(outsideCaller.activity).internalCallDispatchActivityResult("@android:requestPermissions:", outsideRequest,
                    data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data == null ? null
                            : data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
            returnTo(outsideCaller, -1, 0, null);
            return;
        }
        returnTo(outsideCaller, outsideRequest, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** A small PNG put where the picker (or camera) gives it: the phone's gallery, as a content Uri. */
    private Intent pickImage() throws Exception {
        Bitmap image = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(0x3F, 0x51, 0xB5));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        canvas.drawCircle(48, 48, 30, paint);
        File file = new File(outDir, "picked-" + (Gallery.files.size() + 1) + ".png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.files.put(String.valueOf(Gallery.files.size() + 1), file);
        Uri uri = Uri.parse("content://media/external/images/media/" + Gallery.files.size());
        Uri output = outside == null ? null : (Uri) outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only a file Uri in EXTRA_OUTPUT is written; a content Uri is left empty here, though a
        // camera app writes to it.
        if (output != null && "file".equals(output.getScheme())) {
            Files.copy(file.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Every picker, the camera too, answers alike here, with the Uri and a small bitmap under
        // "data".
        return new Intent().setData(uri).putExtra("data", image);
    }

    /** The phone's gallery: the picked images by id, with their file path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        static final Map<String, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Always these four columns, whatever the projection; selection and sort are ignored,
            // unlike MediaStore, which honours them.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE});
            File file = files.get(uri.getLastPathSegment());
            if (file != null) {
                cursor.addRow(new Object[]{uri.getLastPathSegment(), file.getPath(), file.getName(), "image/png"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A broadcast from the phone, to the receivers the manifest declares for it. */
    private void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast no receiver takes is a failed step here; Android drops such a broadcast
        // without an error.
        if (!shadowOf(app).hasReceiverForIntent(intent)) {
            throw new Miss("no receiver of the app takes " + intent.getAction());
        }
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
            return;
        }
        // Robolectric's sendBroadcast skips manifest receivers whose filter names a data scheme:
        // the system's way, a new receiver of each class the package manager resolves
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name, true, Host.class.getClassLoader())
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from the sender (digits or a name) with the body in UCS-2. */
    static byte[] smsPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                  // no service centre address
        pdu.write(0x04);                  // SMS-DELIVER, no more messages
        String digits = sender.startsWith("+") ? sender.substring(1) : sender;
        if (digits.matches("[0-9]+")) {
            pdu.write(digits.length());
            pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write(high << 4 | (digits.charAt(i) - '0'));
            }
        } else {                          // alphanumeric, GSM 7-bit packed
            byte[] packed = new byte[(sender.length() * 7 + 7) / 8];
            for (int i = 0; i < sender.length(); i++) {
                int septet = sender.charAt(i) & 0x7F, bit = i * 7;
                packed[bit / 8] |= (byte) (septet << (bit % 8));
                if (bit % 8 > 1) {
                    packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
                }
            }
            pdu.write((sender.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 0, packed.length);
        }
        pdu.write(0x00);                  // protocol id
        pdu.write(0x08);                  // UCS-2
        Calendar now = Calendar.getInstance();
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int v : stamp) {
            pdu.write((v % 10) << 4 | v / 10);
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    // ---------------------------------------------------------------- the phone's part

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Starts an activity of the app on top of the stack; an intent for outside the app is kept for an answer. */
    private void push(Intent intent, Entry caller, int requestCode) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName)) {
                intent.setClassName(context, info.activityInfo.name);
            }
        }
        if (!stack.isEmpty() && top().resumed) {
            top().controller.pause().stop();
            top().resumed = false;
        }
        if (intent.getComponent() == null || !context.getPackageName().equals(intent.getComponent().getPackageName())) {
            outside = intent;
            outsideCaller = caller;
            outsideRequest = requestCode;
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
                Host.class.getClassLoader()).asSubclass(Activity.class);
        // Every start adds a new activity: launch modes and flags such as FLAG_ACTIVITY_CLEAR_TOP
        // or FLAG_ACTIVITY_SINGLE_TOP are not applied, unlike Android.
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(type, intent);
        entry.activity = entry.controller.get();
        stack.add(entry);
        entry.controller.setup();
    }

    /** Takes in the activities the app started and closes the finished ones, giving back their results. */
    private boolean follow() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top().activity).getNextStartedActivityForResult()) != null) {
            push(started.intent, top(), started.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity.isFinishing()) {
                continue;
            }
            stack.remove(i);
            changed = true;
            if (entry.resumed) {
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
            ShadowActivity finished = shadowOf(entry.activity);
            returnTo(entry.caller, entry.requestCode, finished.getResultCode(), finished.getResultIntent());
        }
        if (!stack.isEmpty() && !top().resumed && outside == null) {
            top().controller.restart().resume();
            top().resumed = true;
        }
        return changed;
    }

    /** Brings the caller back to the front if it is on top, first giving it the result it asked for. */
    private void returnTo(Entry caller, int requestCode, int resultCode, Intent data) {
        if (caller == null || !stack.contains(caller)) {
            return;
        }
        boolean front = caller == top() && !caller.resumed && outside == null;
        if (front) {
            caller.controller.restart();
        }
        if (requestCode >= 0) {
            shadowOf(caller.activity).callOnActivityResult(requestCode, resultCode, data);
        }
        if (front) {
            caller.controller.resume();
            caller.resumed = true;
        }
    }

    /**
     * Idles the main looper, lets background work (AsyncTask, Volley, Picasso) finish and follows the
     * activities, moving the clock by `millis` in steps of at most 100 ms (and a frame a turn while
     * waiting, as time passes on the phone), until all is quiet for a moment.
     */
    private void settle(long millis) {
        try {
            long end = System.currentTimeMillis() + 30000 + millis, moved = 0;
            int quiet = 0;
            while (quiet < 5) {
                if (System.currentTimeMillis() > end) {
                    miss("still busy after 30 s");
                    return;
                }
                // a frame at least: a changed view holds the main looper's messages back until its frame is drawn
                long slice = Math.max(16, Math.min(100, millis - moved));
                shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
                moved += slice;
                render();
                if (follow() | busy()) {
                    quiet = 0;
                } else if (moved < millis) {
                    continue;
                } else {
                    quiet++;
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Draws the windows that changed, as the phone draws each frame: Robolectric draws nothing by
     * itself, and scrolls and drawer slides move on only while drawn (computeScroll).
     */
    private void render() {
        if (stack.isEmpty()) {
            return;
        }
        List<View> windows = new ArrayList<>();
        windows.add(top().activity.getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            windows.add(d.getWindow().getDecorView());
        }
        for (View window : windows) {
            if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
                if (frame == null || frame.getWidth() < window.getWidth() || frame.getHeight() < window.getHeight()) {
                    frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                }
                window.draw(new Canvas(frame));
            }
        }
    }

    /** Whether a background thread runs the app's code or a request of Volley or Picasso. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            // a Volley dispatcher waits for its next request inside processRequest(); it works inside processRequest(request) too
            int volley = 0;
            for (StackTraceElement frame : t.getValue()) {
                String name = frame.getClassName();
                if ((name.startsWith("com.gardaza.") && !name.startsWith("com.gardaza.server.") && !name.startsWith("com.gardaza.host."))
                        || (name.startsWith("com.android.volley.") && frame.getMethodName().equals("processRequest") && ++volley == 2)
                        || name.startsWith("com.squareup.picasso.BitmapHunter")
                        || (name.startsWith("android.os.AsyncTask") && frame.getMethodName().equals("call"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- what the screen shows

    private String outside() {
        return SIGN_IN.equals(outside.getAction()) ? "the Google account chooser (step: account EMAIL [NAME])"
                : PICKERS.contains(outside.getAction()) ? "the image picker (step: image)"
                : PERMISSIONS.equals(outside.getAction()) ? "the system's permission dialog (step: allow)"
                : outside.toUri(0) + " (step: back)";
    }

    /** The showing dialogs of the foreground activity, oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        if (stack.isEmpty()) {
            return shown;
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !shown.contains(d) && (d.getOwnerActivity() == null || d.getOwnerActivity() == top().activity)
                    && !destroyed(d.getContext())) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Whether the context is (a wrapper of) a destroyed activity: the system removes its windows (WindowLeaked). */
    private static boolean destroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    private void report(String step) throws Exception {
        String label = String.format(Locale.ROOT, "%02d", stepNo++);
        System.out.println();
        System.out.println("== " + label + " " + step);
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        Activity activity = top().activity;
        System.out.println("activity: " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            System.out.println("dialog:");
            texts(d.getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
        if (outside != null) {
            System.out.println("outside the app: " + outside());
        }
        Bitmap screen = screenshot(activity.getWindow().getDecorView());
        String name = step.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        File png = new File(outDir, label + "-" + name.substring(0, Math.min(40, name.length())) + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png.getPath());
    }

    /** The foreground window drawn by Robolectric's native graphics, the showing dialogs over it. */
    private Bitmap screenshot(View decor) {
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            WindowManager.LayoutParams params = d.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            View window = d.getWindow().getDecorView();
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            // A dialog whose window reports 0,0 is drawn centred, even one that a gravity would
            // put at the top left on a phone.
            if (at[0] == 0 && at[1] == 0) {
                at[0] = (screen.getWidth() - window.getWidth()) / 2;
                at[1] = (screen.getHeight() - window.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    /** The shown texts under the view, in view order: [id] text, fields with their hint. */
    private static void texts(View root) {
        List<View> all = new ArrayList<>();
        walk(root, all, true);
        for (View v : all) {
            String id = "";
            if (v.getId() > 0) {
                try {
                    id = "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
                } catch (RuntimeException e) {
                    id = "";
                }
            }
            if (v instanceof VideoView) {
                // Robolectric's player draws no picture: what it was given and whether it plays
                ShadowVideoView video = shadowOf((VideoView) v);
                System.out.println("  " + id + "video " + video.getVideoURIString()
                        + (video.getCurrentVideoState() == ShadowVideoView.START ? " (playing)" : ""));
            }
            if (!(v instanceof TextView)) {
                continue;
            }
            TextView t = (TextView) v;
            String text = t.getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
            if (v instanceof EditText) {
                System.out.println("  " + id + "\"" + text + "\"" + (t.getHint() != null ? " (hint: " + t.getHint() + ")" : ""));
            } else if (!text.isEmpty()) {
                System.out.println("  " + id + text);
            }
        }
    }

    /** The shown views under the root (onScreen: that are at least partly on screen), in drawing order. */
    private static void walk(View view, List<View> into, boolean onScreen) {
        if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), into, onScreen);
            }
        }
    }
}
