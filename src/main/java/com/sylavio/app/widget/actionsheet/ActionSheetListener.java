package com.sylavio.app.widget.actionsheet;

/**
 * Callbacks of {@link ActionSheet}.
 */
public class ActionSheetListener {

    /**
     * Receives the choice made in the sheet, e.g. the index of the tapped button.
     */
    public interface ActionSheetCallback<T> {
        public void onItemSelected(T item);
    }
}
