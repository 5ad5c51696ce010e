package com.lanmerix.objects;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmerix.utils.Storage;

import org.json.JSONArray;
import org.json.JSONException;

import lib.player.Json;
import lib.player.MediaBase;
import lib.player.PlaylistBase;
import lib.player.PlaylistModel;

/**
 * A stored playlist (a feed, an album or one made by the user); it reads and writes itself as the
 * JSON kept in its file, which the server's playlists use too.
 */
public class Playlist extends PlaylistBase implements Parcelable {

	public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel parcel) {
			return new Playlist(parcel.readString());
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};

	public Playlist() {
	}

	/**
	 * Throws on text that is not a playlist's JSON, so callers can tell a failed load from an
	 * empty playlist.
	 */
	public Playlist(String json) {
		try {
			Json jo = new Json(json);
			if (jo.has("id"))
				id = jo.getString("id");
			if (jo.has("title"))
				title = jo.getString("title");
			if (jo.has("thumbnail"))
				thumbnail = jo.getString("thumbnail");
			if (jo.has("description"))
				description = jo.getString("description");
			_mediaIx = jo.TryGetInt("mediaIx", -1);
			JSONArray medias = jo.optJSONArray("medias");
			if (medias != null)
				for (int i = 0; i < medias.length(); i++)
					Medias.add(new Media(medias.getJSONObject(i).toString()));
			mediaCount = jo.TryGetInt("mediaCount", Medias.size());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String ToJson() {
		Json jo = new Json();
		try {
			jo.put("id", id);
			jo.put("title", title);
			jo.put("thumbnail", thumbnail);
			jo.put("description", description);
			jo.put("mediaIx", _mediaIx);
			jo.put("mediaCount", Medias.size());
			JSONArray medias = new JSONArray();
			for (MediaBase media : Medias)
				medias.put(media.toJSONObject());
			jo.put("medias", medias);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/** A copy without the medias, for lists of playlists. */
	public Playlist ToSlim() {
		Playlist slim = FromModel(this);
		slim.mediaCount = Medias.size() > 0 ? Medias.size() : mediaCount;
		return slim;
	}

	public static Playlist FromModel(PlaylistModel model) {
		Playlist playlist = new Playlist();
		playlist.id = model.id;
		playlist.title = model.title;
		playlist.thumbnail = model.thumbnail;
		playlist.description = model.description;
		playlist.mediaCount = model.mediaCount;
		return playlist;
	}

	@Override
	public boolean Save() {
		return Storage.SavePlaylist(this);
	}

	@Override
	public AsyncTask SaveAsync() {
		return Storage.SavePlaylistAsync(this);
	}

	@Override
	public void Refresh() {
		notifyOnRefreshedListeners();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(ToJson());
	}
}
