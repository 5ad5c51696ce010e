/*
 * Shows the media of one `PlaylistBase` as rows with a numbered title, thumbnail, playback
 * progress, date, size, video flag and download/stream state. It highlights the playlist's current
 * media and the one the `Player` is playing. Row buttons route as follows: play goes to the
 * registered `OnPlayClickListener`, pause calls `Player.Pause`, the action button opens the
 * context menu, and the thumbnail opens a media-info screen. The play-later button adds the media
 * to the play-later list, optionally queueing a download. A `ViewHolder` is built once per
 * inflated row. Listeners that don't depend on the media are set there and read `holder.position`
 * at click time, while listeners capturing the media are replaced on every bind.
 */
package com.lanmerix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Thumbnail;
import com.lanmerix.utils.Utils;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlaylistBase;
import lib.ui.Animator;
import rx.functions.Action1;

public class PlaylistMediasAdapter extends ArrayAdapter<MediaBase>
{
    /**
     * Cast to Activity for inflation and for opening the context menu, so it must be an Activity.
     */
    Context _context;
    PlaylistBase _playlist;
    /**
     * Optional; while null, play taps do nothing.
     */
    OnPlayClickListener _onPlayClickListener;

    public interface OnPlayClickListener
    {
        void onPlayClick(View view, MediaBase media);
    }

    public void setOnPlayClickListener(OnPlayClickListener listener)
    {
        _onPlayClickListener = listener;
    }

    protected void notifyOnPlayClickListener(View view, MediaBase media)
    {
        if(_onPlayClickListener == null)
            return;

        _onPlayClickListener.onPlayClick(view, media);
    }

