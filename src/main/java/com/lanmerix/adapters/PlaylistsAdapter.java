/*
 * Shows playlists as rows with a marquee title, a media count and an action button that opens the
 * context menu, showing an RSS icon for feeds. Each row has either a Picasso thumbnail or, when
 * there is none, a position-based background color with the title's first letter. The holder
 * caches only the thumbnail and letter views; the other views are looked up on every bind.
 */
package com.lanmerix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.objects.Playlist;

import java.util.List;

import lib.player.PlaylistBase;

public class PlaylistsAdapter extends ArrayAdapter<Playlist>
{
    final Context _context;
    final List<Playlist> _playlists;

    public PlaylistsAdapter(Context context, int resource, List<Playlist> objects)
    {
        super(context, resource, objects);

        _context = context;
        _playlists = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if(rowView == null)
        {
            rowView = ((Activity)_context).getLayoutInflater().inflate(R.layout.item_playlist, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.rowView = rowView;
            holder.thumbnail = rowView.findViewById(R.id.thumbnail);
            holder.position = position;
            holder.alpha = rowView.findViewById(R.id.text_alpha);

            rowView.setTag(holder);
        }

        PlaylistBase playlistBase = _playlists.get(position);

        ViewHolder holder = (ViewHolder)rowView.getTag();
        holder.position = position;

        // Looked up on every bind, as the holder does not cache it.
        TextView name = rowView.findViewById(R.id.name);
        name.setText(playlistBase.title);
        name.setSelected(true);

        TextView total = rowView.findViewById(R.id.text_total);
        // The empty-string prefix makes this text; `setText(int)` would treat the count as a
        // string resource id.
        total.setText("" + playlistBase.mediaCount);

        TextView unplayed = rowView.findViewById(R.id.text_unplayed);
        // The unplayed counter is always hidden here.
        unplayed.setVisibility(View.GONE);

        ImageButton actionButton = rowView.findViewById(R.id.button_action);
        // A focusable button would stop the row from receiving list item clicks.
        actionButton.setFocusable(false);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((Activity)_context).openContextMenu(v);
            }
        });

        // Hidden by default and shown only in the no-thumbnail branch when the title is non-empty.
        holder.alpha.setVisibility(View.INVISIBLE);
        if(playlistBase.IsFeed())
        {
            actionButton.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_rss));
        }
        else
        {
            actionButton.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_dots_vertical_black_24dp));
        }

        // Stops a pending load for this recycled `ImageView` before deciding what it shows.
        com.squareup.picasso.Picasso.with(_context).cancelRequest(holder.thumbnail);
        if(playlistBase.thumbnail == null)
        {
            int colors[] = _context.getResources().getIntArray(R.array.colors);
            // Same wrap as the feed list, e.g. 5 colors and position 6 give `colors[1]`.
            rowView.setBackgroundColor(colors[position%colors.length]);
            // Clears any image left from the row's previous use.
            holder.thumbnail.setImageDrawable(null);

            if(playlistBase.title != null && !playlistBase.title.equals(""))
            {
                holder.alpha.setVisibility(View.VISIBLE);
                // Shows the upper-cased first character, e.g. "rock" becomes "R".
                holder.alpha.setText(playlistBase.title.substring(0, 1).toUpperCase());
            }
        }
        else
        {
            // A recycled row drops the color it may have had without a thumbnail.
            rowView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            com.squareup.picasso.Picasso.with(_context).load(playlistBase.thumbnail).fit().into(holder.thumbnail);
        }

        return rowView;
    }

    class ViewHolder
    {
        ImageView thumbnail;
        TextView alpha;
        int position;
        View rowView;
    }
}
