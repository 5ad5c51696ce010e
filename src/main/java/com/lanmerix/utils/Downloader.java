/*
 * Downloads media files through the system DownloadManager into a partials folder and moves each
 * finished file into the complete folder. Downloads are tracked by id, so listeners can be told
 * when a URL starts or finishes. Queue, Exists and IsDownloading decide whether a URL needs
 * fetching, and a receiver registered when the class is first loaded handles completion. Files are
 * named by Storage.EncodeFileName of the URL, which is how queued, partial and complete files are
 * matched.
 */
package com.lanmerix.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanmerix.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Downloader 
{
	public static String PARTIALS_FOLDER = "downloads/partials";
	public static String COMPLETE_FOLDER = "downloads";		
	/**
	 * Maps DownloadManager ids to their URLs for downloads queued by this process. Entries are
	 * added in Queue and removed when the download completes or fails; being in memory only, the
	 * map starts empty in each new process.
	 */
	public static HashMap<Long, String> QueuedDownloads = new HashMap<Long, String>();
	
	static {
		      // Registered on the application context when the class is first used, so the
		      // completion handler exists before any download can be queued through Queue.
		      BroadcastReceiver onComplete = new BroadcastReceiver() 
		      {
		          public void onReceive(Context ctxt, Intent intent) 
		          {
		              String action = intent.getAction();
		              if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) 
		              {
		            	  long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		            	  // Completions for ids this class did not queue are ignored.
		            	  if (QueuedDownloads.containsKey(downloadId))
		            	  {
				              DownloadManager dm = (DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE);
				          	  Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
				          	  if (cursor != null)
				          	  {
					          	if (cursor.moveToFirst()) 
					          	{
					          		final int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					          		final int columnLocalFileName = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
								          		
					          		// Only successful downloads are moved; failed ones are just
					          		// removed from the map, so their URL can be queued again.
					          		if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnStatus))
					          		{
					          			try
					          			{
						      			  	// move the file to complete folder
						          			File file = Storage.GetFile(PARTIALS_FOLDER, cursor.getString(columnLocalFileName));
						          			if (file != null)
						          				Storage.MoveFile(PARTIALS_FOLDER + "/" + file.getName(), COMPLETE_FOLDER);
							          			
						          			String url = QueuedDownloads.remove(downloadId);
						          			// The same downloading listeners are notified at queue
						          			// time and at completion, receiving the URL both
						          			// times.
						          			notifyOnDownloadingListeners(url);
					          			}
					          			catch (Exception e) 
					          			{
					          				Utils.logException(Downloader.class.getSimpleName(), e);
											e.printStackTrace();
										}
					          		}
					          		else
					          			QueuedDownloads.remove(downloadId);
					          		
					          	}
					          	cursor.close();
				          	  }
				          	}
		          	}
		          }
		      };
		      
		      App.Context().registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	private static List<OnDownloadingListener> _onDownloadingListeners = new ArrayList<OnDownloadingListener>();
	
	public static synchronized void addOnDownloadingListeners(OnDownloadingListener listener)
	{
		_onDownloadingListeners.add(listener);
	}
	public static synchronized void removeOnDownloadingListeners(OnDownloadingListener listener)
	{
		_onDownloadingListeners.remove(listener);
	}
	protected static synchronized void notifyOnDownloadingListeners(String url)
	{
		for (OnDownloadingListener listener : _onDownloadingListeners) {
			listener.OnDownloading(url);
		}
	}
	public interface OnDownloadingListener{
	    public void OnDownloading(String url);
	}
	
	private static List<OnDownloadedListener> _onDownloadedListeners = new ArrayList<OnDownloadedListener>();
	
	public static synchronized void addOnDownloadedListeners(OnDownloadedListener listener)
	{
		_onDownloadedListeners.add(listener);
	}
	
	public static synchronized void removeOnDownloadedListeners(OnDownloadedListener listener)
	{
		_onDownloadedListeners.remove(listener);
	}
	
	public interface OnDownloadedListener{
	}
	
    public static boolean Exists(String url)
    {
    	// A URL counts as downloaded when its encoded file name is present in the complete folder.
    	File file = new File(Storage.GetAppLocationFolder() + "/" + COMPLETE_FOLDER, Storage.EncodeFileName(url));
    	return file.exists();
    }
    
    public static void Delete(String url)
    {
    	Storage.DeleteFile(COMPLETE_FOLDER, Storage.EncodeFileName(url));
    }
    
    public static long Queue(String url, boolean wifiOnly) 
    {
    	// Returns the DownloadManager id, or 0 when the URL is already downloaded or in progress,
    	// or when enqueuing throws.
    	long result = 0;

    	if (!Exists(url) && !IsDownloading(url))
    	{
	        DownloadManager dm = (DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE);
	        try 
	        {
	        	File folder = new File(Storage.GetAppLocationFolder() + "/" + PARTIALS_FOLDER);
	        	folder.mkdirs();
	        	
	        	File file = new File(folder, Storage.EncodeFileName(url));
	        	// A leftover partial file with the same name is deleted before the new request
	        	// writes to that path.
	        	if (file.exists())
	        		file.delete();
	        	Uri uri = Uri.parse(url);
	            DownloadManager.Request request = new DownloadManager.Request(uri);
	            // Wi-Fi only restricts the request to Wi-Fi; otherwise both Wi-Fi and mobile
	            // networks are allowed.
	            result = dm.enqueue(request.setAllowedNetworkTypes(wifiOnly ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
	            		.setDestinationUri(Uri.fromFile(file)));
	            QueuedDownloads.put(result, url);
	        	Log.i(Downloader.class.getSimpleName().toUpperCase(), "Download queued: " + url);

	        } 
	        catch (Exception e) 
	        {
	            Log.e(Downloader.class.getSimpleName(), String.valueOf(e.getMessage()));
	        }
	        
	        // Listeners are notified whenever a download was attempted, including when enqueue
	        // threw.
	        notifyOnDownloadingListeners(url);
    	}
    	
    	return result;
    }
    
    public static boolean IsDownloading(String url) 
    {
    	boolean result = false;
    	
    	// Checks this process's map first. Failing that, it asks DownloadManager and matches a
    	// pending or running download by comparing its local file name with the encoded URL.
    	if (QueuedDownloads.containsValue(url))
    		result = true;
    	else
    	{
	        DownloadManager dm = (DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE);
	        Cursor cursor = dm.query(new DownloadManager.Query());
	        if (cursor != null)
	        {
	        	while (!result && cursor.moveToNext()) 
	        	{
	        		final int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
	        		final int columnLocalFileName = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
	        		
	        		if (DownloadManager.STATUS_PENDING == cursor.getInt(columnStatus) || 
	        				DownloadManager.STATUS_RUNNING == cursor.getInt(columnStatus))
	        		{
	        			String fileUri = cursor.getString(columnLocalFileName);
	        			if (fileUri != null)
	        			{
	        				File file = new File(fileUri);
	        				
	        				if (file != null)
	        				{
	        					String fileName = file.getName();
	        					if (fileName != null && fileName.equals(Storage.EncodeFileName(url)))
	        						result = true;
	        				}
	        			}
	        		}
	        		
	        	}
	        	cursor.close();
	        }
    	}
        
    	return result;
    }
}
