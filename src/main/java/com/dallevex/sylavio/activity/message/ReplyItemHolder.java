/*
 * Inflates the item_message_comment_all_reply layout and keeps references to its child views, so
 * the code that builds a reply row fills them without repeated lookups.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;

public class ReplyItemHolder {
    public ImageView icon;
    public ImageView delIcon;
    public TextView name;
    public TextView time;
    public TextView commentContent;
    public TextView subjectContent;
    public Button replyButton;
    public Button articleButton;
    public TextView floorText;
    public TextView subjectTitle;
    public View headLayout;


    /**
     * The fields stay null until this runs, and each call points them at the newly inflated view.
     * The view is inflated with no parent, so the caller must attach it.
     */
    public View createView(Context con) {
        View myView = LayoutInflater.from(con).inflate(R.layout.item_message_comment_all_reply, null);
        icon = (ImageView) myView.findViewById(R.id.icon);
        delIcon = (ImageView) myView.findViewById(R.id.del_icon);
        name = (TextView) myView.findViewById(R.id.name);
        time = (TextView) myView.findViewById(R.id.time);
        commentContent = (TextView) myView.findViewById(R.id.comment_content);
        subjectContent = (TextView) myView.findViewById(R.id.subject_content);
        replyButton = (Button) myView.findViewById(R.id.reply_bt);
        articleButton = (Button) myView.findViewById(R.id.artical_bt);
        floorText = (TextView) myView.findViewById(R.id.floor_tv);
        subjectTitle = (TextView) myView.findViewById(R.id.subject_title);
        headLayout = myView.findViewById(R.id.head_layout);

        return myView;
    }
}
