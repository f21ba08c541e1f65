/*
 * Shows the track-info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields. It removes dialog 3, resets and clears the owner's track-info
 * view, fills the fields and then shows dialog 2.
 */
package com.evnotro.gharsenikaltehi;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio297817	owner;
	final AudioItem		item;
	
	ShowTrackInfoRunnable (Audio297817 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run ()
	{
		owner.removeDialog (3);
		Audio297817.resetTrackInfoState (owner);
		Audio297817.clearTrackInfoView (owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio297817.updateTrackInfoViews (owner);
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
