/*
 * Hooks into Glide through a, setting field g of the passed f_2 to the PREFER_ARGB_8888 decode
 * format.
 */
package com.evnotro.gharsenikaltehi;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
