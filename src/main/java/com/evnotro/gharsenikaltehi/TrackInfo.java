package com.evnotro.gharsenikaltehi;

/**
 * The tags read from a downloaded track.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;
	
	TrackInfo (String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
