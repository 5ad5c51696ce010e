package lib.player;

/**
 * Called with each media a refresh finds.
 */
public interface PlaylistBase$OnNewMediaFoundListener {
        void OnNewMediaFound(MediaBase media);
    }
