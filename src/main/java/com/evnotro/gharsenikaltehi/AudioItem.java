package com.evnotro.gharsenikaltehi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: the uri of its file, its title, description and type ("shoutcast" for
 * a stream). Parcelable, so it can travel as an intent extra.
 */
public final class AudioItem implements Parcelable
{
	final String	file;
	final String	title;
	final String	description;
	final String	type;
	
	AudioItem (String file, String title, String description, String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	@Override
	public int describeContents ()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		out.writeString (file);
		out.writeString (title);
		out.writeString (description);
		out.writeString (type);
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem> ()
	{
		@Override
		public AudioItem createFromParcel (Parcel in)
		{
			return new AudioItem (in.readString (), in.readString (), in.readString (), in.readString ());
		}
		
		@Override
		public AudioItem[] newArray (int size)
		{
			return new AudioItem[size];
		}
	};
}
