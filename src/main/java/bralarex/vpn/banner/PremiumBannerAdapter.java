/*
 * Supplies pages to a zhpan banner view. Each page inflates the half_screen_banner layout and gets
 * a PremiumBannerHolder built with the stored context. Binding is then handed to that holder along
 * with its position and page size.
 */
package bralarex.vpn.banner;

import android.content.Context;
import android.view.View;

import com.zhpan.bannerview.BaseBannerAdapter;

import bralarex.vpn.R;

public class PremiumBannerAdapter extends BaseBannerAdapter<PremiumBannerItem, PremiumBannerHolder> {

    /**
     * Set once in the constructor and passed to each holder this adapter creates.
     */
    Context context;
    public PremiumBannerAdapter(Context activity) {
        context = activity;
    }


    @Override
    protected void onBind(PremiumBannerHolder holder, PremiumBannerItem data, int position, int pageSize) {
        holder.bindData(data,position, pageSize);
    }

    @Override
    public PremiumBannerHolder createViewHolder(View view, int viewType) {
        return new PremiumBannerHolder(view,context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.half_screen_banner;
    }
}
