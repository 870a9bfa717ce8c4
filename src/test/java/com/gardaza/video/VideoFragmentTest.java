package com.gardaza.video;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoFragmentTest extends MenuPageCase {

    @Test
    public void tapOpensVideoActivityPlayingThatVideo() throws Exception {
        final MainActivity activity = openPage("video");
        waitFor(() -> activity.findViewById(R.id.videoListView) != null
                && ((ListView) activity.findViewById(R.id.videoListView)).getChildCount() > 0);
        JSONObject reply = post("video", "user_id", Utils.userId);
        JSONObject second = reply.getJSONArray("content").getJSONObject(1);
        assertEquals(reply.getInt("adtime"), VideoActivity.TIME);

        ((ListView) activity.findViewById(R.id.videoListView)).getChildAt(1).findViewById(R.id.linearLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second.getString("code"), intent.getStringExtra("videoCode"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(second.getString("link"), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
