/*
 * Runs player commands one at a time on a background looper thread owned by a started service.
 * Each static play method starts the service when no instance exists, drops the command still
 * waiting in the queue, and posts a new MessageRunnable that calls the matching Player method on
 * that thread. On start the service moves itself to the foreground with the player notification,
 * once per lifetime. A sleep timer counts SleepMinutes down on the system's minute tick and calls
 * StopService at zero, which tears the notification, player, timer, thread and service down in
 * turn. InitContext must be called first, since starting the service and the timer methods need
 * the stored context.
 */
package lib.player;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import bolts.Task;

import java.util.concurrent.Callable;

public class PlayerService extends Service {

    /**
     * Set in onCreate and cleared in StopService; the play methods treat null as "service not
     * running" and start it.
     */
    public static PlayerService Instance;
    /**
     * Stored by InitContext and used to start the service and to register and unregister the sleep
     * timer; while it is null those steps are skipped.
     */
    static Context _context;
    /**
     * Minutes left on the sleep timer: set by the TickReceiver constructor, lowered by one on each
     * tick, and zeroed by ClearSleepTimer and StopService.
     */
    public static int SleepMinutes;
    /**
     * The most recently posted command, kept so CancelCommand and StopService can take it off the
     * queue if it has not run yet.
     */
    static MessageRunnable _messageRunnable;
    /**
     * Static so the foreground step runs once until StopService resets it.
     */
    private static boolean _foregroundStarted;
    static HandlerThread _thread;
    private static Handler _serviceHandler;
    private static Looper _serviceLooper;
    /**
     * The registered minute-tick receiver, or null when no sleep timer is set.
     */
    static TickReceiver _sleepTimer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    public static void InitContext(Context ctx) {
        _context = ctx;
    }

