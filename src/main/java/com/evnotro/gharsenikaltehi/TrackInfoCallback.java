/*
 * Fills the owner's track-info fields from loaded info and shows dialog 2 after removing dialog 3.
 * Artist, album and year come from the info, or are blank when it is null, while title and
 * description come from the item. The view is cleared only after the fields are updated.
 */
package com.evnotro.gharsenikaltehi;

final class TrackInfoCallback implements TrackInfoLoader
{
	final Audio297817	owner;
	final AudioItem		item;
	
	TrackInfoCallback (Audio297817 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded (TrackInfo trackInfo)
	{
		owner.removeDialog (3);
		Audio297817.resetTrackInfoState (owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio297817.updateTrackInfoViews (owner);
		owner.showingTrackInfo = true;
		Audio297817.clearTrackInfoView (owner);
		owner.showDialog (2);
	}
}
