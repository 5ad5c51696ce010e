/*
 * Base activity that places each content layout in a frame under a SmoothProgressBar and shows
 * that bar while Player is preparing media. Each setContentView overload first inflates
 * smooth_progressbar and puts the caller's view into activity_frame, so _progressBar exists before
 * the caller's content is added. Four Player listeners are added in onResume and removed in
 * onPause: preparing starts the bar, while prepared, error and canceled stop it, and errors also
 * toast their message. The Up or home item finishes the activity.
 */
package lib.player.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.R;
import lib.player.Utils;

import rx.Subscription;

public class ToolbarActivityBase extends ActionBarActivity {
    /**
     * Unsubscribed in unRegisterEvents only when non-null; nothing in this class assigns either
     * subscription.
     */
    Subscription _onPreparingSubscription;
    Subscription _onCanceledSubscription;
    /**
     * Set by init; the start and stop methods dereference it, so setContentView must run before
     * any Player event arrives.
     */
    SmoothProgressBar _progressBar;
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
            Utils.toast(ToolbarActivityBase.this, ex.getMessage());
        }
    };
    PlayerBase.OnCanceledListener _onCanceledListener = new PlayerBase.OnCanceledListener() {
        @Override
        public void OnCanceled() {
            stopProgressBar();
        }
    };
    @Override
    protected void onResume(){
        super.onResume();
        registerEvents();
    }

    @Override
    protected void onPause(){
        super.onPause();
        unRegisterEvents();
        // Stops the bar after the listeners are removed, so a prepared event that no longer
        // arrives cannot leave it running.
        stopProgressBar();
    }

    private void registerEvents(){
        Player.addOnPreparingListener(_onPreparingListener);
        Player.addOnPreparedListener(_onPreparedListener);
        Player.addOnErrorListener(_onErrorListener);
        Player.addOnCanceledListener(_onCanceledListener);
    }

    /**
     * Removes the same four listeners that registerEvents adds, in a different order.
     */
    private void unRegisterEvents(){
        Player.removeOnErrorListener(_onErrorListener);
        Player.removeOnPreparedListener(_onPreparedListener);
        Player.removeOnPreparingListener(_onPreparingListener);
        Player.removeOnCanceledListener(_onCanceledListener);

        if (_onPreparingSubscription != null)
            _onPreparingSubscription.unsubscribe();
        if (_onCanceledSubscription != null)
            _onCanceledSubscription.unsubscribe();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
      // Respond to the action bar's Up/Home button
      if (item.getItemId() == android.R.id.home) {
          finish();
          return true;
      }

      return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(View view) {
        // Every overload routes the caller's content into activity_frame rather than the window
        // root.
        ViewGroup parent = init();
        parent.addView(view);
    }

    @Override
    public void setContentView(int resId) {
        ViewGroup parent = init();
        getLayoutInflater().inflate(resId, parent, true);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup parent = init();
        parent.addView(view, params);
    }

    private ViewGroup init() {
        // Initialize activity
        super.setContentView(R.layout.smooth_progressbar);

        // Retrieve progress bar
        _progressBar = (SmoothProgressBar) findViewById(R.id.progressbar);

        // Hidden and stopped until the first preparing event.
        _progressBar.setVisibility(View.INVISIBLE);
        _progressBar.progressiveStop();

        return (ViewGroup) findViewById(R.id.activity_frame);
    }

    /**
     * Player callbacks may come from other threads, so the view changes are posted to the UI
     * thread.
     */
    protected void startProgressBar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressBar.setVisibility(View.VISIBLE);
                _progressBar.progressiveStart();
            }
        });
    }
    protected void stopProgressBar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressBar.setVisibility(View.INVISIBLE);
                _progressBar.progressiveStop();
            }
        });
    }
}
