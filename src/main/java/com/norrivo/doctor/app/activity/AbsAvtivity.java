package com.norrivo.doctor.app.activity;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of every activity: the window's action bar, whose up arrow closes the screen.
 */
public abstract class AbsAvtivity extends FragmentActivity {

    protected void initToolbar(boolean showHomeAsUp) {
        getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
