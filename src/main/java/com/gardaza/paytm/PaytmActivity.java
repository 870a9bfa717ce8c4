package com.gardaza.paytm;

import android.os.Bundle;

import com.gardaza.PagesActivity;

/**
 * The Paytm request form (PaytmTransferFragment) and the history of Paytm requests
 * (PaytmHistoryFragment) as two tabs; started with isPointTransfer (after a sent request) it opens
 * the history.
 */
public class PaytmActivity extends PagesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request form is the first page, the history the second.
        setUpPages("Paytm", new PaytmTransferFragment(), "Request", new PaytmHistoryFragment());
    }
}
