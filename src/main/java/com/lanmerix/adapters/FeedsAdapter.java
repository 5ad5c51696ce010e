/*
 * Shows a list of feed playlists as rows of `item_feed`. Each row has the title, a Picasso
 * thumbnail, a background color that cycles by position and a subscribe button whose icon follows
 * `Cache.IsFeedSubscribed`. Tapping the button offers to unsubscribe when `Storage` already holds
 * the feed, removing it from both `Storage` and `Cache`. Otherwise it calls `subscribeFeed`, which
 * subscribes on a background thread behind a progress dialog and then redraws the list. Rows are
 * recycled through a `Holder` kept in each row's tag.
 */
package com.lanmerix.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Storage;

import java.util.List;

import lib.player.PlaylistBase;

public class FeedsAdapter extends ArrayAdapter<Playlist>
{
    /**
     * Used for inflation and resources, and cast to Activity for the toasts in `subscribeFeed`, so
     * it must be an Activity.
     */
    final Context _context;
    /**
     * The same list is given to `ArrayAdapter`, so `getView` reads the list whose size `getCount`
     * reports.
     */
    public List<Playlist> _playlists;

    public FeedsAdapter(Context context, int resource, List<Playlist> objects)
    {
        super(context, resource, objects);

        _context = context;
        _playlists = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // Only a freshly inflated row looks up its child views; a recycled `convertView` already
        // carries its `Holder` in the tag.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_feed, parent, false);

            Holder holder = new Holder();
            holder.view = rowView;
            holder.thumbnail = rowView.findViewById(R.id.thumbnail);
            holder.name = rowView.findViewById(R.id.name);
            holder.name.setSelected(true);
            holder.count = rowView.findViewById(R.id.text_count);
            holder.subscribe = rowView.findViewById(R.id.button_action);

            rowView.setTag(holder);
        }

        // Captured by the click listener, which is replaced on every bind, so a recycled row
        // always acts on the feed it now shows.
        final PlaylistBase feed = _playlists.get(position);

        Holder holder = (Holder)rowView.getTag();
        holder.position = position;

        try
        {
            // A focusable button inside a `ListView` row would stop the row itself from receiving
            // item clicks.
            holder.subscribe.setFocusable(false);
            holder.subscribe.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(Storage.PlaylistExists(feed.GetId()))
                    {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(_context);
                        dlgAlert.setMessage("Already subscribe to this feed, unsubscribe?");
                        dlgAlert.setPositiveButton("yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // After removal from `Storage` and `Cache`, `notifyDataSetChanged`
                                // rebinds the rows so the icon reads the new cache state.
                                Storage.RemovePlaylist(feed.GetId());
                                Cache.RemovePlaylistSlim(feed.GetId());
                                notifyDataSetChanged();
                                return;
                            }
                        });
                        dlgAlert.setNegativeButton("cancel", null);

                        dlgAlert.show();
                    }
                    else
                        subscribeFeed(feed);
                }
            });

            holder.name.setText(feed.title);

            int colors[] = _context.getResources().getIntArray(R.array.colors);
            // The color index wraps with the position, e.g. 5 colors and position 7 give
            // `colors[2]`.
            holder.view.setBackgroundColor(colors[position%colors.length]);

            boolean isSubscribed = Cache.IsFeedSubscribed(feed.id);
            holder.subscribe.setImageDrawable(isSubscribed ? _context.getResources().getDrawable(R.drawable.ic_rss) : _context.getResources().getDrawable(R.drawable.ic_add));

            // Drops any pending load aimed at this recycled `ImageView` so an earlier row's image
            // cannot land here.
            com.squareup.picasso.Picasso.with(_context).cancelRequest(holder.thumbnail);
            // Picasso rejects an empty or blank path but accepts null, so a whitespace-only URL is
            // cleared on the feed object itself.
            if(feed.thumbnail != null && feed.thumbnail.trim().equals("")) feed.thumbnail = null;
            com.squareup.picasso.Picasso.with(_context).load(feed.thumbnail).fit().into(holder.thumbnail);
        }
        catch(Exception err)
        {
            // A failure while binding is only printed, and the row is returned partly bound.
            err.printStackTrace();
        }

        return rowView;
    }

    /**
     * `onPreExecute` and `onPostExecute` run on the UI thread around the background subscribe.
     * Because errors are caught inside `doInBackground`, the dialog is dismissed and the list
     * redrawn whether or not the subscribe succeeded.
     */
    final void subscribeFeed(final PlaylistBase playlist)
    {
        new AsyncTask<Object, Object, Object>()
        {
            // Each task owns its own dialog, set before the background work starts.
            ProgressDialog _progressDialog;

            @Override
            protected void onPreExecute()
            {
                _progressDialog = ProgressDialog.show(_context, "Subscribing to feed...", "");
            }

            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                {
                    com.lanmerix.utils.Utils.subscribePlaylist(playlist.id);
                    com.lanmerix.utils.Utils.toast((Activity)_context, "Feed is now subscribed in playlists");
                }
                catch(Exception err)
                {
                    err.printStackTrace();
                    com.lanmerix.utils.Utils.toast((Activity)_context, err.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object object)
            {
                notifyDataSetChanged();
                _progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Caches a row's child views; `position` is rewritten on each bind.
     */
    public class Holder
    {
        public View view;
        ImageView thumbnail;
        TextView name;
        TextView count;
        ImageButton subscribe;

        int position;
    }

}
