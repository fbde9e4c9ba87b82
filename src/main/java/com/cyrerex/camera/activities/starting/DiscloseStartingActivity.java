/*
 * Supplies the splash screen's looping theme sound and background image, and the main-screen
 * intent that the first touch launches.
 */
package com.cyrerex.camera.activities.starting;

import android.content.Intent;

import com.cyrerex.camera.R;
import com.cyrerex.camera.activities.main.DiscloseMainActivity;

public class DiscloseStartingActivity extends StartingActivity {

    @Override
    protected Intent getMainIntent() {
        return new Intent(this, DiscloseMainActivity.class);
    }

    @Override
    protected int getThemeId() {
        return R.raw.theme;
    }

    @Override
    protected int getImageResourceId() {
        return R.drawable.starting_background;
    }
}
