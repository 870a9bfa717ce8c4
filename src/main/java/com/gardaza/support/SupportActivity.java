package com.gardaza.support;

import android.os.Bundle;

import com.gardaza.PagesActivity;

/**
 * Hosts the two support pages, a new request and the history of requests, as tabs under one
 * toolbar with the balance.
 */
public class SupportActivity extends PagesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new-request page is the first page, the history the second.
        setUpPages("Support", new SupportFragment(), "New Request", new SupportHistoryFragment());
    }
}