    /**
     * Builds the looper thread, unless one runs already, before starting the service, so the
     * handler is ready for the post that follows in the Play methods.
     */
    private static void startService() {
        Log.i("PlayerService", "startService()");
        initLooper();
        if (_context != null) {
            Intent svc = new Intent(_context, PlayerService.class);
            _context.startService(svc);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        // A service the system creates again after the process died has no looper yet.
        initLooper();
    }

    /**
     * A thread once built is kept, with its handler, until StopService quits it, so CancelCommand
     * reaches every queued command.
     */
    private static void initLooper() {
        if (_thread != null)
            return;
        _thread = new HandlerThread(PlayerService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        _thread.start();
        _serviceLooper = _thread.getLooper();
        _serviceHandler = new Handler(_serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The foreground step runs on a bolts background thread, so onStartCommand returns without
        // waiting for the notification to be built.
        Task.callInBackground(new Callable<Object>() {
            public Object call() {

                startForegroundAndNotification();
                return null;
            }
        });


        // Sticky start asks the system to create the service again after its process is killed.
        return START_STICKY;
    }

    public static void SetSleepTimer(int minutes) {
        if (_context != null) {
            // drop a previous timer so only one receiver counts down
            if (_sleepTimer != null) {
                _context.unregisterReceiver(_sleepTimer);
            }
            // The constructor sets SleepMinutes, so SetSleepTimer(30) stops the service on the
            // thirtieth minute tick after this call.
            _sleepTimer = new TickReceiver(minutes);
            // The system sends ACTION_TIME_TICK once a minute and delivers it only to receivers
            // registered in code, not in the manifest.
            _context.registerReceiver(_sleepTimer, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    public static void ClearSleepTimer() {
        if (_context != null && _sleepTimer != null) {
            _context.unregisterReceiver(_sleepTimer);
            _sleepTimer = null;
        }
        // Zeroed even when there is no context or timer to drop.
        SleepMinutes = 0;
    }

    /**
     * Removes only the last posted runnable; one that is already running or finished is
     * unaffected. Because every play method calls this before posting, at most one command waits
     * in the queue.
     */
    public static void CancelCommand() {
        if (_messageRunnable != null) {
            _serviceHandler.removeCallbacks(_messageRunnable);
        }
    }

    public static void Play() {
        // startService builds the looper thread before returning, since getLooper waits for it, so
        // the handler exists for the post below even though onCreate runs later.
        if (Instance == null) startService();
        CancelCommand();
        _messageRunnable = new MessageRunnable(new CommandMessage(Command.Play));
        _serviceHandler.post(_messageRunnable);
    }

    public static void PlayVideo(MediaBase media) {
        if (Instance == null) startService();
        CancelCommand();
        CommandMessage msg = new CommandMessage(Command.PlayAsVideo);
        // The media travels in val, and run casts it back according to the command.
        msg.val = media;
        _messageRunnable = new MessageRunnable(msg);
        _serviceHandler.post(_messageRunnable);
    }

    public static void PlayInList(int mediaIx) {
        if (Instance == null) startService();
        CancelCommand();
        CommandMessage msg = new CommandMessage(Command.PlayInList);
        // The index is boxed to an Integer here and unboxed again in run.
        msg.val = mediaIx;
        _messageRunnable = new MessageRunnable(msg);
        _serviceHandler.post(_messageRunnable);
    }

    public static void PlaySingle(MediaBase media) {
        if (Instance == null) startService();
        CancelCommand();
        CommandMessage msg = new CommandMessage(Command.PlaySingle);
        msg.val = media;
        _messageRunnable = new MessageRunnable(msg);
        _serviceHandler.post(_messageRunnable);
    }

    /**
     * Called from a background thread; startForeground ties the service to the player notification
     * under its fixed id.
     */
    final void startForegroundAndNotification() {
        if (!_foregroundStarted) {
            final Notification notification = PlayerNotification.GetInstance(getApplicationContext());
            startForeground(PlayerNotification.NOTIFICATION_ID, notification);
            _foregroundStarted = true;
        }
    }

    @Override
    public void onLowMemory() {
        Log.i(PlayerService.class.getSimpleName(), "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Order matters: the notification closes before the player stops, so nothing posts it again;
     * the pending command is dropped before the looper quits, and the service is torn down last.
     * Before any start there is no notification, handler, looper or thread to stop.
     */
    public static void StopService() {
        Log.i("PlayerService", "StopService()");
        if (PlayerNotification.Instance != null)
            ((PlayerNotification) PlayerNotification.Instance).Close();
        Player.Stop();
        SleepMinutes = 0;
        _foregroundStarted = false;
        if (_serviceHandler != null)
            _serviceHandler.removeCallbacks(_messageRunnable);
        if (_sleepTimer != null) {
            _context.unregisterReceiver(_sleepTimer);
            _sleepTimer = null;
        }
        if (_thread != null) {
            _serviceLooper.quit();
            _thread.quit();
            _thread = null;
        }


        if (Instance != null) {
            Instance.onDestroy();
            Instance.stopSelf();
            Instance.stopForeground(true);
            Instance = null;
        }
    }

    /**
     * The methods here post only the four play commands; run also dispatches the other six.
     */
    enum Command {Play, PlayInList, PlaySingle, PlayAsVideo, Pause, Prev, Next, Rewind, Forward, Stop}

    /**
     * What val holds depends on cmd: an Integer for PlayInList, a MediaBase for PlaySingle and
     * PlayAsVideo, and nothing for the rest.
     */
    static class CommandMessage {
        public Object val;
        Command cmd;

        public CommandMessage(Command cmd) {
            this.cmd = cmd;
        }
    }

    static class MessageRunnable implements Runnable {

        CommandMessage _msg;

        public MessageRunnable(CommandMessage msg) {
            _msg = msg;
        }

        /**
         * Runs on the looper thread; any exception from a Player call is logged here instead of
         * leaving the thread.
         */
        public void run() {
            try {
                Log.i(PlayerService.class.getSimpleName(), "" + _msg.cmd + " cmd");

                switch (_msg.cmd) {
                    case Play:
                        Player.Play();
                        break;
                    case PlayInList:
                        Player.PlayInList(((Integer) _msg.val).intValue());
                        break;
                    case PlaySingle:
                        Player.PlaySingle((MediaBase) _msg.val);
                        break;
                    case PlayAsVideo:
                        Player.PlayVideo((MediaBase) _msg.val);
                        break;
                    case Pause:
                        Player.Pause();
                        break;
                    case Prev:
                        Player.PlayPrev();
                        break;
                    case Next:
                        Player.PlayNext();
                        break;
                    case Rewind:
                        Player.Rewind();
                        break;
                    case Forward:
                        Player.Forward();
                        break;
                    case Stop:
                        Player.Stop();
                        break;
                }


            } catch (Exception e) {
                Utils.logException(getClass().getSimpleName(), e);
            }

        }
    }

    public static class TickReceiver extends BroadcastReceiver {

        public TickReceiver(int minutes) {

            // Building a receiver arms the count, since it writes the shared static field.
            PlayerService.SleepMinutes = minutes;
        }

        // Counts the sleep timer down once per minute and stops the service when it runs out
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // compareTo returning zero means the action strings are equal.
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {

                PlayerService.SleepMinutes--;
                Player pl = Player.Instance;

                // The playback position is saved on each tick, so at most about a minute of
                // progress is lost when the timer stops playback.
                pl.saveMediaPosition();

                // With <= rather than ==, a timer set to 0 or fewer minutes still stops: 0 drops
                // to -1 on the first tick and stops.
                if (PlayerService.SleepMinutes <= 0) {

                    try {
                        // StopService also unregisters this receiver and clears _sleepTimer, so no
                        // further ticks count down.
                        PlayerService.StopService();
                    } catch (Exception e) {
                        Utils.logException(getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }
}
