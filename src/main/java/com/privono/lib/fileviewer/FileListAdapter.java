/*
 * Binds a fixed list of FileEntry rows to a ListView, showing an icon, a badge overlay, a gallery
 * note and a check box per row, and keeps the set of checked row positions. Each reused row view
 * carries a ViewHolder. Its title and check box are tagged with the current row position, so the
 * listeners attached once per view know which entry they act on. The check box listener writes the
 * selection set. getSelectedPositions and setSelectedPositions lock the whole set to read it or
 * replace it.
 */
package com.privono.lib.fileviewer;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FileListAdapter extends BaseAdapter {

    private final ViewDirectories mActivity;
    private ArrayList<FileEntry> entryList;
    private final LayoutInflater mInflater;
    /**
     * Holds row positions, not entries. The set is wrapped as synchronized, and the bulk getter
     * and setter below also lock it so they can read or replace it in one step.
     */
    private Set<Integer> selectedPositions = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Fixed when the adapter is built, so getCount does not see later changes in size of the
     * passed list.
     */
    private int count = 0;
    private final ListView listView;
    /**
     * These three spans style only the gallery note appended under a file name, and one instance
     * of each is shared by every row.
     */
    private final StyleSpan italicSpan;
    private final AbsoluteSizeSpan smallSpan;
    private final ForegroundColorSpan colorSpan;

    /**
     * @param activity
     * @param p_lv a ListView component of the activity that called this activity
     * @param p_list entryList of {@link FileEntry} objects giving names, types, last modified, and sizes
     */
    public FileListAdapter(ViewDirectories activity, ListView p_lv, ArrayList<FileEntry> p_list) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        listView = p_lv;

        italicSpan = new StyleSpan(Typeface.ITALIC);
        smallSpan = new AbsoluteSizeSpan(10, true);
        colorSpan = new ForegroundColorSpan(activity.getResources().getColor(ResourceIds.Colors.dark_aqua));

        // A null list leaves entryList null with count 0, so getView returns before it touches the
        // list.
        if (p_list == null) {
            count = 0;
        } else {
            entryList = p_list;
            count = entryList.size();
        }
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public final int getCount() {
        return count;
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public final Object getItem(int position) {
        // Returns the position boxed as an Integer, not the FileEntry.
        return position;
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        try {
            // Rows past the stored count have no view.
            if (position >= count) {
                return null;
            }

            // Load the entry for this row.
            final FileEntry fileEntry = entryList.get(position);

            // If the view is not valid, inflate it.
            if (convertView == null) {
                // A fresh row gets its holder and both listeners once. Recycled rows keep them and
                // only get new tags and contents below.
                v = mInflater.inflate(ResourceIds.Layouts.directory_entry, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(ResourceIds.Ids.file_text);
                holder.icon = (ImageView) v.findViewById(ResourceIds.Ids.file_icon);
                holder.iconOverlay = (ImageView) v.findViewById(ResourceIds.Ids.file_icon_overlay);
                holder.checkBox = (CheckBox) v.findViewById(ResourceIds.Ids.file_checkbox);

                holder.title.setOnClickListener(
                        new View.OnClickListener() {
                            /* When the file label is clicked.
                            * If it is a directory, click the list item; if it is a media file, toggle its check box
                            */
                            @Override
                            public final void onClick(View p_v) {
                                try {
                                    // Reads the row the label shows now, because the listener
                                    // stays with the view when it is recycled for other rows.
                                    int position = (Integer) p_v.getTag();

                                    final FileEntry fileEntry = entryList.get(position);

                                    //If it is a directory, perform the list item click
                                    if (fileEntry.getType() == 0) {
                                        // A type 0 row forwards the tap as an item click on the
                                        // list, passing the position as both position and id,
                                        // which matches getItemId.
                                        listView.performItemClick(p_v, position, position);

                                        //otherwise if it is a media file, switch the check box
                                    } else if (FileTypeMap.isMediaFile(fileEntry.getName())) {
                                        // Finds the check box in the label's parent row and clicks
                                        // it, so the check listener below updates the selection
                                        // just as a direct tap would.
                                        CheckBox v = (CheckBox)
                                                ((View) p_v.getParent()).findViewById(ResourceIds.Ids.file_checkbox);
                                        v.performClick();
                                    }
                                } catch (Exception e) {
                                    AppLog.logError("FileListAdapter", e, null);
                                }
                            }
                        });

                holder.checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            /** Update the selected positions on check box change */
                            @Override
                            public final void onCheckedChanged(CompoundButton p_cb, boolean p_b) {
                                try {
                                    int position = (Integer) p_cb.getTag();
                                    if (p_b) {
                                        // Checking adds the row's position and unchecking removes
                                        // it. Repeated checks leave a single entry because this is
                                        // a set.
                                        selectedPositions.add(position);
                                    } else {
                                        selectedPositions.remove(position);
                                    }
                                } catch (Exception e) {
                                    AppLog.logError("FileListAdapter", e, null);
                                }
                            }
                        });

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Set the positions of the title, icon and check box
            holder.title.setTag(position);
            holder.icon.setTag(position);
            holder.checkBox.setTag(position);

            // Set what the file is called
            StringBuffer sb = new StringBuffer(entryList.get(position).getName());
            final int length = sb.length();
            AlbumState state = fileEntry.getGalleryStatus();
            if (state != null) {
                sb.append("\n");
                sb.append(state.flags).append(state.flags <= 1 ? " file " : " files ").append("already added to the Gallery.");
            }
            holder.title.setText(sb);
            Spannable title = (Spannable) holder.title.getText();
            // The spans cover only the appended note, from length to the end. Without an album
            // state nothing is styled.
            if (sb.length() > length) {
                title.setSpan(italicSpan, length, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(smallSpan, length, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(colorSpan, length, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Type 1 rows get the file icon, and a check box only for media names. Every other
            // type gets the folder icon and a check box. setChecked restores the box from
            // selectedPositions, since a recycled view may still show another row's state.
            if (fileEntry.getType() == 1) {
                holder.icon.setImageBitmap(mActivity.getFileIcon());
                if (FileTypeMap.isMediaFile(fileEntry.getName())) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(selectedPositions.contains(position));
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.icon.setImageBitmap(mActivity.getFolderIcon());
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(selectedPositions.contains(position));
            }

            // Badges 2, 3 and 4 each pick an overlay. Any other value clears it, so a recycled row
            // does not keep the previous row's overlay.
            if (fileEntry.getBadge() == 2) {
                holder.iconOverlay.setImageBitmap(mActivity.getBadgeTwoOverlay());
            } else if (fileEntry.getBadge() == 3) {
                holder.iconOverlay.setImageBitmap(mActivity.getBadgeThreeOverlay());
            } else if (fileEntry.getBadge() == 4) {
                holder.iconOverlay.setImageBitmap(mActivity.getBadgeFourOverlay());
            } else {
                holder.iconOverlay.setImageBitmap(null);
            }

            // Return the view
            return v;
        } catch (Exception e) {
            // Any failure is logged, and the row view is still returned, possibly only partly
            // filled.
            AppLog.logError("FileListAdapter", e, null);
        }

        return v;
    }

    public final Integer[] getSelectedPositions() {
        // The lock keeps size and toArray consistent with each other. The returned array is a
        // snapshot in no set order.
        synchronized (selectedPositions) {
            Integer[] out = new Integer[selectedPositions.size()];
            out = selectedPositions.toArray(out);
            return out;
        }
    }

    public final void setSelectedPositions(Integer[] in) {
        // Clearing and refilling run under one lock, so no reader sees a partly restored set. A
        // null argument just clears, and duplicate positions collapse.
        synchronized (selectedPositions) {
            selectedPositions.clear();
            if (in != null) {
                for (Integer entry : in) {
                    selectedPositions.add(entry);
                }
            }
        }
    }

    //------------------------------------------------------------
    //View Holder Pattern optimisation internal class
    //------------------------------------------------------------
    final class ViewHolder {

        /**
         * The cached child views of one row, stored as the row's tag so that recycled rows skip
         * findViewById.
         */
        TextView title;
        ImageView icon;
        ImageView iconOverlay;
        CheckBox checkBox;
    }
}
