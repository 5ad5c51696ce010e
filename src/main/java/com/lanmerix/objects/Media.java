/*
 * A media item whose play location depends on its download state: a finished download plays from
 * the local complete folder under an encoded file name, and anything else plays from its URI. It
 * can also be passed through an Android Parcel.
 */
package com.lanmerix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Storage;

import java.util.Date;

import lib.player.Item;
import lib.player.MediaBase;

public class Media extends MediaBase implements Parcelable {

	public static final Creator<MediaBase> CREATOR = new Creator<MediaBase>() {
		@Override
		public MediaBase createFromParcel(Parcel parcel) {
			return new Media(parcel);
		}

		@Override
		public MediaBase[] newArray(int i) {
			return new MediaBase[i];
		}
	};

	public Media() {
	}

	public Media(Item item) {
		super(item);
	}

	public Media(String str) {
		super(str);
	}

	@Override
	public boolean IsDownloaded() {
		// null means the state is unknown. The first call checks the disk and caches the answer,
		// and later calls return that cached value without checking again.
		if (_isDownloaded == null) {
			_isDownloaded = Storage.FileExists(Downloader.COMPLETE_FOLDER,
					Storage.EncodeFileName(GetUri()));
		}
		return _isDownloaded;
	}

	@Override
	public boolean IsDownloading() {
		if (_isDownloading == null) {
			// Cached in the same lazy way as the downloaded state.
			_isDownloading = Downloader.IsDownloading(GetUri());
		}
		return _isDownloading;
	}

	@Override
	public String GetPlayUri() {
		return IsDownloaded()
				? Storage.GetFile(Downloader.COMPLETE_FOLDER, Storage.EncodeFileName(GetUri()))
						.getAbsolutePath()
				: GetUri();
	}

	@Override
	public boolean IsStream() {
		// The "http" prefix also matches "https"; a downloaded copy makes the media a local file
		// rather than a stream.
		return GetUri().toLowerCase().startsWith("http") && !IsDownloaded();
	}

	// Parcellable stuff:

	public Media(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them.
		title = in.readString();
		type = in.readString();
		thumbnail = in.readString();
		id = in.readString();
		description = in.readString();
		size = in.readInt();
		duration = in.readInt();
		date = (Date) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(title);
		parcel.writeString(type);
		parcel.writeString(thumbnail);
		parcel.writeString(id);
		parcel.writeString(description);
		parcel.writeInt(size);
		parcel.writeInt(duration);
		parcel.writeSerializable(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
