package com.evnotro.gharsenikaltehi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a Shoutcast stream's status page, 7.html on the stream's host and port, whose body
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". Off the main thread; the callback, and after an error the error runnable, run on it.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata>
{
	interface Callback
	{
		void onMetadataLoaded (TrackMetadata trackMetadata);
		
		/**
		 * -1: the server answered with an error, and errMsg is its page; -2: no connection, and
		 * errMsg says why; -3: the page does not hold the status line, and errMsg is the page.
		 */
		void onMetadataError (String errMsg, int errCode);
	}
	
	private static final Pattern STATUS_LINE = Pattern.compile ("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private final Callback	callback;
	private final Runnable	errorRunnable;
	private String			errMsg;
	private int				errCode;
	
	MetadataFetchTask (Callback callback, Runnable errorRunnable)
	{
		this.callback = callback;
		this.errorRunnable = errorRunnable;
	}
	
	@Override
	protected final TrackMetadata doInBackground (String... streamUris)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL (streamUris[0]);
			connection = (HttpURLConnection) new URL (stream.getProtocol (), stream.getHost (), stream.getPort (), "/7.html").openConnection ();
			// Shoutcast servers answer browsers with the status page, and players with the stream.
			connection.setRequestProperty ("User-Agent", "Mozilla/5.0");
			final boolean ok = (connection.getResponseCode () == HttpURLConnection.HTTP_OK);
			final String page = readAll (ok ? connection.getInputStream () : connection.getErrorStream ());
			Matcher matcher = STATUS_LINE.matcher (page);
			if (!ok || !matcher.find ())
			{
				errMsg = page;
				errCode = ok ? -3 : -1;
				return null;
			}
			return new TrackMetadata (matcher.group (7).trim (), Integer.parseInt (matcher.group (6)), Integer.parseInt (matcher.group (1)));
		}
		catch (IOException e)
		{
			errMsg = e.toString ();
			errCode = -2;
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect ();
		}
	}
	
	@Override
	protected final void onPostExecute (TrackMetadata trackMetadata)
	{
		if (trackMetadata != null)
			callback.onMetadataLoaded (trackMetadata);
		else
		{
			callback.onMetadataError (errMsg, errCode);
			errorRunnable.run ();
		}
	}
	
	private static String readAll (InputStream in) throws IOException
	{
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		try
		{
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read (buffer)) != -1)
				bytes.write (buffer, 0, count);
		}
		finally
		{
			in.close ();
		}
		return bytes.toString ("ISO-8859-1");
	}
}
