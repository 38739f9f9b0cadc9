/*
 * Carries one image between screens as a Parcelable, with up to three string locations for it.
 */
package com.elneto.mibaby.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image known by its server url, its thumbnail url and/or a file on the device. Without a
 * thumbnail url, getThumbUrl gives the url.
 */
public class ImageInfo implements Parcelable {

	String mUrl;
	String mThumbUrl;
	String mLocalPath;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getThumbUrl() {
		// Null and empty both fall back, so with no thumbnail set the full url is returned.
		return mThumbUrl == null || mThumbUrl.length() == 0 ? mUrl : mThumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		mThumbUrl = thumbUrl;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	/**
	 * The local path as a file:// uri, as the image loader takes it.
	 */
	public String getPrefixLocalPath() {
		return "file://" + mLocalPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings are written in a fixed order, and createFromParcel reads them back in
		// that same order. Changing one order without the other mixes up the fields.
		dest.writeString(mUrl);
		dest.writeString(mThumbUrl);
		dest.writeString(mLocalPath);
	}

	/**
	 * Parcelable needs this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
		@Override
		public ImageInfo createFromParcel(Parcel in) {
			ImageInfo i = new ImageInfo();
			i.mUrl = in.readString();
			i.mThumbUrl = in.readString();
			i.mLocalPath = in.readString();
			return i;
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
}
