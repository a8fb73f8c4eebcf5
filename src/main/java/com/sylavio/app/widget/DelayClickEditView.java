/*
 * An EditText that calls its click listener on the first tap, while it does not yet have focus,
 * and that can cap input by display width. setOnClickListener stores the listener that
 * onTouchEvent calls on an unfocused lift. setTextNumLimit attaches a TextWatcher that saves the
 * text before each change, rolls back any edit that goes over the cap, and shows a toast naming
 * the limit.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.CommonUtils;

public class DelayClickEditView extends EditText {
    OnClickListener clickListener;

    public DelayClickEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayClickEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Kept so onTouchEvent can call it directly when a finger lift only takes the focus.
        clickListener = listener;
        super.setOnClickListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A lift on the focused field clicks through the superclass, which calls the listener.
        if (event.getAction() == MotionEvent.ACTION_UP && !isFocused()) {
            if (clickListener != null) {
                clickListener.onClick(this);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each call adds one more watcher and leaves the earlier ones attached, while maxLength is a
     * single field, so every watcher checks against the newest limit.
     */
    public void setTextNumLimit(final int numlimit) {
        maxLength = numlimit;
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Length is measured with CommonUtils.getDisplayWidth rather than by counting
                // characters.
                int lenght = CommonUtils.getDisplayWidth(editable);
                if (lenght > maxLength) {
                    // setText runs beforeTextChanged and afterTextChanged again for the restored
                    // text, so previousText is overwritten by the rejected text during the
                    // rollback.
                    setText(previousText);
                    Toast.makeText(getContext(), String.format(getContext().getResources().getString(R.string.character_over_limit), maxLength),
                            Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before every change, used as the rollback value when the
                // new text is over the limit.
                previousText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    CharSequence previousText;
    int maxLength;
}
