package lib.player;

/**
 * One queued command; val carries an Integer index or a MediaBase, depending on cmd.
 */
class PlayerService$CommandMessage {
    public Object val;
    PlayerService$Command cmd;

    public PlayerService$CommandMessage(PlayerService$Command cmd) {
        this.cmd = cmd;
    }
}
