/*
 * Checks interstitial ads on a bare activity, with PlaceholderInterstitial showing its ad as an
 * AlertDialog. The tests cover when the wrapped action runs relative to show and close, how a new
 * show drops a pending action, how closing loads the next ad through AdsHelper.interstitial, and
 * how the playback state receiver stores the first paused item. tearDown clears the static state
 * these tests set.
 */
package com.evnotro.gharsenikaltehi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> log = new ArrayList<>();

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        AdsHelper.interstitial = null;
    }

    /**
     * Clicking the positive button closes the ad; the idle runs whatever the close posted before
     * "closed" is logged.
     */
    private void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        log.add("closed");
    }

    /** Shows an ad of this timing around an action, then closes it, and tells the order of events. */
    private List<String> showAndClose(int timing) {
        log.clear();
        PlaceholderInterstitial ad = new PlaceholderInterstitial(timing);
        ad.load();
        // Logs whether show returned true; the action logs whether an ad was showing when it ran.
        log.add("shown " + ad.show(activity, () -> log.add("action, showing " + InterstitialHelperBase.isShowing)));
        close();
        return log;
    }

    @Test
    public void showRunsTheActionOnceAtItsTiming() {
        // BEFORE_SHOW runs the action before the ad appears and AFTER_SHOW runs it while the ad is
        // up, both before show returns; ON_STOP and ON_DESTROY run it once the ad has closed.
        assertEquals(List.of("action, showing false", "shown true", "closed"), showAndClose(ActionTiming.BEFORE_SHOW));
        assertEquals(List.of("action, showing true", "shown true", "closed"), showAndClose(ActionTiming.AFTER_SHOW));
        assertEquals(List.of("shown true", "action, showing false", "closed"), showAndClose(ActionTiming.ON_STOP));
        assertEquals(List.of("shown true", "action, showing false", "closed"), showAndClose(ActionTiming.ON_DESTROY));
    }

    @Test
    public void withoutAnAdTheActionRunsAtOnceAndANewShowDropsThePendingAction() {
        PlaceholderInterstitial ad = new PlaceholderInterstitial(ActionTiming.ON_STOP);
        // Without a loaded ad, show returns false and runs the action at once.
        assertFalse(ad.show(activity, () -> log.add("unloaded")));
        ad.load();
        assertTrue(ad.show(activity, () -> log.add("replaced")));
        // The ad was used by the previous show, so this one fails, runs "second" at once, and
        // drops "replaced", which never runs, not even on close.
        assertFalse(ad.show(activity, () -> log.add("second")));
        close();
        assertEquals(List.of("unloaded", "second", "closed"), log);
    }

    @Test
    public void closingTheAdLoadsTheNextOne() {
        PlaceholderInterstitial ad = new PlaceholderInterstitial(ActionTiming.ON_STOP);
        AdsHelper.interstitial = ad;
        ad.load();
        ad.show(activity, () -> { });
        // Showing uses up the loaded ad; the close loads a new one through AdsHelper.interstitial.
        assertFalse(ad.isLoaded());
        close();
        assertTrue(ad.isLoaded());
    }

    /**
     * Sends the playback state broadcast the receiver listens for and idles so it is delivered
     * before the next line.
     */
    private void playbackState(String state, String title) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evnotro.gharsenikaltehi.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.evnotro.gharsenikaltehi.extra.STATE", state)
                .putExtra("com.evnotro.gharsenikaltehi.extra.CURRENT_ITEM", new AudioItem("uri", title, "", "file")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstPauseWhileAwaitingStoresTheCurrentItem() {
        InterstitialHelperBase.registerStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        playbackState("Playing", "playing");
        // A Playing state leaves the helper still waiting for an item.
        assertNull(InterstitialHelperBase.currentItem);
        assertTrue(InterstitialHelperBase.awaitingItem);
        playbackState("Paused", "first");
        playbackState("Paused", "second");
        // Only the first Paused state after awaitingItem is stored, because storing it clears
        // awaitingItem.
        assertEquals("first", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
