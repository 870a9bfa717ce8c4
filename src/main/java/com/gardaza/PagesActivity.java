/*
 * Subclasses call setUpPages from onCreate with a title and two fragments. It inflates the shared
 * layout, makes the toolbar's back arrow finish the screen, shows the balance and binds a two-page
 * FragmentPagerAdapter to the tabs. The balance view is kept in a static field, so
 * setActionBarBalance can refresh it from elsewhere after the balance changes.
 */
package com.gardaza;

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

/**
 * A screen of two pages as tabs under a toolbar with its title and the balance; started with
 * isPointTransfer it opens the second page. The support, transfer and Paytm screens are such.
 */
public abstract class PagesActivity extends AppCompatActivity {

    /**
     * Because it is static, it holds the balance view of the screen that most recently ran
     * setUpPages, until another call replaces it.
     */
    private static TextView txtBalance;

    /**
     * Shows the balance in the toolbar: the rupee symbol, a space, then Utils.balance.
     */
    public static void setActionBarBalance(Context context) {
        // Null until some screen has run setUpPages, and then the call does nothing. With balance
        // "120" the text is the rupee symbol resource, a space, then 120.
        if (txtBalance != null) {
            txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
        }
    }

    protected void setUpPages(String title, final Fragment first, final String firstTitle, final Fragment second) {
        setContentView(R.layout.activity_pages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked; the title is shown in txtName instead.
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
        txtName.setText(title);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionBarBalance(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter returns the two fragment objects passed in: position 0 gives the first and
        // any other position the second. The second tab's label is always "History".
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? first : second;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? firstTitle : "History";
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        // A true isPointTransfer opens page 1, the history; if it is absent or false the screen
        // stays on page 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("isPointTransfer")) {
            viewPager.setCurrentItem(1);
        }
    }
}
