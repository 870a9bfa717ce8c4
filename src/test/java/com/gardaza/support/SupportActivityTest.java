/*
 * Robolectric tests of the support screen, where the user picks a title and sends a description,
 * then sees the ticket screen. Later visits list the request in the history. openSupport waits
 * until every dialog is closed and the history page shows either its empty text or a list adapter.
 * Other tests check that empty fields send nothing and that screens destroyed mid-request release
 * their receivers. Another test checks that an empty title reply shows the network error and an
 * empty title chooser. Tests that change the API URLs restore them in finally blocks.
 */
package com.gardaza.support;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.APIConstant;
import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;
import com.gardaza.news.NewsFragmentTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support request, ticket view, history. */
public class SupportActivityTest extends AppTestCase {

    /**
     * Once no shown dialog is still showing, both page requests are taken to have finished.
     */
    private static boolean idle() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /** Opens Support from the main menu, as the user does, and waits for both pages' replies. */
    private static SupportActivity openSupport() throws Exception {
        MainActivity main = openMenu("support");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        final SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        // Both outcomes of the history request count as loaded: the empty text for no tickets, or
        // an adapter for some.
        waitFor(() -> idle()
                && (support.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE
                || ((ListView) support.findViewById(R.id.listView)).getAdapter() != null));
        return support;
    }

    /** Picks the title at that position from the title dialog. */
    private static void chooseTitle(SupportActivity support, int position) {
        support.findViewById(R.id.txtTitle).performClick();
        ListView titles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The row built by the adapter is clicked directly, so the choice is made through a
        // listener set on the row view, not through the list's item listener.
        titles.getAdapter().getView(position, null, titles).performClick();
    }

    @Test
    public void requestShowsTicketAndThenHistoryListsIt() throws Exception {
        signIn("9000000001");
        SupportActivity support = openSupport();
        assertEquals(View.VISIBLE, support.findViewById(R.id.txtNoItemFound).getVisibility());

        // The second title (position 1) is expected to be "Transfer request".
        chooseTitle(support, 1);
        assertEquals("Transfer request", text(support, R.id.txtTitle));
        ((EditText) support.findViewById(R.id.etDescription)).setText("Where is my money?");
        support.findViewById(R.id.txtRequest).performClick();
        // The screen finishes after the request is accepted and starts the ticket screen, which is
        // then built from that intent.
        waitFor(support::isFinishing);

        Intent answer = shadowOf(support).getNextStartedActivity();
        SupportAnswerActivity ticket = Robolectric.buildActivity(SupportAnswerActivity.class, answer).setup().get();
        String ticketNo = text(ticket, R.id.txtName);
        assertTrue(ticketNo, ticketNo.startsWith("TKT"));
        assertEquals("Where is my money?", text(ticket, R.id.txtQuestion));
        assertEquals("Your Query is Pending...!!!", text(ticket, R.id.txtMessage));

        // A second visit reads the history from the server, so the new ticket has to appear there.
        SupportActivity again = openSupport();
        ListView history = (ListView) again.findViewById(R.id.listView);
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Question Where is my money?", ((TextView) row.findViewById(R.id.txtQuestion)).getText().toString());
        row.findViewById(R.id.linearLayout).performClick();
        // Tapping the row passes the same ticket number that the ticket screen showed.
        assertEquals(ticketNo, shadowOf(again).getNextStartedActivity().getStringExtra("ticket_no"));
    }

    @Test
    public void emptyFieldsToastAndSendNothing() throws Exception {
        signIn("9000000001");
        SupportActivity support = openSupport();
        support.findViewById(R.id.txtRequest).performClick();
        assertEquals("Please select the Title", ShadowToast.getTextOfLatestToast());

        chooseTitle(support, 0);
        support.findViewById(R.id.txtRequest).performClick();
        assertEquals("Please Enter the Description", ShadowToast.getTextOfLatestToast());
        // The history on the server is still empty, so neither refused tap sent a request.
        assertEquals(0, post("support_history", "user_id", Utils.userId).getJSONArray("content").length());
    }

    @Test
    public void screensReleaseTheirReceiversAndPagesLeftWhileLoadingShowNothing() throws Exception {
        signIn("9000000001");
        String titles = APIConstant.API_GET_SUPPORT_TITLE, history = APIConstant.API_SUPPORT_HISTORY;
        // Both page endpoints are moved to a local address, so the requests are still under way or
        // failing when the screen is destroyed.
        APIConstant.API_GET_SUPPORT_TITLE = "http://127.0.0.1:1/api/getSupportTitle";
        APIConstant.API_SUPPORT_HISTORY = "http://127.0.0.1:1/api/support_history";
        int before = receivers();
        try {
            // Both pages are shown and their requests under way when the screen closes.
            ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class).setup();
            waitFor(() -> support.get().findViewById(R.id.listView) != null);
            support.pause().stop().destroy();
            // Waiting for the requests to end lets any late reply reach the destroyed screen
            // before the receiver count is compared.
            waitForRequests();
        } finally {
            APIConstant.API_GET_SUPPORT_TITLE = titles;
            APIConstant.API_SUPPORT_HISTORY = history;
        }
        // The ticket screen is built with only the two extras it reads, so it does not depend on a
        // request.
        Intent ticket = new Intent().putExtra("ticket_no", "TKT1").putExtra("status", "solved");
        Robolectric.buildActivity(SupportAnswerActivity.class, ticket).setup().pause().stop().destroy();
        assertEquals(before, receivers());
    }

    @Test
    public void emptyTitleReplyShowsNoTitlesToChoose() throws Exception {
        signIn("9000000001");
        HttpServer empty = NewsFragmentTest.emptyReplies();
        String titles = APIConstant.API_GET_SUPPORT_TITLE;
        // The title endpoint is pointed at a local server that returns empty replies; the finally
        // block restores the URL and stops that server.
        APIConstant.API_GET_SUPPORT_TITLE = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api/getSupportTitle";
        try {
            SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
            // An empty title reply is reported with the general internet error message.
            waitFor(() -> Utils.internetErrorMessage.equals(dialogText(R.id.txtMessage)));
            support.findViewById(R.id.txtTitle).performClick();
            // With no titles loaded, the chooser dialog shows its no-data text instead of a list.
            assertEquals("No Data Found..!", dialogText(R.id.txtNoItemFound));
        } finally {
            APIConstant.API_GET_SUPPORT_TITLE = titles;
            empty.stop(0);
        }
    }
}
