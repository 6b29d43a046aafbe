/*
 * Backs the list of download choices that SearchDialogActivity shows for one BookmarkFile. Each
 * row shows one TFileTagItem's text and its size, both taken by the same position from the
 * bookmark's entry and size lists. Rows are inflated once and then reused through an ItemHolder
 * kept in the view tag. Tapping a row asks the activity to download that position. The row's more
 * button opens a popup that can show a details dialog, start the same download, or open the link
 * at that position in a video viewer.
 */
package com.renbevo.video.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.BookmarkFile;
import com.renbevo.video.downloader.commons.MediaFile;
import com.renbevo.video.downloader.commons.TFileTagItem;
import com.renbevo.video.downloader.imageloader.ImageLoaderUtils;
import com.renbevo.video.downloader.imageloader.LargerMediaLoader;

import java.util.List;

public class MediaAdapter extends BaseAdapter {
    private SearchDialogActivity activity;
    private LargerMediaLoader lImageLoader;
    private BookmarkFile bookmark;
    /**
     * getView reads itemSizes at every position below itemsList.size(), so the size list must be
     * at least as long as the entry list or get throws.
     */
    private List<TFileTagItem> itemsList;
    private List<String> itemSizes;

    public MediaAdapter(BookmarkFile video,
            SearchDialogActivity activity) {
        this.activity = activity;
        bookmark = video;
        // The lists are fetched once here, and later size updates go through addSize into the
        // itemSizes list held by this adapter.
        itemsList = bookmark.getListEntries();
        itemSizes = bookmark.getSizes();
        // Used only by showDetails to load the thumbnail into the dialog.
        lImageLoader = new LargerMediaLoader(activity, R.drawable.ic_thumb);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    /**
     * Replaces the entry in place instead of appending, so each row keeps exactly one size slot,
     * and position must already exist or remove throws. Because position is an int, remove(int)
     * removes by index, not by value. For example, sizes ["", ""] with addSize("12 MB", 1) become
     * ["", "12 MB"], and notifyDataSetChanged makes the visible rows redraw with it.
     */
    public void addSize(String size, int position) {
        itemSizes.remove(position);
        itemSizes.add(position, size);
        notifyDataSetChanged();
    }

    @Override
    public TFileTagItem getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A fresh holder is made on each call but is thrown away when a recycled view already
        // carries one in its tag.
        ItemHolder holder = new ItemHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_file_list_row, parent, false);

            holder.text = (TextView) v.findViewById(R.id.file_list_item);
            holder.textSize = (TextView) v.findViewById(R.id.file_item_size);
            holder.imgMore = (ImageButton) v.findViewById(R.id.row_do_more);

            // Keeping the holder in the tag lets later calls with this recycled view skip the
            // findViewById lookups.
            v.setTag(holder);

        } else {
            holder = (ItemHolder) v.getTag();

        }
        TFileTagItem sli = itemsList.get(position);

        holder.text.setText(sli.getText());

        final String size = itemSizes.get(position);

        // A null or empty size clears the size view, so a recycled row shows no earlier size.
        if (size != null && size.length() > 0) {
            holder.textSize.setText("Size :" + size);
        } else {
            holder.textSize.setText("");
        }

        // The anonymous listener can only capture a final local, and holder is not final.
        final View more = holder.imgMore;

        // Listeners are set again on every call, replacing those from the view's earlier position,
        // so a recycled row always acts on its current position.
        holder.imgMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOption(position, more);
            }
        });

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.callDownload(position);
            }
        });
        return v;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a MediaFile from fields that all rows share (title, duration, id, description) plus
     * the link and size at this position. It then shows a popup anchored at the row's more button.
     * The size string is stored as the file type, and showDetails displays it in the size field.
     */
    private void showOption(final int position, View anchor) {
        if (position != -1) {
            final MediaFile video = new MediaFile();
            video.setName(bookmark.getTitle());
            video.setPath(Uri.parse(bookmark.getLinks().get(position)));
            video.setDuration(bookmark.getDuration());
            video.setYtVideoId(bookmark.getFileId());
            video.setDesc(bookmark.getDescription());
            video.setFileType(bookmark.getSizes().get(position));

            // Wrapping the activity in AppTheme gives the popup the app's styling, whatever the
            // row's context theme is.
            PopupMenu compat = new PopupMenu(new ContextThemeWrapper(activity,
                    R.style.AppTheme), anchor);
            compat.inflate(R.menu.menu_webdialog);

            compat.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                    case R.id.action_detail:
                        showDetails(video);
                        break;
                    case R.id.action_download:
                        activity.callDownload(position);
                        break;
                    case R.id.action_preview:
                        try {
                            Intent vintent = new Intent(Intent.ACTION_VIEW);
                            vintent.setDataAndType(video.getPath(), "video/*");
                            activity.startActivityForResult(vintent, 300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                    }

                    return false;
                }
            });

            // A failure to show the popup is printed and the menu is simply not shown.
            try {
                compat.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills dialog_details from the given file and hides the path row, since a remote entry has no
     * local path. Only an OK press closes the dialog.
     */
    public void showDetails(MediaFile video) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity,
                        R.style.Theme_AppCompat_Dialog));
        alertDialogBuilder.setTitle(video.getName());
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.dialog_details,
                new LinearLayout(activity), false);

        TextView tvName = (TextView) promptsView
                .findViewById(R.id.dialog_list_filename);
        tvName.setText(video.getName());

        TextView tvDuration = (TextView) promptsView
                .findViewById(R.id.dialog_list_file_duration);
        tvDuration.setText(video.getDuration());

        View pathLay = promptsView.findViewById(R.id.lin_dialog_file_path);
        pathLay.setVisibility(View.GONE);

        TextView tvPath = (TextView) promptsView
                .findViewById(R.id.dialog_list_filesize);
        tvPath.setText(video.getFileType());

        // A null description hides the whole description block, while an empty string still shows
        // it with blank text.
        if (video.getDesc() != null) {
            View domLay = promptsView.findViewById(R.id.lin_dialog_file_dom);
            domLay.setVisibility(View.VISIBLE);
            ((TextView) promptsView.findViewById(R.id.tv_dom_title))
                    .setText("Description:");
            TextView tvDOM = (TextView) promptsView
                    .findViewById(R.id.dialog_list_file_dom);
            tvDOM.setText(video.getDesc());
        } else {
            View domLay = promptsView.findViewById(R.id.lin_dialog_file_dom);
            domLay.setVisibility(View.GONE);
        }

        ImageView imgThumb = (ImageView) promptsView
                .findViewById(R.id.dialog_list_image_thumb);

        // thumbnail URL: decoded base prefix + video id + "/hqdefault.jpg"
        lImageLoader.DisplayImage(ImageLoaderUtils.get("3B/FQsl8O104mZxAimXJd1FVy3EHPxDLYQp2aaS3teE=")
                + video.getYtVideoId() + "/hqdefault.jpg", imgThumb);

        // Because the dialog is not cancelable, back or an outside tap will not close it; only OK
        // does.
        alertDialogBuilder
                .setCancelable(false)
                .setView(promptsView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Caches the three row views that getView fills on every bind.
     */
    private static class ItemHolder {
        public TextView text;
        public TextView textSize;
        private ImageButton imgMore;
    }
}
