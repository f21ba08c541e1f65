package com.bumptech.glide.load;

/**
 * Stand-in for Glide's decode-format enum, under the name that GlideConfiguration uses: only the
 * constant that the app sets.
 */
public enum a_2 {
    PREFER_ARGB_8888
}
