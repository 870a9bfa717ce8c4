/*
 * Runs the main screen: a toolbar with a title, a total-user line and the balance, a navigation
 * drawer, and a body that shows the page of the chosen menu entry. Each entry in Utils.menuItems
 * is matched by id either to a page put into container_body or to an activity started with extras.
 * Static fields share state with other code: the static balance view lets setActionBarBalance run
 * without an instance, and two public flags make onResume refresh the balance once. Back returns
 * to the first entry before it leaves the screen.
 */
package com.gardaza.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gardaza.AboutFragment;
import com.gardaza.FragmentDrawer;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.earnmore.EarnMoreActivity;
import com.gardaza.earnmore.EarnMoreFragment;
import com.gardaza.faq.FAQFragment;
import com.gardaza.international_transfer.TransferPointDetailActivity;
import com.gardaza.network.NetworkFragment;
import com.gardaza.news.NewsFragment;
import com.gardaza.paytm.PaytmActivity;
import com.gardaza.profile.ProfileActivity;
import com.gardaza.status.TeamStatusFragment;
import com.gardaza.support.SupportActivity;
import com.gardaza.task.TaskActivity;
import com.gardaza.task.TaskActivityBoth;
import com.gardaza.video.VideoFragment;
import com.gardaza.wallet.WalletFragment;
import com.gardaza.wallpaper.WallpaperFragment;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    /**
     * Position of the last entry shown as a page; activity entries leave it unchanged.
     */
    public static int selectedItem = 0;
    /**
     * When either flag is set, the next onResume clears both and redraws the balance once.
     */
    public static boolean isTaskCompleted, isDownloadCompleted;
    /**
     * Static, so code without this activity can write to it; it holds whatever view the latest
     * onCreate found.
     */
    public static TextView txtTotalUser;
    private static TextView txtBalance;

    private FragmentDrawer drawerFragment;
    private TextView txtTitle;
    /**
     * Stays -1 until an entry opens a page, so Back before any page simply leaves.
     */
    private int shownItem = -1;

    /**
     * Shows the balance in the toolbar: the rupee symbol, a space, then Utils.balance.
     */
    public static void setActionBarBalance(Context mContext) {
        // Before any onCreate has run the view is null and the call does nothing.
        if (txtBalance != null) {
            txtBalance.setText(mContext.getString(R.string.rupee_symbol) + " " + Utils.balance);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalUser = (TextView) findViewById(R.id.txtTotalUser);
        txtTotalUser.setTypeface(Utils.font, Typeface.BOLD);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.BOLD);
        // Runs only after txtBalance is assigned; called earlier, it would find null and show
        // nothing.
        setActionBarBalance(this);

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);

        // If the first entry opens an activity, no page is shown and shownItem stays -1.
        displayView(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isTaskCompleted || isDownloadCompleted) {
            isTaskCompleted = false;
            isDownloadCompleted = false;
            setActionBarBalance(this);
        }
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    @Override
    public void onBackPressed() {
        // For example, with shownItem at 3, Back shows entry 0; at 0 or -1 the activity closes as
        // usual.
        if (shownItem > 0) {
            displayView(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the screen of the menu entry at that position: a page in container_body, or an activity.
     */
    private void displayView(int position) {
        // A position past the end of the list, such as one from a stale drawer, is ignored.
        if (position >= Utils.menuItems.menu.size()) {
            return;
        }
        MenuItem.Menu item = Utils.menuItems.menu.get(position);
        Fragment fragment = null;
        Class<?> activity = null;
        Bundle extras = new Bundle();
        // An id not listed here leaves both fragment and activity null, so nothing opens.
        switch (item.id) {
            case "wallet":
                fragment = new WalletFragment();
                break;
            case "network":
                fragment = new NetworkFragment();
                break;
            case "team_status":
                fragment = new TeamStatusFragment();
                break;
            case "support":
                activity = SupportActivity.class;
                break;
            case "about":
                fragment = new AboutFragment();
                break;
            case "task":
                activity = TaskActivity.class;
                break;
            case "task_board":
                activity = TaskActivityBoth.class;
                break;
            case "earn_more":
                fragment = new EarnMoreFragment();
                break;
            case "review":
                activity = EarnMoreActivity.class;
                break;
            case "faq":
                fragment = new FAQFragment();
                break;
            case "news":
                fragment = new NewsFragment();
                break;
            case "video":
                fragment = new VideoFragment();
                break;
            case "wallpaper":
                fragment = new WallpaperFragment();
                break;
            case "profile":
                activity = ProfileActivity.class;
                break;
            case "international_transfer":
            // Both ids open one screen, and only the type extra tells them apart:
            // "domestic_transfer" gives "domestic".
            case "domestic_transfer":
                activity = TransferPointDetailActivity.class;
                extras.putString("name", item.name);
                extras.putString("type", item.id.equals("international_transfer") ? "international" : "domestic");
                break;
            case "paytm":
                activity = PaytmActivity.class;
                break;
        }
        // An activity entry does not change selectedItem, shownItem or the title, so the page
        // underneath stays as it was.
        if (activity != null) {
            if (item.task != null) {
                // A task-board entry names the task its screen starts.
                extras.putString("task", item.task);
                extras.putString("name", item.name);
            }
            startActivity(new Intent(this, activity).putExtras(extras));
        } else if (fragment != null) {
            selectedItem = position;
            shownItem = position;
            txtTitle.setText(item.name);
            // Cleared on every page change, so a count left by an earlier page is not shown over a
            // page that has none.
            txtTotalUser.setText("");
            // Replacing drops the previous page; commit only schedules the change, so it runs
            // later on the main thread.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        }
    }
}
