/*
 * Hosts the slide-out menu. onCreate activates a SlideoutHelper, adds MenuFragment to the slideout
 * placeholder and then opens the menu. Back closes the menu through that same helper.
 */
package com.sysarex.gonnago.slideout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.sysarex.gonnago.R;
import com.telveto.android.slideout.SlideoutHelper;

/**
 * Slide-out menu over the picture of the screen it was opened from. MenuFragment fills it, and
 * Back slides it closed.
 */
public class MenuActivity extends FragmentActivity {

    private SlideoutHelper mSlideoutHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlideoutHelper = new SlideoutHelper(this);
        mSlideoutHelper.activate();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.slideout_placeholder, new MenuFragment(), "menu").commit();
        mSlideoutHelper.open();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here instead of reaching the default handling, so closing goes through
        // the helper.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mSlideoutHelper.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives other code the helper that opened the menu, so it can close it the same way Back does.
     */
    public SlideoutHelper getSlideoutHelper() {
        return mSlideoutHelper;
    }

}
