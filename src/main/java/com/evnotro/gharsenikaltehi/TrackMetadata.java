package com.evnotro.gharsenikaltehi;

/**
 * What a Shoutcast stream's status page says of it.
 */
final class TrackMetadata
{
	final String songTitle;
	final int bitrate;
	final int listeners;
	
	TrackMetadata (String songTitle, int bitrate, int listeners)
	{
		this.songTitle = songTitle;
		this.bitrate = bitrate;
		this.listeners = listeners;
	}
}
