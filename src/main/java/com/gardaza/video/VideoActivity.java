package com.gardaza.video;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.gardaza.R;
import com.gardaza.Utils;

/**
 * Plays the video chosen in VideoFragment (extra videoLink) and, TIME seconds after it opens,
 * shows a full-screen ad.
 */
public class VideoActivity extends AppCompatActivity {

    /**
     * Seconds before the full-screen ad; VideoFragment sets it from the server's adtime.
     */
    public static int TIME = 0;

    /**
     * Made on the main thread with the activity, so the ad runs on the main looper.
     */
    private Handler handler = new Handler();
    private Runnable showAds = new Runnable() {
        @Override
        public void run() {
            Utils.ShowFullScreenAds(VideoActivity.this, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoLink")));
        videoView.requestFocus();
        videoView.start();

        // A TIME of 0 shows the ad at once. The long product keeps large TIME values from
        // overflowing int.
        handler.postDelayed(showAds, TIME * 1000L);
    }

    @Override
    protected void onDestroy() {
        // No ad once the video screen is closed.
        handler.removeCallbacks(showAds);
        super.onDestroy();
    }
}
