/*
 * Pulls audio and video from the device's MediaStore and turns each row into a Media object,
 * either as flat lists or grouped by album into playlists. Every query goes through
 * App.Context()'s content resolver. Each row's id field is filled with a file path from a second
 * query per row, through GetRealAudioPath or GetRealVideoPath, so a scan of N rows runs N extra
 * queries. CreateMediaFromFile reads one file's title through MediaMetadataRetriever instead.
 */
package com.lanmerix.utils;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmerix.App;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.Playlist;

import java.util.ArrayList;
import java.util.List;

import lib.player.MediaBase;
import lib.player.PlaylistBase;

public class MediaStoreMgr {
	
	/**
	 * Builds a Media for a single file, with the given string as its id and the embedded title tag
	 * as its title. It returns null if the retriever cannot open the source. The title itself may
	 * be null when the file carries no title tag.
	 */
	public static MediaBase CreateMediaFromFile(String fullFilename){
		
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		try{
			mediaRetriever.setDataSource(App.Context(), Uri.parse(fullFilename));
			
			MediaBase audioTrack = new Media();
			audioTrack.id = fullFilename;
			audioTrack.title = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			
			return audioTrack;
			
		}catch(Exception ex){
			return null;
		}finally{
			// Runs on both the success and the failure path. Errors from release are swallowed so
			// they cannot replace the returned value.
			try{ mediaRetriever.release(); }catch(Exception ex){}
		}
	}
	
	/**
	 * Audio rows are scanned first, then video rows, into one shared list. An audio and a video
	 * row with the same album string land in the same playlist, because the video pass searches
	 * the list the audio pass filled.
	 */
	public static List<Playlist> GetAutoPlaylists(){	
		
		List<Playlist> collections = new ArrayList<Playlist>();
		
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		String[] projection = new String[] { 
		        MediaStore.Audio.Media.TITLE,  
		        MediaStore.Audio.Media._ID,
		        MediaStore.Audio.Media.DURATION,
		        MediaStore.Audio.Media.ALBUM,
		        MediaStore.Audio.Media.ALBUM_ID,
		        MediaStore.Audio.Media.DATA } ;
		
		// Columns are read by position below, so index 0 is title, 1 is _ID, 2 is duration and 3
		// is album. Reordering the projection would change what each getter returns.
		Cursor cursor = App.Context().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
	        if (cursor.moveToFirst()) {
	        do {
	            Media audioTrack = new Media();
	            audioTrack.type = "audio";
	            // The MediaStore row id is resolved to the file's DATA path, so id holds a path
	            // rather than the numeric id.
	            audioTrack.id = GetRealAudioPath(cursor.getLong(1));
	            audioTrack.title = cursor.getString(0);
	            audioTrack.duration = cursor.getInt(2);
	            
	            // audio tracks are grouped by album
	            String album = cursor.getString(3);
	            boolean found = false;
	            // Titles stay unique because a playlist is only created when no match was found.
	            // At most one playlist matches, and the loop finishing without a break adds the
	            // track once.
	            for(PlaylistBase p : collections)
	            	if (p.title.equals(album)){
        				p.Medias.add(audioTrack);
        				found = true;
	            	}
	            if (!found){
	            	Playlist p = new Playlist();
	            	p.title = album;
	            	p.id = album;
        			p.Medias.add(audioTrack);
	            	collections.add(p);
	            }
	            
	        } while (cursor.moveToNext());
	        }

	        cursor.close();
	    }
		
		uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		projection = new String[] { 
		        MediaStore.Video.Media.TITLE,  
		        MediaStore.Video.Thumbnails._ID,
		        MediaStore.Video.Media.DURATION,
		        MediaStore.Video.Media.ALBUM,
		        MediaStore.Video.Media.DATA } ;
		
