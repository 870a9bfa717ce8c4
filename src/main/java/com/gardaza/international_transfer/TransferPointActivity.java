package com.gardaza.international_transfer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.Utils;

/**
 * The transfer form of one option (TransferPointFragment) and the history of its requests
 * (TransferPointHistoryFragment) as two tabs. TransferPointDetailActivity starts it with the
 * option's extras; after a sent request TransferPointFragment starts it again with only
 * isPointTransfer, which opens the history and keeps the option of the last start.
 */
public class TransferPointActivity extends AppCompatActivity {

    public static String name = "", rate = "", point = "", charge = "", charge_type = "", currency = "";
    public static int min_point, max_point;
    public static boolean isInternational;
    private static TextView txtBalance;

    public static void setActionBarBalance(Context context) {
        if (txtBalance != null) {
            txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_point);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("name")) {
            name = bundle.getString("name");
            rate = bundle.getString("rate");
            point = bundle.getString("point");
            charge = bundle.getString("charge");
            charge_type = bundle.getString("charge_type");
            currency = bundle.getString("currency");
            min_point = Integer.parseInt(bundle.getString("min_point"));
            max_point = Integer.parseInt(bundle.getString("max_point"));
            isInternational = "1".equals(bundle.getString("isInternational"));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionBarBalance(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new TransferPointFragment() : new TransferPointHistoryFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Transfer" : "History";
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        if (bundle != null && bundle.getBoolean("isPointTransfer")) {
            viewPager.setCurrentItem(1);
        }
    }
}
