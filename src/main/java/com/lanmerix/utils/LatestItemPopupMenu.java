/*
 * Builds the popup menu for an item in the latest-items list and handles its two actions:
 * downloading or deleting the download, and sharing. A deletion is emitted on onItemChanged.
 */
package com.lanmerix.utils;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.lanmerix.R;

import lib.player.MediaBase;

public class LatestItemPopupMenu extends PopupMenuBuilder<MediaBase>
{
	
	public LatestItemPopupMenu(Fragment fragment) {
		super(fragment);
 	}
	
	public void onCreateContextMenu(final View view, final MediaBase object)
	{
		super.onCreateContextMenu(view, object);
		
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.latest_item_context, popup.getMenu());
		popup.show();
		
		// Every entry routes through one listener to onContextItemSelected, together with the
		// media item.
		MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) {
				onContextItemSelected(item, object);
				return true;
			}
		};
		
		for (int i = 0, count = popup.getMenu().size(); i < count; i++)
		{
			popup.getMenu().getItem(i).setOnMenuItemClickListener(menuItemListener);
			
			// the second item is the download entry
			if (i == 1)
				if (object.IsDownloaded())
					popup.getMenu().getItem(i).setTitle("delete download");
		}
	}

	public boolean onContextItemSelected(MenuItem item, MediaBase object) 
	{
		try
		{
			switch(item.getItemId()) 
			{
				case R.id.action_download:
					// If the item is already queued, only a message is shown. If it is downloaded,
					// the file is deleted, the change is emitted and the method returns true.
					// Otherwise the URI is queued under the Wi-Fi-only setting, and the toast
					// either says it waits for Wi-Fi or names the item.
					if (Downloader.IsDownloading(object.GetUri()))
					{
						Utils.toast(getActivity(), "Already in download queue.");
					}
					else if (object.IsDownloaded())
					{
						object.resetCache();
						Downloader.Delete(object.GetUri());
						Utils.toast(getActivity(), "File deleted.");
						onItemChanged.onNext(object);
						return true;
					}
					else
					{
						Downloader.Queue(object.GetUri(), Settings.downloadOnlyOnWifi());
						if (Settings.downloadOnlyOnWifi() && !Utils.isWifiOn())
							Utils.toast(getActivity(), "download will begin when on WIFI, you can change this is settings");
						else
							Utils.toast(getActivity(), String.format("added: %s to download queue.", object.title));

					}
					return false;
					
				case R.id.action_share:
					getActivity().startActivity(Utils.createShareIntent(object));
					return false;
					
				default:
					return false;
			}
		}
		catch (Exception e)
		{
			// Errors are shown as a toast of their message, and the method returns false.
			Utils.toast(getActivity(), e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
}