    public PlaylistMediasAdapter(Context context, int resource, PlaylistBase playlist)
    {
        // The adapter is backed by the playlist's own `Medias` list, so `getCount` and
        // `Medias.get(position)` stay in step.
        super(context, resource, playlist.Medias);

        _context = context;
        _playlist = playlist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if(rowView == null)
        {
            rowView = ((Activity)_context).getLayoutInflater().inflate(R.layout.item_playlist_media, parent, false);
            initViewHolder(position, rowView);
        }

        final ViewHolder holder = (ViewHolder)rowView.getTag();
        // Any task still attached to a recycled holder is cancelled before the row is bound to
        // another media.
        if(holder.task != null)
            holder.task.cancel(true);

        // Must be updated before any click happens, since the play listener set in
        // `initViewHolder` looks up the media by this field.
        holder.position = position;
        final MediaBase media =_playlist.Medias.get(position);
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _context.startActivity(Utils.createMediaInfoIntent(_context, media));
            }
        });
        holder.playLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A media already in play-later only gets a toast; nothing is added twice.
                if(PlayLater.isInPlayLater(media.id))
                {
                    Utils.toast(v, "already in play-later");
                }
                else
                {
                    Animator.flip(_context, holder.playLater);

                    // The download is queued before storing, honouring the wifi-only setting.
                    if(Settings.downloadPlayLater())
                        Downloader.Queue(media.id, Settings.downloadOnlyOnWifi());

                    Storage.AddPlayLater(media);

                    // When the player is currently on the play-later list, the in-memory playlist
                    // is updated too, and its UI is refreshed only if `AddMedia` reports a change.
                    if(Player.GetCurrentPlaylist() instanceof PlayLater)
                    {
                        if(Player.GetCurrentPlaylist().AddMedia(media))
                            App.RefreshCurrentPlaylistUI();
                    }

                    // Refreshing the cache before redrawing lets this row's paperclip icon switch
                    // to the added state.
                    PlayLater.refreshCache();
                    notifyDataSetChanged();

                    if(Settings.downloadPlayLater() && Settings.downloadOnlyOnWifi() && !Utils.isWifiOn())
                        Utils.toast(v, "downloading will begin when on WIFI");
                    else
                        Utils.toast(holder.rowView, "added to play-later");
                }
            }
        });
        holder.playLater.setImageResource(PlayLater.isInPlayLater(media.id) ? R.drawable.ic_paperclip_added : R.drawable.ic_paperclip_add);

        // Highlights the playlist's current media; every other row gets a translucent white
        // background.
        if(_playlist.GetMediaIndex() == position)
            holder.rowView.setBackgroundColor(_context.getResources().getColor(R.color.currentMediaBackground));
        else
            holder.rowView.setBackgroundColor(0xccffffff);

        // Numbering is one-based, so position 0 shows as "1. title".
        holder.title.setText((position+1) + ". " + media.title);
        holder.title.setBackgroundColor(0xccffffff);
        if(media.Played)
            holder.title.setTextColor(Color.BLACK);
        else
            holder.title.setTextColor(_context.getResources().getColor(R.color.primaryColor));

        if(media.duration > 0)
        {
            // Multiplying by 1.0 keeps the division fractional, e.g. `Position` 30 of `duration`
            // 120 gives 25.
            holder.progress.setProgress((int) ((1.0 * media.Position / media.duration) * 100.0));
            holder.chrono.setText(lib.player.Utils.FormatProgress(media.Position, media.duration));
        }
        else
        {
            // Without a known duration, the bar is simply full or empty by the `Played` flag.
            holder.progress.setProgress((media.Played ? 100 : 0));
            holder.chrono.setText("");
        }

        if(media.date == null)
            holder.date.setText("");
        else
            holder.date.setText(Utils.dateToString(media.date));

        if(media.size > 0)
            holder.size.setText(Utils.FormatFileSize(media.size));
        else
            holder.size.setText("");

        // Matches case-insensitively, e.g. "video/mp4"; a null type hides the icon, and
        // `INVISIBLE` keeps its space in the layout.
        holder.video.setVisibility(media.type != null && media.type.toLowerCase().contains("video") ? View.VISIBLE : View.INVISIBLE);

        // Checked in order: a queued download wins over downloaded, which wins over stream;
        // anything else shows "file".
        String stream = media.IsDownloading() ? "dl queued..." : (media.IsDownloaded() ? "downloaded" : (media.IsStream() ? "stream" : "file"));
        holder.stream.setText(stream);

        // Resets to the default icon first so a recycled row does not keep the previous media's
        // image.
        holder.thumbnail.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_item));
        if(media.thumbnail != null && media.thumbnail.trim().equals("")) media.thumbnail = null;
        Thumbnail.Picasso(media.thumbnail, R.drawable.ic_item, holder.thumbnail);

        //now playing ?
        boolean isPlaying = Player.IsPlaying() && Player.IsPlaying(media.id);
        // The playing row swaps title colors, hides the progress bar and replaces the chrono text
        // set above.
        if(isPlaying)
        {
            holder.title.setBackgroundColor(App.Resources().getColor(R.color.primaryColor));
            holder.title.setTextColor(_context.getResources().getColor(R.color.titleColor));
            holder.progress.setVisibility(View.INVISIBLE);
            // The play/pause swap is deferred until the play button's animation completes.
            Animator.doOnAnimateComplete(holder.play, new Action1()
            {
                public void call(Object o)
                {
                    holder.play.setVisibility(View.INVISIBLE);
                    holder.pause.setVisibility(View.VISIBLE);
                }
            });
            holder.chrono.setText("(now playing)");
        }
        else
        {
            holder.progress.setVisibility(View.VISIBLE);
            Animator.doOnAnimateComplete(holder.play, new Action1()
            {
                public void call(Object o)
                {
                    holder.play.setVisibility(View.VISIBLE);
                    holder.pause.setVisibility(View.INVISIBLE);
                }
            });
        }

        return rowView;
    }

    /**
     * Runs once per inflated row, wiring the listeners that don't depend on which media the row
     * shows.
     */
    private void initViewHolder(int position, View rowView)
    {
        final ViewHolder holder = new ViewHolder();

        holder.rowView = rowView;
        holder.title = rowView.findViewById(R.id.text_title);
        holder.thumbnail = rowView.findViewById(R.id.thumbnail);
        holder.position = position;
        holder.action = rowView.findViewById(R.id.button_action);
        holder.action.setOnClickListener(new OnClickLister_ActionButton());
        // Keeps the button from taking focus away from the list row's item clicks.
        holder.action.setFocusable(false);
        holder.playLater = rowView.findViewById(R.id.button_play_later);
        holder.pause = rowView.findViewById(R.id.button_pause);
        holder.pause.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Player.Pause();
            }
        });
        holder.play = rowView.findViewById(R.id.button_play);
        holder.play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads `holder.position` at click time, so a recycled row reports the media it
                // currently shows.
                notifyOnPlayClickListener(holder.rowView, _playlist.Medias.get(holder.position));
            }
        });
        holder.progress = rowView.findViewById(R.id.progress);
        holder.chrono = rowView.findViewById(R.id.text_chrono);
        holder.size = rowView.findViewById(R.id.text_size);
        holder.stream = rowView.findViewById(R.id.text_stream);
        holder.video = rowView.findViewById(R.id.image_video);
        holder.date = rowView.findViewById(R.id.text_date);

        rowView.setTag(holder);
    }

    public class ViewHolder
    {
        TextView title;
        ImageView thumbnail;
        TextView chrono;
        TextView size;
        TextView stream;
        ImageView video;
        TextView date;
        ProgressBar progress;
        ImageButton playLater;
        ImageButton action;
        ImageButton pause;
        ImageButton play;
        View rowView;

        public int position;

        AsyncTask<String, Void, Bitmap> task;
    }

    /**
     * Opens the Activity's context menu for the tapped button.
     */
    class OnClickLister_ActionButton implements  View.OnClickListener
    {
        public void onClick(View v)
        {
            ((Activity)_context).openContextMenu(v);
        }
    }

}
