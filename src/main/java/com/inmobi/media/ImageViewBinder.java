/*
 * Builds, binds and recycles plain ImageView instances for ad assets, running the generic binding
 * first and then the holder's image binding.
 */
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import com.inmobi.media.ViewFactoryHolder.ViewBinder;

final class ImageViewBinder extends ViewBinder {
    final ViewFactoryHolder holder;

    ImageViewBinder(ViewFactoryHolder viewFactoryHolder) {
        viewFactoryHolder.super();
        this.holder = viewFactoryHolder;
    }

    @Override
    protected final View createView(Context context) {
        // The view is created on the application context rather than on the context the caller
        // passed in.
        return new ImageView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, AdAsset adAsset, ViewState viewState) {
        super.bindView(view, adAsset, viewState);
        ViewFactoryHolder.bindImage((ImageView) view, adAsset);
    }

    @Override
    public final boolean recycleView(View view) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        ((ImageView) view).setImageDrawable(null);
        return super.recycleView(view);
    }
}
