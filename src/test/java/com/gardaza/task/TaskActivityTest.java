/*
 * Robolectric tests of today's captcha task. The right choice is found by matching the shown
 * choices against the server's data file, because the question reply leaves the answer out. One
 * wrong answer shows the right letter. Three right answers credit 5 points, finish the screen and
 * set MainActivity.isTaskCompleted. Other tests check that a closed task screen releases its
 * receivers and that a blocked user is sent to Support.
 */
package com.gardaza.task;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;
import com.gardaza.support.SupportActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's task, a captcha quiz credited as an impression. */
public class TaskActivityTest extends AppTestCase {

    /**
     * The order matches the letters "abcd", so a choice index and its letter share a position.
     */
    private static final int[] CHOICES = {R.id.rbtnA, R.id.rbtnB, R.id.rbtnC, R.id.rbtnD};

    private TaskActivity openTask() throws Exception {
        MainActivity main = openMenu("task");
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TaskActivity.class, started).setup().get();
    }

    /** The index of the right choice of the captcha shown, found in the data file by its choices. */
    private static int rightChoice(TaskActivity activity) throws Exception {
        // The captcha on screen is found by its first three choices, since the screen does not
        // show which one is right.
        JSONArray captchas = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8")).getJSONArray("captchas");
        for (int i = 0; i < captchas.length(); i++) {
            JSONObject c = captchas.getJSONObject(i);
            if (c.getString("a").equals(text(activity, R.id.rbtnA)) && c.getString("b").equals(text(activity, R.id.rbtnB))
                    && c.getString("c").equals(text(activity, R.id.rbtnC))) {
                // The answer letter becomes an index; for example, "c" gives 2.
                return "abcd".indexOf(c.getString("answer"));
            }
        }
        throw new AssertionError("unknown captcha");
    }

    /** Checks the choice, taps OK, lets the five-second check pass and waits for the server's reply. */
    private static void answer(TaskActivity activity, int choice) throws Exception {
        ((RadioButton) activity.findViewById(CHOICES[choice])).setChecked(true);
        activity.findViewById(R.id.txtOk).performClick();
        // The five seconds pass in virtual time, which is how long the task waits before checking
        // the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rightAnswersCreditTheImpression() throws Exception {
        String userId = signIn("9000000001").getJSONObject("content").getString("user_id");
        int before = post("wallet", "user_id", userId).getInt("total_credit");
        // The server keeps the right choice: a captcha comes without it.
        assertFalse(post("question", "user_id", userId).has("answer"));
        final TaskActivity activity = openTask();
        // Choice A is empty until a captcha has loaded.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !text(activity, R.id.rbtnA).isEmpty());

        activity.findViewById(R.id.txtOk).performClick();
        assertEquals("Please select at least one answer", ShadowToast.getTextOfLatestToast());

        int right = rightChoice(activity);
        // The choice after the right one is always wrong; for example, a right choice of 3 gives
        // 0.
        answer(activity, (right + 1) % 4);
        assertEquals("Your answer was wrong. Right answer was: " + "abcd".charAt(right), ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 3; i++) {
            // rightChoice is called again each time, because every answer brings a new captcha.
            answer(activity, rightChoice(activity));
            // Only the third right answer credits the points; the first two just confirm the
            // answer.
            assertEquals(i < 2 ? "Your answer was right." : "Your account is credited with 5 Points.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(activity.isFinishing());
        assertTrue(MainActivity.isTaskCompleted);
        assertEquals(before + 5, post("wallet", "user_id", userId).getInt("total_credit"));
    }

    @Test
    public void closedTaskScreenReleasesItsReceivers() throws Exception {
        signIn("9000000001");
        Intent started = shadowOf(openMenu("task")).getNextStartedActivity();
        // The count is taken after the menu is open, so only the task screen's receivers affect
        // the comparison.
        int before = receivers();
        final ActivityController<TaskActivity> task = Robolectric.buildActivity(TaskActivity.class, started).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !text(task.get(), R.id.rbtnA).isEmpty());
        task.pause().stop().destroy();
        assertEquals(before, receivers());
    }

    @Test
    public void blockedUserIsSentToSupport() throws Exception {
        signIn("9000000001");
        // The user id is changed before the screen loads, so the screen shows the blocked state.
        Utils.userId = "3";
        final TaskActivity activity = openTask();
        waitFor(() -> text(activity, R.id.txtCount).contains("Blocked"));
        activity.findViewById(R.id.txtCount).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
