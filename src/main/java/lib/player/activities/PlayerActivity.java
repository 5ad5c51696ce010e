/*
 * Shows the media that Player is currently on: title, description, background thumbnail, play or
 * pause state, seek bar, elapsed time and sleep-timer text, plus transport buttons and a
 * sleep-timer menu. UpdatePlayer rebuilds the whole view from Player.GetCurrentMedia. It runs at
 * creation, on resume, and whenever Player reports a prepared media or a state change.
 * UpdateProgress only moves the seek bar and clock on each ProgressEvents emission. The
 * subscription, the two Player listeners and a minute-tick receiver are attached in onResume and
 * detached in onPause, so updates arrive only while the activity is resumed.
 */
package lib.player.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerService;
import lib.player.R;
import lib.player.Utils;

import rx.Subscription;
import rx.functions.Action1;

public class PlayerActivity extends ToolbarActivityBase implements SeekBar.OnSeekBarChangeListener, PlayerBase.OnPreparedListener, PlayerBase.OnStateChangedListener {
    /**
     * Seconds jumped by the rewind and forward buttons, multiplied by 1000 at use, so the default
     * 15 moves the position by 15000.
     */
    public static int SkipSeconds = 15;
    /**
     * Refreshed by UpdatePlayer from Player.GetCurrentMedia; the seek-bar callbacks edit its
     * Position directly while the user drags.
     */
    protected MediaBase _media;
    /**
     * Created in onResume and unsubscribed in onPause, so onPause relies on onResume having run
     * first.
     */
    Subscription _progressSubscription;
    protected Menu _menu;
    /**
     * Registered for ACTION_TIME_TICK, which the system sends once a minute, so the sleep-timer
     * text refreshes every minute while the activity is resumed.
     */
    private BroadcastReceiver _sleepBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSleepTimer();
                }
            });
        }
    };

    @Override
    public void onResume(){
		super.onResume();
		// Refresh on return, because state changes that happened while paused were not delivered
		// to this activity.
		UpdatePlayer();
        _progressSubscription = Player.ProgressEvents.subscribe(new Action1<MediaBase>() {
		    @Override
		    public void call(MediaBase m) {
		        UpdateProgress(m);
		    }
		});
        registerReceiver(_sleepBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Registered in addition to the base class's own Player listeners, which only drive the
        // progress bar.
        Player.addOnPreparedListener(this);
        Player.addOnStateChangedListener(this);
    }
	
	@Override
	public void onPause(){
        super.onPause();
		_progressSubscription.unsubscribe();
        unregisterReceiver(_sleepBroadcastReceiver);

        Player.removeOnPreparedListener(this);
        Player.removeOnStateChangedListener(this);
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		//set up seekbar
        ((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        
        //set up button listeners
        setUpButtonListeners();

        UpdatePlayer();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    /**
     * Shows PlayerService.SleepMinutes, for example 30 gives "sleep timer: 30"; zero or a negative
     * value clears the text.
     */
    final void updateSleepTimer(){
        if (PlayerService.SleepMinutes > 0)
            ((TextView) findViewById(R.id.text_timer)).setText("sleep timer: " + PlayerService.SleepMinutes);
        else
            ((TextView) findViewById(R.id.text_timer)).setText("");
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_action, menu);
        _menu = menu;
        
        // Item 0 of the player_action menu is passed as the star item; skipped when UpdatePlayer
        // has not yet read a media.
        if (_media != null)
        	onUpdateStar(_menu.getItem(0));
        
        return true;
    }

    /**
     * Hook for subclasses to set the star item from _media; it does nothing here.
     */
    protected void onUpdateStar(MenuItem star) {
    	
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.action_sleep) {
          // The labels and the options array are parallel: the dialog's which index picks both, so
          // tapping "45 minutes" (index 3) sets 45. Keep them the same length and order.
          final CharSequence[] items = {"10 minutes", "15 minutes", "30 minutes", "45 minutes", "60 minutes", "90 minutes", "120 minutes"};

          // minutes for each item
          final int[] options = {10, 15, 30, 45, 60, 90, 120};

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Set Sleep Timer");
          builder.setItems(items, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  PlayerService.SetSleepTimer(options[which]);
                  updateSleepTimer();
                  // The snackbar's action clears the timer for 15 seconds after setting it; the
                  // timer text then refreshes on the next minute tick or UpdatePlayer call.
                  Snackbar.with(getApplicationContext())
                          .text("stopping in " + items[which])
                          .actionLabel("cancel sleep")
                          .actionListener(new ActionClickListener() {
                              @Override
                              public void onActionClicked(Snackbar snackbar) {
                                  PlayerService.ClearSleepTimer();
                              }
                          })
                          .duration(15000).show(PlayerActivity.this);
              }
          });
          builder.show();
      }
      // Respond to the action bar's Up/Home button
      else if (id == android.R.id.home) {
          finish();
      }
      // The base class handler is not called here, so the home item is handled by this method's
      // own finish call.
      return false;
    }
    
	private void setUpButtonListeners() {
		((ImageButton)findViewById(R.id.button_prev)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// While playing, moves to the previous item at once; otherwise calls queuePrev
					// instead of PlayPrev.
					if (Player.IsPlaying())
						Player.PlayPrev();
					else
						Player.queuePrev();
				}
		});
		
		((ImageButton)findViewById(R.id.button_rew)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Relative seek with no clamping here: at position 5000 the rewind requests 5000 -
				// 15000 = -10000.
				Player.Seek(Player.GetCurrentPosition() - SkipSeconds * 1000);
			}
		});

		((ImageButton)findViewById(R.id.button_play)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
                // The buttons are swapped at once; UpdatePlayer brings them back in line with
                // Player when the state-change callback arrives.
                PlayerService.Play();
				findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
				findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
			}
	    });
	    
		((ImageButton)findViewById(R.id.button_pause)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Player.Pause();
				findViewById(R.id.button_play).setVisibility(View.VISIBLE);
				findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
			}
	    });
				
		((ImageButton)findViewById(R.id.button_forward)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Player.Seek(Player.GetCurrentPosition() + SkipSeconds * 1000);
			}
		});
		
		((ImageButton)findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (Player.IsPlaying())
					Player.PlayNext();
				else
					Player.queueNext();
			}
		});

        // repeat and shuffle buttons have no action yet
        ((ImageButton)findViewById(R.id.button_repeat)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });

        ((ImageButton)findViewById(R.id.button_shuffle)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });
	}
    /**
     * May be called off the UI thread, so it posts its work. The seek bar is in percent of
     * duration: Position 45000 of duration 180000 gives 25. With duration 0 the double division
     * gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0. Any exception
     * is ignored.
     */
    public void UpdateProgress(final MediaBase media){
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ((SeekBar) findViewById(R.id.seekBar)).setProgress((int) (1.0 * media.Position / media.duration * 100.0));
                            ((TextView) findViewById(R.id.text_chrono)).setText(Utils.FormatProgress(media.Position, media.duration));
                        }catch(Exception e){
                        }
                    }
                });
    }
    /**
     * Full refresh that posts itself to the UI thread; any exception is shown as a toast of its
     * message.
     */
    public void UpdatePlayer(){
        runOnUiThread(

                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _media = Player.GetCurrentMedia();
                            if (_media != null) {
                                //set the background
                                final View root = findViewById(R.id.root);
                                // The thumbnail URL is kept as the root view's tag, so the
                                // background loads only when it changes; the tag is set before the
                                // load starts so later refreshes do not start the same load again.
                                if (root.getTag() == null || !root.getTag().equals(_media.thumbnail)) {
                                    root.setTag(_media.thumbnail);
                                    // Falls back to the current playlist's thumbnail when the
                                    // media has none and Player is not in single-play mode.
                                    final String thumbnailUrl = (_media.thumbnail == null && !Player.IsSinglePlayMode)
                                            ? Player.GetCurrentPlaylist().thumbnail
                                            : _media.thumbnail;
                                    // Picasso's get blocks, so it runs in doInBackground; a failed
                                    // load returns null and leaves the background unchanged.
                                    new AsyncTask<Object, Bitmap, Bitmap>() {
                                        @Override
                                        protected Bitmap doInBackground(Object... params) {
                                            Bitmap img = null;
                                            try {
                                                img = Picasso.with(PlayerActivity.this).load(thumbnailUrl).get();
                                            } catch (Exception e) {
                                            }
                                            return img;
                                        }

                                        @Override
                                        protected void onPostExecute(Bitmap img) {
                                            if (img != null) {
                                                BitmapDrawable dr = new BitmapDrawable(img);
                                                root.setBackgroundDrawable(dr);
                                            }
                                        }
                                    }.execute();
                                }

                                TextView txtTitle = ((TextView) findViewById(R.id.text_title));
                                if (!txtTitle.getText().equals(_media.title)){
                                    txtTitle.setText(_media.title);
                                }

                                ((TextView) findViewById(R.id.text_description)).setText(_media.description);

                                // Preparing counts as playing here, so the pause button shows
                                // while media is loading.
                                if ((!Player.IsPlaying() && !Player.IsPreparing())) {
                                    findViewById(R.id.button_play).setVisibility(View.VISIBLE);
                                    findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
                                } else {
                                    findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
                                }

                                ((TextView) findViewById(R.id.text_chrono)).setText(Utils.FormatProgress(_media.Position, _media.duration));
                                // "file" marks downloaded media; streamed media shows blank.
                                if (_media.IsDownloaded())
                                    ((TextView) findViewById(R.id.text_stream)).setText("file");
                                else
                                    ((TextView) findViewById(R.id.text_stream)).setText("");

                                //set and sync values
                                ((SeekBar) findViewById(R.id.seekBar)).setProgress((int) (1.0 * _media.Position / _media.duration * 100.0));
                                updateSleepTimer();
                            }
                        }catch(Exception e){
                            Utils.toast(PlayerActivity.this, e.getMessage());
                        }
                    }
                });

    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user change state, since setProgress calls from UpdateProgress arrive
		// with fromUser false. Progress 40 on duration 200000 sets Position to 80000, but Player
		// is not told until the touch ends.
		if (fromUser && _media != null) {
            _media.Position = (int) (((double) progress) / 100 * _media.duration);
            ((TextView) findViewById(R.id.text_chrono)).setText(Utils.FormatProgress(_media.Position, _media.duration));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek is sent only while playing; when paused, only the Position set during the drag
		// changes.
		if (Player.IsPlaying()) Player.Seek(_media.Position);
	}

    /**
     * Player callbacks may arrive on any thread, so the refresh is posted to the UI thread.
     */
    @Override
    public void OnPrepared(MediaBase media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdatePlayer();
            }
        });
    }

    @Override
    public void OnStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdatePlayer();
            }
        });
    }
}
