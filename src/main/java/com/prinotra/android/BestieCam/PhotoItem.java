/*
 * Holds a photo path with its timestamp, and can be passed through a Parcel or Java serialization
 * and sorted. compareTo orders the newest first, and writeToParcel must stay in step with the
 * Parcel constructor.
 */
package com.prinotra.android.BestieCam;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoItem implements Parcelable, Comparable, java.io.Serializable {

	public String path;
	public long timestamp;
	
	public PhotoItem(String path, long timestamp) {
		super();
		this.path = path;
		this.timestamp = timestamp;
	}

	@Override
	public int compareTo(Object another) {
		PhotoItem other = (PhotoItem) another;
		
		if(other == null)
			return 1;
		
		// Subtracting this timestamp from the other one puts newer items first. Dividing by 1000
		// makes items less than a second apart compare equal: for 5000 and 5999, (5000-5999)/1000
		// gives 0.
		return (int) ((other.timestamp - timestamp) / 1000);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeLong(timestamp);
	}
	
	public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
		public PhotoItem createFromParcel(Parcel source) {
			return new PhotoItem(source);
		}

		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}
	};

	/**
	 * Fields must be read in the same order writeToParcel writes them: path, then timestamp.
	 */
	public PhotoItem(Parcel in) {
		path = in.readString();
		timestamp = in.readLong();
	}
	
}
