package com.evnotro.gharsenikaltehi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a downloaded file's tags off the main thread and hands them to the loader on it; runs the
 * error runnable there instead when the file can't be read.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo>
{
	private final TrackInfoLoader	loader;
	private final Runnable			errorRunnable;
	
	TrackInfoTask (TrackInfoLoader loader, Runnable errorRunnable)
	{
		this.loader = loader;
		this.errorRunnable = errorRunnable;
	}
	
	@Override
	protected final TrackInfo doInBackground (String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
		try
		{
			retriever.setDataSource (paths[0]);
			return new TrackInfo (tag (retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag (retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag (retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
	}
	
	@Override
	protected final void onPostExecute (TrackInfo trackInfo)
	{
		if (trackInfo != null)
			loader.onTrackInfoLoaded (trackInfo);
		else
			errorRunnable.run ();
	}
	
	private static String tag (MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata (key);
		return (value != null) ? value : "";
	}
}
