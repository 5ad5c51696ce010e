/*
 * Media entry built from an Item, from a JSON string, or empty, adding playback position, size,
 * played flag and playlist to Item's fields. The JSON constructor and toJSONObject use the same
 * keys, with read fallbacks (uri for id, fileSize for size), so position, size, duration and
 * played written out read back into the same fields. The uri, stream and video checks are all
 * derived from id and type.
 */
package lib.player;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaBase extends Item
{
	public int Position;
	public int size;
	public boolean Played;
	public String playlist;
	protected Boolean _isDownloaded;
	protected Boolean _isDownloading;

	public MediaBase() {}
	/**
	 * Copies field references, so the tags list is shared with the source Item, not duplicated.
	 */
	public MediaBase(Item item)
	{
		this.title = item.title;
		this.type = item.type;
		this.tags = item.tags;
		this.thumbnail = item.thumbnail;
		this.id = item.id;
		this.date = item.date;
		this.description = item.description;
		this.duration = item.duration;
	}
	public MediaBase(String json)
	{
		// Any failure while parsing is printed and swallowed; fields set before it keep their
		// values and the rest stay at defaults, so malformed text yields a partly filled or empty
		// object.
		try 
		{	
			Json jo = new Json(json);
			if (jo.has("id"))
				id = jo.getString("id");
			else if (jo.has("uri"))
				id = jo.getString("uri");
			if (jo.has("title"))
				title = jo.getString("title");
			if (jo.has("thumbnail"))
				thumbnail = jo.getString("thumbnail");
			if (jo.has("type"))
				type = jo.getString("type");
			Position = jo.TryGetInt("position", 0);
			duration = jo.TryGetInt("duration", 0);
			// When size is present but not numeric, TryGetInt gives 0 and fileSize is not tried.
			if (jo.has("size"))
				size = jo.TryGetInt("size", 0);
			else if (jo.has("fileSize"))
				size = jo.TryGetInt("fileSize", 0);
			if (jo.has("description"))
				description = jo.getString("description");
			// Only the key's presence counts: {"played":0} still sets Played to true.
			Played = jo.has("played");
			if (jo.has("playlist"))
				playlist = jo.getString("playlist");
			if (jo.has("date"))
				this.date = Utils.ParseDate(jo.getString("date"));
		} 
		catch (Exception e) { e.printStackTrace(); }
	}
	
	
	public String GetUri() { return id; }
	
	public String GetPlayUri() { return GetUri(); }
	
	/**
	 * Case-insensitive prefix test, so both "http" and "https" uris count as streams.
	 */
	public boolean IsStream()  { return GetUri().toLowerCase().startsWith("http");  }
	
	public boolean IsDownloaded() { return _isDownloaded; }
	public boolean IsDownloading() { return _isDownloading; }
	
	public boolean IsVideo()
	{
		// Substring match, so a type such as "video/mp4" counts.
		return type != null && type.toLowerCase().indexOf("video") >= 0;
	}
	
	
	public void resetCache()
	{
		_isDownloading = null;
		_isDownloaded = null;
	}
	
	public Json toJSONObject()
	{
		Json jo = new Json();
		try
		{
			jo.put("title", title);
			if (id != null)
				jo.put("id", id);
			if (thumbnail != null)
				jo.put("thumbnail", thumbnail);
			if (type != null)
				jo.put("type", type);
			// Zero and negative values are left out; read back through TryGetInt they become 0.
			if (size > 0)
				jo.put("size", size);
			if (duration > 0)
				jo.put("duration", duration);
			if (Position > 0)
				jo.put("position", Position);
			if (date != null)
				jo.put("date", date.toString());
			if (description != null)
				jo.put("description", description);
			// Written as 1 only when true, matching the presence test in the JSON constructor.
			if (Played)
				jo.put("played", 1);
			if (playlist != null)
				jo.put("playlist", playlist);
			// mediaContents is always written as an empty array.
			jo.put("mediaContents", new JSONArray());
		}
		catch (JSONException e) { e.printStackTrace();}
		return jo;
	}
}
