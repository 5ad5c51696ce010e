package lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayerService$TickReceiver extends BroadcastReceiver {

    /**
     * Starting a receiver overwrites the shared countdown with the new number of minutes.
     */
    public PlayerService$TickReceiver(int minutes) {

        PlayerService.SleepMinutes = minutes;
    }

    // Counts the sleep timer down once per minute and stops the service when it runs out
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // compareTo on a null action would throw; only TIME_TICK broadcasts are registered.
        if (action.compareTo("android.intent.action.TIME_TICK") == 0) {

            PlayerService.SleepMinutes--;
            Player pl = Player.Instance;

            // The position is saved every minute, so a stop from the timer keeps the last place to
            // within a minute.
            pl.saveMediaPosition();

            // Using <= also catches timers set to zero or a negative value, which stop on the
            // first tick.
            if (PlayerService.SleepMinutes <= 0) {

                try {
                    PlayerService.StopService();
                } catch (Exception e) {
                    Utils.logException(getClass().getSimpleName(), e);
                }
            }
        }
    }
}
