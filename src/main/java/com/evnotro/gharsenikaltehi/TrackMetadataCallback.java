/*
 * Passes loaded metadata to Audio297817.showTrackInfo together with its item. On error codes -3
 * and -1 it stores the message in the owner's lastTrackInfoHtml, and it ignores every other code.
 */
package com.evnotro.gharsenikaltehi;

final class TrackMetadataCallback implements MetadataFetchTask.Callback
{
	final Audio297817	owner;
	final AudioItem		item;
	
	TrackMetadataCallback (Audio297817 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataError (String errMsg, int errCode)
	{
		switch (errCode)
		{
		case -3:
			/* fall through */
		case -1:
			owner.lastTrackInfoHtml = errMsg;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onMetadataLoaded (TrackMetadata trackMetadata)
	{
		Audio297817.showTrackInfo (owner, item, trackMetadata);
	}
}