		cursor = App.Context().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
	        // moveToNext on a fresh cursor moves from before the first row onto it, so no separate
	        // moveToFirst is needed. The column-count check ends the loop if the cursor exposes
	        // fewer than two columns.
	        while (cursor.moveToNext() && cursor.getColumnCount() > 1) {
	        	
	            Media videoTrack = new Media();
	            videoTrack.type = "video";
	            videoTrack.id = GetRealVideoPath(cursor.getLong(1));
	            videoTrack.title = cursor.getString(0);
	            // The thumbnail field receives the row's _ID column as a string, the same value
	            // used for the path lookup.
	            videoTrack.thumbnail = cursor.getString(1);
	            videoTrack.duration = cursor.getInt(2);
	            
	            // video tracks are grouped by album too
	            String album = cursor.getString(3);
	            boolean found = false;
	            for(PlaylistBase p : collections)
	            	if (p.title.equals(album)){
        				p.Medias.add(videoTrack);
        				found = true;
	            	}
	            if (!found){
	            	Playlist p = new Playlist();
	            	p.title = album;
        			p.Medias.add(videoTrack);
	            	collections.add(p);
	            }
	        }

	        cursor.close();
	    }
		
		// drop collections holding a single media
		for(int i = 0; i < collections.size(); i++){
			// After a removal, i is stepped back so the element that shifted into slot i is
			// examined too. For example, sizes [1, 3, 1, 1] give i=0 removed, i=0 sees 3 and keeps
			// it, then both later ones go, leaving one playlist.
			if (collections.get(i).Medias.size() <= 1){
				collections.remove(i);
				i--;
			}
		}
		
		return collections;
	}
	
	/**
	 * Queries the audio content URI with the id appended and returns the DATA column of the first
	 * row. If the id matches no row, moveToFirst returns false and getString then throws. The
	 * cursor is closed in finally whether or not that happens.
	 */
	public static String GetRealAudioPath(long id) {
	    Cursor cursor = null;
	    try
	    {
	        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	        String[] proj = { MediaStore.Audio.Media.DATA };

	        cursor = App.Context().getContentResolver().query(
	        		Uri.withAppendedPath(contentUri, id + ""), proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	        cursor.moveToFirst();

	        return cursor.getString(column_index);
	    }
	    finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
	}
	
	public static String GetRealVideoPath(long id) {
	    Cursor cursor = null;
	    try
	    {
	        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        String[] proj = { MediaStore.Video.Media.DATA };

	        cursor = App.Context().getContentResolver().query(
	        		Uri.withAppendedPath(contentUri, id + ""), proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	        cursor.moveToFirst();

	        return cursor.getString(column_index);
	    }
	    finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Returns one entry per audio row, ungrouped, with path, title and duration filled the same
	 * way as in GetAutoPlaylists.
	 */
	public static List<MediaBase> GetAudios(){
		
		List<MediaBase> Audios = new ArrayList<>();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String[] projection = new String[] { 
		        MediaStore.Audio.Media.TITLE,  
		        MediaStore.Audio.Media._ID,
		        MediaStore.Audio.Media.DURATION,
		        MediaStore.Audio.Media.ALBUM,
		        MediaStore.Audio.Media.DATA } ;

		Cursor cursor = App.Context().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
	        if (cursor.moveToFirst()) { 
	            do {
	                Media audioTrack = new Media();
	                audioTrack.type = "audio";
	                audioTrack.id = GetRealAudioPath(cursor.getLong(1));
	                audioTrack.title = cursor.getString(0);
	                audioTrack.duration = cursor.getInt(2);
	                Audios.add(audioTrack);
	            } while (cursor. moveToNext());
	        }

	        cursor.close();
	    }
		
		return Audios;
	}
	
	/**
	 * Returns one entry per video row, ungrouped, with thumbnail set from the row's _ID as in
	 * GetAutoPlaylists.
	 */
	public static List<MediaBase> GetVideos(){
		
		List<MediaBase> Videos = new ArrayList<>();
	
		Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { 
		        MediaStore.Video.Media.TITLE,  
		        MediaStore.Video.Thumbnails._ID,
		        MediaStore.Video.Media.DURATION,
		        MediaStore.Video.Media.DATA } ;
		
		Cursor cursor = App.Context().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
	        if (cursor. moveToFirst()) { 
	            do {
	            	
	                Media videoTrack = new Media();
	                videoTrack.type = "video";
	                videoTrack.id = GetRealVideoPath(cursor.getLong(1));
	                videoTrack.title = cursor.getString(0);
	                
	                videoTrack.thumbnail = cursor.getString(1);
	                
	                videoTrack.duration = cursor.getInt(2);
	                
	                Videos.add(videoTrack);
	            } while (cursor. moveToNext());
	        }

	        cursor.close();
	    }
		
		return Videos;
	}
}
