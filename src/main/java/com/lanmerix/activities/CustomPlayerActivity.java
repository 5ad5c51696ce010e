/*
 * Adds a favorite toggle to the player screen. Favorites are keyed by the media URI in Storage,
 * and the star icon shows whether the current media is stored.
 */
package com.lanmerix.activities;

import android.view.MenuItem;

import com.lanmerix.R;
import com.lanmerix.utils.Storage;

import lib.player.Utils;
import lib.player.activities.PlayerActivity;

public class CustomPlayerActivity extends PlayerActivity {

	@Override
	protected void onUpdateStar(MenuItem item) {
		item.setIcon((getResources().getDrawable(Storage.IsFavorite(_media.GetUri()) ? R.drawable.ic_star : R.drawable.ic_star_off)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_favorite) {
			if (Storage.IsFavorite(_media.GetUri())) {
				Storage.RemoveFavorite(_media.GetUri());
				Utils.toast(this, "removed from favorites");
				// The star is updated directly on the first menu item. Afterwards the superclass
				// still handles the item.
				_menu.getItem(0).setIcon((getResources().getDrawable(R.drawable.ic_star_off)));

			} else {
				Storage.AddFavorite(_media);
				Utils.toast(this, "added to favorites");
				_menu.getItem(0).setIcon((getResources().getDrawable(R.drawable.ic_star)));
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
