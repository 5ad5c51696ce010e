/*
 * Base activity that wraps every content view in a layout holding a SmoothProgressBar and drives
 * that bar from player events. All setContentView overrides pass through init, which installs the
 * wrapper layout and returns the inner frame for the subclass content. While the activity is
 * resumed, four listeners registered with Player start the bar when media is preparing and stop it
 * on prepared, error or cancel. onPause removes them and stops the bar.
 */
package com.lanmerix.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmerix.R;
import com.lanmerix.utils.Utils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase.OnCanceledListener;
import lib.player.PlayerBase.OnErrorListener;
import lib.player.PlayerBase.OnPreparedListener;
import lib.player.PlayerBase.OnPreparingListener;

import rx.Subscription;

public class ToolbarActivityBase extends ActionBarActivity {
	SmoothProgressBar _progressBar;
	/**
	 * Unsubscribed in unRegisterEvents whenever they are non-null.
	 */
	Subscription _onPreparingSubscription, _onCanceledSubscription;

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and removing in onPause means only the foreground activity
		// reacts to player events.
		registerEvents();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterEvents();
		// Stopping here keeps the bar from staying on if the ending event arrives while the
		// activity is paused.
		stopProgressBar();
	}

	OnPreparingListener _onPreparingListener = new OnPreparingListener() {
		@Override
		public void OnPreparing() {
			startProgressBar();
		}
	};
	OnPreparedListener _onPreparedListener = new OnPreparedListener() {
		@Override
		public void OnPrepared(MediaBase mediaBase) {
			stopProgressBar();
		}
	};
	OnErrorListener _onErrorListener = new OnErrorListener() {
		@Override
		public void OnError(Exception e) {
			stopProgressBar();
			// Shows the exception's message to the user as a toast.
			Utils.toast(ToolbarActivityBase.this, e.getMessage());
		}
	};
	OnCanceledListener _onCanceledListener = new OnCanceledListener() {
		@Override
		public void OnCanceled() {
			stopProgressBar();
		}
	};

	private void registerEvents() {
		Player.addOnPreparingListener(_onPreparingListener);
		Player.addOnPreparedListener(_onPreparedListener);
		Player.addOnErrorListener(_onErrorListener);
		Player.addOnCanceledListener(_onCanceledListener);
	}

	private void unRegisterEvents() {
		Player.removeOnErrorListener(_onErrorListener);
		Player.removeOnPreparedListener(_onPreparedListener);
		Player.removeOnPreparingListener(_onPreparingListener);
		Player.removeOnCanceledListener(_onCanceledListener);

		if (_onPreparingSubscription != null) _onPreparingSubscription.unsubscribe();
		if (_onCanceledSubscription != null) _onCanceledSubscription.unsubscribe();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Shows the up arrow, which onOptionsItemSelected handles by finishing.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The home button simply finishes this activity; every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void setContentView(View layout) {
		// Each overload rebuilds the wrapper first, so calling setContentView again replaces the
		// earlier content.
		init().addView(layout);
	}

	@Override
	public void setContentView(int id) {
		// attachToRoot is true, so the inflated layout is added directly into the frame.
		getLayoutInflater().inflate(id, init(), true);
	}

	@Override
	public void setContentView(View layout, ViewGroup.LayoutParams params) {
		init().addView(layout, params);
	}

	// Wraps the content in the progress bar layout and returns the frame to place it in
	private ViewGroup init() {
		// Calls super to avoid going back through the overrides above, which would recurse.
		super.setContentView(R.layout.smooth_progressbar);
		_progressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
		// The bar starts hidden and stopped until a load or player event starts it.
		_progressBar.setVisibility(View.INVISIBLE);
		_progressBar.progressiveStop();
		return (ViewGroup) findViewById(R.id.activity_frame);
	}

	protected void startProgressBar() {
		// Posting to the UI thread lets callers use this from any thread. setContentView must have
		// run first, since _progressBar is only assigned in init.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_progressBar.setVisibility(View.VISIBLE);
				_progressBar.progressiveStart();
			}
		});
	}

	protected void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_progressBar.setVisibility(View.INVISIBLE);
				_progressBar.progressiveStop();
			}
		});
	}
}
