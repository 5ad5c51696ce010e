/*
 * Keeps one ongoing status-bar notification with a custom layout showing the current media's
 * thumbnail, title and transport buttons. GetInstance stores the context and builds the single
 * instance; the constructor needs that static context, wires each button to a broadcast whose
 * action is a resource id number in decimal, registers _notificationListener for those actions,
 * posts the first view and subscribes to player state, preparing and playlist events. Each event
 * redraws through UpdatePlayer, which re-posts under NOTIFICATION_ID so the new view replaces the
 * old. Button broadcasts reach onReceive, which maps known actions to Player or PlayerService
 * calls; Close undoes the registrations and cancels the notification.
 */
package lib.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import bolts.Continuation;
import bolts.Task;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Callable;

public class PlayerNotification extends Notification implements PlayerBase.OnPlaylistChangedListener, PlayerBase.OnPreparingListener, PlayerBase.OnStateChangedListener
{
	/**
	 * Set by GetInstance before construction and read by the constructor and every later update,
	 * so constructing directly before any GetInstance call fails on a null context.
	 */
	static Context _context;
	static Notification Instance;
	/**
	 * Read only in the constructor, so it must be set before the first GetInstance call for a tap
	 * on the notification to open that activity.
	 */
	public static Class<?> PendingIntentActivity; // --> Set to the activity class
	
	Bitmap _bitmap;
	RemoteViews _remoteView;
	public static final int NOTIFICATION_ID = 1;	
	
	/**
	 * The context is kept only on the first call; later calls return the existing instance and
	 * ignore their argument until Close clears Instance.
	 */
	public static Notification GetInstance(Context context)
	{
		if (Instance == null)
		{
			_context = context;
			Instance = new PlayerNotification();
		}
		return Instance;
	}
	
