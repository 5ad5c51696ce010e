package lib.player;

/**
 * Called whenever items are added, inserted or removed.
 */
public interface PlaylistBase$OnChangedListener {
        void OnChanged();
    }
