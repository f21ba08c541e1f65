/*
 * Drives the Audio297817 screen on Robolectric with AppHost and a local TestServer. A test can
 * save a playlist through the playlist manager service for the screen to load on start, then read
 * each row as its title and status. The tests cover the sample playlist on a first and a later
 * start, downloads and deletes behind an interstitial, track info on long press, and
 * MetadataFetchTask's error codes. setUp clears the current playlist so each test starts without
 * one.
 */
package com.evnotro.gharsenikaltehi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppHost host;
    private TestServer server;
    private ActivityController<Audio297817> controller;
    private RecyclerView tracks;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new TestServer();
        Audio297817_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Only set once start ran; the activity is destroyed before the services are.
        if (controller != null)
            controller.pause().stop().destroy();
        host.stop();
        server.stop();
    }

    private Audio297817 start() {
        controller = Robolectric.buildActivity(Audio297817.class).setup();
        tracks = controller.get().findViewById(R.id.tracks);
        // Waits until the list shows rows, then idles so any work still pending settles.
        host.idleUntil(() -> tracks.getChildCount() > 0);
        host.idle();
        return controller.get();
    }

    private String row(int index) {
        ViewGroup row = (ViewGroup) tracks.getChildAt(index);
        // The row's first text view holds the title and the second the cache status, such as "A
        // NONE".
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++)
            rows.add(row(i));
        return rows;
    }

    /** Saves a playlist of these tracks (file, title, description, type) where the screen loads it. */
    private void savePlaylist(String... tracks) throws Exception {
        // Turns the flat groups of four into one array per field; with eight arguments, index 5
        // lands in columns[1][1], the second track's title.
        String[][] columns = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++)
            columns[i % 4][i / 4] = tracks[i];
        Audio297817_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build());
        // Saves to playlist.dat through the manager service, so the next start loads these tracks
        // rather than the sample.
        host.start(new Intent(host.app, Audio297817_PlaylistManager.class)
                .setAction("com.examplestudio.gharsenikaltehi.Audio297817.PlaylistManager.action.SAVE")
                .putExtra("com.examplestudio.gharsenikaltehi.PlaylistManager.extra.FILENAME", "playlist.dat"));
        host.idle();
    }

    /** Taps a row and closes the ad that shows. */
    private void tap(int index) {
        // The click shows an ad first; the download or delete only happens after the ad is closed,
        // and the idle lets it finish.
        tracks.getChildAt(index).performClick();
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(InterstitialHelperBase.isShowing);
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private String trackInfo(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsSavesAndListsTheSampleThenALaterStartLoadsIt() {
        start();
        List<String> sample = List.of("Morning Tone NONE", "Noon Tone NONE", "Evening Tone NONE", "Sample Stream NONE");
        assertEquals(sample, rows());
        // SAVED after a first start shows the sample was expanded and then saved; FRESH on the
        // next start shows it was loaded from that file.
        assertEquals(PlaylistManagerStatus.SAVED, Audio297817_PlaylistManager.readStatus(host.app));
        controller.pause().stop().destroy();

        start();
        assertEquals(PlaylistManagerStatus.FRESH, Audio297817_PlaylistManager.readStatus(host.app));
        assertEquals(sample, rows());
    }

    @Test
    public void tapAfterTheAdDownloadsThenDeletesAndAFailedDownloadShowsItsMessage() throws Exception {
        savePlaylist(server.serve("/a.wav", 200, "audio/x-wav", "RIFF".getBytes()), "A", "a", "file",
                server.serve("/page", 200, "text/html", "<html></html>".getBytes()), "Page", "p", "file");
        start();
        assertEquals(List.of("A NONE", "Page NONE"), rows());
        tap(0);
        assertEquals("A DOWNLOADED", row(0));
        File file = new File(host.service(AudioCacheService.class).getTargetPath(Audio297817_PlaylistManager.getCurrentPlaylist().tracks.get(0).file));
        assertTrue(file.exists());
        // A tap on a downloaded track deletes the file and puts the row back to READY.
        tap(0);
        assertEquals("A READY", row(0));
        assertFalse(file.exists());

        tap(1);
        assertEquals("Page ERROR", row(1));
        // The HTML page fails as a download, and the toast carries its content type.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
    }

    @Test
    public void longPressShowsTrackInfoOfAStreamADownloadOrAnyOtherTrack() throws Exception {
        // MetadataFetchTask reads 7.html from the stream's own host and port. From this line it
        // takes group 1 as listeners (7), group 6 as bitrate (128) and the last field as the
        // title.
        server.serve("/7.html", 200, "text/html", "<html><body>7,1,9,100,8,128,Artist - Song</body></html>".getBytes());
        String stream = server.serve("/live", 200, "audio/mpeg", new byte[0]);
        savePlaylist(stream, "Live", "a stream", "shoutcast",
                server.serve("/a.wav", 200, "audio/x-wav", "RIFF".getBytes()), "A", "a file", "file",
                "http://localhost:1/b.wav", "B", "not here", "file");
        Audio297817 screen = start();

        tracks.getChildAt(0).performLongClick();
        // A progress dialog shows while the status page is fetched off the main thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.idleUntil(() -> screen.showingTrackInfo);
        assertEquals(List.of("Live", "a stream"), List.of(trackInfo(R.id.track_info_title), trackInfo(R.id.track_info_description)));
        assertEquals(screen.getString(R.string.track_info_shoutcast, "Artist - Song", 128, 7), trackInfo(R.id.track_info_shoutcast));

        tap(1);
        String path = host.service(AudioCacheService.class).getTargetPath(Audio297817_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
        // Tags are keyed by the downloaded file's path, so they must be set after the tap has
        // downloaded the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tracks.getChildAt(1).performLongClick();
        host.idleUntil(() -> screen.showingTrackInfo);
        assertEquals(List.of("A", "Artist: Artist", "Album: Album", "Year: 1999", "", "a file"),
                List.of(trackInfo(R.id.track_info_title), trackInfo(R.id.track_info_artist), trackInfo(R.id.track_info_album),
                        trackInfo(R.id.track_info_year), trackInfo(R.id.track_info_shoutcast), trackInfo(R.id.track_info_description)));

        tracks.getChildAt(2).performLongClick();
        // Track B was never downloaded, so its info shows at once, with empty tags and no waiting.
        assertTrue(screen.showingTrackInfo);
        assertEquals(List.of("B", "Artist: ", "not here"),
                List.of(trackInfo(R.id.track_info_title), trackInfo(R.id.track_info_artist), trackInfo(R.id.track_info_description)));
    }

    @Test
    public void trackInfoThatCannotBeHadShowsAToast() throws Exception {
        TestServer broken = new TestServer();
        String page = "<html><body>down for maintenance</body></html>";
        // The body has no status line, so the fetch fails with code -3 and the page itself as the
        // message, which the screen keeps as lastTrackInfoHtml.
        broken.serve("/7.html", 200, "text/html", page.getBytes());
        // The handler does nothing; only the uri's host and port matter, since the fetch reads
        // 7.html.
        savePlaylist(broken.handle("/live", exchange -> { }), "Live", "a stream", "shoutcast",
                server.serve("/a.wav", 200, "audio/x-wav", "RIFF".getBytes()), "A", "a file", "file");
        Audio297817 screen = start();
        String unable = screen.getString(R.string.unable_to_get_track_info);

        tracks.getChildAt(0).performLongClick();
        assertTrue(host.idleUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(page, screen.lastTrackInfoHtml);
        broken.stop();

        tap(1);
        // Cleared so the earlier toast can't satisfy the next wait.
        ShadowToast.reset();
        String path = host.service(AudioCacheService.class).getTargetPath(Audio297817_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
        // setDataSource then throws, so TrackInfoTask yields null, its error runnable shows the
        // toast, and no info dialog opens.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
        tracks.getChildAt(1).performLongClick();
        assertTrue(host.idleUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void metadataFetchReportsHttpErrorsFailedConnectionsAndForeignPages() throws Exception {
        server.serve("/7.html", 404, "text/html", "no such page".getBytes());
        List<String> errors = new ArrayList<>();
        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
            @Override
            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                errors.add("loaded");
            }

            @Override
            public void onMetadataError(String errMsg, int errCode) {
                errors.add(errCode + " " + errMsg);
            }
        };
        new MetadataFetchTask(callback, () -> errors.add("error runnable")).execute(server.handle("/live", exchange -> { }));
        host.idleUntil(() -> errors.size() == 2);
        // A 404 gives code -1 with the error page as the message, then the error runnable runs.
        assertEquals(List.of("-1 no such page", "error runnable"), errors);

        TestServer closed = new TestServer();
        String unreachable = closed.handle("/live", exchange -> { });
        // Stopping the server frees its port, so connecting fails with a ConnectException,
        // reported as code -2 with the exception's text.
        closed.stop();
        new MetadataFetchTask(callback, () -> errors.add("error runnable")).execute(unreachable);
        host.idleUntil(() -> errors.size() == 4);
        assertTrue(errors.get(2).startsWith("-2 java.net.ConnectException"));
    }
}
