/*
 * Loads an image with Picasso from Utils.AdsPath; tapping the image opens Utils.AdsLink through an
 * ACTION_VIEW intent. Skip starts MainActivity and finishes this screen. Both Utils fields are
 * normally set by Utils.setData before this screen opens.
 */
package com.gardaza.ads;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;
import com.squareup.picasso.Picasso;

/**
 * The app's own full-screen ad (image Utils.AdsPath, link Utils.AdsLink); Skip goes on to the main menu.
 */
public class FullScreenAds extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_ads);

        ImageView imgAds = (ImageView) findViewById(R.id.imgAds);
        Picasso.with(this).load(Utils.AdsPath).into(imgAds);
        imgAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A link that no installed app can open throws ActivityNotFoundException; it
                    // is caught here, so the screen stays open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.AdsLink)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        TextView txtSkip = (TextView) findViewById(R.id.txtSkip);
        txtSkip.setTypeface(Utils.font, Typeface.BOLD);
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FullScreenAds.this, MainActivity.class));
                // Finishing here keeps the ad screen out of the back stack, so Back from the menu
                // does not return to it.
                finish();
            }
        });
    }
}
