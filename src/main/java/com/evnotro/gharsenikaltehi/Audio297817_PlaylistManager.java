/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each step
 * through broadcasts and a status name stored in shared preferences. LOAD reads a playlist file
 * and rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist from
 * four string-array resources and can then save it; SAVE writes the current playlist to a private
 * file. The loaded or expanded playlist is kept in a static field that getCurrentPlaylist exposes.
 * A CANCEL intent is acted on in onStartCommand, which flags the running work as cancelled and
 * stops the service.
 */
package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297817_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances; replaced on a successful LOAD or EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean				cancelled;
	private volatile Playlist.PlaylistFile	fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status passed to setStatus; broadcastError reports this in-memory value.
	 */
	private volatile PlaylistManagerStatus	status = PlaylistManagerStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
	 * becomes NOT_FOUND, ERROR_LOADING, STALE or FRESH, and is left unchanged on cancel or
	 * failure.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistFile ();
		if (fileHandler != null)
		{
			try
			{
				// The clock is sampled before the read, so reading time does not count toward the
				// file's age.
				long now = System.currentTimeMillis ();
				fileHandler.read (this, filename);
				if ((!fileHandler.isCancelled ()) &&
						(fileHandler.state != Playlist.PlaylistFile.State.FAILED))
				{
					long age = now - fileHandler.timestamp;
					// A maxAge of 0 or less disables the check, and a timestamp in the future,
					// giving a negative age, is stale too. Example: maxAge 86400000 and a file
					// written 25 hours ago give an age of 90000000, so STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus (PlaylistManagerStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = new Playlist (fileHandler, this);
						setStatus (PlaylistManagerStatus.FRESH);
					}
				}
				else
					playlist = null;
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	/**
	 * Lets other components query the status persisted by setStatus without a service instance;
	 * UNKNOWN when none was stored.
	 */
	static PlaylistManagerStatus readStatus (ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		// read special preferences
		SharedPreferences preferences = context.getSharedPreferences ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains ("STATUS")))
			status = PlaylistManagerStatus.valueOf (preferences.getString ("STATUS", PlaylistManagerStatus.UNKNOWN.name ()));
		return (status);
	}
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an IOException instead leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		boolean saving = (playlist != null) &&
				(filename != null) && !"".equals (filename);
		DataOutputStream playlistFile;
		
		if (saving)
		{
			setStatus (PlaylistManagerStatus.SAVING);
			fileHandler = new Playlist.PlaylistFile (playlist);
			try
			{
				if (fileHandler != null)
				{
					// Marked WRITING before the stream opens, so a cancel arriving meanwhile sees
					// a write in progress.
					fileHandler.state = Playlist.PlaylistFile.State.WRITING;
					playlistFile = null;
					try
					{
						playlistFile = new DataOutputStream (new BufferedOutputStream (openFileOutput (filename, MODE_PRIVATE)));
						fileHandler.write (playlistFile);
						fileHandler.state = Playlist.PlaylistFile.State.DONE;
					}
					catch (IOException e)
					{
						fileHandler.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown after marking FAILED so that the outer catch turns it into
						// ERROR_SAVING.
						throw e;
					}
					finally
					{
						// Flush is tried first, and close runs even when flush throws.
						if (playlistFile != null)
						{
							try
							{
								playlistFile.flush ();
							}
							finally
							{
								playlistFile.close ();
							}
						}
					}
					setStatus (PlaylistManagerStatus.SAVED);
					Intent intent = new Intent ();
					intent.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory (Intent.CATEGORY_DEFAULT);
					intent.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast (intent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				saving = false;
			}
		}
		if (!saving)
		{
			setStatus (PlaylistManagerStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	/**
	 * Updates the in-memory status and persists its name with a synchronous commit, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus (PlaylistManagerStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (editor != null)
			{
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}
	/**
	 * Sends ERROR with the current status name; filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.STATUS", status.name ());
		if (filename != null)
			intent.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast (intent);
	}
	static boolean isExpanding (ContextWrapper context)
	{
		return (readStatus (context) == PlaylistManagerStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as both loading and saving here.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus (context);
		return ((status == PlaylistManagerStatus.LOADING) ||
				(status == PlaylistManagerStatus.EXPANDING));
	}
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus (context);
		return ((status == PlaylistManagerStatus.SAVING) ||
				(status == PlaylistManagerStatus.EXPANDING));
	}

	public Audio297817_PlaylistManager ()
	{
		super ("Audio297817_PlaylistManager");
	}
	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}
	@Override
	public void onDestroy ()
	{
		// A read or write in progress is marked cancelled on destroy, except while the status is
		// SAVING.
		if ((status != PlaylistManagerStatus.SAVING) && (fileHandler != null) &&
				((fileHandler.state == Playlist.PlaylistFile.State.READING) || (fileHandler.state == Playlist.PlaylistFile.State.WRITING)))
		{
			fileHandler.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// The builder is cancelled only while PENDING or RUNNING.
		if ((expander != null) && ((expander.state == Playlist.PlaylistBuilder.TrackSource.PENDING) ||
				(expander.state == Playlist.PlaylistBuilder.TrackSource.RUNNING)))
		{
			expander.cancel ();
		}
		super.onDestroy ();
	}
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.LOAD".equals (action))
			{
				setStatus (PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default: 1 day
				
				if ((filename == null) || "".equals (filename))
				{
					setStatus (PlaylistManagerStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist (filename, maxAge);
					
					// Cancellation overrides any result: even a loaded playlist is discarded and
					// CANCELLED_LOADING is broadcast.
					if (cancelled || ((fileHandler != null) && fileHandler.isCancelled ()) ||
							((expander != null) && expander.isCancelled ()))
					{
						setStatus (PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent ();
							broadcast.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast (broadcast);
						}
					}
					else
					{
						// Reached for a missing, stale, unreadable, cancelled or failed file; the
						// STATUS extra carries the status left by loadPlaylist.
						Intent broadcast = new Intent ();
						broadcast.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory (Intent.CATEGORY_DEFAULT);
						broadcast.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.STATUS", status.name ());
						broadcast.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast (broadcast);
					}
				}
			}
			else if ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.EXPAND".equals (action))
			{
				setStatus (PlaylistManagerStatus.EXPANDING);
				// Local copy of the static field, so a replacement during this run does not change
				// which playlist is expanded.
				final Playlist current = currentPlaylist;
				boolean saving = false;
				Playlist playlist = null;
				if (current != null)
				{
					String playlistId = current.id;
					// The four array resources are passed to addTracks in the order files, titles,
					// descriptions, track types.
					int filesResId = intent.getIntExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME");
					
					// Only an empty filename blocks the save flag; a null filename still passes
					// here, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals (filename))
						saving = intent.getBooleanExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError (null, current.id);
					}
					else
					{
						if (current != null)
						{
							Resources res = getResources ();
							if (res != null)
							{
								expander = new Playlist.PlaylistBuilder (current.id, current.name);
								if (expander != null)
								{
									String[] files = res.getStringArray (filesResId);
									String[] titles = res.getStringArray (titlesResId);
									String[] descriptions = res.getStringArray (descriptionsResId);
									String[] trackTypes = res.getStringArray (trackTypesResId);
									
									// The expanded playlist keeps the current one's header,
									// settings, metadata and extras, and only its tracks come from
									// resources.
									expander.header = current.header;
									expander.settings = current.settings;
									expander.metadata = current.metadata;
									expander.extras = current.extras;
									playlist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
								}
							}
						}
					}
					
					// Checked again after building, because a cancel can arrive while addTracks or
					// build runs.
					if (cancelled || ((expander != null) && expander.isCancelled ()))
					{
						setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is set and broadcast before saving, so listeners get the new
						// playlist even if the save then fails.
						setStatus (PlaylistManagerStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent ();
							broadcast.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast (broadcast);
						}
						if (saving)
							savePlaylist (playlist, filename);
					}
					else
					{
						setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.SAVE".equals (action))
			{
				// Saves whatever playlist is current; savePlaylist turns a null playlist into an
				// error broadcast.
				setStatus (PlaylistManagerStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.CANCEL".equals (action))
			{
				// nothing to do
			}
		}
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while earlier
		// intents are still being handled.
		if ((intent != null) && "com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
		{
			cancelled = true;
			if (fileHandler != null)
				fileHandler.state = Playlist.PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel ();
			// Stopping the service triggers onDestroy, which again cancels any read or build still
			// marked as in progress.
			stopSelf ();
		}
		
		// The superclass still queues the CANCEL intent, whose branch in onHandleIntent does
		// nothing.
		return (super.onStartCommand (intent, flags, startId));
	}
}