	public PlayerNotification()
	{
        // Small icon, no ticker text, and the current time as the notification's timestamp.
        super(R.drawable.ic_player_notification, null, System.currentTimeMillis());
		_remoteView = new RemoteViews(_context.getPackageName(), R.layout.player_notification);

        // Concatenating with "" yields the resource's id number as text, not the string's content;
        // onReceive compares against the same form. Request code 0 is reused for every button,
        // which works because PendingIntents with different actions are kept distinct.
        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.string.playerservice_cmd_play_prev), 0);			
        PendingIntent pendingRewIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.id.button_rew), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_rew, pendingRewIntent);
		// The same receiver is registered once per action; the single unregisterReceiver in Close
		// drops all of these registrations.
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.id.button_rew));
		
		PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.string.playerservice_cmd_pause), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_pause, pendingPauseIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_pause));
		
		PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.string.playerservice_cmd_play), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_play, pendingPlayIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_play));		

		PendingIntent pendingFfIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.id.button_ff), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_ff, pendingFfIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.id.button_ff));

		PendingIntent pendingNextIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.string.playerservice_cmd_play_next), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_next, pendingNextIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_play_next));
		
		PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(_context, 0, new Intent("" + R.string.playerservice_cmd_stop_service), 0);			
		_remoteView.setOnClickPendingIntent(R.id.button_close, pendingCloseIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_stop_service));

		if (PendingIntentActivity != null)
		{
			Intent mainIntent = new Intent(_context, PendingIntentActivity);
			// SINGLE_TOP reuses an instance already on top, and NEW_TASK allows starting the
			// activity from a non-activity context.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent = PendingIntent.getActivity(_context, 0, mainIntent, 0);
		}
		contentView = _remoteView;
		// Keeps the notification from being removed by the user's clear-all; Close cancels it
		// explicitly.
		flags |= FLAG_NO_CLEAR;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			_remoteView.setTextColor(R.id.text_title, Color.BLACK);
		}
		
		// The first view is posted before subscribing, and subscribing comes last, so callbacks
		// only ever see a fully built object.
		UpdatePlayer();
		Player.addOnStateChangedListener(this);
		Player.addOnPreparingListener(this);
		Player.addOnPlaylistChangedListener(this);
	}

	public void UpdatePlayer()
	{
		try
		{
			MediaBase media = Player.GetCurrentMedia();
			// With no current media nothing is redrawn or posted, so the notification keeps its
			// last view, or is not shown at all yet.
			if (media != null)
			{
				// Example: in playlist mode with media.thumbnail null, the playlist's thumbnail is
				// used; in single-play mode the media's own value is used even if it is null.
				String logoUri = !Player.IsSinglePlayMode && media.thumbnail == null ? Player.GetCurrentPlaylist().thumbnail : media.thumbnail;
				// Clearing the old bitmap first means a failed load leaves _bitmap null, which
				// selects the built-in icon below instead of the previous media's image.
				_bitmap = null;
				System.gc();
				// Picasso's get() loads synchronously and refuses to run on the main thread; the
				// state and preparing callbacks therefore run this method through
				// Task.callInBackground.
				try { _bitmap = Picasso.with(_context).load(logoUri).resize(150,150).placeholder(R.drawable.ic_item).get();  } 
				catch (Exception e) { e.printStackTrace();}
				if (_bitmap != null)
					_remoteView.setImageViewBitmap(R.id.thumbnail, _bitmap);
				else
					_remoteView.setImageViewResource(R.id.thumbnail, R.drawable.ic_item);
				// Exactly one of pause and play is visible: pause while playing, play otherwise.
				if (Player.IsPlaying())
				{
					_remoteView.setViewVisibility(R.id.button_pause, View.VISIBLE);
					_remoteView.setViewVisibility(R.id.button_play, View.INVISIBLE);
				}
				else
				{
					_remoteView.setViewVisibility(R.id.button_pause, View.INVISIBLE);
					_remoteView.setViewVisibility(R.id.button_play, View.VISIBLE);
				}
				_remoteView.setTextViewText(R.id.text_title, media.title);
				((NotificationManager)_context.getSystemService(_context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, this);
			}
		}
		catch (Exception ex)
		{
			Utils.logException(getClass().getSimpleName(), ex);
		}		
	}

	@Override
	public void OnStateChanged()
	{
		// Runs UpdatePlayer off the calling thread, so the blocking image load does not run on the
		// thread that fired the event.
		Task.callInBackground(new Callable<Object>()
		{
			@Override
			public Object call()
			{
				UpdatePlayer();
				return null;
			}
		});
	}

	@Override
	public void OnPreparing()
	{
		Task.callInBackground(new Callable<Object>()
		{
			@Override
			public Object call()
			{
				UpdatePlayer();
				return null;
			}
		}).continueWith(new Continuation<Object, Object>()
		{
			@Override
			public Object then(Task<Object> task)
			{
				// Runs after the background update finishes, replacing the title it set with a
				// placeholder and posting again.
				_remoteView.setTextViewText(R.id.text_title, "(starting playback...)");
				((NotificationManager)_context.getSystemService(_context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, PlayerNotification.this);
				return null;
			}
		});
	}

	/**
	 * Runs UpdatePlayer directly on the thread that fired the event, unlike the other two
	 * callbacks.
	 */
	@Override
	public void OnPlaylistChanged() { UpdatePlayer(); }	

	/**
	 * Unregisters the receiver and removes the listeners before clearing Instance, so the next
	 * GetInstance builds a new notification without leaving duplicate registrations behind.
	 */
	void Close()
	{
		_context.unregisterReceiver(_notificationListener);
		Player.removeOnStateChangedListener(PlayerNotification.this);
		Player.removeOnPreparingListener(PlayerNotification.this);
		Player.removeOnPlaylistChangedListener(PlayerNotification.this);
		((NotificationManager)_context.getSystemService(_context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		Instance = null;
	}
	
	public BroadcastReceiver _notificationListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				Intent myIntent = new Intent(context, PlayerService.class);
				String action = intent.getAction();
				// Stop closes the notification through StopService, as every stop does.
				if (action.equals("" + R.string.playerservice_cmd_stop_service))
				{
					PlayerService.StopService();
				}
				else if (action.equals("" + R.string.playerservice_cmd_play))
				{
					PlayerService.Play();
				}
				else if (action.equals("" + R.string.playerservice_cmd_pause))
				{
					Player.Pause();
				}
				else if (action.equals("" + R.string.playerservice_cmd_play_next))
				{
					Player.PlayNext();
				}
				else if (action.equals("" + R.id.button_rew))
				{
					// Steps 15000 back or forward from the current position with no clamping here,
					// e.g. 10000 becomes -5000 before Seek receives it.
					Player.Seek(Player.GetCurrentPosition() - 15000);
				}
				else if (action.equals("" + R.id.button_ff))
				{
					Player.Seek(Player.GetCurrentPosition() + 15000);
				}
				else	
				{
					// Any other action is parsed as a resource id; a non-numeric action throws and
					// is logged below.
					myIntent.setAction(_context.getString(Integer.parseInt(action)));
				}	
			}
			catch (Exception ex)
			{
				Utils.logException(getClass().getSimpleName(), ex);
			}
		}
	};
}
