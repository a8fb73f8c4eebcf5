/*
 * Binds file paths to square thumbnail cells, checking a cell when its path is in the adapter's
 * own selected list. A tap never changes that list; the adapter only passes the position to
 * ImageItemListener. The owner must call setSelected with the new selection, or a recycled cell
 * shows its old state when it is next bound.
 */
package com.dallevex.sylavio.activity.mycontribute.imagechoose;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylavio.app.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of square picture thumbnails, each with a check box that shows whether it is picked.
 * Taps on the box and on the picture go to the listener.
 */
public class ImageGridAdapter extends BaseAdapter {

    public interface ImageItemListener {
        void onCheckChanged(View v, int pos, CheckBox cb);

        void onItemClick(View v, int pos);
    }

    private static final int THUMB_SIZE = 200;

    private final Context context;
    private final List<String> paths;
    private final ImageItemListener listener;
    private final List<String> selected = new ArrayList<>();

    public ImageGridAdapter(Context context, List<String> paths, ImageItemListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    /**
     * Copies the given paths into selected, with null clearing it, then redraws every visible
     * cell.
     */
    public void setSelected(List<String> selectedPaths) {
        selected.clear();
        if (selectedPaths != null) {
            selected.addAll(selectedPaths);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when it is an ItemView and builds a new one otherwise.
        ItemView item = convertView instanceof ItemView ? (ItemView) convertView : new ItemView(context);
        String path = paths.get(position);
        // Asks for a 200 by 200 thumbnail of the file.
        ImageLoader.loadResized(context, new File(path), item.image, THUMB_SIZE, THUMB_SIZE, null);
        // Set on every bind because a recycled CheckBox still carries the previous cell's checked
        // state.
        item.check.setChecked(selected.contains(path));
        // The CheckBox has already toggled itself when this click arrives. The listener therefore
        // receives the box, so it can read or reset that new state.
        item.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCheckChanged(v, position, (CheckBox) v);
                }
            }
        });
        item.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return item;
    }

    private static class ItemView extends FrameLayout {
        final ImageView image;
        final CheckBox check;

        ItemView(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            check = new CheckBox(context);
            addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height makes each cell as tall as the column is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
