/*
 * Holds a playlist as an immutable snapshot and moves it between forms. PlaylistBuilder gathers
 * tracks from parallel arrays and builds the snapshot. PlaylistFile copies a snapshot and writes
 * it to a DataOutputStream, or reads one back from a private app file, which the PlaylistFile
 * constructor then turns into a snapshot again. Both helpers keep a volatile state, so a CANCELLED
 * set from another thread is seen by their per-track loops, which then stop adding.
 */
package com.evnotro.gharsenikaltehi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, header, settings, metadata and extras, and its tracks in order.
 */
final class Playlist
{
	final String			id;
	final String			name;
	final String			header;
	final String			settings;
	final String			metadata;
	final String			extras;
	final List<AudioItem>	tracks;
	
	private Playlist (String id, String name, String header, String settings, String metadata, String extras,
			List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.header = header;
		this.settings = settings;
		this.metadata = metadata;
		this.extras = extras;
		// Copies the list before wrapping it, so later adds to a builder's or file's own list
		// never reach a built playlist, and callers can't change its tracks.
		this.tracks = Collections.unmodifiableList (new ArrayList<AudioItem> (tracks));
	}
	
	Playlist (PlaylistFile file, Context context)
	{
		this (file.id, file.name, file.header, file.settings, file.metadata, file.extras, file.tracks);
	}
	
	/**
	 * Reads and writes a playlist in the app's private files: a magic number, the time of
	 * writing, the fields and the tracks.
	 */
	static final class PlaylistFile
	{
		enum State
		{
			READING, WRITING, DONE, FAILED, CANCELLED
		}
		
		/**
		 * read rejects any file whose first int differs from this, ending FAILED; write always
		 * puts it first.
		 */
		private static final int MAGIC = 0x504C5354;
		
		volatile State			state;
		long					timestamp;
		private String			id;
		private String			name;
		private String			header;
		private String			settings;
		private String			metadata;
		private String			extras;
		private final List<AudioItem> tracks = new ArrayList<AudioItem> ();
		
		PlaylistFile ()
		{
		}
		
		PlaylistFile (Playlist playlist)
		{
			id = playlist.id;
			name = playlist.name;
			header = playlist.header;
			settings = playlist.settings;
			metadata = playlist.metadata;
			extras = playlist.extras;
			tracks.addAll (playlist.tracks);
		}
		
		boolean isCancelled ()
		{
			return (state == State.CANCELLED);
		}
		
		void write (DataOutputStream out) throws IOException
		{
			// Stamped at each write and restored by read, so it holds when the file was last
			// written, in milliseconds since the epoch.
			timestamp = System.currentTimeMillis ();
			out.writeInt (MAGIC);
			out.writeLong (timestamp);
			// This order must match the readUTF order in read; a null field is written as an empty
			// string, so it reads back empty rather than null.
			for (String field : new String[] { id, name, header, settings, metadata, extras })
				writeString (out, field);
			out.writeInt (tracks.size ());
			for (AudioItem track : tracks)
			{
				writeString (out, track.file);
				writeString (out, track.title);
				writeString (out, track.description);
				writeString (out, track.type);
			}
		}
		
		/**
		 * A missing file throws FileNotFoundException; a file in another format ends FAILED.
		 */
		void read (Context context, String filename) throws IOException
		{
			state = State.READING;
			DataInputStream in = new DataInputStream (new BufferedInputStream (context.openFileInput (filename)));
			try
			{
				// A file shorter than four bytes throws EOFException here, which also ends FAILED.
				if (in.readInt () != MAGIC)
				{
					state = State.FAILED;
					return;
				}
				timestamp = in.readLong ();
				id = in.readUTF ();
				name = in.readUTF ();
				header = in.readUTF ();
				settings = in.readUTF ();
				metadata = in.readUTF ();
				extras = in.readUTF ();
				// Checks before each track; a cancelled read returns with the tracks read so far
				// and leaves the state CANCELLED, never DONE.
				for (int count = in.readInt (); count > 0; count--)
				{
					if (isCancelled ())
						return;
					tracks.add (new AudioItem (in.readUTF (), in.readUTF (), in.readUTF (), in.readUTF ()));
				}
				if (!isCancelled ())
					state = State.DONE;
			}
			catch (EOFException | UTFDataFormatException e)
			{
				// A truncated file or malformed modified UTF-8 ends FAILED; any other IOException
				// leaves the state READING and reaches the caller after the stream is closed.
				state = State.FAILED;
			}
			finally
			{
				in.close ();
			}
		}
		
		private static void writeString (DataOutputStream out, String value) throws IOException
		{
			out.writeUTF ((value != null) ? value : "");
		}
	}
	
	/**
	 * Builds a playlist from the tracks added to it; once cancelled it adds no more and builds
	 * nothing.
	 */
	static final class PlaylistBuilder
	{
		enum TrackSource
		{
			PENDING, RUNNING, DONE, CANCELLED
		}
		
		volatile TrackSource	state = TrackSource.PENDING;
		String					header;
		String					settings;
		String					metadata;
		String					extras;
		private final String	id;
		private final String	name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem> ();
		
		PlaylistBuilder (String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		
		PlaylistBuilder addTracks (String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Only PENDING moves to RUNNING, so adding after build keeps DONE and adding after
			// cancel keeps CANCELLED.
			if (state == TrackSource.PENDING)
				state = TrackSource.RUNNING;
			// The four arrays are read in step by index, so each must be at least as long as
			// files.
			for (int i = 0; (i < files.length) && !isCancelled (); i++)
				tracks.add (new AudioItem (files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}
		
		Playlist build ()
		{
			// A cancelled builder yields null; otherwise each call builds a fresh snapshot of the
			// tracks added so far.
			if (isCancelled ())
				return null;
			state = TrackSource.DONE;
			return new Playlist (id, name, header, settings, metadata, extras, tracks);
		}
		
		void cancel ()
		{
			state = TrackSource.CANCELLED;
		}
		
		boolean isCancelled ()
		{
			return (state == TrackSource.CANCELLED);
		}
	}
}
