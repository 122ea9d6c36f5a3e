// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when its view loses focus.
 */
public class HideSoftInputListener implements View.OnFocusChangeListener {
    private Context context;

    public HideSoftInputListener(Context context) {
        this.context = context;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
