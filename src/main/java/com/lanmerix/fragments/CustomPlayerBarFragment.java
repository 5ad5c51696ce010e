/*
 * Extends the library player bar. Tapping the bar opens CustomPlayerActivity when media is
 * playing, and the star button toggles the current media in the Storage favorites, keyed by its
 * URI, switching the icon to match.
 */
package com.lanmerix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lanmerix.R;
import com.lanmerix.activities.CustomPlayerActivity;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.fragments.PlayerBarFragment;

public class CustomPlayerBarFragment extends PlayerBarFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap while Player has no current media does nothing.
        _rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Player.GetCurrentMedia() != null) {
                    Intent intent = new Intent(getActivity(), CustomPlayerActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onStarClicked(View view) {
        MediaBase media = Player.GetCurrentMedia();
        if(media != null) {

            ImageButton ib = (ImageButton) view;
            // Favorites are checked and removed by URI but added with the whole media object; the
            // icon is switched here directly, not through onUpdateStar.
            if (Storage.IsFavorite(media.GetUri())) {
                Storage.RemoveFavorite(media.GetUri());
                Utils.toast(getActivity(), "removed from favorites");
                ib.setImageResource(R.drawable.ic_star_off);
            } else {
                Storage.AddFavorite(media);
                Utils.toast(getActivity(), "added to favorites");
                ib.setImageResource(R.drawable.ic_star);
            }
        }
    }

    @Override
    protected void onUpdateStar(ImageButton button){
        // Uses the inherited _media field, whereas onStarClicked asks Player for the current
        // media; a filled star means the URI is a favorite.
        if (Storage.IsFavorite(_media.GetUri())) {
            button.setImageResource(R.drawable.ic_star);
        } else {
            button.setImageResource(R.drawable.ic_star_off);
        }
    }
}
