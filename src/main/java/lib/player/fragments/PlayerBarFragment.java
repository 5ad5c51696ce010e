/*
 * Keeps a player bar in step with the Player's current media and turns button, touch and seek-bar
 * input into Player and PlayerService calls. Every view update is posted to _rootView, and
 * listener callbacks first move to the UI thread through runOnUiThread. onResume registers six
 * Player listeners and subscribes to ProgressEvents, and onPause removes them all, so updates
 * arrive only while the fragment is resumed. The seek bar uses a 0 to 1000 scale, converted to
 * milliseconds by updateSeekBar and back by onProgressChanged. Subclasses can fill in onUpdateStar
 * and onStarClicked, which do nothing here.
 */
package lib.player.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerService;
import lib.player.R;
import lib.player.Utils;

import rx.Subscription;
import rx.functions.Action1;

public class PlayerBarFragment extends Fragment implements
  SeekBar.OnSeekBarChangeListener,
  PlayerBase.OnCanceledListener,
  PlayerBase.OnErrorListener,
  PlayerBase.OnPlaylistChangedListener,
  PlayerBase.OnPreparedListener,
  PlayerBase.OnPreparingListener,
  PlayerBase.OnStateChangedListener {
	/**
	 * Static, so it is shared by every instance; a rewind or fast-forward click moves by
	 * SkipSeconds * 1000 ms, for example 15 gives 15000 ms.
	 */
	public static int SkipSeconds = 15;

	protected View _rootView;
	protected SeekBar _seekBar;
	protected Subscription _progressSubscription;
	/**
	 * Set only inside UpdatePlayer's posted runnable, to whatever Player.GetCurrentMedia returns
	 * when that runnable runs.
	 */
	protected MediaBase _media;
	protected TextView _textTitle;
	protected TextView _textViewInfo;
	protected ImageButton _star;

	public PlayerBarFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.fragment_player_bar, container, false);

		_textViewInfo = (TextView) _rootView.findViewById(R.id.text_info);
		_textTitle = (TextView) _rootView.findViewById(R.id.text_title);
		_star = (ImageButton) _rootView.findViewById(R.id.button_star);

		// Must run after the inflate above, because the listeners are found through _rootView.
		setupButtonListeners();

		_seekBar = (SeekBar) _rootView.findViewById(R.id.seekBar);
		// Without current media the seek bar keeps the progress set in the layout until the first
		// UpdatePlayer.
		MediaBase media = Player.GetCurrentMedia();
		if(media != null) {
			updateSeekBar(media.Position, media.duration);
		}
		_seekBar.setOnSeekBarChangeListener(this);

		return _rootView;
	}

	
	/**
	 * Called for each ProgressEvents item; it skips the update when the fragment is not added or
	 * has no activity. It refreshes only the seek bar and info text, not the title, thumbnail or
	 * buttons.
	 */
	final void UpdateProgress(final MediaBase media) {
		if (isAdded()) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						updateSeekBar(media.Position, media.duration);
						_textViewInfo.setText(Utils.FormatProgress(media.Position, media.duration));
					}
				});
			}
		}
	}

	// The seek bar runs from 0 to 1000.
	final void updateSeekBar(int position, int duration) {
		if (_seekBar != null) {
			// Example: position 30000 and duration 120000 give 0.25 * 1000 = 250; ResetPlayer
			// passes duration 1 so the division gives 0 rather than dividing by zero.
			_seekBar.setProgress((int) ((1.0 * position) / duration * 1000));
		}
	}

	public void ResetPlayer() {
		// Posted to the root view so it runs on the UI thread after any view work already queued;
		// UpdatePlayer calls this from its own posted runnable when no media is current.
		_rootView.post(new Runnable() {
			@Override
			public void run() {
				ImageView thumb = ((ImageView) _rootView.findViewById(R.id.thumbnail));
				thumb.setImageDrawable(_rootView.getResources().getDrawable(R.drawable.ic_item));
				ImageButton star = (ImageButton) _rootView.findViewById(R.id.button_star);

				((TextView) _rootView.findViewById(R.id.text_title)).setText("");
				TextView infoText = (TextView) _rootView.findViewById(R.id.text_info);
				infoText.setText(Utils.FormatProgress(0, 0));

				updateSeekBar(0, 1);
				((ImageButton) _rootView.findViewById(R.id.button_play)).setVisibility(View.VISIBLE);
				((ImageButton) _rootView.findViewById(R.id.button_pause)).setVisibility(View.INVISIBLE);

				star.setImageResource(R.drawable.ic_star_off);
			}
		});
	}

	public void UpdatePlayer() {
		// The try covers only the post call; an exception thrown later inside run() is not caught
		// here.
		try {
			_rootView.post(new Runnable() {
				@Override
				public void run() {
					// Read when the runnable runs, not when UpdatePlayer is called, so the view
					// shows the latest state even if several updates were queued.
					_media = Player.GetCurrentMedia();
					if (_media == null) {
						ResetPlayer();
					} else {
						ImageView thumb = ((ImageView) _rootView.findViewById(R.id.thumbnail));
						// The default icon is set before Picasso loads so the previous media's
						// image is not shown while the new one loads.
						thumb.setImageDrawable(_rootView.getResources().getDrawable(R.drawable.ic_item));
						ImageButton star = (ImageButton) _rootView.findViewById(R.id.button_star);

						String thumbStr = null;
						// The media's own thumbnail wins; otherwise the playlist thumbnail is used
						// outside single-play mode, and in single-play mode thumbStr stays null.
						if (_media.thumbnail == null) {
							if (!Player.IsSinglePlayMode) {
								thumbStr = Player.GetCurrentPlaylist().thumbnail;
							}
						} else {
							thumbStr = _media.thumbnail;
						}

						Picasso.with(_rootView.getContext())
								.load(thumbStr)
								.fit().placeholder(R.drawable.ic_item).into(thumb);

						TextView titleText = (TextView) _rootView.findViewById(R.id.text_title);
						if (!titleText.getText().equals(_media.title)) {
							titleText.setText(_media.title);
						}
						TextView infoText = (TextView) _rootView.findViewById(R.id.text_info);
						infoText.setText(Utils.FormatProgress(_media.Position, _media.duration));

						updateSeekBar(_media.Position, _media.duration);

						ImageButton bt = (ImageButton) _rootView.findViewById(R.id.button_play);
						// Playing or preparing shows pause and hides play; any other state shows
						// play. The views change only when play's visibility is the opposite of
						// what the state needs, so repeated calls leave them as they are.
						if (Player.IsPlaying() || Player.IsPreparing()) {
							if(bt.getVisibility() == View.VISIBLE) {
								bt.setVisibility(View.INVISIBLE);
								((ImageButton) _rootView.findViewById(R.id.button_pause))
										.setVisibility(View.VISIBLE);
							}
						} else if (bt.getVisibility() == View.INVISIBLE) {
							((ImageButton) _rootView.findViewById(R.id.button_play))
									.setVisibility(View.VISIBLE);
							((ImageButton) _rootView.findViewById(R.id.button_pause))
									.setVisibility(View.INVISIBLE);
						}

						onUpdateStar(star);
					}
				}
			});
		} catch (Exception ex) {
			Utils.toast(_rootView, ex.getMessage());
		}
	}

	protected void onUpdateStar(ImageButton star) {
	}

	@Override
	public synchronized void OnPreparing() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UpdatePlayer();
					// Queued after UpdatePlayer's own update on the view, so that update does not
					// overwrite this title with the media title.
					_rootView.post(new Runnable() {
						@Override
						public void run() {
							_textTitle.setText("(starting playback...)");
						}
					});
					setEnableButtons(false);
				}
			});
		}
	}

	@Override
	public void OnCanceled() {
		// Not wrapped in runOnUiThread; both calls post their view work to _rootView themselves.
		UpdatePlayer();
		setEnableButtons(true);
	}

	@Override
	public synchronized void OnPrepared(MediaBase media) {
		// Only enables the buttons again; it does not refresh the title or play state itself.
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setEnableButtons(true);
				}
			});
		}
	}

	@Override
	public synchronized void OnStateChanged() {
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UpdatePlayer();
				}
			});
		}
	}

	@Override
	public synchronized void OnPlaylistChanged() {
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UpdatePlayer();
				}
			});
		}
	}

	@Override
	public synchronized void OnError(final Exception ex) {
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shows the message, then refreshes the view from the Player and enables the
					// buttons, undoing the disable from OnPreparing.
					Utils.toast(a, "Error: " + ex.getMessage());
					UpdatePlayer();
					setEnableButtons(true);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the listeners are registered, so the view catches up on changes that
		// happened while paused.
		UpdatePlayer();

		Player.addOnPreparingListener(this);
		Player.addOnPreparedListener(this);
		Player.addOnStateChangedListener(this);
		Player.addOnPlaylistChangedListener(this);
		Player.addOnErrorListener(this);
		Player.addOnCanceledListener(this);

		// Kept in a field so onPause can unsubscribe it.
		_progressSubscription = Player.ProgressEvents.subscribe(new Action1<MediaBase>() {
			@Override
			public void call(MediaBase m) {
				UpdateProgress(m);
			}
		});

		// Buttons are enabled on every resume, even if an earlier OnPreparing left them disabled.
		setEnableButtons(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		Player.removeOnPreparingListener(this);
		Player.removeOnPreparedListener(this);
		Player.removeOnStateChangedListener(this);
		Player.removeOnPlaylistChangedListener(this);
		Player.removeOnErrorListener(this);
		Player.removeOnCanceledListener(this);

		// Guards against a subscription that was never created.
		if (_progressSubscription != null) {
			_progressSubscription.unsubscribe();
		}
	}


	private void setupButtonListeners() {
		ImageButton bt;

		bt = (ImageButton) _rootView.findViewById(R.id.button_pause);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The visibility swap happens before Player.Pause so the button responds at once;
				// a later UpdatePlayer puts it back in line with the real state.
				v.setVisibility(View.INVISIBLE);
				_rootView.findViewById(R.id.button_play).setVisibility(View.VISIBLE);
				Player.Pause();
			}
		});
		bt.setFocusable(false);

		bt = (ImageButton) _rootView.findViewById(R.id.button_rew);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Player.IsPlaying()) {
					// The new position is not clamped here; at position 5000 with 15 seconds this
					// passes -10000 to Seek.
					Player.Seek(Player.GetCurrentPosition() - SkipSeconds * 1000);
				}
			}
		});
		// Returns false so the click listener still runs: while playing, pressing starts
		// FastSeek(-10000), releasing stops it, and the click then skips back SkipSeconds.
		bt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Player.IsPlaying()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Player.FastSeek(-10000);
							break;
						case MotionEvent.ACTION_UP:
							Player.RemoveFastSeek();
							break;
					}
				}

				return false;
			}
		});
		bt.setFocusable(false);

		bt = (ImageButton) _rootView.findViewById(R.id.button_play);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MediaBase media = Player.GetCurrentMedia();
				// With nothing queued only a toast is shown and the buttons keep their visibility.
				if (media == null) {
					Utils.toast(getActivity(), "nothing queued");
				} else {
					v.setVisibility(View.INVISIBLE);
					_rootView.findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
					PlayerService.Play();
				}
			}
		});
		bt.setFocusable(false);

		bt = (ImageButton) _rootView.findViewById(R.id.button_ff);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Player.IsPlaying()) {
					Player.Seek(Player.GetCurrentPosition() + SkipSeconds * 1000);
				}
			}
		});
		// Same as the rewind touch handling, with a FastSeek step of +10000.
		bt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Player.IsPlaying()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Player.FastSeek(10000);
							break;
						case MotionEvent.ACTION_UP:
							Player.RemoveFastSeek();
							break;
					}
				}

				return false;
			}
		});
		bt.setFocusable(false);

		bt = (ImageButton) _rootView.findViewById(R.id.button_next);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While playing this moves to the next item at once; otherwise it only changes
				// what is queued.
				if (Player.IsPlaying()) {
					Player.PlayNext();
				} else {
					Player.queueNext();
				}
			}
		});
		bt.setFocusable(false);

		bt = (ImageButton) _rootView.findViewById(R.id.button_back);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Player.IsPlaying()) {
					Player.PlayPrev();
				} else {
					Player.queuePrev();
				}
			}
		});
		bt.setFocusable(false);


		bt = (ImageButton) _rootView.findViewById(R.id.button_star);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onStarClicked(v);
			}
		});
		bt.setFocusable(false);
	}

	protected void onStarClicked(View button) {
	}


	/**
	 * Covers five buttons; pause and star are never disabled, so pausing stays possible while
	 * media is preparing.
	 */
	void setEnableButtons(final boolean enable) {
		_rootView.post(new Runnable() {
			@Override
			public void run() {
				((ImageButton) _rootView.findViewById(R.id.button_rew)).setEnabled(enable);
				((ImageButton) _rootView.findViewById(R.id.button_next)).setEnabled(enable);
				((ImageButton) _rootView.findViewById(R.id.button_ff)).setEnabled(enable);
				((ImageButton) _rootView.findViewById(R.id.button_play)).setEnabled(enable);
				((ImageButton) _rootView.findViewById(R.id.button_back)).setEnabled(enable);
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			MediaBase media = Player.GetCurrentMedia();
			if (media != null) {
				// Inverse of updateSeekBar: progress 250 with duration 120000 gives 30000. It
				// writes Position on the current media object while the user drags, before any
				// seek is made.
				media.Position = (int) (((double) progress) / 1000 * media.duration);
				_textViewInfo.setText(Utils.FormatProgress(media.Position, media.duration));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the Position that onProgressChanged wrote; when not playing, that Position
		// stays on the media object and no seek is sent.
		if (Player.IsPlaying()) {
			Player.Seek(Player.GetCurrentMedia().Position);
		}
	}
}
