package com.gardaza;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaza.menu.MainActivity;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    /**
     * Created once per fragment instance, registered in initAds and unregistered in onDestroyView.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Null until initAds runs; onDestroyView calls stopWatch on it and relies on that order.
     */
    private HomeWatcher mHomeWatcher;

    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is hidden while Utils.isAdsClickable is true and shown otherwise.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The button is hidden and its listener does nothing.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The banner is built only once the banner id list is loaded. Any exception while building
        // it, such as reading index 5 from a shorter list, is caught and printed, so the page
        // still appears without an ad.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(5));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);
                LinearLayout adViewLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                adViewLayout.addView(adView);
                // Opening the ad sets Utils.isClickedOnFullScreen, and
                // ApplicationInstallBroadcastReceiver later clears that flag and posts a click
                // credit; closing the ad clears it here.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One receiver handles both screen-on and screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);

        // Stores the current time in milliseconds through Utils.setTimer.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        // Clicks count as allowed from page creation until the home key is pressed, short or long.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initAds runs first, so the receiver and watcher are active before the rest of the view
        // is filled in.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        initAds(rootView);
        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        txtName.setText(getString(R.string.app_name));

        TextView txtWebsite = (TextView) rootView.findViewById(R.id.txtWebsite);
        txtWebsite.setTypeface(Utils.font, Typeface.NORMAL);
        txtWebsite.setVisibility(View.GONE);

        TextView txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        txtVersion.setTypeface(Utils.font, Typeface.NORMAL);
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = null;
            // If the package lookup fails, the catch below shows a fixed version text instead.
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            txtVersion.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            txtVersion.setText("Version 1.0.0");
        }

        TextView txtCompanyName = (TextView) rootView.findViewById(R.id.txtCompanyName);
        txtCompanyName.setTypeface(Utils.font, Typeface.NORMAL);
        txtCompanyName.setText("©2016-2017 " + getString(R.string.app_name));

        TextView txtRights = (TextView) rootView.findViewById(R.id.txtRights);
        txtRights.setTypeface(Utils.font, Typeface.NORMAL);
        txtRights.setText("All Rights Reserved.");

        ImageView imageView1 = (ImageView)rootView.findViewById(R.id.imageView1);
        // The logo is a square a quarter of the screen height on each side; a 1920-pixel screen
        // gives 480 by 480.
        imageView1.getLayoutParams().height = Utils.screenHeight / 4;
        imageView1.getLayoutParams().width = Utils.screenHeight / 4;

        // The root view has to hold focus to receive the back key in the listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key release is handled, so one press of back runs onBackPressed once.
                // Returning false passes the event on, so the activity still handles back
                // normally.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unregister call must pair with the registerReceiver in initAds.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Resets the shared drawer selection to index 0.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }
}
