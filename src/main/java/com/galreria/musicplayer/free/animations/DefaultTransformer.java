/*
 * Page transformer whose callback does nothing, so every page view keeps the properties it already
 * has at each scroll position.
 */
package com.galreria.musicplayer.free.animations;

import android.view.View;

import com.galreria.musicplayer.free.view.vvp;

public class DefaultTransformer implements vvp.PageTransformer {

    @Override
    public void transformPage(View view, float position) {

    }
}
