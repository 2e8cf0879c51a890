// Stand-in for the InMobi ad SDK: one asset of a native ad (an image or a GIF) and its content.
package com.inmobi.media;

public class AdAsset {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_GIF = 1;

    private final int type;
    private final Object value;

    /** value: a Bitmap or Drawable for an image, a GifView.GifImpl for a GIF. */
    public AdAsset(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
