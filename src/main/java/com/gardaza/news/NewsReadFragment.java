package com.gardaza.news;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.Utils;
import com.squareup.picasso.Picasso;

/**
 * Shows the article of NewsFragment.newsItem at selectedItem: title, photo and the whole
 * description. Back brings the news list again.
 */
public class NewsReadFragment extends Fragment {

    /**
     * Set by NewsFragment to the tapped row before this fragment is shown.
     */
    public static int selectedItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_read, container, false);

        // NewsFragment must have loaded newsItem and set selectedItem within its content first.
        // Otherwise this throws.
        NewsItem.Content news = NewsFragment.newsItem.content.get(selectedItem);

        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        txtName.setText(news.title);

        TextView txtDescription = (TextView) rootView.findViewById(R.id.txtDescription);
        txtDescription.setTypeface(Utils.font, Typeface.NORMAL);
        txtDescription.setText(news.description);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // Spaces in the photo URL are sent as %20. The loading image shows while pending, the
        // error image if the load fails.
        Picasso.with(getActivity())
                .load(news.photo.replace(" ", "%20"))
                .error(R.drawable.ic_no_found)
                .placeholder(R.drawable.ic_loading)
                .into(imageView);

        // Back is taken here (both halves of the press), so the activity does not leave the news
        // page: the list comes back instead.
        rootView.setFocusableInTouchMode(true);
        // A view gets key events only while it holds focus. Without this the listener never sees
        // back.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                    }
                    // The down half is consumed too, so the activity never acts on it. Only the up
                    // half switches pages.
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    private void onBackPressed() {
        // This page was not put on a back stack, so the list is made anew in the same container.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_body, new NewsFragment()).commit();
    }
}
