/*
 * Robolectric tests of the video page. Tapping the second row must start VideoActivity with that
 * video's code, and its player must hold that video's link and be started. VideoActivity.TIME must
 * equal the server's adtime. After an empty reply, rebuilding the page's view must fetch the list
 * again without adding receivers. Gson parsing of a video without link or code keys must leave
 * both as empty strings.
 */
package com.gardaza.video;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.VideoView;

import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoFragmentTest extends MenuPageCase {

    @Test
    public void tapOpensVideoActivityPlayingThatVideo() throws Exception {
        final MainActivity activity = openPage("video");
        // The list only exists once the page view is attached, so that check comes before the
        // cast.
        waitFor(() -> activity.findViewById(R.id.videoListView) != null
                && ((ListView) activity.findViewById(R.id.videoListView)).getChildCount() > 0);
        JSONObject reply = post("video", "user_id", Utils.userId);
        JSONObject second = reply.getJSONArray("content").getJSONObject(1);
        // TIME is static and is checked after the list has loaded, so it must hold the server's
        // adtime by then.
        assertEquals(reply.getInt("adtime"), VideoActivity.TIME);

        ((ListView) activity.findViewById(R.id.videoListView)).getChildAt(1).findViewById(R.id.linearLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The row at index 1 must pass the code of the second content entry.
        assertEquals(second.getString("code"), intent.getStringExtra("videoCode"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(second.getString("link"), player.getVideoURIString());
        // The video is playing as soon as the screen is set up, with no tap needed.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void viewMadeAgainAfterAnEmptyReplyFetchesAgainAndReleasesTheOldReceivers() throws Exception {
        final MainActivity activity = openPage("video");
        waitFor(() -> ((ListView) activity.findViewById(R.id.videoListView)).getChildCount() > 0);
        int receivers = receivers();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // The private parser is given an empty reply through reflection, leaving the page with no
        // loaded list.
        ReflectionHelpers.callInstanceMethod(page, "parseVideoResponse", ClassParameter.from(String.class, ""));
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        // Detaching and attaching rebuilds the fragment's view, so rows appear again only if the
        // page fetches again; an equal receiver count shows the old receivers were released.
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        waitFor(() -> ((ListView) activity.findViewById(R.id.videoListView)).getChildCount() > 0);
        assertEquals(receivers, receivers());
    }

    @Test
    public void missingKeysOfAVideoStayEmpty() {
        // Only the name is present, and the asserts require the missing link and code to come out
        // as empty strings rather than null.
        VideoItem.Content video = new Gson().fromJson("{\"content\": [{\"name\": \"Intro\"}]}", VideoItem.class).content.get(0);
        assertEquals("", video.link);
        assertEquals("", video.code);
    }
}
