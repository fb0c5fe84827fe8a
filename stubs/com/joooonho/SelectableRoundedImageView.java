/* Stand-in for the SelectableRoundedImageView library: not the library; a plain local replacement so the app's
 * code runs. An ImageView (the app sets only its image and layout; no corner radius is set in code). */
package com.joooonho;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws square corners, unlike the library, which rounds them.
 */
public class SelectableRoundedImageView extends ImageView {

    public SelectableRoundedImageView(Context context) {
        super(context);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
