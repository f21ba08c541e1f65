package com.evnotro.gharsenikaltehi;

/**
 * The largest bitmap that a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout
 * recorded it; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
