/*
 * Robolectric test of ViewFactoryHolder. One factory turns an image asset into an ImageView
 * holding the given drawable and a GIF asset into a GifView holding the given GifImpl. recycle
 * then takes each view back with that content cleared and returns true, and it returns false for a
 * plain TextView.
 */
package com.inmobi.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBinderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The factory creates and binds an image and a GIF view, recycles them cleared, and refuses other views. */
    @Test
    public void createsBindsAndRecyclesAssetViews() {
        ViewFactoryHolder factory = new ViewFactoryHolder();
        ColorDrawable picture = new ColorDrawable(0xFF00AA00);
        // A lambda that draws nothing is enough, because the test only checks that the same
        // GifImpl instance is bound and later cleared.
        GifView.GifImpl gif = (Canvas c) -> { };
        FrameLayout ad = new FrameLayout(ctx);

        View image = factory.getView(ctx, new AdAsset(AdAsset.TYPE_IMAGE, picture), null);
        View animated = factory.getView(ctx, new AdAsset(AdAsset.TYPE_GIF, gif), null);
        // The views get a parent first, so recycle is exercised on views that are attached, as
        // they would be inside an ad.
        ad.addView(image);
        ad.addView(animated);
        assertSame(picture, ((ImageView) image).getDrawable());
        assertSame(gif, ((GifView) animated).getGifImpl());

        assertTrue(factory.recycle(image));
        assertTrue(factory.recycle(animated));
        assertNull(((ImageView) image).getDrawable());
        assertNull(((GifView) animated).getGifImpl());
        // A TextView is neither asset view type, so recycle is expected to refuse it.
        assertFalse(factory.recycle(new TextView(ctx)));
    }
}
