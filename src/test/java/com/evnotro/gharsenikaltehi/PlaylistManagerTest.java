/*
 * Drives Audio297817_PlaylistManager only through intents whose action is PREFIX plus "action."
 * plus a name and whose extras carry the EXTRA prefix. It then checks three outcomes: the
 * broadcasts Robolectric recorded, the status that readStatus gives, and the static current
 * playlist. Because that playlist is static, setUp clears it before each test so no test sees
 * another's list. Each start is followed by host.idle() before anything is checked.
 */
package com.evnotro.gharsenikaltehi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names both start with this prefix. With its final dot dropped it is
     * also the name of the preferences file that holds STATUS, as the busy-query test shows.
     */
    private static final String PREFIX = "com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.";
    private static final String EXTRA = "com.examplestudio.gharsenikaltehi.PlaylistManager.extra.";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        Audio297817_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Sends one action and then idles. A null filename or a maxAge of 0 leaves that extra out, so
     * an age of 0 can never be sent.
     */
    private void run(String action, String filename, long maxAge) throws Exception {
        Intent intent = new Intent(host.app, Audio297817_PlaylistManager.class).setAction(PREFIX + "action." + action);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != 0)
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.start(intent);
        host.idle();
    }

    /**
     * Lists every broadcast the app has sent so far, in order, with the broadcast prefix cut off.
     * Asserts therefore see the whole history of the test, not just the last run.
     */
    private List<String> broadcasts() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .map(intent -> intent.getAction().replace(PREFIX + "broadcast.", "")).collect(Collectors.toList());
    }

    private PlaylistManagerStatus status() {
        return Audio297817_PlaylistManager.readStatus(host.app);
    }

    /**
     * Builds a playlist with fixed id, name and text fields. The same array is passed as files,
     * titles, descriptions and types, so track "a" has all four set to "a".
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.header = "header";
        builder.settings = "settings";
        builder.metadata = "metadata";
        builder.extras = "extras";
        return builder.addTracks(files, files, files, files).build();
    }

    @Test
    public void savedPlaylistLoadsFreshWithEveryFieldAndTrackInOrder() throws Exception {
        Audio297817_PlaylistManager.setCurrentPlaylist(playlist("a", "b", "c"));
        run("SAVE", "list.dat", 0);
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistManagerStatus.SAVED, status());

        // Clearing the in-memory playlist proves that the load below reads the file rather than
        // reusing what was saved.
        Audio297817_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", "list.dat", 0);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = Audio297817_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("id", "name", "header", "settings", "metadata", "extras"),
                List.of(loaded.id, loaded.name, loaded.header, loaded.settings, loaded.metadata, loaded.extras));
        // Joins each track's four fields, so "a" four times gives "aaaa". One assert checks the
        // order and every field at once.
        assertEquals(List.of("aaaa", "bbbb", "cccc"), loaded.tracks.stream()
                .map(t -> t.file + t.title + t.description + t.type).collect(Collectors.toList()));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() throws Exception {
        // setUp left no current playlist, so this save fails. The next save fails because the
        // filename is missing.
        run("SAVE", "list.dat", 0);
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        Audio297817_PlaylistManager.setCurrentPlaylist(playlist("a"));
        run("SAVE", null, 0);
        assertEquals(List.of("ERROR", "ERROR"), broadcasts());
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadOfStaleMissingForeignOrUnnamedFileGivesNoPlaylist() throws Exception {
        Audio297817_PlaylistManager.setCurrentPlaylist(playlist("a"));
        run("SAVE", "list.dat", 0);
        Audio297817_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping 5 ms and then allowing an age of only 1 ms makes the saved file older than
        // allowed, so the load reports STALE.
        Thread.sleep(5);
        run("LOAD", "list.dat", 1);
        assertEquals(PlaylistManagerStatus.STALE, status());
        run("LOAD", "missing.dat", 0);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
        // Writes a file into app storage that is not a playlist, so the load must refuse it.
        try (FileOutputStream out = host.app.openFileOutput("foreign.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        run("LOAD", "foreign.dat", 0);
        // The stale, missing and foreign loads each broadcast PLAYLIST_NOT_LOADED, and none of
        // them leaves a current playlist.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts());
        assertNull(Audio297817_PlaylistManager.getCurrentPlaylist());
        run("LOAD", null, 0);
        // Index 4 is the fifth broadcast, the one from the load without a filename.
        assertEquals("ERROR", broadcasts().get(4));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    /**
     * Expands from the four sample string arrays in resources, and saves to list.dat afterwards
     * when save is true.
     */
    private void expand(boolean save) throws Exception {
        host.start(new Intent(host.app, Audio297817_PlaylistManager.class).setAction(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILENAME", "list.dat"));
        host.idle();
    }

    @Test
    public void expandKeepsFieldsAddsOneTrackPerFileAndSaves() throws Exception {
        // Starting from an empty playlist means every track afterwards comes from the arrays.
        Audio297817_PlaylistManager.setCurrentPlaylist(playlist());
        expand(true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist expanded = Audio297817_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("id", "name", "header", "settings", "metadata", "extras"),
                List.of(expanded.id, expanded.name, expanded.header, expanded.settings, expanded.metadata, expanded.extras));
        String[] titles = host.app.getResources().getStringArray(R.array.sample_titles);
        assertEquals(List.of(titles), expanded.tracks.stream().map(t -> t.title).collect(Collectors.toList()));
        // The fourth track's type comes from the fourth entry of sample_track_types.
        assertEquals("shoutcast", expanded.tracks.get(3).type);
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        expand(false);
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        Audio297817_PlaylistManager.setCurrentPlaylist(playlist("a"));
        run("SAVE", "list.dat", 0);
        // CANCEL is sent with no idle before the load, and the load that follows then ends as
        // CANCELLED_LOADING.
        host.start(new Intent(host.app, Audio297817_PlaylistManager.class).setAction(PREFIX + "action.CANCEL"));
        run("LOAD", "list.dat", 0);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        host.start(new Intent(host.app, Audio297817_PlaylistManager.class).setAction(PREFIX + "action.CANCEL"));
        expand(false);
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        // distinct() collapses repeats, so this passes only if every broadcast after the save is
        // ERROR and there is at least one.
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR"), broadcasts().stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void busyQueriesAnswerFromTheStoredStatus() {
        // Writes the status straight into the preferences, so the queries are checked without
        // running the service.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING counts as busy for all three queries.
        assertTrue(Audio297817_PlaylistManager.isLoading(host.app) && Audio297817_PlaylistManager.isSaving(host.app)
                && Audio297817_PlaylistManager.isExpanding(host.app));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "SAVING").commit();
        // A stored SAVING counts only for isSaving.
        assertEquals(List.of(false, true, false), List.of(Audio297817_PlaylistManager.isLoading(host.app),
                Audio297817_PlaylistManager.isSaving(host.app), Audio297817_PlaylistManager.isExpanding(host.app)));
    }
}
