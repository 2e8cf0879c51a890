// Stand-in for the InMobi ad SDK: how an asset's view is shown (visibility and size in px).
package com.inmobi.media;

import android.view.View;
import android.view.ViewGroup;

public class ViewState {

    public final int visibility;
    public final int width;
    public final int height;

    public ViewState(int visibility, int width, int height) {
        this.visibility = visibility;
        this.width = width;
        this.height = height;
    }

    public ViewState() {
        this(View.VISIBLE, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
