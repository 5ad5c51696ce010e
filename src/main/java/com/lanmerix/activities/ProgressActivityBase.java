/*
 * Shows an indeterminate progress bar above an activity's content while the shared Player prepares
 * media. The setContentView overloads wrap whatever layout a subclass supplies inside a frame that
 * also holds the bar. Four listeners start the bar when preparing begins and stop it on prepared,
 * error or cancel. They are attached in onResume and detached in onPause, so they only run while
 * the activity is in the foreground.
 */
package com.lanmerix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmerix.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;

public class ProgressActivityBase extends Activity {

	/**
	 * Assigned only in init, so it stays null until a subclass calls one of the setContentView
	 * overloads.
	 */
	SmoothProgressBar _progressBar;

	/**
	 * Preparing shows the bar; the three listeners below hide it again for each way preparation
	 * can end.
	 */
	PlayerBase.OnPreparingListener _onPreparingListener = new PlayerBase.OnPreparingListener() {
		@Override
		public void OnPreparing() {
			startProgressBar();
		}
	};

	PlayerBase.OnPreparedListener _onPreparedListener = new PlayerBase.OnPreparedListener() {
		@Override
		public void OnPrepared(MediaBase media) {
			stopProgressBar();
		}
	};

	PlayerBase.OnErrorListener _onErrorListener = new PlayerBase.OnErrorListener() {
		@Override
		public void OnError(Exception ex) {
			stopProgressBar();
		}
	};

	PlayerBase.OnCanceledListener _onCanceledListener = new PlayerBase.OnCanceledListener() {
		@Override
		public void OnCanceled() {
			stopProgressBar();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the removal in onPause, so Player never holds this activity's listeners
		// while it is paused.
		registerEvents();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unRegisterEvents();
	}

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
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean bret;

		// The action-bar Up button closes this screen; any other item goes to the default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			bret = true;
		} else {
			bret = super.onOptionsItemSelected(item);
		}

		return bret;
	}

	@Override public void setContentView(View view) {
		// Each overload places the subclass content inside activity_frame instead of making it the
		// whole window.
		init().addView(view);
	}

	@Override public void setContentView(int layoutResId) {
		getLayoutInflater().inflate(layoutResId, init(), true);
	}

	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		init().addView(view, params);
	}

	// Wraps the given content in a layout that carries the shared progress bar
	private ViewGroup init() {
		// Replaces the whole content view, so calling setContentView a second time discards
		// earlier content.
		super.setContentView(R.layout.smooth_progressbar);

		_progressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
		// The bar starts hidden and stopped until a preparing event arrives.
		_progressBar.setVisibility(View.INVISIBLE);
		_progressBar.progressiveStop();

		return (ViewGroup) findViewById(R.id.activity_frame);
	}

	protected void startProgressBar() {
		// runOnUiThread keeps these view changes on the UI thread whatever thread the Player
		// callback uses.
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
