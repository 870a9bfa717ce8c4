/*
 * Shows a network list that another part of the program hands in through setNetworkList, rather
 * than fetching it from the server. The fragment must receive setNetworkList before its view is
 * built, because onCreateView passes the stored NetworkItem straight to a NetworkListAdapter.
 * onCreateView first runs initAds, which sets up the banner, a screen on/off receiver, the session
 * timer and a HomeWatcher. It then binds the list and installs a back-key handler that pops the
 * fragment back stack. onDestroyView releases the receiver and stops the watcher that initAds
 * started, so each created view is paired with one teardown.
 */
package com.gardaza.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import java.util.Calendar;

public class AdvanceNetworkFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, and used for the layout manager, the
     * adapter, back-stack handling, the timer and the HomeWatcher.
     */
    private MainActivity mainActivity;
    /**
     * Stays null until setNetworkList is called, and is handed to the adapter without checks.
     */
    private NetworkItem networkList;
    /**
     * One receiver per fragment instance: registered in initAds and unregistered in onDestroyView,
     * so the two calls must stay matched.
     */
    BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is visible only while Utils.isAdsClickable is false.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // When bannerIds is null the whole banner step is skipped. Any failure inside the try is
        // only printed, so the view still comes up without a banner, and ShowFullScreenAds still
        // runs afterward.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(2));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                linearLayout.addView(adView);
                // Keeps the shared flag Utils.isClickedOnFullScreen true from the moment the ad
                // opens until it closes.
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
            Utils.ShowFullScreenAds(getActivity(), 2);
        }
        // Registered again on every onCreateView, which onDestroyView balances by unregistering
        // once per view.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, theFilter);
        Utils.setTimer(mainActivity, Calendar.getInstance().getTimeInMillis());
        // Set true on each view creation; either kind of Home press clears it again.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(mainActivity);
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
        //---------------------------- Initialize View Here -------------------------//
        View rootView = inflater.inflate(R.layout.fragment_my_network, container, false);

        initAds(rootView);

        RecyclerView networkListView = (RecyclerView) rootView.findViewById(R.id.networkListView);
        networkListView.setHasFixedSize(true);

        LinearLayoutManager myLayoutManager = new LinearLayoutManager(mainActivity);
        networkListView.setLayoutManager(myLayoutManager);

        // Gets whatever setNetworkList stored; if that was never called, the adapter receives
        // null.
        NetworkListAdapter adapter = new NetworkListAdapter(mainActivity, this.networkList, true, AdvanceNetworkFragment.this);
        networkListView.setAdapter(adapter);

        // The root must hold focus, or the key listener below never sees the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up half of the press is handled, so one back press pops the stack
                // once rather than twice.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the event after popping; with an empty stack, false
                    // lets the activity handle back itself.
                    if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        mainActivity.getSupportFragmentManager().popBackStack();
                        return true;
                    } else {
                        return false;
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
        // Must run before the fragment detaches, while getActivity() is still non-null.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Call this before the fragment's view is created; a later call does not rebind the adapter.
     */
    public void setNetworkList(NetworkItem networkList) {
        this.networkList = networkList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
