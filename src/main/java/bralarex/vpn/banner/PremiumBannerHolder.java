/*
 * Fills one banner page from a PremiumBannerItem: the item's image resource is loaded as a Lottie
 * animation, and its title and description are set on the page's two text views.
 */
package bralarex.vpn.banner;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zhpan.bannerview.BaseViewHolder;

import bralarex.vpn.R;

public class PremiumBannerHolder extends BaseViewHolder<PremiumBannerItem> {

     Context context;

    PremiumBannerHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
    }

    /**
     * Leaves context null; bindData does not read it, so either constructor works for binding.
     */
    PremiumBannerHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(PremiumBannerItem item, int position, int pageSize) {
        // Views are looked up on every bind rather than cached, so rebinding a recycled page
        // always reads the current item.
        LottieAnimationView imageView = itemView.findViewById(R.id.premium_banner_img);
        imageView.setAnimation(item.getImageResource());
        TextView title = itemView.findViewById(R.id.premium_banner_title);
        TextView description = itemView.findViewById(R.id.premium_banner_description);
        title.setText(item.getTitle());
        description.setText(item.getDescription());
    }

}
