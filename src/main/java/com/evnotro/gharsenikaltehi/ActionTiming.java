package com.evnotro.gharsenikaltehi;

/**
 * When InterstitialHelperBase runs the action handed to show.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_STOP = 2;
    static final int ON_DESTROY = 3;
}
