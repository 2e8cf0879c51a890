/*
 * Builds, binds and recycles GifView instances for ad assets, adding GIF-specific binding and
 * cleanup to the holder's generic binder.
 */
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import com.inmobi.media.ViewFactoryHolder.ViewBinder;

final class GifViewBinder extends ViewBinder {
    final ViewFactoryHolder holder;

    GifViewBinder(ViewFactoryHolder viewFactoryHolder) {
        // ViewBinder is an inner class of ViewFactoryHolder, so its superclass constructor must be
        // given the enclosing holder instance.
        viewFactoryHolder.super();
        this.holder = viewFactoryHolder;
    }

    @Override
    protected final View createView(Context context) {
        return new GifView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, AdAsset adAsset, ViewState viewState) {
        super.bindView(view, adAsset, viewState);
        ViewFactoryHolder.bindGif((GifView) view, adAsset);
    }

    @Override
    public final boolean recycleView(View view) {
        // A view of any other type is refused here and never reaches the base recycle logic.
        if (!(view instanceof GifView)) {
            return false;
        }
        ((GifView) view).setGifImpl(null);
        return super.recycleView(view);
    }
}
