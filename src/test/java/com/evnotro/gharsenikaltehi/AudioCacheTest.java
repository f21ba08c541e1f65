/*
 * Drives AudioCacheService the way Android would, through AppHost and a local TestServer. Tests
 * send action intents, run the app until it is quiet, then check three things: the STATUS_CHANGE
 * broadcasts recorded for each uri, the files on disk, and the service's own queries. Each test
 * gets a new host, server and service instance. Broadcasts pile up on the shared application for
 * the whole test, so counts and indexes include everything sent since it began, even across a new
 * AppHost.
 */
package com.evnotro.gharsenikaltehi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.evnotro.gharsenikaltehi.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes the service's action and extra names are built from; a typo here makes the service
     * ignore the intent and the broadcasts fail to match.
     */
    private static final String ACTION = "com.example.gharsenikaltehi.AudioCache.action.";
    private static final String EXTRA = "com.example.gharsenikaltehi.extra.";
    /**
     * Bytes served as audio, compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = "RIFF....WAVE".getBytes();
    private AppHost host;
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new TestServer();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /**
     * Every intent carries AUTOPLAY true, so a test can check that the service passes it on in its
     * DOWNLOADED broadcast; the idle lets the whole request finish before assertions run.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION + action)
                .putExtra(EXTRA + extra, value).putExtra(EXTRA + "AUTOPLAY", true));
        host.idle();
    }

    private List<Intent> broadcasts(String name) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals("com.example.gharsenikaltehi.AudioCache.broadcast." + name))
                .collect(Collectors.toList());
    }

    /**
     * The status history of one uri, oldest first, taken from the FILE and STATUS extras of each
     * STATUS_CHANGE broadcast.
     */
    private List<String> statuses(String uri) {
        return broadcasts("STATUS_CHANGE").stream().filter(intent -> uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                .map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadStoresTheServedBytesAndASecondOneFindsThemInTheCache() throws Exception {
        String uri = server.serve("/a.wav", 200, "audio/x-wav", AUDIO);
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getTargetPath(uri)).toPath()));
        assertTrue(cache.getTargetPath(uri).startsWith(cache.getCacheDirPath()));
        assertTrue(broadcasts("DOWNLOADED").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // The second request finds the file, so it sends ALREADY_IN_CACHE and sets READY rather
        // than queueing a new download.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItemState.READY, cache.getStatus(uri));

        // the downloader keeps a file that is already there
        assertTrue(cache.download(uri, true, false));
        host.idle();
        // The third request goes QUEUED then straight to DOWNLOADED, with no DOWNLOADING in
        // between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY", "QUEUED", "DOWNLOADED"), statuses(uri));
    }

    @Test
    public void downloadOfAPageOrAnHttpErrorOrWithoutStorageFails() throws Exception {
        String page = server.serve("/page", 200, "text/html", "<html></html>".getBytes());
        String missing = server.serve("/missing", 404, "audio/x-wav", new byte[0]);
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", missing);
        assertEquals(List.of("QUEUED", "ERROR"), statuses(page));
        assertEquals(List.of("QUEUED", "ERROR"), statuses(missing));
        List<Intent> errors = broadcasts("ERROR");
        // The page was sent first and each send idles, so the first ERROR broadcast is the page's;
        // its FILE extra carries the content type, and the second one carries the 404.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(new File(cache.getTargetPath(page)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage gone, download refuses at once and returns false.
        assertFalse(cache.download(server.serve("/b.wav", 200, "audio/x-wav", AUDIO), false, false));
    }

    @Test
    public void downloadStoppedMidwayEndsCancelledWithoutAFile() throws Exception {
        // Sends 200 chunks 20 ms apart, about four seconds in all, so the download is still
        // running when it is stopped; length 0 means a chunked body.
        String uri = server.handle("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 200; i++) {
                    exchange.getResponseBody().write(AUDIO);
                    exchange.getResponseBody().flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the downloader hung up
            }
            exchange.close();
        });
        // Started without send, whose idle would wait for the whole slow download to end.
        host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.idleUntil(() -> cache.getStatus(uri) == CacheItemState.DOWNLOADING);
        // Destroys the downloader while it is mid-transfer; the status then ends CANCELLED and no
        // partial file is left behind.
        host.service(FileDownloader.class).onDestroy();
        host.idleUntil(() -> cache.getStatus(uri) == CacheItemState.CANCELLED);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(new File(cache.getTargetPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady() throws Exception {
        String uri = server.serve("/a.wav", 200, "audio/x-wav", AUDIO);
        send("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getTargetPath(uri);
        send("DELETE", "FROM_URI", uri);
        // The DELETED broadcast names the removed file in TO_PATH; the item itself stays in the
        // cache as READY.
        assertEquals(path, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItemState.READY, cache.getStatus(uri));

        // a delete that ends after the service is destroyed still removes the file
        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(cache.deleteItem(uri));
        // stop destroys the services before it idles, so the delete finishes after onDestroy.
        host.stop();
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteOfAFileThatCannotGoReportsIt() throws Exception {
        // A directory with a file inside cannot be removed by File.delete, so pointing the item's
        // target path at it makes the delete fail.
        File folder = new File(cache.getCacheDirPath(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        cache.setTargetPath("http://host/x", folder.getPath());
        cache.setDownloadComplete("http://host/x", true);
        send("DELETE", "FROM_URI", "http://host/x");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked as downloaded.
        assertTrue(cache.isDownloaded("http://host/x"));
    }

    @Test
    public void savedCacheLoadsInANewServiceWhichSavesItBackWhenDestroyed() throws Exception {
        String uri = server.serve("/a.wav", 200, "audio/x-wav", AUDIO);
        send("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getTargetPath(uri);
        send("SAVE_CACHE", "FILENAME", "cache.dat");
        assertEquals(1, broadcasts("SAVED").size());
        // a load asked for while a save is in flight starts when the save ends
        cache.saveCache("next.dat");
        cache.loadCache("next.dat");
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // The last service started is still the saver, which shows the load has not started yet;
        // after the idle exactly one LOADED has been sent.
        assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        host.idle();
        assertEquals(1, broadcasts("LOADED").size());
        assertEquals(path, cache.getTargetPath(uri));
        host.stop();

        // A new host gives a fresh service on the same application files, so cache.dat is read
        // back from disk.
        host = new AppHost();
        AudioCacheService loaded = host.service(AudioCacheService.class);
        send("LOAD_CACHE", "FILENAME", "cache.dat");
        assertEquals(2, broadcasts("LOADED").size());
        assertEquals(CacheItemState.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(path, loaded.getTargetPath(uri));
        // Changed just before the destroy; the third host reads ERROR from cache.dat, which shows
        // the destroyed service wrote its state back to the file it loaded.
        loaded.setStatus(uri, CacheItemState.ERROR);
        host.stop();

        host = new AppHost();
        send("LOAD_CACHE", "FILENAME", "cache.dat");
        assertEquals(CacheItemState.ERROR, host.service(AudioCacheService.class).getStatus(uri));
    }

    @Test
    public void loadOfAForeignFileFailsAndOfAMissingOneGivesAnEmptyCache() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("foreign.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        cache.setStatus("http://host/x", CacheItemState.READY);
        // The foreign file sends one ERROR and leaves the existing item in place.
        send("LOAD_CACHE", "FILENAME", "foreign.dat");
        assertEquals(1, broadcasts("ERROR").size());
        assertTrue(cache.containsItem("http://host/x"));
        // A missing file loads as an empty cache, sends LOADED and drops the item that was there.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        assertEquals(1, broadcasts("LOADED").size());
        assertFalse(cache.containsItem("http://host/x"));
    }

    @Test
    public void boundClientGetsTheServiceAndItsListenerHearsChangesAfterTheBroadcast() {
        List<Object> heard = new ArrayList<>();
        // The binder comes from the one AppHost registered for AudioCacheService; the connection
        // is only called back once the main looper runs.
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                heard.add(((LocalBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.idle();
        assertSame(cache, heard.get(0));

        // Records the status history at the moment the listener runs, so the entry shows the
        // STATUS_CHANGE broadcast was already sent.
        cache.setListener((uri, state) -> heard.add(uri + " " + state + " after " + statuses(uri)));
        cache.setItemStatusWithProgress("http://host/x", 40, CacheItemState.DOWNLOADING);
        assertEquals("http://host/x DOWNLOADING after [DOWNLOADING]", heard.get(1));
        assertEquals(40, cache.getItem("http://host/x").progress);
        assertTrue(cache.containsItem("http://host/x") && !cache.containsItem("http://host/y"));
        // An unknown uri reads as NONE without being added.
        assertEquals(CacheItemState.NONE, cache.getStatus("http://host/y"));
    }
}
