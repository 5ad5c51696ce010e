package lib.player;

/**
 * Called with the playlist once a refresh is done.
 */
public interface PlaylistBase$OnRefreshedListener {
        void OnRefreshed(PlaylistBase playlist);
    }
