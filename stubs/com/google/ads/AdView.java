/*
 * Stand-in for the ad SDK's AdView. The ad service is not rebuilt here: this is a plain View that
 * layouts can hold, and it shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Only the constructor used by layout inflation exists here.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
