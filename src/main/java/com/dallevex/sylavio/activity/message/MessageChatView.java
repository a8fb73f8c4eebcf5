package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.view.View;

/**
 * A message screen as MessageViewHelper drives it: its loading/error views, reload and delete.
 */
public interface MessageChatView {
    Context getContext();

    View findViewInHost(int id);

    void reloadList();

    void deleteItem(int position);
}
