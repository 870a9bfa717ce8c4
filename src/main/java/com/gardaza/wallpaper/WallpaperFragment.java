/*
 * Shows a swipeable gallery of wallpaper photos fetched from a server and lets the user set, save
 * or share the photo on screen. onCreateView either reuses the static wallpaperItem list or starts
 * getWallpaper, whose reply parseWallpaperResponse turns into the list that setWallpaperAdapter
 * hands to WallpaperAdapter for the ViewPager. The Set, Save and Share buttons each store an
 * action code in selectedItem and start getBitmap, which downloads the current page's photo into
 * shareBitmap. getBitmap then dispatches on that code to setWallpaper, saveWallpaper or
 * shareWallpaper, which read shareBitmap and dismiss the progressDialog that getBitmap opened.
 */
package com.gardaza.wallpaper;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;
import com.gardaza.utils.TouchImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Wallpaper Fragment
 */
public class WallpaperFragment extends Fragment {

    /**
     * Page counter label, kept hidden; it is still updated by the page transformer and after a
     * successful fetch.
     */
    private TextView txtCount;
    private ViewPager viewPager;
    /**
     * Overwritten by instantiateItem with each newly inflated page's image view, so it points at
     * the last page built, and the pager also builds neighbouring pages.
     */
    public TouchImageView imageView;
    private AdView adView;

    /**
     * Decoded photo of the current page: cleared in getBitmap.onPreExecute, filled in
     * doInBackground, and read by the three actions, each of which shows an error toast while it
     * is still null.
     */
    private Bitmap shareBitmap = null;
    /**
     * Action code: 1 sets the wallpaper, 2 saves it, 3 shares it; the initial -1 matches no case
     * in getBitmap.onPostExecute.
     */
    private int selectedItem = -1;
    /**
     * Dialog opened by getBitmap and dismissed by whichever action runs; getWallpaper keeps a
     * separate dialog in its own field of the same name.
     */
    private Dialog progressDialog = null;

    /**
     * Static, so the list outlives this fragment's view. onCreateView reuses it when it is
     * non-empty and fetches only otherwise. parseWallpaperResponse replaces it with whatever Gson
     * returns, even a reply whose status is not "success" (an empty item for an empty body).
     */
    public static WallpaperItem wallpaperItem = new WallpaperItem();

    /**
     * Transition styles chosen in setPagerTransformation by switching on mTransformType.
     */
    private enum TransformType {
        FLOW, DEPTH, ZOOM, SLIDE_OVER, SCALE_IN_OUT_TRANSFORMER, NORMAL, SCALING_EFFECT
    }

    /**
     * Nothing in this class reassigns the field, so only the SCALING_EFFECT branch of the
     * transformer runs.
     */
    private TransformType mTransformType = TransformType.SCALING_EFFECT;

    /**
     * Lower bounds for the DEPTH, ZOOM and SLIDE_OVER formulas; see the worked numbers in
     * transformPage.
     */
    private static final float SCALE_FACTOR_SLIDE = 0.85f;
    private static final float MIN_SCALE_DEPTH = 0.75f;
    private static final float MIN_SCALE_ZOOM = 0.85f;

    private static final float MIN_ALPHA_SLIDE = 0.35f;
    private static final float MIN_ALPHA_ZOOM = 0.5f;

    /**
     * Shared results for DEPTH, ZOOM and SLIDE_OVER, which break out of the switch so that these
     * values are applied after it; the other branches return first and leave them alone.
     */
    private float scale;
    private float alpha;
    private float translationX;

