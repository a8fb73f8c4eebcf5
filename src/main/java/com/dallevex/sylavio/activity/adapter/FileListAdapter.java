/*
 * List adapter for a file picker: the caller hands in a file list and, when browsing, the current
 * folder, and each row is a recycled multiple-choice text row. The check state is read from a
 * position-keyed map that the caller fills through getCheckedPaths.
 */
package com.dallevex.sylavio.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a folder browser: each file or folder by name, checked when its position is in
 * getCheckedPaths. With showUpEntry, the parent of the current folder is shown as "..".
 */
public class FileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final boolean showUpEntry;
    /**
     * Keyed by row position, not by file, so setData keeps the old checks and the caller must
     * clear or remap them when the list changes.
     */
    private final Map<Integer, String> checkedPaths = new HashMap<Integer, String>();
    private List<File> files;
    private File currentFolder;

    public FileListAdapter(Context context, List<File> files, boolean showUpEntry) {
        this.inflater = LayoutInflater.from(context);
        this.files = files;
        this.showUpEntry = showUpEntry;
    }

    public Map<Integer, String> getCheckedPaths() {
        return checkedPaths;
    }

    public void setData(List<File> files) {
        this.files = files;
    }

    public void setCurrentFolder(File currentFolder) {
        this.currentFolder = currentFolder;
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getView and getItem are never reached for it.
        return files == null ? 0 : files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one, otherwise inflates the platform's checkable list
        // row.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        File file = getItem(position);
        // A row counts as the up entry only when it holds exactly the parent of the current
        // folder; with no current folder set, every row shows its own name.
        boolean upEntry = showUpEntry && currentFolder != null && file != null
                && file.equals(currentFolder.getParentFile());
        // A null file shows empty text.
        row.setText(upEntry ? ".." : file == null ? "" : file.getName());
        row.setChecked(checkedPaths.containsKey(position));
        return row;
    }
}
