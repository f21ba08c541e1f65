package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's module interface, under the name that GlideConfiguration uses: the host
 * that loads a module hands it the builder. Only the member that the app calls.
 */
public interface a {
    void a(f_2 builder);
}
