/*
 * Talks to the media backend in two ways. Most calls go through the Retrofit interface IMediaApi,
 * built against the host in a string resource. GetPlaylist, SearchFeedsInfo and
 * IncrementSubscriber instead build URLs from string resources and fetch them with requestString
 * over the Apache HTTP client. Most methods catch failures, log them and return null or an empty
 * result instead of throwing. GetLatestFromFeed lets exceptions propagate.
 */
package com.lanmerix.utils;

import android.util.Log;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.Playlist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.player.Item;
import lib.player.Json;
import lib.player.PlaylistModel;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

import retrofit.RestAdapter;
import retrofit.http.EncodedQuery;
import retrofit.http.GET;
import retrofit.http.Query;

public class Server {
	
	/**
	 * Builds a new RestAdapter and proxy on every call, so a change to the server_host resource is
	 * picked up by the next request.
	 */
	private static IMediaApi getMediaApi(){
        return new RestAdapter.Builder()
                .setEndpoint(App.string(R.string.server_host))
                .build()
                .create(IMediaApi.class);
	}
	
	/**
	 * Returns the server's array, or null after any exception, which is logged through
	 * Utils.logException and printed.
	 */
	public static Media[] GetMediasByTags(String[] tags, int start, int limit){
		Media[] result = null;
		try{
			result = getMediaApi().getMediasByTags(tags, start, limit);
		}catch(Exception ex){
			Utils.logException(Server.class.getSimpleName(), ex);
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public static Media[] Search(String query, int start, int limit){
		Media[] result = null;
		try{
			result = getMediaApi().search(query, start, limit);
		}catch(Exception ex){
			Utils.logException(Server.class.getSimpleName(), ex);
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public static String[] GetTags(){
		String[] result = null;
		try{
			// Caps the reply at 15 tags through the max query parameter.
			result = getMediaApi().getTags(15 /*max number of tags*/);
		}
		catch(Exception ex){
			Utils.logException(Server.class.getSimpleName(), ex);
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Has no try block, so network or parse errors from Retrofit reach the caller.
	 */
	public static Media GetLatestFromFeed(String url){
			Log.i("GetLatestFromFeed", url);
			return getMediaApi().getLatestFromFeed(url);
	}
	
	public static Playlist GetPlaylist(String url){
	
		try {
			// The feed url is URL-encoded and appended to a prefix URL from resources. A null body
			// from requestString becomes a null playlist.
			String httpUrl = App.string(R.string.server_find_medias_url) + 
					URLEncoder.encode(url);
			
			String response = requestString(httpUrl);
			if ( response != null)
				return new Playlist(response);
			else
				return null;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<Playlist> GetFeedsSlim(String tag, int start, int limit){
		PlaylistModel[] models;
		List<Playlist> playlists = null;
		try{
			// A null tag is sent as "all". Any exception, including a null models array failing in
			// the loop, makes the method return null rather than a partial list.
			if (tag == null) tag = "all";
			models = getMediaApi().getFeedsSlim(tag, start, limit);
			
			playlists = new ArrayList<Playlist>();
			
			for(PlaylistModel model : models)
				playlists.add(Playlist.FromModel(model));
		
		}
		catch(Exception ex){
			ex.printStackTrace();
			playlists = null;
		}
		
		return playlists;
	}
	
	public static List<Playlist> SearchFeedsInfo(String keyword, int start, int limit){
		List<Playlist> playlists = new ArrayList<Playlist>();
		
		try {
			String httpUrl = String.format(App.string(R.string.server_search_feeds_info),
					URLEncoder.encode(keyword), start, limit);
			
			String response = requestString(httpUrl);
			
			// Any exception, such as a parse error on a null or malformed body, stops the loop.
			// The list is returned with whatever was added so far, possibly empty.
			JSONArray jsonArray = new JSONArray(response);
			
			for(int i = 0, size = jsonArray.length(); i < size; i++){
				Json jsonPlaylist = new Json(jsonArray.getJSONObject(i));
				Playlist playlist = new Playlist(jsonPlaylist.toString());
				playlists.add(playlist);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return playlists;
	}
	
	public static void IncrementSubscriber(final String url){
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					String httpUrl = App.string(R.string.server_increment_subscriber) + URLEncoder.encode(url);
					requestString(httpUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// The request runs inside the Runnable given to Task.Run, and its response body is
		// ignored.
		Task.Run(runnable);
	}
	
	/**
	 * Returns the response body only for HTTP 200. For any other status or any exception, the
	 * message is logged and null is returned.
	 */
	static String requestString(String url) {
		 String result = null;
 			try {
 				HttpClient httpClient = new DefaultHttpClient();

 				HttpGet request = new HttpGet(url);
 					HttpResponse response = httpClient.execute(request);

 					StatusLine status = response.getStatusLine();
 					if (status.getStatusCode() == HttpStatus.SC_OK) {

 						ByteArrayOutputStream ostream = new ByteArrayOutputStream();
 						response.getEntity().writeTo(ostream);
						ostream.close();
						
						result = ostream.toString();
 					} else {
 						// The non-200 body is closed so its connection is released before the
 						// IOException, which the catch below turns into a logged null result.
 						response.getEntity().getContent().close();
 						throw new IOException(status.getReasonPhrase());
 					}
 				
 			} catch (Exception e) {
 				Log.e(Server.class.getSimpleName(), String.valueOf(e.getMessage()));
 			}
	 		
	 		return result;
	   }
	 
	
	/**
	 * Retrofit maps each method to a GET on the given path, with each annotated parameter sent as
	 * a query parameter of that name.
	 */
	public interface IMediaApi {
		@GET("/api/media/findMedias")
	    Item[] findMedias(@Query("url") String url, @Query("cutoff") Date cutoff);
	    
		@GET("/api/media/getLatestFromFeed")
	    Media getLatestFromFeed(@Query("id") String id);
	    
		@GET("/api/media/GetMediasByTags")
	    Media[] getMediasByTags(@EncodedQuery("tags") String[] tags, @Query("start") int start, @Query("limit") int limit);
	    
		@GET("/api/media/search")
	    Media[] search(@Query("q") String query, @Query("start") int start, @Query("limit") int limit);
		
		@GET("/api/media/getTags")
	    String[] getTags(@Query("max") int max);
		
		@GET("/api/media/getFeedsSlim")
	    PlaylistModel[] getFeedsSlim(@Query("tag") String tag, @Query("start") int start, @Query("limit") int limit);
	    
	}
	


}