    // Broadcast Receiver Variable
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    private String click_status = "1";
    public static Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);

            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

            // When ads are clickable the overlay image is hidden; otherwise it stays visible and
            // its empty click listener lets it take taps without doing anything.
            if (Utils.isAdsClickable)
                imageView.setVisibility(View.INVISIBLE);
            else
                imageView.setVisibility(View.VISIBLE);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // Banner ad from the first configured banner ID

            if (Utils.bannerIds != null) {

                // Any failure while building the banner (for example reading index 0 of the ID
                // list) is only printed, and the rest of the view is still set up.
                try {
                    final AdRequest adRequest = new AdRequest.Builder().build();

                    adView = new AdView(getActivity());
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId(Utils.bannerIds.getString(0));

                    // Bottom Banner View
                    if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                        adView.loadAd(adRequest);
                    }

                    // The banner is added to the layout's LinearLayout with id adView.
                    LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.adView);
                    adContainer.addView(adView);

                    // Utils.isClickedOnFullScreen is true only between the ad opening its overlay
                    // and that overlay closing.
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
            }

            // Broadcast Reciever
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered once per view creation and unregistered in onDestroyView, so each
            // register is paired with exactly one unregister.
            getActivity().registerReceiver(mReceiver, filter);
            // Passes the current time in milliseconds to Utils.setTimer.
            Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
            Utils.isClickable = true;

            // Utils.isClickable is set true just above on every view creation and cleared here on
            // a home key press or long press; the watcher is stopped in onDestroyView.
            mHomeWatcher = new HomeWatcher(getActivity());
            mHomeWatcher
                    .setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                        @Override
                        public void onHomePressed() {
                            //home key is pressed
                            Utils.isClickable = false;
                        }

                        @Override
                        public void onHomeLongPressed() {
                            //home key is long pressed
                            Utils.isClickable = false;
                        }
                    });
            mHomeWatcher.startWatch();

            TextView txtSet = (TextView) rootView.findViewById(R.id.txtSet);
            txtSet.setTypeface(Utils.font, Typeface.BOLD);
            txtSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button stores its code before starting getBitmap, which reads
                    // selectedItem only in onPostExecute, so pressing another button before the
                    // download finishes changes which action runs.
                    selectedItem = 1;
                    new getBitmap().execute();
                }
            });

            TextView txtSave = (TextView) rootView.findViewById(R.id.txtSave);
            txtSave.setTypeface(Utils.font, Typeface.BOLD);
            txtSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = 2;
                    new getBitmap().execute();
                }
            });

            TextView txtShare = (TextView) rootView.findViewById(R.id.txtShare);
            txtShare.setTypeface(Utils.font, Typeface.BOLD);
            txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = 3;
                    new getBitmap().execute();
                }
            });

            txtCount = (TextView) rootView.findViewById(R.id.txtCount);
            txtCount.setTypeface(Utils.font, Typeface.BOLD);
            txtCount.setVisibility(View.GONE);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            // The transformer reads wallpaperItem.content on every call to build the counter text.
            setPagerTransformation();

            try {

                // The fetch runs only when the static list is null or empty; otherwise the list
                // from an earlier view is shown again without a network call.
                if (wallpaperItem.content == null || wallpaperItem.content.size() == 0) {

                    // Without a network only the error dialog is shown, and the pager gets no
                    // adapter.
                    if (Utils.isNetworkAvailable(getActivity()))
                        new getWallpaper().execute(APIConstant.API_WALLPAPER);
                    else
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);

                } else {
                    setWallpaperAdapter(); // set wallpaper adapter
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            /**
             * Back Press Interface
             * */
            rootView.setFocusableInTouchMode(true);
            // The root view must be focusable and hold focus for the key listener below to receive
            // the back key.
            rootView.requestFocus();
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only, and returns false so the event is not consumed and
                    // the activity still handles back as usual.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onBackPressed();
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
        // Matches the registerReceiver and startWatch calls in onCreateView.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Back press interface functionality
     */
    private void onBackPressed() {
        // Only records 0 in MainActivity.selectedItem; the back key itself is handled by the
        // activity.
        MainActivity.selectedItem = 0;
    }

    /**
     * Set Wallpaper
     */
    private void setWallpaper() {
        try {
            // Null when the download failed or BitmapFactory could not decode the stream.
            if (shareBitmap == null) {
                Toast.makeText(getActivity(), "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {

                try {
                    WallpaperManager wManager = WallpaperManager.getInstance(getActivity());
                    // An IOException from setBitmap gets its own toast; any other exception
                    // reaches the outer catch, which shows the same message.
                    wManager.setBitmap(shareBitmap);
                    Toast.makeText(getActivity(), "Wallpaper set successfully.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(getActivity(), "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
        }
        // Dismissed whatever the outcome, because getBitmap opened the dialog and leaves closing
        // it to this action.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Save Wallpaper
     */
    private void saveWallpaper() {

        try {
            if (shareBitmap == null) {
                Toast.makeText(getActivity(), "Error to Save the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {
                // Files go to a myWallpaper folder at the external storage root; mkdirs does
                // nothing when the folder already exists.
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/myWallpaper");
                myDir.mkdirs();

                // A name such as Images_<current millis>.jpg, so the delete below matters only
                // when two saves fall in the same millisecond.
                String fileName = "Images_" + System.currentTimeMillis() + ".jpg";
                File file = new File(myDir, fileName);

                if (file.exists())
                    file.delete();

                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 90; the stream is closed only when compress and flush
                    // succeed.
                    shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    Toast.makeText(getActivity(), "Saved the Wallpaper Successful", Toast.LENGTH_SHORT).show();
                    // The scan registers the new file with the media store so gallery apps can
                    // list it; the completion callback does nothing.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                } catch (Exception e) {
                    // A failed write is only printed, and no toast tells the user.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error to Save the Wallpaper", Toast.LENGTH_SHORT).show();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Share Wallpaper functionality
     */
    private void shareWallpaper() {

        try {
            if (shareBitmap == null) {
                Toast.makeText(getActivity(), "Error to Share the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {
                // The image is written to the app's external cache directory, named with the
                // current time in milliseconds.
                File cache = getActivity().getExternalCacheDir();
                File sharefile = new File(cache, Calendar.getInstance().getTimeInMillis() + ".jpg");

                try {
                    FileOutputStream out = new FileOutputStream(sharefile);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sharefile));
                try {
                    // The chooser lets the user pick the receiving app; a failure to start it is
                    // only printed.
                    startActivity(Intent.createChooser(share, "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Dismissed on every path, whatever the outcome of the share.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Set pager page transformation
     */
    private void setPagerTransformation() {

        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {

                // getCurrentItem is zero-based, so the third page reads "3 of 10" for a ten-item
                // list; since this runs for every page on every scroll frame, the text follows the
                // settled item.
                int currentIndex = viewPager.getCurrentItem() + 1;

                txtCount.setText(currentIndex + " of " + wallpaperItem.content.size());

                switch (mTransformType) {
                    case FLOW:
                        // FLOW rotates each page about its vertical axis, for example -15 degrees
                        // at position 0.5, and returns before the shared setters.
                        page.setRotationY(position * -30);
                        return;

                    case DEPTH:
                        // DEPTH changes only a page in (0,1), the one to the right of centre: at
                        // position 0.25 alpha is 0.75 and translationX is minus a quarter of the
                        // width, which cancels the pager's own slide so the page fades in place.
                        if (position <= 0 || position >= 1) {
                            // Not transitioning, so reset the page
                            alpha = 1;
                            translationX = 0;
                        } else {
                            // We're transitioning from this page to the next,
                            // to fade the current page and slide the next page
                            alpha = 1 - position;
                            float scale = MIN_SCALE_DEPTH + (1 - MIN_SCALE_DEPTH) * (1 - Math.abs(position));
                            translationX = page.getWidth() * -position;
                        }
                        break;

                    case ZOOM:
                        if (position < -1 || position > 1) {
                            alpha = 1;
                            translationX = 0;
                        } else {
                            // ZOOM scale has a floor of 0.85, and alpha maps scale 0.85..1 onto
                            // 0.5..1; at position 0.1 scale is 0.9 and alpha is 0.5 + (0.05 /
                            // 0.15) * 0.5, about 0.67.
                            float scale = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
                            // Fade the page relative to its size.
                            alpha = MIN_ALPHA_ZOOM +
                                    (scale - MIN_SCALE_ZOOM) /
                                            (1 - MIN_SCALE_ZOOM) * (1 - MIN_ALPHA_ZOOM);


                            // The margins are half of the width and height lost to shrinking, and
                            // the translation nudges side pages back toward the centre by the
                            // horizontal margin less half the vertical margin.
                            float vMargin = page.getHeight() * (1 - scale) / 2;
                            float hMargin = page.getWidth() * (1 - scale) / 2;

                            if (position < 0) {
                                translationX = (hMargin - vMargin / 2);
                            } else {
                                translationX = (-hMargin + vMargin / 2);
                            }
                        }
                        break;

                    case SLIDE_OVER:
                        // SLIDE_OVER changes only a page leaving to the left: at position -0.8
                        // alpha is max(0.35, 0.2) = 0.35, and scale is 0.85 + 0.15 * 0.2 = 0.88.
                        if (position < 0 && position > -1) {    // (-1,0)

                            float scale = SCALE_FACTOR_SLIDE + (1 - SCALE_FACTOR_SLIDE) * Math.abs(Math.abs(position) - 1);

                            // Fade the page relative to its position.
                            alpha = Math.max(MIN_ALPHA_SLIDE, 1 - Math.abs(position));

                            // Counteract the default slide transition
                            int pageWidth = page.getWidth();
                            // For a position in (-1,0) this is positive, for example half the
                            // width at -0.5, which holds the leaving page still under the incoming
                            // one.
                            float translateValue = position * -pageWidth;

                            if (translateValue > -pageWidth) {
                                translationX = translateValue;
                            } else {
                                translationX = 0;
                            }

                        } else {

                            alpha = 1;
                            translationX = 0;
                        }

                        break;

                    case SCALE_IN_OUT_TRANSFORMER:
                        // The pivot is the left edge for pages on the left and the right edge for
                        // pages on the right, and scale is 1 - |position|, so 0.7 at either +0.3
                        // or -0.3.
                        page.setPivotX(position < 0 ? 0 : page.getWidth());
                        page.setPivotY(page.getHeight() / 2f);
                        float scaleXY = position < 0 ? 1f + position : 1f - position;


                        page.setScaleX(scaleXY);
                        page.setScaleY(scaleXY);
                        return;

                    case NORMAL:
                        // Within [-1,1] this equals 1 - |position|: the centred page is opaque, a
                        // page at 0.5 is half transparent, and one a full page away is invisible.
                        float transformer = Math.abs(Math.abs(position) - 1.0f);
                        page.setAlpha(transformer);
                        return;

                    case SCALING_EFFECT:
                        // Scale runs from 1.0 for the centred page down to 0.5 for a page one
                        // position away, and is 0.75 halfway through a swipe.
                        float normalizedposition = Math.abs(Math.abs(position) - 1.0f);
                        page.setScaleX(normalizedposition / 2 + 0.5f);
                        page.setScaleY(normalizedposition / 2 + 0.5f);
                        return;

                    default:
                        return;
                }

                // Reached only by the DEPTH, ZOOM and SLIDE_OVER branches, which break instead of
                // return.
                page.setAlpha(alpha);
                page.setTranslationX(translationX);
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        });
    }

    /**
     * Get Row Data
     */
    private class getWallpaper extends AsyncTask<String, Void, Boolean> {

        /**
         * The task's own loading dialog, separate from the fragment's progressDialog field.
         */
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // A translucent full-screen dialog with no title; Utils.isDialogCancelable decides
            // whether back can close it.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The bounds of the original spinner drawable are kept and applied to the replacement
            // from Utils.getProgressDrawable, so it draws at the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result;

            try {

                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(params[0]);

                // The request carries one form field, menu_id=2.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("menu_id", "2"));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // DataLoader.secureLoadData makes the request, using the URL in params[0] and the
                // same form pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                // The result is true whenever the response has an entity, which is read as a
                // string here on the background thread; any exception, including a null response,
                // gives false.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer attached, it returns before touching the dialog or any
            // views.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);

            progressDialog.dismiss();

            // On failure the dialog is only dismissed, and nothing else is shown.
            if (result)
                parseWallpaperResponse(responseString);

        }
    }

    /**
     * Parse Wallpaper Response
     */
    private void parseWallpaperResponse(String responseString) {

        try {
            Gson gson = new Gson();
            // The static list is replaced by the parsed reply; Gson returns null for an empty
            // body, and that is turned into an empty item.
            wallpaperItem = gson.fromJson(responseString, WallpaperItem.class);
            if (wallpaperItem == null) {
                wallpaperItem = new WallpaperItem();
            }

            // The adapter is set only when the list exists and the status is "success"; a reply
            // with a list but no status reaches the catch and shows the exception error dialog.
            if (wallpaperItem != null && wallpaperItem.content != null && wallpaperItem.status.equals("success")) {
                setWallpaperAdapter(); // set wallpaper adapter
                txtCount.setText("1 of " + wallpaperItem.content.size());
            }

        } catch (Exception ex) {
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            ex.printStackTrace();
        }
    }

    /**
     * Set Wallpaper Adapter
     */
    private void setWallpaperAdapter() {
        // The adapter receives the same list object that wallpaperItem.content holds.
        WallpaperAdapter myPagerAdapter = new WallpaperAdapter(wallpaperItem.content);
        viewPager.setAdapter(myPagerAdapter);
    }

    /**
     * Wallpaper Adapter
     */
    private class WallpaperAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;
        private ArrayList<WallpaperItem.Content> dataArrayList = new ArrayList<>();

        /**
         * The list reference is stored as is, so the adapter shows that list itself and keeps no
         * copy of it.
         */
        WallpaperAdapter(ArrayList<WallpaperItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.wallpaper_pager_item, viewGroup, false);

            // The shared imageView field is overwritten with this page's image view.
            imageView = (TouchImageView) itemView.findViewById(R.id.imageView);
            TextView txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtName.setTypeface(Utils.font, Typeface.BOLD);
            // Each page gets its own label, with its 1-based position out of the list size.
            txtName.setText((position + 1) + " of " + dataArrayList.size());

            try {
                // Spaces in the photo URL are encoded as %20 before loading; ic_loading shows
                // while the photo loads and ic_no_found if it fails, while an exception such as a
                // null photo is only printed and the page stays without an image.
                Picasso.with(getActivity()).load(dataArrayList.get(position).photo.replace(" ", "%20"))
                        .error(R.drawable.ic_no_found).placeholder(R.drawable.ic_loading)
                        .into(imageView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The page must be added to the container before it is returned, because the pager
            // expects instantiateItem to attach it.
            viewGroup.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The root of wallpaper_pager_item must be a RelativeLayout, or this cast throws.
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Async Task to get bitmap
     */
    private class getBitmap extends AsyncTask<String, Void, Boolean> {

        /**
         * Captured when the task is constructed on the click, so swiping during the download does
         * not change which photo is fetched.
         */
        private int position = viewPager.getCurrentItem();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared first so that a failed download leaves it null and the action shows its
            // error toast.
            shareBitmap = null;

            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);

            // The transparent window background leaves only the dialog's layout visible.
            if (progressDialog.getWindow() != null)
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            txtPleaseWait.setText("Please Wait");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Fetches the full photo straight from its URL, bypassing Picasso, and decodes the
                // whole stream into one bitmap in memory.
                URL url = new URL(wallpaperItem.content.get(position).photo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                shareBitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                // onPostExecute ignores this result and dispatches anyway, so a failure shows up
                // as the chosen action's null-bitmap error toast.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);

            // The code stored by the last button pressed picks the action, and each action
            // dismisses the dialog opened in onPreExecute.
            switch (selectedItem) {
                case 1:
                    setWallpaper();
                    break;
                case 2:
                    saveWallpaper();
                    break;
                case 3:
                    shareWallpaper();
                    break;
            }
        }
    }
}
