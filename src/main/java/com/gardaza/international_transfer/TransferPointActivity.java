package com.gardaza.international_transfer;

import android.os.Bundle;

import com.gardaza.PagesActivity;

/**
 * The transfer form of one option (TransferPointFragment) and the history of its requests
 * (TransferPointHistoryFragment) as two tabs. TransferPointDetailActivity starts it with the
 * option's extras; after a sent request TransferPointFragment starts it again with only
 * isPointTransfer, which opens the history and keeps the option of the last start.
 */
public class TransferPointActivity extends PagesActivity {

    /**
     * These are static so the restart with only isPointTransfer still finds the option; they are
     * lost if the process dies.
     */
    public static String name = "", rate = "", point = "", charge = "", charge_type = "", currency = "";
    public static int min_point, max_point;
    public static boolean isInternational;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // "name" marks a full start; a start without it reuses the values from the last one.
        if (bundle != null && bundle.containsKey("name")) {
            name = bundle.getString("name");
            rate = bundle.getString("rate");
            point = bundle.getString("point");
            charge = bundle.getString("charge");
            charge_type = bundle.getString("charge_type");
            currency = bundle.getString("currency");
            // parseInt throws NumberFormatException on a missing or non-numeric extra; "500" gives
            // 500.
            min_point = Integer.parseInt(bundle.getString("min_point"));
            max_point = Integer.parseInt(bundle.getString("max_point"));
            // Only the exact string "1" means international; anything else, null included, is
            // false.
            isInternational = "1".equals(bundle.getString("isInternational"));
        }
        setUpPages(name, new TransferPointFragment(), "Transfer", new TransferPointHistoryFragment());
    }
}
