package com.gardaza.news;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewsFragmentTest extends MenuPageCase {

    @Test
    public void tapShowsTheArticleAndBackShowsTheList() throws Exception {
        final MainActivity activity = openPage("news");
        waitFor(() -> page(activity) instanceof NewsFragment
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 0);
        JSONArray news = post("news", "user_id", Utils.userId).getJSONArray("content");
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(news.length(), list.getAdapter().getCount());

        list.getChildAt(1).findViewById(R.id.linearLayout).performClick();
        waitFor(() -> page(activity) instanceof NewsReadFragment);
        assertEquals(news.getJSONObject(1).getString("title"), pageText(activity, R.id.txtName));
        assertEquals(news.getJSONObject(1).getString("description"), pageText(activity, R.id.txtDescription));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> page(activity) instanceof NewsFragment
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 0);
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static String pageText(MainActivity activity, int id) {
        return ((TextView) page(activity).getView().findViewById(id)).getText().toString();
    }
}
