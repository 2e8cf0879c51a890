// Stand-in for the InMobi ad SDK's view factory: picks a binder by asset type to create, bind and recycle views.
package com.inmobi.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class ViewFactoryHolder {

    private static final int MAX_POOL = 4;

    private final Map<Integer, ViewBinder> binders = new TreeMap<>();

    public ViewFactoryHolder() {
        binders.put(AdAsset.TYPE_IMAGE, new ImageViewBinder(this));
        binders.put(AdAsset.TYPE_GIF, new GifViewBinder(this));
    }

    /** A bound view for the asset (reused from the pool when one is free), or null for an unknown type. */
    public View getView(Context context, AdAsset asset, ViewState state) {
        ViewBinder binder = binders.get(asset.getType());
        if (binder == null) {
            return null;
        }
        View view = binder.pool.poll();
        if (view == null) {
            view = binder.createView(context);
        }
        binder.bindView(view, asset, state);
        return view;
    }

    /** Returns the view to the pool of the binder that takes it; false if none does. */
    public boolean recycle(View view) {
        for (ViewBinder binder : binders.values()) {
            if (binder.recycleView(view)) {
                return true;
            }
        }
        return false;
    }

    static void bindImage(ImageView view, AdAsset asset) {
        Object value = asset.getValue();
        if (value instanceof Bitmap) {
            view.setImageBitmap((Bitmap) value);
        } else {
            view.setImageDrawable(value instanceof Drawable ? (Drawable) value : null);
        }
    }

    static void bindGif(GifView view, AdAsset asset) {
        Object value = asset.getValue();
        view.setGifImpl(value instanceof GifView.GifImpl ? (GifView.GifImpl) value : null);
    }

    /** Makes, binds and recycles the views of one asset type. */
    public abstract class ViewBinder {

        final LinkedList<View> pool = new LinkedList<>();

        protected abstract View createView(Context context);

        /** Applies the common state: visibility and size. */
        protected void bindView(View view, AdAsset asset, ViewState state) {
            if (state == null) {
                state = new ViewState();
            }
            view.setVisibility(state.visibility);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(state.width, state.height));
            } else {
                lp.width = state.width;
                lp.height = state.height;
                view.setLayoutParams(lp);
            }
        }

        /** Detaches the view and keeps it for reuse while the pool has room. */
        public boolean recycleView(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (pool.size() < MAX_POOL && !pool.contains(view)) {
                pool.add(view);
            }
            return true;
        }
    }
}
