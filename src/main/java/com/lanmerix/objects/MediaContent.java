/*
 * A parcelable carrier for a media's URI, duration, file size and type.
 */
package com.lanmerix.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Minimal parcelable media description
 */
public class MediaContent implements Parcelable {

	public String Uri;
	public int Duration;
	public int FileSize;
	public String Type;

	public static final Parcelable.Creator<MediaContent> CREATOR = new Creator<MediaContent>() {
		@Override
		public MediaContent createFromParcel(Parcel parcel) {
			return new MediaContent(parcel);
		}

		@Override
		public MediaContent[] newArray(int i) {
			return new MediaContent[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// Parcellable stuff:

	public MediaContent(Parcel in) {
		// This read order must match writeToParcel; swapping two reads of the same type would
		// silently exchange their values.
		Uri = in.readString();
		Duration = in.readInt();
		FileSize = in.readInt();
		Type = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(Uri);
		parcel.writeInt(Duration);
		parcel.writeInt(FileSize);
		parcel.writeString(Type);
	}
}
