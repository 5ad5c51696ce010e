/*
 * Keeps in-memory copies of playlist data, loaded from Storage on first use; the playlist names
 * are read from Storage afresh on each call. Later lookups, additions and removals all work on
 * the same shared list, until Clear drops it and the next access reloads it from Storage.
 */
package com.lanmerix.utils;

import com.lanmerix.objects.Playlist;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lib.player.PlaylistBase;

public class Cache 
{
	/**
	 * Held weakly, so the garbage collector may reclaim the list; the next access then reloads
	 * it. The reference object itself stays set until Clear.
	 */
	static WeakReference<List<Playlist>> _allPlaylists;
	static HashMap<String, String> _playlistNames;
	
	public static HashMap<String, String> GetPlaylistNames()
	{
		_playlistNames = new HashMap<String, String>(Utils.getAllPlaylistNames());
		
		return _playlistNames;
	}
	
	public static synchronized List<Playlist> GetAllPlaylistsSlim() 
	{		
		List<Playlist> list = _allPlaylists == null ? null : _allPlaylists.get();
		if (list == null)
			_allPlaylists = new WeakReference<List<Playlist>>(list = Storage.GetAllPlaylistsSlim());
		
		return list;
	}
	
	public static boolean AddPlaylist(Playlist playlist)
	{
		boolean result = true;
		for (PlaylistBase itemPlaylist : Cache.GetAllPlaylistsSlim()) 
		{
			// A playlist whose id matches one already cached is not added, and the method returns
			// false; entries with a null id never count as duplicates.
			if (itemPlaylist.id != null && itemPlaylist.id.equals(playlist.id))
			{
				result = false;
				break;
			}
		}
		
		if (result)
			Cache.GetAllPlaylistsSlim().add(playlist);
		
		return result;
	}
	
	public static Playlist GetPlaylistSlim(String id)
	{
		List<Playlist> list = GetAllPlaylistsSlim();
		for (int i = 0; i < list.size(); i++) 
		{
			Playlist playlist = list.get(i);
			
			if (playlist.GetId().equals(id))
			{
				return playlist;
			}
		}
		return null;
	}
	
	public static boolean RemovePlaylistSlim(String id)
	{
		List<Playlist> list = GetAllPlaylistsSlim();
		for (int i = 0; i < list.size(); i++) 
		{
			Playlist playlist = list.get(i);

			if (playlist.GetId().equals(id))
			{
				list.remove(playlist);
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean IsFeedSubscribed(String id)
	{
		for (Playlist itemPlaylist : GetAllPlaylistsSlim()) 
		{
			if (itemPlaylist.id != null && itemPlaylist.id.equals(id))
				return true;
		}

		return false;
	}
	
	public static void Clear()
	{
		List<Playlist> list = _allPlaylists == null ? null : _allPlaylists.get();
		if (list != null)
			list.clear();

		_allPlaylists = null;
	}
}
