package lib.player;

import android.util.Log;

class PlayerService$MessageRunnable implements Runnable {

    PlayerService$CommandMessage _msg;

    public PlayerService$MessageRunnable(PlayerService$CommandMessage msg) {
        _msg = msg;
    }

    /**
     * Runs on the service looper thread. val is cast by command: PlayInList needs an Integer,
     * PlaySingle and PlayAsVideo need a MediaBase; a wrong type fails here and is only logged.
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
