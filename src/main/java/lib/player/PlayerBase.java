/*
 * Event hub for players: eight static listener lists, one per event kind, with static add and
 * remove methods for clients and notify methods that subclasses call when an event happens.
 * Because the lists are static, every registration is shared by all PlayerBase instances and
 * outlives any one of them. Each list is guarded by synchronizing on the list itself, and every
 * notify iterates a snapshot of it while holding that lock. Adds log the new list size through the
 * helpers at the end.
 */
package lib.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlayerBase
{
	/**
	 * Add does not check for duplicates, so a listener added twice is called twice per event until
	 * removed.
	 */
	static List<OnPreparingListener> _onPreparingListeners = new ArrayList<OnPreparingListener>();
	static List<OnCanceledListener> _onCanceledListeners = new ArrayList<OnCanceledListener>();
	static List<OnPauseListener> _onPauseListeners = new ArrayList<OnPauseListener>();
	static List<OnStateChangedListener> _onStateChangedListeners = new ArrayList<OnStateChangedListener>();
	static List<OnPreparedListener> _onPreparedListeners = new ArrayList<OnPreparedListener>();
	static List<OnPlaylistChangedListener> _onPlaylistChangedListeners = new ArrayList<OnPlaylistChangedListener>();
	static List<OnPlayCompleteListener> _onPlayCompleteListeners = new ArrayList<OnPlayCompleteListener>();
	static List<OnErrorListener> _onErrorListeners = new ArrayList<OnErrorListener>();

	public interface OnCanceledListener
	{
		public abstract void OnCanceled();
	}

	public interface OnErrorListener
	{
		public void OnError(Exception ex);
	}

	public interface OnPauseListener
	{
		public abstract void OnPause();
	}

	public interface OnPlayCompleteListener
	{
		public void OnPlayComplete(MediaBase media);
	}

	public interface OnPlaylistChangedListener
	{
		public void OnPlaylistChanged();
	}

	public interface OnPreparedListener
	{
		public abstract void OnPrepared(MediaBase media);
	}

	public interface OnPreparingListener
	{
		public abstract void OnPreparing();
	}

	public interface OnStateChangedListener
	{
		public abstract void OnStateChanged();
	}

	/**
	 * Logs the list size after adding, e.g. "addOnPreparingListener: 2" for a second registration.
	 */
	public static void addOnPreparingListener(OnPreparingListener l) 
	{ synchronized (_onPreparingListeners) { _onPreparingListeners.add(l); logInfo("addOnPreparingListener: " + _onPreparingListeners.size()); }}
	/**
	 * Matches by reference and removes every copy; the index steps back after each removal, as
	 * later items shift down.
	 */
	public static void removeOnPreparingListener(OnPreparingListener l) 
	{
		synchronized (_onPreparingListeners)
		{
			// Example: removing A from [A, B, A] deletes index 0 (i back to -1, then 0), keeps B
			// at 0, then deletes the A now at 1, leaving [B].
			for (int i = 0; i < _onPreparingListeners.size(); i++)
				if (l == _onPreparingListeners.get(i))
					_onPreparingListeners.remove(i--);
		}
	}
	/**
	 * Listeners run from a copy of the list taken under its lock, so a listener may add or remove
	 * one of its own kind during the callback.
	 */
	protected void notifyOnPreparingListeners() 
	{ 
		logInfo("notifyOnPreparingListeners");
		synchronized (_onPreparingListeners)
		{
			// The lock stays held while callbacks run, so a listener that blocks delays adds,
			// removes and notifies of this kind on other threads; an exception from one listener
			// ends the loop and later listeners miss the event.
			for (OnPreparingListener l : new ArrayList<OnPreparingListener>(_onPreparingListeners))
				l.OnPreparing(); 
		}
	}

	public static void addOnCanceledListener(OnCanceledListener l) 
	{ synchronized (_onCanceledListeners) { _onCanceledListeners.add(l); logInfo("addOnCanceledListener: " + _onCanceledListeners.size());  }}
	public static void removeOnCanceledListener(OnCanceledListener l) 
	{
		synchronized (_onCanceledListeners)
		{
			for (int i = 0; i < _onCanceledListeners.size(); i++)
				if (l == _onCanceledListeners.get(i))
					_onCanceledListeners.remove(i--);
		}
	}
	/**
	 * Static, like the state-changed and playlist-changed notifiers, so it can be fired without a
	 * player instance; the other five notifiers need one.
	 */
	protected static void notifyOnCanceledListeners() 
	{ 
		synchronized (_onCanceledListeners)
		{
			for (OnCanceledListener l : new ArrayList<OnCanceledListener>(_onCanceledListeners))
				l.OnCanceled(); 
		}
	}

	protected void notifyOnPauseListeners() 
	{ 
		synchronized (_onPauseListeners)
		{
			for (OnPauseListener l : new ArrayList<OnPauseListener>(_onPauseListeners))
				l.OnPause(); 
		}
	}

	public static void addOnStateChangedListener(OnStateChangedListener l) 
	{ 
		synchronized (_onStateChangedListeners)
		{
			// Appends under the list's lock and logs the size while still holding it, so the
			// logged count includes this listener.
			_onStateChangedListeners.add(l); 
			logInfo("addOnStateChangedListener: " + _onStateChangedListeners.size());
		}
	}
	public static void removeOnStateChangedListener(OnStateChangedListener l) 
	{ 
		synchronized (_onStateChangedListeners)
		{
			for (int i = 0; i < _onStateChangedListeners.size(); i++)
				if (l == _onStateChangedListeners.get(i))
					_onStateChangedListeners.remove(i--);
		}
	}

	protected static void notifyOnStateChangedListeners() 
	{ 
		logInfo("notifyOnStateChangedListeners");
		synchronized (_onStateChangedListeners)
		{
			for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(_onStateChangedListeners))
				l.OnStateChanged(); 
		}
	}



	public static void addOnPreparedListener(OnPreparedListener l) 
	{ synchronized (_onPreparedListeners) { _onPreparedListeners.add(l); logInfo("addOnPreparedListener: " + _onPreparedListeners.size());  }}
	public static void removeOnPreparedListener(OnPreparedListener l) 
	{
		synchronized (_onPreparedListeners)
		{
			for (int i = 0; i < _onPreparedListeners.size(); i++)
				if (l == _onPreparedListeners.get(i))
					_onPreparedListeners.remove(i--);
		}
	}
	/**
	 * Every listener receives the same media reference, passed through as given by the caller.
	 */
	protected void notifyOnPreparedListeners(MediaBase media) 
	{ 
		logInfo("notifyOnPreparedListeners");
		synchronized (_onPreparedListeners)
		{
			for (OnPreparedListener l : new ArrayList<OnPreparedListener>(_onPreparedListeners))
				l.OnPrepared(media); 
		}
	}

	public static void addOnPlaylistChangedListener(OnPlaylistChangedListener l) 
	{ synchronized (_onPlaylistChangedListeners) { _onPlaylistChangedListeners.add(l); logInfo("addOnPlaylistChangedListener: " + _onPlaylistChangedListeners.size());  }}
	public static void removeOnPlaylistChangedListener(OnPlaylistChangedListener l) 
	{
		synchronized (_onPlaylistChangedListeners)
		{
			for (int i = 0; i < _onPlaylistChangedListeners.size(); i++)
				if (l == _onPlaylistChangedListeners.get(i))
					_onPlaylistChangedListeners.remove(i--);
		}
	}
	protected static void notifyOnPlaylistChangedListeners() 
	{ 
		synchronized (_onPlaylistChangedListeners)
		{
			for (OnPlaylistChangedListener l : new ArrayList<OnPlaylistChangedListener>(_onPlaylistChangedListeners))
				l.OnPlaylistChanged(); 
		}
	}	

	public static void addOnPlayCompleteListener(OnPlayCompleteListener l) 
	{ synchronized (_onPlayCompleteListeners) { _onPlayCompleteListeners.add(l); logInfo("addOnPlayCompleteListener: " + _onPlayCompleteListeners.size());  }}
	protected void notifyOnPlayCompleteListeners(MediaBase media) 
	{ 
		synchronized (_onPlayCompleteListeners)
		{
			for (OnPlayCompleteListener l : new ArrayList<OnPlayCompleteListener>(_onPlayCompleteListeners))
				l.OnPlayComplete(media); 
		}
	}

	
	public static void addOnErrorListener(OnErrorListener l) 
	{ synchronized (_onErrorListeners) { _onErrorListeners.add(l); logInfo("addOnErrorListener: " + _onErrorListeners.size());  }}
	public static void removeOnErrorListener(OnErrorListener l) 
	{
		synchronized (_onErrorListeners)
		{
			for (int i = 0; i < _onErrorListeners.size(); i++)
				if (l == _onErrorListeners.get(i))
					_onErrorListeners.remove(i--);
		}
	}
	/**
	 * Each error listener gets the same exception object, in registration order.
	 */
	protected void notifyOnErrorListeners(Exception ex) 
	{ 
		synchronized (_onErrorListeners)
		{
			for (OnErrorListener l : new ArrayList<OnErrorListener>(_onErrorListeners))
				l.OnError(ex); 
		}
	}
	
	

	//Static helpers ----------------------------------------------------------------------------------
	protected static void logInfo(Exception ex)
	{
		// Uses PlayerBase's simple name as the tag even when called from a subclass, so every
		// player's log lines share one tag.
		Utils.logInfo(PlayerBase.class.getSimpleName(), ex);
	}
	protected static void logException(Exception ex) { Utils.logException(PlayerBase.class.getSimpleName(), ex); }
	
	protected static void logInfo(String message)
	{
		// Goes straight to android.util.Log at info level, not through Utils like the exception
		// helpers.
		Log.i(PlayerBase.class.getSimpleName(), message);
	}
}
