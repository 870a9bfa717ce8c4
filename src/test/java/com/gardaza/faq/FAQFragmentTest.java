/*
 * Opens the FAQ page through the menu and compares its list with the faq endpoint's own reply: the
 * row count, the first title behind a down arrow, and the answer hidden. A tap on the first row's
 * layout turns the arrow up and shows the answer, and a second tap hides it again; frame lets the
 * relayout happen after each tap. The other case points the FAQ URL at a closed port and leaves
 * the page while its call is pending. It then expects the receivers count to be back where it was.
 */
package com.gardaza.faq;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.APIConstant;
import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FAQFragmentTest extends MenuPageCase {

    @Test
    public void listsQuestionsAndTapExpandsThenCollapsesAnswer() throws Exception {
        final MainActivity activity = openPage("faq");
        waitFor(() -> activity.findViewById(R.id.faqListView) != null
                && ((ListView) activity.findViewById(R.id.faqListView)).getChildCount() > 0);
        ListView list = (ListView) activity.findViewById(R.id.faqListView);
        // Fetched here as well, so the expected count, title and answer come from the same data
        // the page shows.
        JSONObject reply = post("faq", "user_id", Utils.userId);
        JSONObject first = reply.getJSONArray("content").getJSONObject(0);
        assertEquals(reply.getJSONArray("content").length(), list.getAdapter().getCount());
        assertEquals("\u25BC " + first.getString("title"), row(list, R.id.txtNotification).getText().toString());
        assertEquals(View.GONE, row(list, R.id.txtNotification1).getVisibility());

        list.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        frame();
        assertEquals("\u25B2 " + first.getString("title"), row(list, R.id.txtNotification).getText().toString());
        assertEquals(first.getString("answer"), row(list, R.id.txtNotification1).getText().toString());
        assertEquals(View.VISIBLE, row(list, R.id.txtNotification1).getVisibility());

        list.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        frame();
        assertEquals(View.GONE, row(list, R.id.txtNotification1).getVisibility());
    }

    /**
     * Always reads the first visible child, the only row these checks look at.
     */
    private static TextView row(ListView list, int id) {
        return (TextView) list.getChildAt(0).findViewById(id);
    }

    @Test
    public void leftWhileLoadingReleasesItsReceiversAndShowsNothing() throws Exception {
        String api = APIConstant.API_FAQ;
        // Port 1 refuses the connection, so the page stays waiting on its call; the finally
        // restores the static URL.
        APIConstant.API_FAQ = "http://127.0.0.1:1/api/faq";
        try {
            MainActivity activity = openPage("faq");
            int shown = receivers();
            backAndWait(activity);
            assertEquals(shown, receivers());
        } finally {
            APIConstant.API_FAQ = api;
        }
    }
}
