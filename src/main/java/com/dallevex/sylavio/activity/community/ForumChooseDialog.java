/*
 * Shows a list of forums in a dialog that slides in at the right edge of the screen, with a check
 * mark beside the forum whose id equals selectedId. Tapping a row first checks the post's
 * permission object: if changing forums is not allowed, the listener gets the server's message;
 * otherwise selectedId is updated and the listener gets the chosen forum and its position. The
 * dialog dismisses itself after every row tap and on the close button. setListener should be
 * called before the user can tap, because taps without a listener only dismiss the dialog.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.util.DensityUtil;

import java.util.List;

public class ForumChooseDialog extends Dialog {

    private Context context;

    private List<Forum> forums;

    /**
     * Id of the forum drawn with a check mark; it is compared against Forum.id for each row.
     */
    private long selectedId;

    public ForumChooseDialog(Context context, int theme, List<Forum> forums, long selectedId, PostCanComment comment) {
        super(context, theme);
        this.setContentView(R.layout.dialog_check_right);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.context = context;
        this.forums = forums;
        this.selectedId = selectedId;
        this.comment = comment;
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // With LEFT gravity, lp.x is an offset from the left edge, so x = w - width pushes the 60%
        // wide window flush to the right edge; for a 1080 px screen the width is 648 and x is 432.
        lp.gravity = Gravity.LEFT;
        int w = DensityUtil.getScreenWidth(context);
        lp.width = (int) (0.6 * w);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.x = w - lp.width;
        lp.windowAnimations = R.style.right_dialog_admin;
        this.getWindow().setAttributes(lp);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ForumAdapter(context));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // A null comment means no permission data was given, so any forum can be
                    // picked; only canChangeTieba == 1 allows the change.
                    if (ForumChooseDialog.this.comment != null && ForumChooseDialog.this.comment.canChangeTieba != 1) {
                        listener.onNoPermission(ForumChooseDialog.this.comment.canChangeTiebaMsg);
                    } else {
                        // The list position indexes forums directly, since the adapter shows
                        // forums in the same order, one row per element.
                        Forum forum = ForumChooseDialog.this.forums.get(position);
                        if (forum != null) {
                            ForumChooseDialog.this.selectedId = forum.id;
                            listener.onForumSelected(position, forum);
                        }
                    }
                }
                // Runs whatever branch was taken, including when no listener is set or permission
                // was refused, so the dialog never stays open after a row tap.
                dismiss();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Set after construction through setListener; the click handler reads it at tap time, not at
     * build time.
     */
    private OnForumSelectListener listener;
    /**
     * Permission data for the post; it is assigned in the constructor before the click handler can
     * use it.
     */
    private PostCanComment comment;

    public void setListener(OnForumSelectListener listener) {
        this.listener = listener;
    }

    class ForumAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ForumAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return forums.size();
        }

        @Override
        public Object getItem(int position) {
            return forums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the click handler uses the position argument, not this
            // id.
            return position;
        }

        class ForumViewHolder {

            protected TextView nameView;
            protected ImageView checkView;

            public ForumViewHolder(TextView nameView, ImageView checkView) {
                this.nameView = nameView;
                this.checkView = checkView;
            }
        }

        @Override
        public View getView(int itemPosition, View view, ViewGroup parent) {

            ForumViewHolder holder;
            Forum forum = forums.get(itemPosition);
            if (view == null) {
                view = inflater.inflate(R.layout.item_version_choose, null);
                holder = new ForumViewHolder((TextView) view.findViewById(R.id.version_name),
                        (ImageView) view.findViewById(R.id.check_iv));
                view.setTag(holder);
            } else {
                holder = (ForumViewHolder) view.getTag();
            }
            holder.nameView.setText(forum.name);
            // Both branches set visibility and selection because a recycled row keeps the state of
            // the forum it showed before. INVISIBLE rather than GONE keeps the space for the check
            // mark in every row.
            if (forum.id == selectedId) {
                holder.checkView.setVisibility(View.VISIBLE);
                holder.checkView.setSelected(true);
            } else {
                holder.checkView.setVisibility(View.INVISIBLE);
                holder.checkView.setSelected(false);
            }
            return view;
        }
    }

    public interface OnForumSelectListener {

        void onForumSelected(int position, Forum forum);

        void onNoPermission(String msg);
    }
}
