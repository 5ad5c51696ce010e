/*
 * Search results shown in a RecyclerView, one row per entry of a shared item list whose entries
 * must be MediaBase instances. Binding fills a row from its item: title with optional keyword
 * highlighting, thumbnail, video marker, date, description, play/pause state, play-later icon and
 * playlist button. Each holder wires its click handlers once in its constructor and looks up the
 * item by getPosition() when clicked, so recycled rows need no re-registration. The action button
 * only publishes the row position on onCreateItemPopupMenu, leaving the menu to whoever
 * subscribes.
 */
package com.lanmerix.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import lib.player.Item;
import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;
import lib.ui.Animator;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.viewHolder>
{
    /**
     * Held by reference, so outside changes show up after the next notify; every entry is cast to
     * MediaBase on bind and on playlist click.
     */
    final List<? extends Item> _items;
    /**
     * When non-null, highlighted in each bound title; a new value only appears on rows bound after
     * it is set.
     */
    public String keyword;
    /**
     * Emits the adapter position of the row whose action button was tapped; a PublishSubject
     * delivers only to subscribers present at emission time.
     */
    public PublishSubject<Integer> onCreateItemPopupMenu = PublishSubject.create();

    public SearchAdapter(List<? extends Item> items)
    {
        _items = items;
    }

    @Override public viewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new viewHolder(itemView);
    }

    @Override public void onBindViewHolder(final viewHolder holder, int position)
    {
        final MediaBase base = (MediaBase) _items.get(position);

        // Replaced on every bind so the listener captures the item currently shown in this
        // recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.getContext().startActivity(Utils.createMediaInfoIntent(holder.itemView.getContext(), base));
            }
        });

        holder.title.setText(base.title);
        if(keyword != null)
            Utils.highlightKeyword(holder.title, keyword);

        // Picasso rejects an empty path, while null just shows the placeholder, so "" is turned
        // into null on the shared item itself.
        if("".equals(base.thumbnail))
            base.thumbnail = null;

        // Cancels a pending load started for this holder's previous item, so a late image cannot
        // land in the recycled view.
        Picasso.with(holder.itemView.getContext()).cancelRequest(holder.thumbnail);
        Picasso.with(holder.itemView.getContext()).load(base.thumbnail)
                .fit()
                .placeholder(R.drawable.ic_item)
                .into(holder.thumbnail);

        // INVISIBLE rather than GONE keeps the row layout the same width whether or not the item
        // is a video.
        holder.imageType.setVisibility(base.type != null && base.type.contains("video") ? View.VISIBLE : View.INVISIBLE);
        holder.date.setText(Utils.dateToString(base.date));
        holder.description.setText(base.description);

        // Exactly one of play and pause is visible, chosen by whether the player reports this
        // item's id as playing.
        if(Player.IsPlaying(base.id))
        {
            holder.buttonPlay.setVisibility(View.INVISIBLE);
            holder.buttonPause.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.buttonPlay.setVisibility(View.VISIBLE);
            holder.buttonPause.setVisibility(View.INVISIBLE);
        }

        holder.buttonPlayLater.setImageResource(PlayLater.isInPlayLater(base.id) ? R.drawable.ic_paperclip_added : R.drawable.ic_paperclip_add);

        // The playlist button only shows for items that carry a playlist url, which its click
        // handler passes on.
        holder.buttonPlaylist.setVisibility(base.playlist != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public int getItemCount()
    {
        return _items.size();
    }

    /**
     * Listeners set here resolve the item at click time rather than bind time, so they stay
     * correct as the holder is rebound.
     */
    public final class viewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView thumbnail, imageType;
        TextView description;
        TextView date, duration;
        ImageButton buttonAction, buttonPlaylist, buttonPlay, buttonPause, buttonPlayLater;

        public viewHolder(final View itemView)
        {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.buttonPlaylist = (ImageButton) itemView.findViewById(R.id.button_playlist);
            this.buttonPlayLater = (ImageButton) itemView.findViewById(R.id.button_play_later);
            this.buttonPause = (ImageButton) itemView.findViewById(R.id.button_pause);
            this.buttonPlay = (ImageButton) itemView.findViewById(R.id.button_play);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            this.buttonAction = (ImageButton) itemView.findViewById(R.id.button_action);
            this.imageType = (ImageView) itemView.findViewById(R.id.image_type);
            this.duration = (TextView) itemView.findViewById(R.id.text_duration);
            this.date = (TextView) itemView.findViewById(R.id.text_date);
            this.description = (TextView) itemView.findViewById(R.id.text_description);

            buttonPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    MediaBase base = (MediaBase) _items.get(getPosition());
                    Intent intent = new Intent(itemView.getContext(), PlaylistInfoFullActivity.class);
                    intent.putExtra("url", base.playlist);
                    itemView.getContext().startActivity(intent);
                }
            });
            buttonPlayLater.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Item item = _items.get(getPosition());

                    // An item already in play-later gets only a toast; nothing is stored, queued
                    // or animated.
                    if(PlayLater.isInPlayLater(item.id))
                        Utils.toast(v, "already in play-later");
                    else
                    {
                        // After the flip animation the whole list is refreshed so this row's icon
                        // switches to the added state.
                        Animator.flip(v.getContext(), v, new Action1() {
                            @Override public void call(Object o) {
                                notifyDataSetChanged();
                            }
                        });

                        if (Settings.downloadPlayLater())
                            Downloader.Queue(item.id, Settings.downloadOnlyOnWifi());

                        // Stored first; if play-later is the playlist currently playing, the item
                        // is also appended to it, and its UI refreshes only when AddMedia reports
                        // a change.
                        Storage.AddPlayLater(new Media(item));
                        if (Player.GetCurrentPlaylist() instanceof PlayLater) {
                            if (Player.GetCurrentPlaylist().AddMedia(new Media(item)))
                                App.RefreshCurrentPlaylistUI();
                        }
                        // Refreshed after storing so later isInPlayLater checks see the new entry.
                        PlayLater.refreshCache();

                        // Example: downloads on, wifi-only on and wifi off gives the waiting
                        // message; any other combination gives the plain confirmation.
                        if (Settings.downloadPlayLater() && Settings.downloadOnlyOnWifi() && !Utils.isWifiOn())
                            Utils.toast(v, "downloading will begin when on WIFI");
                        else
                            Utils.toast(v, "added to play-later");
                    }
                }
            });
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    Item item = _items.get(getPosition());

                    // Buttons are swapped at once, before PlaySingle, so the row shows pause
                    // without waiting for the player.
                    buttonPlay.setVisibility(View.INVISIBLE);
                    buttonPause.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.button_play);
                    Animator.flip(v.getContext(), buttonPause);

                    PlayerService.PlaySingle(new Media(item));
                }
            });
            buttonPause.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    // Pauses whatever the player is playing, not only this row's item, then
                    // restores the play button.
                    Player.Pause();
                    buttonPlay.setVisibility(View.VISIBLE);
                    buttonPause.setVisibility(View.INVISIBLE);
                }
            });
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Only the position is sent; subscribers must look the item up in their own
                    // list.
                    onCreateItemPopupMenu.onNext(getPosition());
                }
            });
        }
    }
}
