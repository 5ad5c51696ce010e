/*
 * Builds the popup menu for an item in the current playlist and carries out the chosen action:
 * play as video, mark played or unplayed, download or delete the download, remove, or share.
 * Changes to the item are emitted on onItemChanged and removals on onItemRemoved, so the owning
 * fragment can react.
 */
package com.lanmerix.utils;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.lanmerix.R;

import lib.player.MediaBase;
import lib.player.PlayerService;

public class CurrentPlaylistItemPopupMenu extends PopupMenuBuilder<MediaBase>
{
	public CurrentPlaylistItemPopupMenu(Fragment fragment) {
		super(fragment);
	}
	
	public void onCreateContextMenu(final View view, final MediaBase object)
	{
		super.onCreateContextMenu(view, object);

		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.playlist_media, popup.getMenu());
		
		// One listener serves every menu entry and hands the clicked entry, together with the
		// media item, to onContextItemSelected.
		MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) {
				onContextItemSelected(item, object);
				return true;
			}
		};
		
		for (int i = 0, count = popup.getMenu().size(); i < count; i++)
		{
			MenuItem item = popup.getMenu().getItem(i);
			
			item.setOnMenuItemClickListener(menuItemListener);
			
			// The download entry is found by its title text, so it only matches while the menu
			// resource keeps exactly that title.
			if (item.getTitle().equals("download"))
				if (object.IsDownloaded())
					item.setTitle("delete download");

			// the first item plays the video, so it is only shown for videos
			if (i == 0)
			{
				if (object.IsVideo())
					item.setVisible(true);
				else
					item.setVisible(false);

			}
		}
		
		popup.show();
	}
	
	public boolean onContextItemSelected(MenuItem item, MediaBase object) 
	{
		try
		{
			switch(item.getItemId()) 
			{
				case R.id.action_play_video:
					PlayerService.PlayVideo(object);
					return true;
	
				case R.id.action_playlist_set_played:
				{
					object.Played = true;
					// A played item gets a position equal to its duration, and the unplayed case
					// below resets it to 0; in both cases resetCache runs before the change is
					// emitted.
					object.Position = object.duration;
					object.resetCache();
					onItemChanged.onNext(object);
					return true;
				}
				case R.id.action_playlist_set_unplayed:
					object.Played = false;
					object.Position = 0;
					object.resetCache();
					onItemChanged.onNext(object);
					return true;
					
				case R.id.action_download:
					// One entry covers three cases. If the item is already queued, only a message
					// is shown. If it is downloaded, the file is deleted and the method returns
					// true. Otherwise the URI is queued under the Wi-Fi-only setting, and the
					// message says whether the download waits for Wi-Fi.
					if (Downloader.IsDownloading(object.GetUri()))
					{
						Utils.toast(getActivity(), "already in download queue.");
					}
					else if (object.IsDownloaded())
					{
						object.resetCache();
						Downloader.Delete(object.GetUri());
						Utils.toast(getActivity(), "file deleted.");
						onItemChanged.onNext(object);
						return true;
					}
					else
					{
						Downloader.Queue(object.GetUri(), Settings.downloadOnlyOnWifi());
						if (Settings.downloadOnlyOnWifi() && !Utils.isWifiOn())
							Utils.toast(getActivity(), "download will begin when on WIFI, you can change this is settings");
						else
							Utils.toast(getActivity(), "download queued");
					}
					
					return false;
					
				case R.id.action_remove:
					onItemRemoved.onNext(object);
					return true;
					
				case R.id.action_share:
					getActivity().startActivity(Utils.createShareIntent(object));
					return true;
					
					
				default:
					return false;
			}
		}
		catch (Exception e)
		{
			// Any failure in an action is shown as a toast of its message, and the method returns
			// false.
			Utils.toast(getActivity(), e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
}
