package lib.player;

/**
 * Commands that MessageRunnable dispatches to Player.
 */
enum PlayerService$Command {Play, PlayInList, PlaySingle, PlayAsVideo, Pause, Prev, Next, Rewind, Forward, Stop}
