/*
 * Keeps app data in two stores: private SharedPreferences files and a folder of playlist files
 * under external storage. The preference files hold tag subscriptions, an app-open counter, the
 * favorites and play-later playlists as JSON, playback history and which playlist is current.
 * Playlists are saved as JSON files named by their id or title after EncodeFileName, and they are
 * looked up, checked and removed under the same encoded name. The listing methods take file names
 * straight from the folder, so they already hold the encoded form. Every member is static and
 * opens its store on each call; only the two Async methods move work off the calling thread.
 */
package com.lanmerix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.objects.FavoritesPlaylist;
import com.lanmerix.objects.LatestPlaylist;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.Playlist;
import com.lanmerix.objects.SmartList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lib.player.MediaBase;

public class Storage {

	/**
	 * Builds the list from the values of every entry in the tags preference file. Because
	 * SaveTagSubscription stores each tag under its own name, the values are the tag names. The
	 * order is whatever order getAll's map iterates in.
	 */
	public static List<String> GetTagsSubscription() {
		List<String> list = new ArrayList<String>();
		
		String STORAGE_NAME = App.string(R.string.shared_pref_tags);
		Map<String, ?> items = App.Context().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).getAll();
	
		Iterator<?> iterator = items.entrySet().iterator();
	    while(iterator.hasNext()) {
	        Map.Entry mapEntry = (Map.Entry) iterator.next();
	        list.add(mapEntry.getValue().toString());
	    }
		
