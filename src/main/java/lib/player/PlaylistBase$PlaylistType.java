package lib.player;

/**
 * Kind of playlist.
 */
public enum PlaylistBase$PlaylistType {NORMAL, SYSTEM}
