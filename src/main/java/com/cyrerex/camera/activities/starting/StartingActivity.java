package com.cyrerex.camera.activities.starting;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyrerex.camera.R;

public abstract class StartingActivity extends Activity {

	private MediaPlayer theme;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requesting the window feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The mask includes KEEP_SCREEN_ON but the value does not, so keep-screen-on is cleared
		// and only fullscreen is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getMainContentId());

		this.theme = MediaPlayer.create(this, getThemeId());
        theme.setLooping(true);
        // MediaPlayer.create returns null when the resource cannot be played, and this call would
        // then throw.
        theme.start();

		View content = findViewById(getContentId());
		// The first touch finishes the activity; later events, such as the release of the same
		// gesture, find it finishing and start nothing.
		content.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isFinishing()) {
					startMain();
				}
				return true;
			}
		});

		ImageView imageView = findViewById(getImageViewId());
		imageView.setImageResource(getImageResourceId());
	}

	private void startMain() {
		startActivity(getMainIntent());
		finish();
	}

	@Override
	public void finish() {
		// The player is stopped and released only while it is playing; a paused theme is released
		// in onDestroy.
		if (null != this.theme) {
			if (this.theme.isPlaying()) {
				this.theme.stop();
				this.theme.release();
				this.theme = null;
			}
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also reached without finish, as when the splash is recreated.
		if (null != this.theme) {
			this.theme.release();
			this.theme = null;
		}
		super.onDestroy();
	}

	protected int getMainContentId() {
		return R.layout.activity_disclose_starting;
	}

	protected int getContentId() {
		return R.id.content;
	}

	protected int getImageViewId() {
		return R.id.starting;
	}

	protected abstract Intent getMainIntent();

	protected abstract int getThemeId();

	protected abstract int getImageResourceId();

}
