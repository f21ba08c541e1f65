/*
 * Shows the current playlist's tracks in a list whose rows read their cache status from the bound
 * AudioCacheService. onCreate wires up the list, builds and loads the interstitial, and registers
 * the broadcast receiver. It then starts the playlist load and the cache service and binds to that
 * service; onDestroy undoes the receiver, the interstitial state receiver and the binding.
 * Playlist broadcasts replace the adapter's tracks, and cache broadcasts refresh the rows or toast
 * an error. The track-info fields are shared state: showTrackInfo fills them, and onCreateDialog
 * (2) reads them through updateTrackInfoViews.
 */
package com.evnotro.gharsenikaltehi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotro.gharsenikaltehi.CacheItem.CacheItemState;

import java.util.Collections;
import java.util.List;

/**
 * The main screen: the current playlist's tracks with their cache status. A tap downloads a track,
 * or deletes a downloaded one, once the interstitial is closed; a long press shows the track's
 * info in dialog 2, with dialog 3 up while the info is fetched.
 */
public class Audio297817 extends Activity
{
	/**
	 * The same name goes with LOAD in onCreate and with the save after expanding in
	 * expandSamplePlaylist, so both requests point at one file.
	 */
	private static final String	PLAYLIST_FILENAME = "playlist.dat";
	
	/**
	 * Text for the fields of dialog 2; resetTrackInfoState empties them all and
	 * updateTrackInfoViews copies them into the views.
	 */
	String	trackInfoTitle = "";
	String	trackInfoArtist = "";
	String	trackInfoAlbum = "";
	String	trackInfoYear = "";
	String	trackInfoShoutcast = "";
	String	trackInfoDescription = "";
	String	lastTrackInfoHtml = "";
	/**
	 * Set true by showTrackInfo once it has filled the fields for the dialog it is about to show;
	 * resetTrackInfoState clears it.
	 */
	boolean	showingTrackInfo;
	
	/** The views of the built dialog 2, or null while it is not built. */
	private View						trackInfoView;
	/**
	 * Built with ON_STOP timing; every tap goes through its show in downloadOrDelete.
	 */
	private InterstitialHelperBase		interstitial;
	/**
	 * Null until the binding connects and again after it drops; every use in this class checks for
	 * null, and rows show NONE meanwhile.
	 */
	private AudioCacheService			cacheService;
	private final TrackAdapter			adapter = new TrackAdapter ();
	
