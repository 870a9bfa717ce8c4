/*
 * Builds the navigation drawer's list and passes a tap on a row to the listener. onCreateView
 * fills a RecyclerView with a NavigationDrawerAdapter and adds a touch listener. When a gesture
 * detector reports a single tap over a row, that listener calls selectItem with the row's adapter
 * position. setUp must run before any tap arrives, because selectItem closes the drawer through
 * the DrawerLayout and container view that setUp stores; setUp also ties the toolbar's toggle to
 * the drawer. The listener is optional and is called after closeDrawer.
 */
package com.gardaza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen's drawer: the server's menu in a list; a tap tells the listener and closes it.
 */
public class FragmentDrawer extends Fragment {

    /**
     * The host implements this to react to a chosen entry; position is the adapter position of the
     * tapped row.
     */
    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    private DrawerLayout mDrawerLayout;
    private View containerView;
    private NavigationDrawerAdapter adapter;
    private FragmentDrawerListener drawerListener;

    public FragmentDrawer() {
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        adapter = new NavigationDrawerAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The detector returns true only for a completed single tap, so scrolls and other gestures
        // over a row are not taken as a selection.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Finds the row under the touch point; this is null when the touch is not over a
                // row, and then nothing is selected.
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null && gestureDetector.onTouchEvent(e)) {
                    selectItem(child, rv.getChildAdapterPosition(child));
                }
                // Returning false leaves the event with the RecyclerView, so scrolling keeps
                // working.
                return false;
            }
        });
        return layout;
    }

    /**
     * Marks the entry chosen, closes the drawer and hands the choice on.
     */
    public void selectItem(View view, int position) {
        // The adapter's selectedItem is set, then every row is rebound with notifyDataSetChanged
        // so the rows are drawn again for the new position.
        adapter.selectedItem = position;
        adapter.notifyDataSetChanged();
        // mDrawerLayout and containerView are set by setUp, so setUp has to have run before this
        // line is reached.
        mDrawerLayout.closeDrawer(containerView);
        if (drawerListener != null) {
            drawerListener.onDrawerItemSelected(view, position);
        }
    }

    /**
     * fragmentId is the id of the drawer's own view in the activity, which closeDrawer uses to
     * know which drawer to close. syncState matches the toggle icon to the drawer's current open
     * or closed state.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }
}
