/*
 * Robolectric tests of the task board and the task screen it starts, checked against wallet
 * balances read from the server. Before each test, the static click and install flags are reset
 * and a user signs in. openBoard opens the board and waits for its counters. start taps Start and
 * builds the task screen. finishTask hands that screen's result back to the board by hand and
 * waits for the board's reply. The tests cover a timed impression, an impression left early, a
 * blocked user, the daily limit for rewarded videos, and an install credited after an ad click.
 */
package com.gardaza.task;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.gardaza.AppTestCase;
import com.gardaza.ApplicationInstallBroadcastReceiver;
import com.gardaza.PackageInstalls;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task board's counters, and its impression, install and video tasks. */
public class TaskActivityBothTest extends AppTestCase {

    /**
     * The id returned by sign-in; it is kept so balance() still reads the right wallet when a test
     * changes Utils.userId.
     */
    private String userId;

    @Before
    public void newUser() throws Exception {
        // These flags are static and outlive each test in the same JVM, so any left true would
        // change the next test's result.
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
        Utils.isClickedOnFullScreen = false;
        userId = signIn("9000000001").getJSONObject("content").getString("user_id");
    }

    /** Chooses the task-board entry of that task in the drawer and opens its screen. */
    private TaskActivityBoth openBoard(String task) throws Exception {
        // The drawer entry is matched by its task field, not by its id.
        MainActivity main = openMenu(item -> task.equals(item.task));
        final TaskActivityBoth board = Robolectric.buildActivity(TaskActivityBoth.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The video total starts with "-" until the board's data arrives.
        waitFor(() -> !text(board, R.id.txtTotalVideo).startsWith("-"));
        return board;
    }

    /** Taps Start and gives back the task screen it opens. */
    private static ViewTaskActivity start(TaskActivityBoth board) throws Exception {
        board.findViewById(R.id.imageViewStart).performClick();
        final ViewTaskActivity view = Robolectric.buildActivity(ViewTaskActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        // The task screen's loading dialog has to close before the test acts on it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return view;
    }

    /** Waits until the spinner is gone or the board's "Response" dialog shows. */
    private static void waitForReply() throws Exception {
        // A video task answers on the board itself with a "Response" dialog, so either condition
        // ends the wait.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || "Response".equals(dialogText(R.id.txtTitle)));
    }

    /** Hands the finished task screen's result back to the board. */
    private static void finishTask(TaskActivityBoth board, ViewTaskActivity view) throws Exception {
        assertTrue(view.isFinishing());
        // Robolectric does not pass results between separately built activities, so the task's
        // request intent, result code and data are handed to the board here.
        shadowOf(board).receiveResult(view.getIntent(), shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        waitForReply();
    }

    private int balance() throws Exception {
        // The credit is read from the server, not from the screen, so the asserts check what was
        // actually stored.
        return post("wallet", "user_id", userId).getInt("total_credit");
    }

    @Test
    public void timedImpressionIsCredited() throws Exception {
        int before = balance();
        TaskActivityBoth board = openBoard("impression");
        assertEquals("5", text(board, R.id.txtTotalImpression));
        assertEquals("0", text(board, R.id.txtSuccessImpression));

        ViewTaskActivity view = start(board);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutTimer).getVisibility());
        // The ten seconds pass in Robolectric's virtual time, which is enough for the timer to run
        // out before the task screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        finishTask(board, view);
        assertEquals("Your account is credited with 2 Points.", dialogText(R.id.txtMessage));
        assertEquals("1", text(board, R.id.txtSuccessImpression));
        assertEquals(before + 2, balance());
    }

    @Test
    public void impressionLeftEarlyCountsAsFailed() throws Exception {
        int before = balance();
        TaskActivityBoth board = openBoard("impression");
        ViewTaskActivity view = start(board);
        // Only three seconds pass before leaving, so the timer has not run out and the impression
        // counts as failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view.onBackPressed();
        finishTask(board, view);
        assertEquals("1", text(board, R.id.txtFailImpression));
        assertEquals("0", text(board, R.id.txtSuccessImpression));
        assertEquals(before, balance());
    }

    @Test
    public void taskScreenWithNoTaskToDoCanBeLeft() throws Exception {
        TaskActivityBoth board = openBoard("impression");
        // Changing the id after the board loads sends the task request for another user, whom the
        // server answers as blocked.
        Utils.userId = "3";
        ViewTaskActivity view = start(board);
        assertEquals("You are blocked. Please contact support.", text(view, R.id.txtMessage));
        view.onBackPressed();
        finishTask(board, view);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
    }

    @Test
    public void rewardedVideoIsCreditedUpToTheDaysLimit() throws Exception {
        int before = balance();
        TaskActivityBoth board = openBoard("video");
        // Four runs: runs 1 to 3 each credit 3 points, and run 4 hits the daily limit, so 9 points
        // are credited in all.
        for (int i = 1; i <= 4; i++) {
            board.findViewById(R.id.imageViewStart).performClick();
            waitForReply();
            String message = dialogText(R.id.txtMessage);
            // Dismissing the reply makes sure the next waitForReply sees a new dialog.
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(i <= 3 ? "Your account is credited with 3 Points."
                    : "You have done the video task 3 times today. Come back tomorrow.", message);
        }
        assertEquals("3", text(board, R.id.txtSuccessVideo));
        assertEquals(before + 9, balance());
    }

    @Test
    public void adClickThenInstallIsCredited() throws Exception {
        int before = balance();
        TaskActivityBoth board = openBoard("install");
        ViewTaskActivity view = start(board);
        view.findViewById(R.id.txtFullScreen).performClick();
        // Idling runs the work posted by the ad click before the install is reported.
        shadowOf(Looper.getMainLooper()).idle();

        // The install is reported after the ad click, which is the order that earns the 10 points.
        PackageInstalls.installed(app(), "com.example.game");
        waitFor(() -> "Your account is credited with 10 Points.".equals(ShadowToast.getTextOfLatestToast()));
        finishTask(board, view);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals("1", text(board, R.id.txtSuccessInstall));
        assertEquals("0", text(board, R.id.txtFailInstall));
        assertEquals(before + 10, balance());
    }
}
