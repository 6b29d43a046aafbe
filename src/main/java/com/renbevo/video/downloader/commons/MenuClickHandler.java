/*
 * Runs the actions for items in a list of downloaded videos: playing, sharing, showing details,
 * pausing and resuming downloads, re-downloading, renaming, removing entries and deleting files.
 * One shared instance holds an activity, the "tube_videoinfo" preferences and a thumbnail loader,
 * and every public method does nothing when no activity was supplied. Item state lives in three
 * places that each action keeps in step: the JSON bookmark file written through BookmarkHelper,
 * the per-ID download tasks and counters in DLMaps, and preference keys of the form "<id>_link"
 * and "<id>_position". Item status is found by comparing it with string resources, and the list is
 * redrawn through BookmarkListFactory after each change. Deletion runs on a background AsyncTask,
 * and its result is reported with a toast.
 */
package com.renbevo.video.downloader.commons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevo.video.downloader.R;
import com.renbevo.video.downloader.SearchDialogActivity;
import com.renbevo.video.downloader.TbeApplication;
import com.renbevo.video.downloader.imageloader.ImageLoaderUtils;
import com.renbevo.video.downloader.imageloader.LargerMediaLoader;
import com.renbevo.video.downloader.webs.DLMaps;
import com.renbevo.video.downloader.webs.DownloadAsyncTask;
import com.renbevo.video.downloader.webs.DownloadAsyncTaskListener;
import com.renbevo.video.downloader.webs.InvalidUrlException;
import com.renbevo.video.downloader.webs.NetworkHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single shared handler: init replaces the instance, and getInstance creates one on first use when
 * none exists.
 */
public class MenuClickHandler implements IConstants {
    private static final String DEBUG_TAG = "MenuClickHandler";
    /**
     * Held statically, so the same handler and the activity it wraps are used by every caller
     * until init is called again.
     */
    private static MenuClickHandler _instance;
    /**
     * Preferences keyed by download ID: "<id>_link" holds the URL that resume restarts from;
     * finishDownload, removeFromDownloads and removeTemp clear it.
     */
    private SharedPreferences videoinfo;
    /**
     * Used only by showDetails to fill the thumbnail view; it is created with R.drawable.ic_thumb
     * as its image.
     */
    private LargerMediaLoader loader;
    /**
     * Stays null when the constructor gets a null activity; each public method checks it first.
     */
    private ActionBarActivity sDashboard;

    /**
     * Call with the current activity so later getInstance calls use it; calling again drops the
     * previous instance along with its activity.
     */
    public static void init(ActionBarActivity dashboard) {
        _instance = new MenuClickHandler(dashboard);
    }

