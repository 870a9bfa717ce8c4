/*
 * Turns the system's close-system-dialogs broadcast into Home key callbacks. The receiver reads
 * the broadcast's "reason" extra: "homekey" calls onHomePressed and "recentapps" calls
 * onHomeLongPressed. setOnHomePressedListener must come before startWatch, because it creates the
 * receiver, and startWatch and stopWatch do nothing without one. startWatch registers the receiver
 * on the given context and stopWatch unregisters it.
 */
package com.gardaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home and recent-apps keys through the system's close-system-dialogs broadcast.
 */
public class HomeWatcher {

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        // Creating the receiver here is what lets startWatch register anything.
        mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if (mReceiver != null) {
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    public void stopWatch() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts with no reason are ignored, as are those with a reason other than the two
            // below.
            if (reason == null || mListener == null) {
                return;
            }
            if (reason.equals("homekey")) {
                mListener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                mListener.onHomeLongPressed();
            }
        }
    }
}
