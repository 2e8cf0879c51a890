// Stand-in for the InMobi ad SDK: a view that draws a GIF through its GifImpl (not an ImageView).
package com.inmobi.media;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class GifView extends View {

    /** Draws the GIF's current frame. */
    public interface GifImpl {
        void draw(Canvas canvas);
    }

    private GifImpl gifImpl;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImpl(GifImpl gifImpl) {
        this.gifImpl = gifImpl;
        invalidate();
    }

    public GifImpl getGifImpl() {
        return gifImpl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gifImpl != null) {
            gifImpl.draw(canvas);
        }
    }
}
