package lib.player;

/**
 * Called when a refresh starts.
 */
public interface PlaylistBase$OnRefreshingListener {
        void OnRefreshing();
    }
