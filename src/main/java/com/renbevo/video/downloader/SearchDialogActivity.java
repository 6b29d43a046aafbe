/*
 * Shows the download choices for one video as a translucent dialog-like screen, with the video's
 * id, title and duration passed in as intent extras. onCreate starts WebPageInfo loading, and the
 * listener's callbacks then drive the screen. When loading completes, the spinner is hidden and a
 * MediaAdapter is built from the returned BookmarkFile. Each size result updates that adapter at
 * its index, and failures open a retry dialog that either reloads or closes the screen.
 * MediaAdapter calls back into callDownload, which hands the chosen entry to SaveUtils along with
 * the shared info and video.
 */
package com.renbevo.video.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevo.video.downloader.commons.BookmarkFile;
import com.renbevo.video.downloader.commons.IWebPageInfoListener;
import com.renbevo.video.downloader.commons.SaveUtils;
import com.renbevo.video.downloader.commons.WebPageInfo;
import com.renbevo.video.downloader.imageloader.LargerMediaLoader;

public class SearchDialogActivity extends Activity {

    private ListView listViw;
    /**
     * Created in onCreate and destroyed in onDestroy; the retry dialog and callDownload reuse it
     * in between.
     */
    private WebPageInfo info;

    /**
     * video and adapter are assigned only in onGetInfoCompleted, so the size callbacks and
     * callDownload rely on info having completed first.
     */
    private BookmarkFile video;
    private MediaAdapter adapter;
    public LargerMediaLoader lImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent background lets the screen underneath show around the dialog layout.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.dialog_selection);

        Intent intent = getIntent();
        // The intent is expected to carry extras, because getExtras() returns null when there are
        // none.
        String videoId = intent.getExtras().getString("videoId");
        String title = intent.getExtras().getString("title");
        String duration = intent.getExtras().getString("duration");

        // listener is a field initializer, so it already exists by the time onCreate passes it
        // here.
        info = new WebPageInfo(this, videoId, duration, listener);
        info.loadVideoInfo();
        listViw = (ListView) findViewById(R.id.list);
        // The list stays empty until onGetInfoCompleted attaches an adapter.
        listViw.setAdapter(null);

        lImageLoader = new LargerMediaLoader(this, R.drawable.ic_thumb);

        setTitle(title);
    }

    /**
     * With the window title removed, titles go into the layout's own textTitle view, so this only
     * works after setContentView.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.textTitle)).setText(title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.abc_slide_in_top,
                R.anim.abc_slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.abc_slide_in_bottom,
                R.anim.abc_slide_out_bottom);
    }

    @Override
    protected void onDestroy() {
        if (info != null) {
            info.destroy();
        }
        overridePendingTransition(R.anim.abc_slide_in_top,
                R.anim.abc_slide_out_bottom);
        super.onDestroy();
    }

    /**
     * Receives WebPageInfo's progress and result callbacks; several of them are intentionally
     * empty.
     */
    private IWebPageInfoListener listener = new IWebPageInfoListener() {

        @Override
        public void showRetry() {
            showRetryAlert();
        }

        @Override
        public void showAlert(String status, String reason) {
            // status is used as the log tag, and the message is only logged, never shown.
            Log.e(status, reason);
        }

        @Override
        public void setTitle(String title) {
            TextView tv = (TextView) findViewById(R.id.textTitle);
            tv.setText(title);
        }

        @Override
        public void setIndeterminate(boolean b) {
        }

        @Override
        public void onGetSizeStarted() {
        }

        @Override
        public void onGetSizeProgress(Integer... values) {
        }

        // Only the first size is checked for failure. The dialog is posted with runOnUiThread
        // because dialogs must be shown on the UI thread.
        @Override
        public void onGetSizeCompleted() {
            if (video.getSizes() != null && video.getSizes().size() > 0) {
                String size = video.getSizes().get(0);
                // a size containing "-" means the size lookup failed
                if (size.contains("-")) {

                    try {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showRetryAlert();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onGetInfoStarted() {
        }

        @Override
        public void onGetInfoProgress(Integer... values) {
        }

        @Override
        public void onGetInfoCompleted() {
            // A null result leaves the spinner and the empty list in place.
            video = info.getVideoInfo();
            if (video != null) {
                findViewById(R.id.pb_center).setVisibility(View.GONE);
                adapter = new MediaAdapter(video, SearchDialogActivity.this);
                listViw.setAdapter(adapter);

                // commit() writes synchronously to this activity's own preferences file.
                getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean("isFirstTime", false).commit();

            }
        }

        @Override
        public void onGetSizeCompletedAtIndex(int index) {
            // Forwards the size at index into the adapter, replacing that row's entry and
            // redrawing it.
            adapter.addSize(video.getSizes().get(index), index);
        }

        @Override
        public void onError() {
            Toast.makeText(SearchDialogActivity.this,
                    "Problem occured during info Fetching", Toast.LENGTH_LONG)
                    .show();
        }
    };

    /**
     * Does nothing if info is missing. "Got it" reloads the info and clears the list, so rows
     * return only when onGetInfoCompleted builds a new adapter. "Later" closes the screen, and
     * since the dialog is not cancelable, the user must pick one of the two.
     */
    public void showRetryAlert() {
        if (info != null) {
            String title = "Error Occured";
            String message = "Please try again";

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this,
                            R.style.Theme_AppCompat_Dialog));
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Got it",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    info.loadVideoInfo();
                                    listViw.setAdapter(null);
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton("Later",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();

                                    SearchDialogActivity.this.finish();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Builds a new SaveUtils for each request and passes it the TFileTagItem at position together
     * with that same position.
     */
    public void callDownload(int position) {
        SaveUtils dl = new SaveUtils(this, info, video);
        dl.callDownload(adapter.getItem(position), position);

    }
}
