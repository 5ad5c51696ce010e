/*
 * Holds an ordered list of media plus the index of the current item, and tells four kinds of
 * listeners about changes, refreshes and new items. Adding and inserting refuse an item whose URI
 * is already present. Inserting, removing, reordering and sorting move the current index so it
 * keeps pointing at the same item where that item remains. Refresh, Save and SaveAsync do nothing
 * here, returning false or null. Listener registration, notification, AddMedia and InsertMedia
 * hold the playlist's lock; the other list edits do not.
 */
package lib.player;

import android.os.AsyncTask;

import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistBase extends PlaylistModel {

    /**
     * Play order; URIs are unique for items added through AddMedia and InsertMedia.
     */
    public List<MediaBase> Medias = new ArrayList<MediaBase>();
    public int MediaCount;
    public PlaylistType Type;
    /**
     * -1 means no current item; GetCurrentMedia turns an out-of-range value into 0.
     */
    protected int _mediaIx = -1;
    protected AsyncTask _refreshTask;
    /**
     * Cached count from GetPlayedCount; null means it must be counted again.
     */
    public Integer _playedCount;
    public PlaylistSettings PlaylistSettings = new PlaylistSettings();

    private List<OnChangedListener> _onChangedListeners = new ArrayList<OnChangedListener>();

    public synchronized void addOnChangedListeners(OnChangedListener listener) {
        _onChangedListeners.add(listener);
    }

    public synchronized void removeOnChangedListeners(OnChangedListener listener) {
        _onChangedListeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread while the playlist lock is held.
     */
    protected synchronized void notifyOnChangedListeners() {
        for (OnChangedListener ol : _onChangedListeners) {
            ol.OnChanged();
        }
    }

    private List<OnRefreshingListener> _onRefreshingListeners = new ArrayList<OnRefreshingListener>();

    public synchronized void addOnRefreshingListeners(OnRefreshingListener listener) {
        _onRefreshingListeners.add(listener);
    }

    public synchronized void removeOnRefreshingListeners(OnRefreshingListener listener) {
        _onRefreshingListeners.remove(listener);
    }

    public synchronized void notifyOnRefreshingListeners() {
        for (OnRefreshingListener ol : _onRefreshingListeners) {
            ol.OnRefreshing();
        }
    }

    private List<OnNewMediaFoundListener> _onNewMediaFoundListeners = new ArrayList<OnNewMediaFoundListener>();

    public synchronized void addNewMediaFoundListeners(OnNewMediaFoundListener listener) {
        _onNewMediaFoundListeners.add(listener);
    }

    public synchronized void removeNewMediaFoundListeners(OnNewMediaFoundListener listener) {
        _onNewMediaFoundListeners.remove(listener);
    }

    public synchronized void notifyOnNewMediaFoundListeners(MediaBase media) {
        for (OnNewMediaFoundListener ol : _onNewMediaFoundListeners) {
            ol.OnNewMediaFound(media);
        }
    }


    private List<OnRefreshedListener> _onRefreshedListeners = new ArrayList<OnRefreshedListener>();

    public synchronized void addOnRefreshedListeners(OnRefreshedListener listener) {
        _onRefreshedListeners.add(listener);
    }

    public synchronized void removeOnRefreshedListeners(OnRefreshedListener listener) {
        _onRefreshedListeners.remove(listener);
    }

    public synchronized void notifyOnRefreshedListeners() {
        for (OnRefreshedListener ol : _onRefreshedListeners) {
            // Passes this playlist so one listener can serve several playlists.
            ol.OnRefreshed(this);
        }
    }

    private PropertyChangeSupport _propertyChange = new PropertyChangeSupport(this);

    public String GetId() {
        // Falls back to the title; string concatenation turns a null title into the text "null".
        return id == null ? "" + title : id;
    }

    /**
     * True when id parses as a URL with a protocol Java knows, such as an http address; a plain
     * name throws and leaves false.
     */
    public boolean IsFeed() {

        boolean res = false;

        try {
            URL url = new URL(id);
            res = true;
        } catch (MalformedURLException e) {

        }


        return res;
    }

    public void Refresh() {

    }

    public boolean Save() {
        return false;
    }

    public void SetMediaIndex(int ix) {
        _mediaIx = ix;
    }

    public int GetMediaIndex() {
        return _mediaIx;
    }

    public AsyncTask SaveAsync() {
        return null;
    }

    /**
     * A duplicate URI returns false and notifies no one.
     */
    public synchronized boolean AddMedia(MediaBase media) {
        for (MediaBase m : Medias) {
            if (m.GetUri().equals(media.GetUri())) return false;
        }
        Medias.add(media);
        notifyOnChangedListeners();
        return true;
    }

    /**
     * A duplicate URI is dropped silently, with the index left unchanged.
     */
    public synchronized void InsertMedia(MediaBase media, int ix) {
        for (MediaBase m : Medias) {
            if (m.GetUri().equals(media.GetUri())) return;
        }
        Medias.add(ix, media);
        // With the current item at 2, inserting at 1 pushes it to 3, while inserting at 3 leaves
        // it at 2; a playlist with no current item (-1) gets index 0.
        if (ix <= _mediaIx || _mediaIx < 0) _mediaIx++;
        notifyOnChangedListeners();
    }

    /**
     * Negative indexes are ignored. Removing the current item leaves the index on the item that
     * slides into its place, clamped to the last; for three items with current 2, removing 2 gives
     * current 1, and emptying the list gives -1.
     */
    public void RemoveMedia(int ix) {
        if (ix >= 0) {
            MediaBase md = Medias.remove(ix);
            if (ix < _mediaIx) _mediaIx--;
            if (_mediaIx >= Medias.size()) _mediaIx = Medias.size() - 1;
            notifyOnChangedListeners();
        }
    }

    /**
     * Finds the item by URI, falling back to title, through GetMediaIndex, then adjusts the index
     * as the index-based removal does.
     */
    public void RemoveMedia(MediaBase media) {
        int ix = GetMediaIndex(media);
        if (ix >= 0) {

            MediaBase p = Medias.remove(ix);
            if (ix < _mediaIx) _mediaIx--;
            if (_mediaIx >= Medias.size()) _mediaIx = Medias.size() - 1;
            if (Medias.size() == 0) _mediaIx = -1;
            notifyOnChangedListeners();
        }
    }

    public void RemoveMedia(String uri) {
        boolean removed = false;
        // j steps back after a removal, as the next item moves into slot j; an item removed
        // before the current one moves the current index back with it.
        for (int j = 0; j < Medias.size(); j++) {
            if (Medias.get(j).GetUri().equals(uri)) {
                Medias.remove(j);
                if (j < _mediaIx) _mediaIx--;
                j--;
                removed = true;
            }
        }
        if (removed) {
            notifyOnChangedListeners();
        }
    }

    public boolean MediaExists(String uri) {
        boolean exists = false;
        for (int i = 0; i < Medias.size(); i++) {
            if (Medias.get(i).GetUri().equals(uri)) {
                exists = true;
                break;
            }
        }
        return exists;
    }


    /**
     * Reading has a side effect: an out-of-range index is reset to 0, so -1 makes the first item
     * current. An empty list returns null and leaves the index as it is.
     */
    public MediaBase GetCurrentMedia() {
        if (Medias != null && Medias.size() > 0) {
            if (_mediaIx >= 0 && _mediaIx < Medias.size()) {
                return Medias.get(_mediaIx);
            } else {
                _mediaIx = 0;
                return Medias.get(0);
            }
        } else
            return null;
    }

    /**
     * The current index follows the current item, whether it moves itself or another item moves
     * across it.
     */
    public void ReOrderMedia(int from, int to) {
        // The target index applies after the removal. For [A,B,C,D] with B current at 1, moving
        // from 0 to 2 gives [B,C,A,D], and the third branch lowers the current index to 0.
        MediaBase md = Medias.remove(from);
        Medias.add(to, md);
        if (from == _mediaIx) _mediaIx = to;
        else if (from < _mediaIx && to >= _mediaIx) _mediaIx--;
        else if (from > _mediaIx && to <= _mediaIx) _mediaIx++;
    }


    /**
     * The current item is captured before sorting and found again with indexOf afterwards.
     * Capturing it also resets an out-of-range index to 0.
     */
    public void SortMediasByDate(boolean desc) {
        MediaBase current = GetCurrentMedia();

        if (desc) {
            Collections.sort(Medias, new Comparator<MediaBase>() {
                public int compare(final MediaBase object1, final MediaBase object2) {
                    // Items without a date go last when sorting newest first and first when
                    // sorting oldest first.
                    if (object1.date == null) {
                        return object2.date == null ? 0 : 1;
                    } else if (object2.date == null) {
                        return -1;
                    } else {
                        return object2.date.compareTo(object1.date);
                    }
                }
            });
        } else {
            Collections.sort(Medias, new Comparator<MediaBase>() {
                public int compare(final MediaBase object1, final MediaBase object2) {
                    if (object1.date == null) {
                        return object2.date == null ? 0 : -1;
                    } else if (object2.date == null) {
                        return 1;
                    } else {
                        return object1.date.compareTo(object2.date);
                    }
                }
            });
        }

        if (current != null)
            _mediaIx = Medias.indexOf(current);

    }

    /**
     * String.compareTo orders by character code, so upper-case titles sort before lower-case ones,
     * for example "Zed" before "apple".
     */
    public void SortMediasByTitle(boolean desc) {
        MediaBase current = GetCurrentMedia();

        if (desc) {
            Collections.sort(Medias, new Comparator<MediaBase>() {
                public int compare(final MediaBase object1, final MediaBase object2) {
                    return object2.title.compareTo(object1.title);
                }
            });
        } else {
            Collections.sort(Medias, new Comparator<MediaBase>() {
                public int compare(final MediaBase object1, final MediaBase object2) {
                    return object1.title.compareTo(object2.title);
                }
            });
        }

        if (current != null)
            _mediaIx = Medias.indexOf(current);

    }

    /**
     * A played item's position is set to its full duration and an unplayed one's to zero.
     */
    public void SetAllPlayStates(boolean played) {
        for (MediaBase media : Medias) {

            media.Position = played ? media.duration : 0;
            media.Played = played;
        }

    }

    /**
     * Every item is checked by URI before any title match is tried, so a URI match later in the
     * list wins over an earlier title match; -1 when neither matches.
     */
    public int GetMediaIndex(MediaBase media) {
        for (int i = 0; i < Medias.size(); i++) {
            if (Medias.get(i).GetUri().equals(media.GetUri())) {
                return i;
            }
        }
        for (int i = 0; i < Medias.size(); i++) {
            if (Medias.get(i).title.equals(media.title)) {
                return i;
            }
        }
        return -1;
    }

    // Recounts unless a cached count may be reused
    public int GetPlayedCount(boolean useCache) {

        // With useCache true and a stored count of 3, the stored 3 is returned without scanning;
        // false always recounts.
        if (!useCache || _playedCount == null) {
            _playedCount = 0;
            for (int i = 0; i < Medias.size(); i++) {

                if (Medias.get(i).Played)
                    _playedCount++;

            }
        }

        return _playedCount;
    }

    /**
     * Clears each item's cache and the played count, so the next GetPlayedCount recounts even when
     * asked to use the cache.
     */
    public void resetCache() {

        for (int i = 0; i < Medias.size(); i++) {

            Medias.get(i).resetCache();
        }
        _playedCount = null;

    }

    public MediaBase GetMedia(String uri) {
        for (MediaBase m : Medias) {
            // Matches on the id field rather than GetUri, unlike the other lookups; returns the
            // first match.
            if (m.id.equals(uri)) return m;
        }
        return null;
    }

    public interface OnChangedListener {
        void OnChanged();
    }

    public interface OnNewMediaFoundListener {
        void OnNewMediaFound(MediaBase media);
    }

    public interface OnRefreshedListener {
        void OnRefreshed(PlaylistBase playlist);
    }

    public interface OnRefreshingListener {
        void OnRefreshing();
    }

    public enum PlaylistType {NORMAL, SYSTEM}
}
