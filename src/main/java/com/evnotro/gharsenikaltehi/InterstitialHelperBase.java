/*
 * Base for interstitial helpers that run a caller's action at a point in the show cycle chosen by
 * each subclass through getState(). show() stores the action, and then show(), onStopped() or
 * onDestroyed() runs it once its ActionTiming matches, each also notifying AdsHelper. Subclasses
 * must call onStopped() and onDestroyed() themselves for the stop and destroy timings to fire.
 * Static fields are shared by every helper: one broadcast receiver, registered at most once,
 * stores the playback item carried by the next Paused state broadcast whenever awaitingItem is
 * set.
 */
package com.evnotro.gharsenikaltehi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {
    /**
     * Null means no receiver is registered, which both register and unregister use as their guard.
     */
    static private AudioServiceReceiver stateReceiver;
    /**
     * One-shot request: the next Paused broadcast fills currentItem and then clears this flag.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    boolean enabled = true;
    private Runnable pendingAction;
    protected abstract void load();
    protected void onHidden() {
    }

    /**
     * The ON_DESTROY timing also fires here, so whichever of stop or destroy comes first runs the
     * action, and the later call finds it already cleared.
     */
    protected final void onStopped() {
        if (getState() == ActionTiming.ON_STOP || getState() == ActionTiming.ON_DESTROY)
            runPendingAction();
        AdsHelper.onInterstitialEvent();
    }

    protected final void onDestroyed() {
        if (getState() == ActionTiming.ON_DESTROY)
            runPendingAction();
        AdsHelper.onInterstitialEvent();
    }
    private void runPendingAction() {
        if (pendingAction == null)
            return;
        pendingAction.run();
        // Clearing after running keeps each action to a single run.
        pendingAction = null;
    }
    protected abstract int getState();
    protected abstract boolean tryShow(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract boolean canShow(Activity activity);

    // The pending action runs before or after showing depending on the state,
    // and always right away if nothing was shown.
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any earlier action that has not run yet, and that earlier action is then never
        // run.
        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialEvent();
        }
        // tryShow is only called when canShow returns true.
        boolean shown = canShow(activity) && tryShow(activity);
        // When nothing was shown, the action runs now whatever the timing, since no stop or
        // destroy callback will follow.
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialEvent();
        }
        return shown;
    }
    static void registerStateReceiver(Context context) {
        if (stateReceiver != null)
            return;
        final IntentFilter filter = new IntentFilter("com.evnotro.gharsenikaltehi.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        stateReceiver = new AudioServiceReceiver();
        context.registerReceiver(stateReceiver, filter);
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver == null)
            return;
        try {
            // Unregistering with a context the receiver was never registered on throws
            // IllegalArgumentException; the field is cleared either way so registering can happen
            // again.
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        stateReceiver = null;
    }
    static boolean isShowing;
    static Context appContext;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.evnotro.gharsenikaltehi.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // The extra must hold the exact name of a PlaybackState constant for valueOf to
                // succeed.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.evnotro.gharsenikaltehi.extra.STATE"));
                switch (state) {
                    case Paused: {
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.evnotro.gharsenikaltehi.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