		return list;
	}
	/**
	 * Uses the tag as both key and value, so saving the same tag twice still leaves one entry.
	 */
	public static void SaveTagSubscription(String name) {
		String STORAGE_NAME = App.string(R.string.shared_pref_tags);
		SharedPreferences.Editor editor = App.Context().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(name, name);
		editor.commit();
	}
	public static void RemoveTagSubscription(String name) {
		String STORAGE_NAME = App.string(R.string.shared_pref_tags);
		SharedPreferences.Editor editor = App.Context().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(name);
		editor.commit();
	}
	/**
	 * Reads every stored tag for each check, so the cost grows with the number of subscriptions.
	 */
	public static boolean IsTagSubscribed(String name) {
		List<String> items = GetTagsSubscription();
		return items.contains(name);
	}
	
	/**
	 * The counter's key is the same string as its preference file name, and it reads 0 until the
	 * first increment.
	 */
	public static int GetAppOpenCount() {
		String NAME = App.string(R.string.shared_pref_app_open_count);
		Context ctx = App.Context();
		SharedPreferences preferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int count = preferences.getInt(NAME, 0);
		return count;
	}
	/**
	 * Reads the counter, adds one and commits on an AsyncTask background thread, so the caller
	 * returns before the new value is stored. For example, a stored 4 becomes 5, and
	 * GetAppOpenCount may still see 4 until the task finishes.
	 */
	public static void IncrementAppOpenCountAsync() {
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... arg0) {
				String NAME = App.string(R.string.shared_pref_app_open_count);
				Context ctx = App.Context();
				SharedPreferences preferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
				
				int count = preferences.getInt(NAME, 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(NAME, ++count);
				editor.commit();
				
				return null;
			}
		}.execute();
	}
	
	// queue section
	public static void AddPlayLater(MediaBase item) {
		Playlist list = Storage.GetPlayLater();
		list.AddMedia(item);
		list.Save();
	}
	public static void RemovePlayLater(String uri) {
		Playlist list = Storage.GetPlayLater();
		list.RemoveMedia(uri);
		list.Save();
	}
	
	/**
	 * The stored favorites are wiped first and FavoritesPlaylist.clearCache() is called after, so
	 * both steps complete before the next GetFavoritesPlaylist.
	 */
	public static void ClearFavorites() {
		RemoveSharedPreferences(App.Context().getString(R.string.shared_pref_favorites));
		FavoritesPlaylist.clearCache();
	}
	public static void ClearPlayLater() {
		RemoveSharedPreferences(App.Context().getString(R.string.shared_pref_play_later_playlist));
		PlayLater.clearCache();
	}
	/**
	 * Clears every key in the named preference file, not just one entry.
	 */
	public static void RemoveSharedPreferences(String name) {
		SharedPreferences.Editor editor = App.Context().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
	// favorites section goes here
	public static void AddFavorite(MediaBase item) {
		FavoritesPlaylist list = GetFavoritesPlaylist();
		list.AddMedia(item);
		list.Save();
	}
	public static boolean IsFavorite(String uri) {
		return GetFavoritesPlaylist().MediaExists(uri);
	}
	public static void RemoveFavorite(String uri) {
		FavoritesPlaylist list = GetFavoritesPlaylist();
		list.RemoveMedia(uri);
		list.Save();
	}
	/**
	 * The JSON sits under a key equal to the preference file's name. When nothing is stored yet,
	 * an empty FavoritesPlaylist comes back instead of null.
	 */
	public static FavoritesPlaylist GetFavoritesPlaylist() {
		String name = App.Resources().getString(R.string.shared_pref_favorites);
		SharedPreferences sp = App.Context().getSharedPreferences(name, Context.MODE_PRIVATE);
		
		String json = sp.getString(name, null);
		
		FavoritesPlaylist list = null;
		if (json != null)
			list = new FavoritesPlaylist(json);
		else
			list = new FavoritesPlaylist();
		return list;
	}
	
	// history section
	public static void AddHistory(MediaBase item) {
		Editor e = App.Context().getSharedPreferences(App.Resources().getString(R.string.shared_pref_history), Context.MODE_PRIVATE).edit();
		e.putString(item.GetUri(), item.toJSONObject().toString());
		e.commit();
	}
	/**
	 * When more than 20 entries exist, it removes size minus 20 keys in map iteration order. For
	 * example, with 22 entries removeCount starts at 2: the first removal takes it to 1 and the
	 * second to 0, so the loop breaks after two. Each stored value is then parsed into a Media.
	 */
	public static List<MediaBase> GetHistory() {
		List<MediaBase> list = new ArrayList<MediaBase>();
		
		SharedPreferences sp = App.Context().getSharedPreferences(App.Resources().getString(R.string.shared_pref_history), Context.MODE_PRIVATE);
		Map<String, ?> mapAll = sp.getAll();
		
		// prune history
		int MAX_SIZE = 20;
		int removeCount = mapAll.size() - MAX_SIZE;
		if (mapAll.size() > MAX_SIZE) {
			SharedPreferences.Editor editor = sp.edit();
		    for(Entry<String,?> entry : mapAll.entrySet()) {
		        editor.remove(entry.getKey());
		        removeCount--;
		        if (removeCount <= 0) break;
		    }
			editor.commit();
		}
		
		for(Entry<String,?> entry : mapAll.entrySet()) {
			Media m = new Media(entry.getValue().toString());
			list.add(m);
		}
		
		return list;
	}
	
	// playlist section goes here
	public static boolean SavePlaylist(Playlist pl) {
		// A null or blank id returns false, and so does a failed write; the error is only logged.
		if (pl == null || pl.GetId().trim().equals("")) return false;
		try {
			// SaveFile encodes the id, so the file name matches what GetPlaylist and
			// RemovePlaylist look up.
			return SaveFile(pl.ToJson().getBytes(), App.Resources().getString(R.string.folder_playlists), pl.GetId());
			} catch (Exception e) {
				Log.e("Storage.SavePlaylist()", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
		return false;
	}
	/**
	 * Applies the same null or blank-id check before any task starts and returns null in that
	 * case. SavePlaylist's boolean is not passed back to the caller.
	 */
	public static AsyncTask SavePlaylistAsync(final Playlist playlist) {
		if (playlist == null || playlist.GetId().trim().equals(""))
			return null;
		
		return Task.Run(new Runnable() {
			@Override
			public void run() {
				Storage.SavePlaylist(playlist);
			}
		});
	}
	
	/**
	 * Stores the playlist's type by its simple class name next to its id, which GetCurrentPlaylist
	 * uses to pick the loader.
	 */
	public static void SetCurrentPlaylist(String id, String type) {
		Context ctx = App.Context();
		String NAME = App.Resources().getString(R.string.shared_pref_current_playlist);
		Editor e = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
		e.putString("type", type);
		e.putString("id", id);
		e.commit();
	}
	/**
	 * Returns null when no id is stored or the type matches none of the four names. A null or
	 * "Playlist" type loads the playlist file named by the id. The PlayLater, LatestPlaylist and
	 * SmartList types ignore the id and load their own single list.
	 */
	public static Playlist GetCurrentPlaylist() {
		Playlist result = null;
		String NAME = App.Resources().getString(R.string.shared_pref_current_playlist);
		SharedPreferences sp = App.Context().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		String type = sp.getString("type", null);
		String id = sp.getString("id", null);
		if (id != null) {
			if (type == null || type.equals(Playlist.class.getSimpleName()))
				result = Storage.GetPlaylist(id);
			else if (type.equals(PlayLater.class.getSimpleName()))
				result = Storage.GetPlayLater();
			else if (type.equals(LatestPlaylist.class.getSimpleName()))
				result = LatestPlaylist.GetLatestPlaylist();
			else if (type.equals(SmartList.class.getSimpleName()))
				result = SmartList.Get();
		}
		return result;
	}
	
	/**
	 * Works like GetFavoritesPlaylist, but uses the play-later preference file and returns an
	 * empty PlayLater when nothing is stored.
	 */
	public static Playlist GetPlayLater() {
		String name = App.Resources().getString(R.string.shared_pref_play_later_playlist);
		SharedPreferences sp = App.Context().getSharedPreferences(name, Context.MODE_PRIVATE);
		
		String json = sp.getString(name, null);
		
		PlayLater list = null;
		if (json != null)
			list = new PlayLater(json);
		else
			list = new PlayLater();
		return list;
	}
	
	/**
	 * Throws when a file with the encoded title already exists. Otherwise the title also serves as
	 * the id, and the optional first item is added before saving. PlaylistExists and SaveFile both
	 * encode the title, so the check and the write refer to the same file name.
	 */
	public static Playlist CreatePlaylist(String title, MediaBase item) throws Exception {
		if (PlaylistExists(title))
			throw new Exception("playlist with same title already exists.");
		else {
			Playlist pl = new Playlist();
			pl.title = title;
			pl.id = title;
			if (item != null)
				pl.Medias.add(item);
			
			SaveFile(pl.ToJson().getBytes(), 
					App.Resources().getString(R.string.folder_playlists), 
					title);
			
			return pl;
		}
		
	}
	/**
	 * Builds the same folder path as GetAppLocationFolder plus the playlists folder. It then
	 * compares the encoded title with each file name exactly. A missing folder makes listFiles
	 * return null, which yields false.
	 */
	public static boolean PlaylistExists(String title) {
		boolean exists = false;
		if (title == null || title.trim() == "") throw new IllegalArgumentException();
		title = Storage.EncodeFileName(title);
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String appFolder = App.Resources().getString(R.string.app_name);
		String folder = App.Resources().getString(R.string.folder_playlists);
		String fullFolder = rootPath + "/" + appFolder + "/" + folder;
		
		File f = new File(fullFolder);
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
		      if (title.equals(files[i].getName())) {
		    	  exists = true;
		    	  break;
		      }
		    }
		}
		else exists = false;
		
		return exists;
	}
	
	/**
	 * Encodes the title the same way SaveFile did, so it names the file that was written.
	 */
	public static void RemovePlaylist(String title) {
		DeleteFile(App.Resources().getString(R.string.folder_playlists),
					EncodeFileName(title));
	}
	
	/**
	 * Returns null for a null id or when ReadFile fails. A missing file makes FileInputStream
	 * throw, and ReadFile turns that into null.
	 */
	public static Playlist GetPlaylist(String id) {
		if (id != null) {
			byte[] b = ReadFile(App.Resources().getString(R.string.folder_playlists),
					EncodeFileName(id));
			if (b != null) {
				String json = new String(b);
				Playlist p = new Playlist(json);
				return p;
			}		
		}
		return null;
	}
	
	// get all in one go, reads and parses every playlist file
	public static List<Playlist> GetAllPlaylists() {
		List<Playlist> list = new ArrayList<Playlist>();
		
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String appFolder = App.Resources().getString(R.string.app_name);
		String folder = App.Resources().getString(R.string.folder_playlists);
		String fullFolder = rootPath + "/" + appFolder + "/" + folder;
		
		File f = new File(fullFolder);
		File[] files = f.listFiles();
		if (files != null) {
			Utils.SortFilesDescendingDate(files);
			
			for (int i = 0; i < files.length; i++) {
		        //TODO: this is a wasteful convert, we convert data to string then parse back from string as playlist in Playlist()
		        // consider a Playlist class that accepts data byte[] as input.
				String json = new String(ReadFile(folder, files[i].getName()));
		        Playlist p = new Playlist(json);
		        
		        list.add(p);
		    }
		}
		
		return list;
	}
	
	/**
	 * Same walk and order as GetAllPlaylists, but each parsed playlist is reduced with ToSlim
	 * before it is added.
	 */
	public static List<Playlist> GetAllPlaylistsSlim() {
		List<Playlist> list = new ArrayList<Playlist>();
		
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String appFolder = App.Resources().getString(R.string.app_name);
		String folder = App.Resources().getString(R.string.folder_playlists);
		String fullFolder = rootPath + "/" + appFolder + "/" + folder;
		
		File f = new File(fullFolder);
		File[] files = f.listFiles();
		if (files != null) {
			Utils.SortFilesDescendingDate(files);
			
			for (int i = 0; i < files.length; i++) {
		        //TODO: this is a wasteful convert, we convert data to string then parse back from string as playlist in Playlist()
		        // consider a Playlist class that accepts data byte[] as input.
				String json = new String(ReadFile(folder, files[i].getName()));
		        Playlist p = new Playlist(json);
		        
		        list.add(p.ToSlim());		        
		    }
		}
		
		return list;
	}
	
	/**
	 * Does not sort the files. It parses each one and keeps only the playlists whose IsFeed is
	 * true.
	 */
	public static List<Playlist> GetAllFeeds() {
		List<Playlist> list = new ArrayList<Playlist>();
		
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String appFolder = App.Resources().getString(R.string.app_name);
		String folder = App.Resources().getString(R.string.folder_playlists);
		String fullFolder = rootPath + "/" + appFolder + "/" + folder;
		
		File f = new File(fullFolder);
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
		        //TODO: this is a wasteful convert, we convert data to string then parse back from string as playlist in Playlist()
		        // consider a Playlist class that accepts data byte[] as input.
				String json = new String(ReadFile(folder, files[i].getName()));
		        Playlist p = new Playlist(json);
		        if (p.IsFeed())
		        	list.add(p);		        
		    }
		}
		
		return list;
	}
	
	/**
	 * Expects the name in its on-disk form, since it does not encode it. mkdirs creates the folder
	 * even when there is nothing to delete. A missing file is a no-op, and exceptions are only
	 * logged.
	 */
	public static void DeleteFile(String folder, String filename) {
		try {
			File path = new File(GetAppLocationFolder() + "/" + folder);
			path.mkdirs();
			File file = new File(path, filename);
			if (file.exists()) {
				file.delete();
				Log.i(Storage.class.getSimpleName().toUpperCase(), "File deleted: " + filename);
			}
		} catch (Exception e) {
			Log.e(Storage.class.getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Deletes only the direct entries of the folder. File.delete fails on a non-empty
	 * subdirectory, so such a subdirectory and its contents stay.
	 */
	public static void DeleteFilesInFolder(String folder) {
	    File dir = new File(GetAppLocationFolder() + "/" + folder);
	    // check if its a folder
	    if (dir.exists() && dir.isDirectory()) {
	        // lets get all file names
	        String children[] = dir.list();
	        // now loop through them and delete each file
	        for (int i = 0; i < children.length; i++) { 
	            new File(dir, children[i]).delete();
	        }
	    }
	}
	
	/**
	 * The buffer is sized from file.length(), which is 0 for a missing file; opening that file
	 * then throws and null is returned. A single read call fills the buffer, and any exception
	 * yields null.
	 */
	public static byte[] ReadFile(String folder, String filename) {
		File path = new File(GetAppLocationFolder() + "/" + folder);
		path.mkdirs();
		File file = new File(path, filename);
		
		byte[] buf = new byte[(int) file.length()];
		try{
			FileInputStream fis = new FileInputStream(file);
			fis.read(buf, 0, buf.length);
			fis.close();
		}catch(Exception e){
		    e.printStackTrace();
		    return null;
		}
		return buf;
	}
	
	/**
	 * Encodes the name itself, so callers pass raw titles or ids. An existing file is deleted
	 * before the new one is written. On failure the stream is closed and false is returned.
	 */
	public static boolean SaveFile(byte[] data, String folder, String filename) {
		filename = EncodeFileName(filename);
		File path = new File(GetAppLocationFolder() + "/" + folder);
		path.mkdirs();
		
		File file = new File(path, filename);
		if (file.exists())
			file.delete();
		
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(file);
	        fos.write(data);
	        fos.flush();
	        fos.close();
	        return true;
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	        try { if (fos != null) fos.close(); } catch (Exception e) { }
	        return false;
	    }
	}	
	
	/**
	 * Builds the path without encoding the name and without checking that the file exists.
	 */
	public static File GetFile(String folder, String filename) {
		File file = null;
		try {
			File path = new File(GetAppLocationFolder() + "/" + folder);
			file = new File(path, filename);
		} catch (Exception e) {}
		return file;
	}
	
	/**
	 * Like GetFile, the name must already be in encoded form, and any exception reads as false.
	 */
	public static boolean FileExists(String folder, String filename) {
		boolean exists = false;
		try {
			File path = new File(GetAppLocationFolder() + "/" + folder);
			File file = new File(path, filename);
			exists = file.exists();
		} catch (Exception e) {}
		return exists;
	}
	
	/**
	 * Moves the file or folder at srcFolder, relative to the app folder, into destFolder under its
	 * last name component. For example, "a/x.mp3" with "b" becomes "b/x.mp3". The result is
	 * File.renameTo's, or false if an exception is thrown.
	 */
	public static boolean MoveFile(String srcFolder, String destFolder) {
		boolean success = false;
		
		try {
			File f = new File(GetAppLocationFolder() + "/" + srcFolder);
			File fn = new File(GetAppLocationFolder() + "/" + destFolder, f.getName());
			success = f.renameTo(fn);
		} catch (Exception ex) {}
		
		return success;
	}
	
	/**
	 * The app folder is the external storage root joined with the app_name string resource.
	 */
	public static String GetAppLocationFolder() {
		String storage = Environment.getExternalStorageDirectory().toString();
		return storage + "/" + App.Resources().getString(R.string.app_name);		
	}
	
	/**
	 * Replaces each control, non-ASCII, reserved or '%' character, and a leading '.', with '%' and
	 * its lowercase hex code. Codes below 0x10 are padded to two digits. For example, "a/b" gives
	 * "a%2fb", a newline gives "%0a", ".x" gives "%2ex" and 'é' gives "%e9".
	 */
	public static String EncodeFileName(String s) {
		final int len = s.length();
		StringBuilder builder = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if ((ch < 0x20) || (ch >= 0x7F) || // Control character or above
												// ASCII
					(ch == '/') || (ch == '|') || (ch == '\\') ||
					(ch == '?') || (ch == '*') || (ch == '<') || (ch == '"') ||
					(ch == ':') || (ch == '>') || (ch == '+') || (ch == '[') ||
					(ch == ']') || (ch == '\'') ||
					(i == 0 && ch == '.') || // Hide Files
					(ch == '%')) { // escape character itself
				builder.append('%');
				if (ch < 0x10) {
					builder.append('0');
				}
				builder.append(Integer.toHexString(ch));
			} else {
				builder.append(ch);
			}
		}
		return builder.toString();
	}
}
