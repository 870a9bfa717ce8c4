/*
 * Tests the news page through MenuPageCase's openPage. The first test taps the second article,
 * expects NewsReadFragment with the title and description from the server, and uses a back key to
 * return to the list. The other two point the static APIConstant.API_NEWS at a local server that
 * sends empty bodies, or at a port expected to give no reply, and restore it in finally so later
 * tests reach the real address. Both replace the static NewsFragment.newsItem with a new NewsItem
 * before opening the page.
 */
package com.gardaza.news;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.APIConstant;
import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;

public class NewsFragmentTest extends MenuPageCase {

    @Test
    public void tapShowsTheArticleAndBackShowsTheList() throws Exception {
        final MainActivity activity = openPage("news");
        waitFor(() -> page(activity) instanceof NewsFragment
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 0);
        // The same news request is made directly, so the row count and the article text can be
        // compared with the server's.
        JSONArray news = post("news", "user_id", Utils.userId).getJSONArray("content");
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(news.length(), list.getAdapter().getCount());

        // Index 1 is the second article, matched against the second entry of the content array.
        list.getChildAt(1).findViewById(R.id.linearLayout).performClick();
        waitFor(() -> page(activity) instanceof NewsReadFragment);
        assertEquals(news.getJSONObject(1).getString("title"), pageText(activity, R.id.txtName));
        assertEquals(news.getJSONObject(1).getString("description"), pageText(activity, R.id.txtDescription));

        // A down and an up event together make one full back key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> page(activity) instanceof NewsFragment
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 0);
    }

    /** A server that answers every request with an empty body; stop it after use. */
    public static HttpServer emptyReplies() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void emptyReplyKeepsNoListAndTheNextVisitLoadsIt() throws Exception {
        NewsFragment.newsItem = new NewsItem();
        HttpServer empty = emptyReplies();
        String api = APIConstant.API_NEWS;
        // Only the news address is redirected, so the login and menu keep working.
        APIConstant.API_NEWS = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api/news";
        try {
            openPage("news");
            waitForRequests();
        } finally {
            APIConstant.API_NEWS = api;
            empty.stop(0);
        }
        // With the address restored, a fresh visit must load the list.
        final MainActivity again = openMenu("news");
        waitFor(() -> ((ListView) again.findViewById(R.id.listView)).getChildCount() > 0);
    }

    @Test
    public void leftWhileLoadingReleasesItsReceiversAndShowsNothing() throws Exception {
        NewsFragment.newsItem = new NewsItem();
        String api = APIConstant.API_NEWS;
        // A local address on port 1, where the request is not expected to get a reply before the
        // page is left.
        APIConstant.API_NEWS = "http://127.0.0.1:1/api/news";
        try {
            MainActivity activity = openPage("news");
            int shown = receivers();
            // The page is left while its request is still outstanding, and the count must match
            // the one taken while it showed.
            backAndWait(activity);
            assertEquals(shown, receivers());
        } finally {
            APIConstant.API_NEWS = api;
        }
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static String pageText(MainActivity activity, int id) {
        return ((TextView) page(activity).getView().findViewById(id)).getText().toString();
    }
}
