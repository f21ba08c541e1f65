package com.evnotro.gharsenikaltehi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here: loading makes a
 * placeholder ad ready at once, and the ad is a plain dialog with the word "Ad" and a Close
 * button. Closing it ends the ad as the network's callbacks would.
 */
public class PlaceholderInterstitial extends InterstitialHelperBase {
    private final int state;
    private boolean loaded;

    public PlaceholderInterstitial(int state) {
        this.state = state;
    }

    @Override
    protected void load() {
        loaded = true;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isLoaded() {
        return loaded;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return enabled && loaded;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        loaded = false;
        isShowing = true;
        awaitingItem = true;
        new AlertDialog.Builder(activity).setMessage("Ad").setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowing = false;
                        onHidden();
                        onStopped();
                        onDestroyed();
                    }
                }).show();
        return true;
    }
}