    /**
     * Falls back to TbeApplication.getTabActivity() only when init was never called; if that
     * returns null, the handler built from it does nothing.
     */
    public static MenuClickHandler getInstance() {
        if (_instance == null) {
            _instance = new MenuClickHandler(TbeApplication.getTabActivity());
        }
        return _instance;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private MenuClickHandler(final ActionBarActivity dashboard) {
        // With a null activity none of the three fields is set, so every guarded method becomes a
        // no-op.
        if (dashboard != null) {
            loader = new LargerMediaLoader(dashboard, R.drawable.ic_thumb);
            sDashboard = dashboard;
            videoinfo = dashboard.getSharedPreferences("tube_videoinfo", Context.MODE_PRIVATE);
        }
    }

    /**
     * Does nothing when the file is missing; any exception from building or starting the chooser
     * is discarded, so the user sees nothing.
     */
    public void openVideoIntent(final File in) {
        if (sDashboard != null) {
            if (in.exists()) {
                try {
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setDataAndType(Uri.fromFile(in), "video/*");
                    sDashboard.startActivity(Intent.createChooser(openIntent, "Play with..."));
                } catch (Exception e) {
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void showDetails(final STextItem video) {
        // Builds a read-only dialog from the item's getters; path, size and duration are shown as
        // the item holds them.
        if (sDashboard != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(sDashboard, R.style.Theme_AppCompat));
            alertDialogBuilder.setTitle(video.getFilename());
            LayoutInflater layoutInflater = LayoutInflater.from(sDashboard);
            View promptView = layoutInflater.inflate(R.layout.dialog_details,
                    new LinearLayout(sDashboard), false);
            ((TextView) promptView.findViewById(R.id.dialog_list_filename)).setText(video.getFilename());
            ((TextView) promptView.findViewById(R.id.dialog_list_filepath)).setText(video.getPath());
            ((TextView) promptView.findViewById(R.id.dialog_list_filesize)).setText(video.getSize());
            ((TextView) promptView.findViewById(R.id.dialog_list_file_duration)).setText(video.getDuration());
            // The modification-date row starts hidden and is shown only when the item has a path
            // and a file exists there.
            promptView.findViewById(R.id.lin_dialog_file_dom).setVisibility(View.GONE);
            if (video.getPath() != null) {
                File f = new File(video.getPath());
                if (f.exists()) {
                    promptView.findViewById(R.id.lin_dialog_file_dom).setVisibility(View.VISIBLE);
                    ((TextView) promptView.findViewById(R.id.dialog_list_file_dom)).setText(new Date(f.lastModified()).toString());
                }
            }
            ImageView imgThumb = ((ImageView) promptView.findViewById(R.id.dialog_list_image_thumb));
            // A position of -1 hides the thumbnail entirely; any other value loads one.
            if (video.getPos() == -1) {
                imgThumb.setVisibility(View.GONE);
            } else {
                // Prefers a cached "<ytId>.png" in the app's private "thumbs" directory, e.g. ytId
                // "abc" gives .../thumbs/abc.png; if it is absent, the path becomes the prefix
                // from ImageLoaderUtils.get followed by "abc/hqdefault.jpg".
                File f = new File(sDashboard.getDir("thumbs", Context.MODE_PRIVATE), video.getYtId() + ".png");
                String path = f.getAbsolutePath();
                if (!f.exists()) {
                    path = ImageLoaderUtils.get("3B/FQsl8O104mZxAimXJd1FVy3EHPxDLYQp2aaS3teE=") + video.getYtId() + "/hqdefault.jpg";
                }
                // Receives either the local absolute path or the built remote path, depending on
                // whether the cached file exists.
                loader.DisplayImage(path, imgThumb);
            }
            // setup a dialog window
            alertDialogBuilder.setCancelable(false).setView(promptView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // setCancelable(false) means this OK button is the only way to close
                            // the dialog.
                            dialog.cancel();
                        }
                    });
            // create and show the alert dialog
            CommonUtils.secureShowDialog(sDashboard, alertDialogBuilder);

        }
    }

    /**
     * Acts only on an item whose status equals the in-progress string; after cancelling, it
     * records the item as PAUSED so resume can pick it up.
     */
    public void pause(final STextItem selectedItem) {
        if (sDashboard != null) {
            final String itemID = selectedItem.getId();
            // The item ID must be a decimal number; Long.parseLong throws NumberFormatException
            // otherwise, before the status is even checked.
            final long itemIDlong = Long.parseLong(itemID);
            // the ID of the item is used to stop the corresponding task
            if (selectedItem.getStatus().equals(sDashboard.getString(R.string.page_status_in_progress))) {
                try {
                    // Cancels the task registered under this ID; if there is none but other tasks
                    // are running, every running task is cancelled instead.
                    if (DLMaps.dtMap.containsKey(itemIDlong)) {
                        DownloadAsyncTask dt = DLMaps.dtMap.get(itemIDlong);
                        dt.cancel();
                    } else if (DLMaps.dtMap.size() > 0) {
                        CommonUtils.logger("w", "pauseresume: id not found into 'dtMap'; canceling all tasks", DEBUG_TAG);
                        for (DownloadAsyncTask dt : DLMaps.dtMap.values()) {
                            dt.cancel();
                        }
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException during cancelling is only logged, and the JSON update
                    // and notification below still happen.
                    Log.e(DEBUG_TAG, "dt.cancel() @ pauseresume: " + e.getMessage());
                    //show no alert here
                }
                // The JSON entry keeps every field of the item except status, which becomes
                // "PAUSED".
                BookmarkListFactory.getInstance().refreshlist();
                BookmarkHelper.addEntryToJsonFile(sDashboard,
                        itemID, selectedItem.getType(), selectedItem.getYtId(), selectedItem.getPos(),
                        "PAUSED", selectedItem.getPath(), selectedItem.getFilename(),
                        selectedItem.getBasename(), selectedItem.getAudioExt(), selectedItem.getSize(), false, selectedItem.getDuration());
                // showing pause notification
                AppNotification.get().remove(itemIDlong, R.string.page_status_paused, selectedItem.getFilename());
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void resume(final STextItem selectedItem) {
        // Acts only on a paused item that still has a stored "<id>_link"; a new task reuses the
        // same ID, so JSON entries and map keys match the earlier download.
        if (sDashboard != null) {
            final String itemID = selectedItem.getId();
            final long itemIDlong = Long.parseLong(itemID);
            if (selectedItem.getStatus().equals(sDashboard.getString(R.string.page_status_paused))) {
                String link = videoinfo.getString(itemID + "_link", null);
                if (link != null) {
                    // Callbacks keep the JSON entry current: IN_PROGRESS when the task starts,
                    // COMPLETED with the real size when it ends, and FAILED or PAUSED on error.
                    DownloadAsyncTaskListener dtl = new DownloadAsyncTaskListener() {
                        public void preDownload(DownloadAsyncTask task) {
                            final long ID = task.getDownloadId();
                            CommonUtils.logger("d", "__preDownload on ID: " + ID, DEBUG_TAG);
                            // Sets the speed counter for this ID to zero before any bytes arrive.
                            DLMaps.mNetworkSpeedMap.put(ID, 0L);
                            BookmarkHelper.addEntryToJsonFile(sDashboard,
                                    String.valueOf(ID), selectedItem.getType(), selectedItem.getYtId(),
                                    selectedItem.getPos(), "IN_PROGRESS", selectedItem.getPath(),
                                    selectedItem.getFilename(), selectedItem.getBasename(),
                                    selectedItem.getAudioExt(), selectedItem.getSize(), false, selectedItem.getDuration());
                        }

                        public void finishDownload(DownloadAsyncTask task) {
                            final long ID = task.getDownloadId();
                            CommonUtils.scanMedia(sDashboard, new String[]{selectedItem.getPath()
                                            + File.separator + selectedItem.getFilename()},
                                    new String[]{"video/*"});
                            // The total size recorded in mTotalSizeMap replaces the item's stored
                            // size in the COMPLETED entry, and it is read before removeFromAllMaps
                            // runs for this ID below.
                            long downloadTotalSize = DLMaps.mTotalSizeMap.get(ID);
                            String size = CommonUtils.MakeSizeHumanReadable(downloadTotalSize, false);
                            BookmarkHelper.addEntryToJsonFile(sDashboard,
                                    String.valueOf(ID), selectedItem.getType(), selectedItem.getYtId(), selectedItem.getPos(),
                                    "COMPLETED", selectedItem.getPath(), selectedItem.getFilename(),
                                    selectedItem.getBasename(), selectedItem.getAudioExt(), size, false, selectedItem.getDuration());
                            //refresh list
                            BookmarkListFactory.getInstance().refreshlist();
                            // Both preference keys are cleared, so a later resume on this ID finds
                            // no link and does nothing.
                            videoinfo.edit().remove(ID + "_link").apply();
                            videoinfo.edit().remove(ID + "_position").apply();
                            DLMaps.removeFromAllMaps(ID);
                        }

                        public void errorDownload(DownloadAsyncTask task, Throwable error) {
                            String nameOfVideo = task.getFileName();
                            final long ID = task.getDownloadId();
                            CommonUtils.logger("w", "__errorDownload on ID: " + ID, DEBUG_TAG);
                            // An InvalidUrlException marks the item FAILED at once. This branch
                            // and the other write "VIDEO" as the type and use the task's file
                            // name.
                            if (error != null && error instanceof InvalidUrlException) {
                                //update json file by changing status to 'FAILED'
                                BookmarkHelper.addEntryToJsonFile(sDashboard,
                                        String.valueOf(ID), "VIDEO", selectedItem.getYtId(),
                                        selectedItem.getPos(), "FAILED", selectedItem.getPath(),
                                        nameOfVideo, selectedItem.getBasename(), selectedItem.getAudioExt(),
                                        selectedItem.getSize(), false, selectedItem.getDuration());
                            } else {
                                // The item stays PAUSED, and so can be resumed, unless one of the
                                // checks below sets FAILED; with a null error or null message it
                                // stays PAUSED.
                                String status = "PAUSED";//previous status
                                if (error != null && error.getMessage() != null) {
                                    // Example: message "... http error code: 403" matches,
                                    // group(1) is "403", and the status becomes FAILED with only a
                                    // log entry; "http error code: 500" does not match and falls
                                    // through to the checks below.
                                    Pattern httpPattern = Pattern.compile("http error code: (400|403|404|405|410|411)");
                                    Matcher httpMatcher = httpPattern.matcher(error.getMessage());
                                    if (httpMatcher.find()) {
                                        status = "FAILED";
                                        //'status' is used simply to update the item on
                                        // json file - this is without impact for the user
                                        CommonUtils.logger("w", httpMatcher.group(1)
                                                + " Client Error for ID: " + ID, "DownloadOptionsActivity");
                                    } else if (error.getMessage().contains("SD")) {
                                        // A case-sensitive "SD" anywhere in the message marks the
                                        // item FAILED and shows the message in a toast.
                                        status = "FAILED";
                                        Toast.makeText(sDashboard,
                                                nameOfVideo + " Download failed: " + error.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    } else if (error != null && error instanceof FileNotFoundException) {
                                        // Reached only for a non-null message that matched neither
                                        // check above; a FileNotFoundException also gives FAILED
                                        // and a toast.
                                        status = "FAILED";
                                        Toast.makeText(sDashboard,
                                                nameOfVideo + " Download failed: " + error.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                //update json file by changing status
                                BookmarkHelper.addEntryToJsonFile(sDashboard,
                                        String.valueOf(ID), "VIDEO", selectedItem.getYtId(),
                                        selectedItem.getPos(), status, selectedItem.getPath(),
                                        nameOfVideo, selectedItem.getBasename(),
                                        selectedItem.getAudioExt(), selectedItem.getSize(), false, selectedItem.getDuration());
                            }
                        }
                    };
                    try {
                        // The task is put into dtMap before it starts, so pause and doDelete can
                        // find it by ID while it runs.
                        DownloadAsyncTask dt = new DownloadAsyncTask(sDashboard,
                                itemIDlong, link, selectedItem.getFilename(), selectedItem.getPath(),
                                selectedItem.getAudioExt(), selectedItem.getType(), dtl, false);
                        DLMaps.dtMap.put(itemIDlong, dt);
                        // From Honeycomb on, plain execute() runs tasks one after another, so the
                        // thread-pool executor lets several downloads run at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            dt.execute();
                        }
                    } catch (MalformedURLException e) {
                        // A malformed link is only logged; the task was never created, so nothing
                        // is added to dtMap.
                        Log.e(DEBUG_TAG,
                                "unable to start Download Manager -> " + e.getMessage());
                    }
                }
            }
            // The list is refreshed whether or not a download was started.
            BookmarkListFactory.getInstance().refreshlist();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void reDownload(final STextItem selectedItem) {
        if (sDashboard != null) {
            // Without a network, an alert is shown and nothing else happens.
            if (!NetworkHandler.isNetworkAvailable(sDashboard)) {
                CommonUtils.showNetworkAlert(sDashboard);
                return;
            }
            // forward to search activity so the video can be re-downloaded
            Intent in = new Intent(sDashboard, SearchDialogActivity.class);
            // Passes the video ID, duration and basename as title; 100 is the request code that
            // the activity's result will carry.
            in.putExtra("videoId", selectedItem.getYtId());
            in.putExtra("duration", selectedItem.getDuration());
            in.putExtra("title", selectedItem.getBasename());
            sDashboard.startActivityForResult(in, 100);
            return;
        }
    }

    /**
     * The dialog is prefilled with the current filename; on OK the file is renamed to the typed
     * text plus the item's extension, and the JSON entry and media store are updated.
     */
    public void rename(final STextItem selectedItem) {
        if (sDashboard != null) {
            final TextView userFilename;
            AlertDialog.Builder adb = new AlertDialog.Builder(
                    new ContextThemeWrapper(sDashboard, R.style.AppTheme));
            View inputFilename = LayoutInflater.from(sDashboard).inflate(
                    R.layout.dialog_re_name, null);
            userFilename = (TextView) inputFilename.findViewById(R.id.input_filename);
            //set default name
            userFilename.setText(selectedItem.getFilename());
            adb.setView(inputFilename);
            adb.setTitle(sDashboard.getString(R.string.rename_dialog_title));
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String input = userFilename.getText().toString();
                    // Example: with extension ".mp4" and input "trip", the file path/old-name is
                    // renamed to path/trip.mp4.
                    File in = new File(selectedItem.getPath(),
                            selectedItem.getFilename());
                    //new name
                    File renamed = new File(selectedItem.getPath(), input + selectedItem.getAudioExt());
                    //ensure the 'name' is not same to avoid conflicts with json file
                    // and by extension unwanted deletion
                    if (!selectedItem.getBasename().equals(input)) {
                        // renameTo returning false leaves the item, JSON file and media store
                        // unchanged, and only logs the failure.
                        if (in.renameTo(renamed)) {
                            // The item's filename is updated before the JSON write so the entry
                            // stores the new name; the status is written as COMPLETED.
                            selectedItem.setFilename(renamed.getName());
                            // update json file; only a completed file exists to be renamed
                            BookmarkHelper.addEntryToJsonFile(sDashboard,
                                    selectedItem.getId(), selectedItem.getType(), selectedItem.getYtId(),
                                    selectedItem.getPos(), "COMPLETED", selectedItem.getPath(), selectedItem.getFilename(),
                                    selectedItem.getBasename(), selectedItem.getAudioExt(), selectedItem.getSize(), false,
                                    selectedItem.getDuration());
                            //delete from media
                            if (in != null) {
                                String mediaUriString = CommonUtils.getContentUriFromFile(in,
                                        sDashboard.getContentResolver());
                                CommonUtils.removeFromMediaStore(sDashboard, in, mediaUriString);
                            }
                            CommonUtils.scanMedia(sDashboard, new String[]{
                                            renamed.getAbsolutePath()}, new String[]{"video/*"},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            //nothing
                                        }
                                    });
                            //refresh list
                            BookmarkListFactory.getInstance().refreshlist();
                            CommonUtils.logger("d", "'" + in.getName()
                                    + "' renamed to '" + input + "'", DEBUG_TAG);
                        } else {
                            Log.e(DEBUG_TAG, "'" + in.getName() + "' NOT renamed");
                        }
                    } else {
                        CommonUtils.logger("w", "DowloadingActivity#rename -> Same name used", DEBUG_TAG);
                    }
                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) sDashboard
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after OK whatever the rename outcome; the cancel
                    // button only lets the dialog close.
                    imm.hideSoftInputFromWindow(userFilename.getWindowToken(), 0);
                }
            });
            adb.setNegativeButton(sDashboard.getString(R.string.btn_dialog_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });
            AlertDialog alert = adb.create();
            alert.show();
        }
    }

    /**
     * Shares the file through ACTION_SEND with the file URI as EXTRA_STREAM; any exception is
     * discarded silently.
     */
    public void send(STextItem selectedItem) {
        if (sDashboard != null) {
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(selectedItem.getPath(),
                        selectedItem.getFilename())));
                sDashboard.startActivity(Intent.createChooser(sharingIntent,
                        "Share video using.."));
            } catch (Exception e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void removeFromDownloads(final STextItem selectedItem) {
        // After confirmation, drops the item from the JSON file and clears its "_link" key; the
        // file on disk is left in place.
        if (sDashboard != null) {
            AlertDialog.Builder rem = new AlertDialog.Builder(
                    new ContextThemeWrapper(sDashboard, R.style.AppTheme));
            rem.setTitle(selectedItem.getFilename());
            rem.setMessage(sDashboard.getString(R.string.remove_video_confirm_msg));
            rem.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    BookmarkHelper.removeEntryFromJsonFile(selectedItem.getId());
                    //refresh list
                    BookmarkListFactory.getInstance().refreshlist();
                    //notify user
                    Toast.makeText(sDashboard,
                            sDashboard.getString(R.string.remove_video_done,
                                    selectedItem.getFilename()), Toast.LENGTH_LONG).show();
                    videoinfo.edit().remove(selectedItem.getId() + "_link").apply();
                }
            });
            rem.setNegativeButton(R.string.btn_dialog_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing...
                        }
                    });
            AlertDialog alert = rem.create();
            alert.show();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void delete(final STextItem selectedItem) {
        // After confirmation, the deletion runs in AsyncDelete, off the UI thread.
        if (sDashboard != null) {
            AlertDialog.Builder del = new AlertDialog.Builder(
                    new ContextThemeWrapper(sDashboard, R.style.AppTheme));
            del.setTitle(selectedItem.getFilename());
            del.setMessage(sDashboard.getString(R.string.delete_video_confirm_msg));
            del.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncDelete().execute(selectedItem);
                }
            });
            del.setNegativeButton(R.string.btn_dialog_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing done here
                        }
                    });
            AlertDialog alert = del.create();
            alert.show();
        }
    }

    /**
     * Shows a short toast naming the file that could not be deleted.
     */
    public void notifyDeletionUnsuccessful(final STextItem selectedItem,
                                           final File fileToDel) {
        if (sDashboard != null) {
            Toast.makeText(sDashboard,
                    sDashboard.getString(R.string.delete_video_failed_msg, selectedItem.getFilename()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a short toast and then removes the notification for the numeric item ID; a parse
     * failure or any other exception there is ignored.
     */
    public void notifyDeletionOk(final STextItem selectedItem,
                                 final File fileToDel) {
        if (sDashboard != null) {
            Toast.makeText(sDashboard, sDashboard.getString(R.string.delete_video_done, selectedItem.getFilename()),
                    Toast.LENGTH_SHORT).show();
            // remove existing notification
            try {
                AppNotification.get().removeNotification(Long.parseLong(selectedItem.getId()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the item's file (or temporary download file) depending on its status;
     * when 'removeFromJsonAlso' is set and deletion succeeded, the item is also
     * removed from the json file.
     */
    private boolean doDelete(STextItem item, final File fileToDel, final boolean removeFromJsonAlso) {
        // The branch depends on status. A completed file is deleted directly, in-progress
        // downloads are cancelled before their temp file is removed, paused items lose only their
        // temp file, and any other status goes through removeCompleted.
        CommonUtils.logger("v", "----------> BEGIN delete", DEBUG_TAG);
        boolean isResultOk = false;
        long id = Long.parseLong(item.getId());
        // This branch deletes the file without touching the media store, unlike the failed/other
        // branch below.
        if (item.getStatus().equals(sDashboard.getString(R.string.page_status_completed))) {
            if (fileToDel.exists() && fileToDel.delete()) {
                isResultOk = true;
            } else {
                isResultOk = false;
            }
        } else if (item.getStatus().equals(sDashboard.getString(R.string.page_status_in_progress))) {//in progress
            try {
                // Same cancellation rule as pause: the task for this ID, or all running tasks if
                // the ID is not registered.
                if (DLMaps.dtMap.containsKey(id)) {
                    DownloadAsyncTask dt = DLMaps.dtMap.get(id);
                    dt.cancel();
                } else if (DLMaps.dtMap.size() > 0) {
                    CommonUtils.logger("w", "doDelete: id not found into 'dtMap'; canceling all tasks", DEBUG_TAG);
                    for (DownloadAsyncTask dt : DLMaps.dtMap.values()) {
                        dt.cancel();
                    }
                }
                // If cancelling throws, this line is skipped and the result stays false, so the
                // JSON entry is kept and a failure toast follows.
                isResultOk = removeTemp(fileToDel, id);
            } catch (NullPointerException e) {
                Log.e(DEBUG_TAG, "dt.cancel(): " + e.getMessage());
            }
        } else if (item.getStatus().equals(sDashboard.getString(R.string.page_status_paused))) { //paused
            isResultOk = removeTemp(fileToDel, id);
        } else {//assume: failed/ other
            isResultOk = removeCompleted(fileToDel);
        }

        // The JSON entry is removed and the list refreshed only when deletion succeeded and the
        // caller asked for it.
        if (removeFromJsonAlso && isResultOk) {
            //remove from json file
            BookmarkHelper.removeEntryFromJsonFile(item.getId());
            //refresh list
            BookmarkListFactory.getInstance().refreshlist();
        }

        CommonUtils.logger("v", "----------> END delete", DEBUG_TAG);
        return isResultOk;
    }

    /**
     * Clears "<id>_link" first whatever the outcome, so the item can no longer be resumed; e.g.
     * "/x/clip.mp4" gives the temp file "/x/clip.mp4.download".
     */
    private boolean removeTemp(final File fileToDel, final long id) {
        boolean isResultOk = false;
        //remove the stored link from shared prefs
        videoinfo.edit().remove(id + "_link").apply();
        //still have to delete .download file
        File temp = new File(fileToDel.getAbsolutePath() + ".download");
        // Fails only when the temp file exists and cannot be deleted; a missing temp file counts
        // as success.
        if (temp.exists()) {
            isResultOk = true;
            if (!temp.delete()) {
                isResultOk = false;
            } else {
                isResultOk = true;
            }
        } else {//there is no *.download file
            isResultOk = true;
        }
        return isResultOk;
    }

    /**
     * Returns false when the file is missing or will not delete; after a successful delete it also
     * removes the media store entry.
     */
    public boolean removeCompleted(final File fileToDel) {
        boolean isResultOk = false;
        if (fileToDel.exists() && fileToDel.delete()) {
            try {
                String mediaUriString = CommonUtils.getContentUriFromFile(fileToDel,
                        sDashboard.getContentResolver());
                CommonUtils.removeFromMediaStore(sDashboard, fileToDel, mediaUriString);
                isResultOk = true;
            } catch (NullPointerException e) {
                isResultOk = true;
                CommonUtils.logger("w", fileToDel.getName() + " UriString NOT found", DEBUG_TAG);
            }
        } else {//failed
            isResultOk = false;
        }
        return isResultOk;
    }

    /**
     * Carries the item and its file from the background thread to onPostExecute through mItem and
     * mFile, and marks an async task as running for the whole deletion.
     */
    private class AsyncDelete extends AsyncTask<STextItem, Void, Boolean> {
        File mFile;
        STextItem mItem;

        protected void onPreExecute() {
            // Marks work in progress on the UI thread before the background step starts;
            // onPostExecute clears the mark.
            CommonUtils.setAnyAsyncTaskInProgress(sDashboard, true);
        }

        @Override
        protected Boolean doInBackground(STextItem... item) {
            mItem = item[0];
            mFile = new File(mItem.getPath(), mItem.getFilename());
            // Only the first item passed to execute is deleted, and its JSON entry is removed when
            // deletion succeeds.
            return doDelete(mItem, mFile, true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The Boolean result picks the toast; the in-progress mark is cleared either way.
            if (success) {
                notifyDeletionOk(mItem, mFile);
            } else {
                notifyDeletionUnsuccessful(mItem, mFile);
            }
            CommonUtils.setAnyAsyncTaskInProgress(sDashboard, false);
        }
    }
}
