package com.evnotro.gharsenikaltehi;

/**
 * Takes the tags that TrackInfoTask read, on the main thread.
 */
interface TrackInfoLoader
{
	void onTrackInfoLoaded (TrackInfo trackInfo);
}
