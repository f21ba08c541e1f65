package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/**
 * Stand-in for Glide's builder, under the name that GlideConfiguration uses: only the decode
 * format field that the app sets.
 */
public class f_2 {
    public a_2 g;
}
