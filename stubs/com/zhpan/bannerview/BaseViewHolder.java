// Replacement for com.zhpan.bannerview (not served here): a banner page's holder.
package com.zhpan.bannerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** Shows one item; pageSize is the number of pages in the banner. */
    public abstract void bindData(T data, int position, int pageSize);
}