	private final ServiceConnection connection = new ServiceConnection ()
	{
		@Override
		@SuppressWarnings ("unchecked")
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// The binder is taken as a LocalBinder wrapping the service, and that unchecked cast
			// is why the method suppresses warnings.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService ();
			// The rows follow every status change of the cache.
			cacheService.setListener (new CacheStore.StatusListener ()
			{
				@Override
				public void onStatusChanged (String itemUri, CacheItemState state)
				{
					adapter.notifyDataSetChanged ();
				}
			});
			// One refresh on connect, since rows bound before it showed NONE.
			adapter.notifyDataSetChanged ();
		}
		
		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			// Rows bound after this fall back to NONE, and taps download without asking the
			// service.
			cacheService = null;
		}
	};
	
	private final BroadcastReceiver receiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			// On PLAYLIST_NOT_LOADED the list is built from the sample arrays instead;
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED, the filter's other playlist actions, land in
			// the last branch and reload the adapter from the current playlist.
			if ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
				expandSamplePlaylist ();
			else if ("com.example.gharsenikaltehi.AudioCache.broadcast.ERROR".equals (action))
			{
				// AudioCacheService sends the message in ERROR_MESSAGE, or in FILE alone.
				String message = intent.getStringExtra ("com.example.gharsenikaltehi.extra.ERROR_MESSAGE");
				// When ERROR_MESSAGE is absent, FILE is shown instead.
				if (message == null)
					message = intent.getStringExtra ("com.example.gharsenikaltehi.extra.FILE");
				// An empty or absent message shows no toast.
				if ((message != null) && (message.length () > 0))
					Toast.makeText (Audio297817.this, message, Toast.LENGTH_LONG).show ();
			}
			else if ("com.example.gharsenikaltehi.AudioCache.broadcast.LOADED".equals (action))
				adapter.notifyDataSetChanged ();
			else
				adapter.setTracks (Audio297817_PlaylistManager.getCurrentPlaylist ().tracks);
		}
	};
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.main);
		RecyclerView tracks = findViewById (R.id.tracks);
		tracks.setLayoutManager (new LinearLayoutManager (this));
		tracks.setAdapter (adapter);
		
		// Set before the interstitial is built and loaded on the next lines; the application
		// context outlives this activity.
		InterstitialHelperBase.appContext = getApplicationContext ();
		interstitial = new PlaceholderInterstitial (ActionTiming.ON_STOP);
		// Shared through AdsHelper, so each interstitial event starts loading the next ad when
		// none is ready.
		AdsHelper.interstitial = interstitial;
		interstitial.load ();
		InterstitialHelperBase.registerStateReceiver (getApplicationContext ());
		
		IntentFilter filter = new IntentFilter ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction ("com.example.gharsenikaltehi.AudioCache.broadcast.ERROR");
		filter.addAction ("com.example.gharsenikaltehi.AudioCache.broadcast.LOADED");
		// An intent matches only if each of its categories is in the filter, so this lets
		// broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		// Registered before the services below are started, so a broadcast they send right away
		// still finds the receiver.
		registerReceiver (receiver, filter);
		
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both in the filter
		// above.
		startService (new Intent (this, Audio297817_PlaylistManager.class)
				.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.LOAD")
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME));
		// START and LOAD_CACHE go as two requests in this order; bindService then hands the
		// service to connection, and BIND_AUTO_CREATE creates it if it is not running.
		startService (new Intent (this, AudioCacheService.class).setAction ("com.example.gharsenikaltehi.AudioCache.action.START"));
		startService (new Intent (this, AudioCacheService.class).setAction ("com.example.gharsenikaltehi.AudioCache.action.LOAD_CACHE"));
		bindService (new Intent (this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy ()
	{
		// Each registration made in onCreate is undone; the interstitial state receiver was
		// registered on the application context, so it is unregistered there too.
		unregisterReceiver (receiver);
		InterstitialHelperBase.unregisterStateReceiver (getApplicationContext ());
		unbindService (connection);
		super.onDestroy ();
	}
	
	/** Makes an empty playlist current and has it expanded from the sample arrays, then saved. */
	private void expandSamplePlaylist ()
	{
		// The empty playlist is made current before EXPAND is sent; SAVE_AFTER_EXPANDING together
		// with FILENAME names the same file that LOAD reads.
		Audio297817_PlaylistManager.setCurrentPlaylist (new Playlist.PlaylistBuilder ("sample", getString (R.string.app_name)).build ());
		startService (new Intent (this, Audio297817_PlaylistManager.class)
				.setAction ("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.EXPAND")
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILES_RES_ID", R.array.sample_files)
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.TITLES_RES_ID", R.array.sample_titles)
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.sample_descriptions)
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.sample_track_types)
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
				.putExtra ("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME));
	}
	
	/** Deletes a downloaded track and downloads any other, once the interstitial lets it. */
	private void downloadOrDelete (final AudioItem item)
	{
		// The Runnable goes to the interstitial's show, which runs it at the ON_STOP timing the
		// helper was built with.
		interstitial.show (this, new Runnable ()
		{
			@Override
			public void run ()
			{
				// Decided when the action runs, not at the tap, so a status change in between is
				// seen; with no service bound, the tap always downloads.
				final boolean downloaded = (cacheService != null) && cacheService.isDownloaded (item.file);
				// AUTOPLAY is asked for on a download, never on a delete.
				startService (new Intent (Audio297817.this, AudioCacheService.class)
						.setAction (downloaded ? "com.example.gharsenikaltehi.AudioCache.action.DELETE" : "com.example.gharsenikaltehi.AudioCache.action.DOWNLOAD")
						.putExtra ("com.example.gharsenikaltehi.extra.FROM_URI", item.file)
						.putExtra ("com.example.gharsenikaltehi.extra.AUTOPLAY", !downloaded));
			}
		});
	}
	
	/** A stream's info comes from its status page, a downloaded file's from its tags. */
	private void requestTrackInfo (AudioItem item)
	{
		// A "shoutcast" item is fetched from its file uri whatever its cache state, while a track
		// that is neither a stream nor downloaded shows at once with no fetch; in this class,
		// showTrackInfo is the code that removes dialog 3.
		if ("shoutcast".equals (item.type))
		{
			showDialog (3);
			new MetadataFetchTask (new TrackMetadataCallback (this, item), new TrackInfoErrorRunnable (this)).execute (item.file);
		}
		else if ((cacheService != null) && cacheService.isDownloaded (item.file))
		{
			showDialog (3);
			// A downloaded file is read from its cache target path, not from its uri.
			new TrackInfoTask (new TrackInfoCallback (this, item), new TrackInfoErrorRunnable (this)).execute (cacheService.getTargetPath (item.file));
		}
		else
			new ShowTrackInfoRunnable (this, item).run ();
	}
	
	/**
	 * Empties every text field and clears showingTrackInfo; lastTrackInfoHtml is left as it is.
	 */
	static void resetTrackInfoState (Audio297817 owner)
	{
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
		owner.showingTrackInfo = false;
	}
	
	static void updateTrackInfoViews (Audio297817 owner)
	{
		final View view = owner.trackInfoView;
		// Before dialog 2 is built there are no views, so the fields wait until onCreateDialog
		// calls this again.
		if (view == null)
			return;
		((TextView) view.findViewById (R.id.track_info_title)).setText (owner.trackInfoTitle);
		((TextView) view.findViewById (R.id.track_info_artist)).setText (owner.getString (R.string.track_info_artist, owner.trackInfoArtist));
		((TextView) view.findViewById (R.id.track_info_album)).setText (owner.getString (R.string.track_info_album, owner.trackInfoAlbum));
		((TextView) view.findViewById (R.id.track_info_year)).setText (owner.getString (R.string.track_info_year, owner.trackInfoYear));
		((TextView) view.findViewById (R.id.track_info_shoutcast)).setText (owner.trackInfoShoutcast);
		((TextView) view.findViewById (R.id.track_info_description)).setText (owner.trackInfoDescription);
	}
	
	/** Drops the built dialog 2, so that the next showDialog (2) builds it from the fields. */
	static void clearTrackInfoView (Audio297817 owner)
	{
		owner.removeDialog (2);
		owner.trackInfoView = null;
	}
	
	static void showTrackInfo (Audio297817 owner, AudioItem item, TrackMetadata trackMetadata)
	{
		// Drops the progress dialog 3 that the fetch paths of requestTrackInfo show.
		owner.removeDialog (3);
		// Reset first, so artist, album and year show empty for a stream; only the title, the
		// shoutcast line and the description are set here.
		resetTrackInfoState (owner);
		owner.trackInfoTitle = item.title;
		// getString formats the song title, bitrate and listener count into the
		// track_info_shoutcast string.
		owner.trackInfoShoutcast = owner.getString (R.string.track_info_shoutcast, trackMetadata.songTitle,
				trackMetadata.bitrate, trackMetadata.listeners);
		owner.trackInfoDescription = item.description;
		// Refreshes a dialog 2 that is already built; clearTrackInfoView then drops it, so the
		// showDialog (2) below builds a fresh one from these fields.
		updateTrackInfoViews (owner);
		owner.showingTrackInfo = true;
		clearTrackInfoView (owner);
		owner.showDialog (2);
	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		switch (id)
		{
		case 2:
			// Kept in trackInfoView so that later updates can reach the views; inflated with no
			// parent, since the dialog holds it.
			trackInfoView = getLayoutInflater ().inflate (R.layout.track_info, null);
			// Fills the new views from the fields set before showDialog (2).
			updateTrackInfoViews (this);
			return new AlertDialog.Builder (this).setTitle (R.string.track_info).setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, null).create ();
		case 3:
			ProgressDialog progress = new ProgressDialog (this);
			progress.setMessage (getString (R.string.fetching_track_info));
			// No progress value is ever set, only a spinning message.
			progress.setIndeterminate (true);
			return progress;
		default:
			return super.onCreateDialog (id);
		}
	}
	
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		/**
		 * Empty until the first playlist broadcast, so the list starts with no rows.
		 */
		private List<AudioItem> tracks = Collections.emptyList ();
		
		void setTracks (List<AudioItem> tracks)
		{
			// The list is kept as given, not copied; notifyDataSetChanged redraws all rows.
			this.tracks = tracks;
			notifyDataSetChanged ();
		}
		
		@Override
		public TrackHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			return new TrackHolder (getLayoutInflater ().inflate (R.layout.track_row, parent, false));
		}
		
		@Override
		public void onBindViewHolder (TrackHolder holder, int position)
		{
			holder.bind (tracks.get (position));
		}
		
		@Override
		public int getItemCount ()
		{
			return tracks.size ();
		}
	}
	
	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		private final TextView	title;
		private final TextView	status;
		/**
		 * The item from the last bind; clicks act on it, so a reused row acts on its current
		 * track.
		 */
		private AudioItem		item;
		
		TrackHolder (View row)
		{
			super (row);
			title = row.findViewById (R.id.track_title);
			status = row.findViewById (R.id.track_status);
			row.setOnClickListener (this);
			row.setOnLongClickListener (this);
		}
		
		void bind (AudioItem item)
		{
			this.item = item;
			title.setText (item.title);
			// The row shows the state's enum name, or NONE while no service is bound.
			status.setText (((cacheService != null) ? cacheService.getStatus (item.file) : CacheItemState.NONE).name ());
		}
		
		@Override
		public void onClick (View row)
		{
			downloadOrDelete (item);
		}
		
		@Override
		public boolean onLongClick (View row)
		{
			requestTrackInfo (item);
			return true;
		}
	}
}
