/*
 * A ListView adapter that inflates a fresh row for each MediaBase on every getView call and wires
 * the title-and-thumbnail row with optional play-later, play, pause and checkbox views, each only
 * if the layout has it. Checked rows are kept as positions in the public Selections list, which
 * survives re-inflation and is read back to restore checkbox state. A missing thumbnail falls back
 * to the cached playlist's thumbnail. The play/pause visibility for the playing item is applied
 * only once pending animations on the pause button finish.
 */
package com.lanmerix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.PlaylistBase;
import lib.ui.Animator;

import rx.functions.Action1;

public class SimpleMediaAdapter extends ArrayAdapter<MediaBase>
{
    final Context _context;
    List<MediaBase> _medias;
    int _resource;
    /**
     * Positions of checked rows; callers read it to act on the selection, and getView reads it to
     * restore checkbox state.
     */
    public List<Integer> Selections = new ArrayList<Integer>();

    public SimpleMediaAdapter(Context context, int resource, List<MediaBase> objects)
    {
        super(context, resource, objects);
        _context = context;
        _medias = objects;
        _resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final MediaBase media = _medias.get(position);
        // convertView is not reused, so every call starts from the layout's default visibilities
        // and listeners.
        final View row = inflater.inflate(_resource, parent, false);

        final TextView title = (TextView) row.findViewById(R.id.text_title);
        final ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
        final ImageButton playLater = (ImageButton) row.findViewById(R.id.button_play_later);
        final ImageButton play = (ImageButton) row.findViewById(R.id.button_play);
        final ImageButton pause = (ImageButton) row.findViewById(R.id.button_pause);

        // The callback redraws the list so the play-later icon reflects the new state.
        if(playLater != null)
            Utils.setPlayLaterOnClick(playLater, media, new Action1() {
                @Override public void call(Object o) {
                    notifyDataSetChanged();
                }
            });

        if(play != null)
            play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(Player.IsPlaying())
                    {
                        MediaBase current = Player.GetCurrentMedia();
                        int pos = _medias.indexOf(current);
                    }
                    play.setVisibility(View.INVISIBLE);
                    pause.setVisibility(View.VISIBLE);
                    Animator.flip(v.getContext(), pause);

                    // Position is cleared to 0 on the shared media object before it is handed to
                    // PlaySingle.
                    media.Position = 0;
                    PlayerService.PlaySingle(media);
                }
            });

        if(pause != null)
            pause.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Player.Pause();
                    play.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                }
            });

        final CheckBox check = (CheckBox) row.findViewById(R.id.check);
        if(check != null)
            check.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the position from the tag set at bind time; this local shadows the
                    // getView parameter.
                    int position = (Integer) check.getTag();

                    if (!check.isChecked()) {
                        //remove index from selections
                        for (int i = 0; i < Selections.size(); i++) {
                            // Integer compared to int unboxes, so this is a value comparison; e.g.
                            // tag 3 matches a stored 3.
                            if (Selections.get(i) == position) {
                                // The int index overload is used, removing the element at slot i,
                                // then returning after the first match.
                                Selections.remove(i);
                                return;
                            }
                        }
                    } else {
                        Selections.add(position);
                    }
                }
            });

        title.setText(media.title);

        if(check != null) {
            check.setTag(position);
            // The row is freshly inflated, so checked state must be restored from Selections each
            // time.
            check.setChecked(Selections.indexOf(position) >= 0);
        }

        // Written back into the media object, so later getView calls skip the cache lookup for
        // this item.
        if(media.thumbnail == null && media.playlist != null)
        {
            PlaylistBase playlist = Cache.GetPlaylistSlim(media.playlist);
            if(playlist != null)
                media.thumbnail = playlist.thumbnail;
        }
        if(media.thumbnail != null)
            thumbnail.setTag(media.thumbnail);
        // A null thumbnail leaves the placeholder in place.
        Picasso.with(_context).load(media.thumbnail)
                .fit()
                .placeholder(R.drawable.ic_item)
                .into(thumbnail);

        // If playing and this row is the current media, pause is shown; if playing something else,
        // the layout defaults stay; if not playing, play is shown.
        if(pause != null)
            if(Player.IsPlaying())
            {
                String currentMedia = Player.GetCurrentMedia().id;
                if(media.id.equals(currentMedia))
                {
                    Animator.doOnAnimateComplete(pause, new Action1() {
                        @Override
                        public void call(Object o) {
                        {
                            pause.setVisibility(View.VISIBLE);
                            play.setVisibility(View.INVISIBLE);
                        }
                    }
                    });
                }
            }
            else Animator.doOnAnimateComplete(pause, new Action1() {
                @Override
                public void call(Object o) {
                {
                    pause.setVisibility(View.INVISIBLE);
                    play.setVisibility(View.VISIBLE);
                }
            }});

        row.setBackgroundColor(row.getDrawingCacheBackgroundColor());
        return row;
    }
}
