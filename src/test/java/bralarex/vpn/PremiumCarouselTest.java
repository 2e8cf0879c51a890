/*
 * Walks the Premium tab's benefit carousel page by page and compares each page's title and
 * description with an ordered table of expected strings.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;

import bralarex.vpn.ui.PremiumFragment;

public class PremiumCarouselTest extends AppTestBase {
    /** The Premium tab's benefit carousel shows each item's title and description on its own page as it plays. */
    @Test
    public void carouselShowsEachBenefitOnItsPage() {
        MainActivity a = launch();
        a.findViewById(R.id.tab_premium).performClick();
        idle();
        View premium = null;
        // Keeps the view of the last PremiumFragment found. If none is attached, premium stays
        // null and the next line throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof PremiumFragment) {
                premium = f.getView();
            }
        }
        // The pager is banner_view's first child, and the pager's own first child is its internal
        // RecyclerView, used below to get each page's view by position.
        ViewPager2 pager = (ViewPager2) ((ViewGroup) premium.findViewById(R.id.banner_view)).getChildAt(0);
        // Each row pairs a title id with a description id, and its index is the page expected to
        // be current. There are six rows, so six pages are checked.
        int[][] items = {
                {R.string.paywall_general_title, R.string.paywall_general},
                {R.string.paywall_accelerate_title, R.string.paywall_accelerate},
                {R.string.paywall_adblock_title, R.string.paywall_adblock},
                {R.string.paywall_service_title, R.string.paywall_service},
                {R.string.paywall_filter_title, R.string.paywall_filter},
                {R.string.paywall_notification_title, R.string.paywall_notification}};
        for (int i = 0; i < items.length; i++) {
            assertEquals(i, pager.getCurrentItem());
            View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(i);
            assertEquals(a.getString(items[i][0]), text(page, R.id.premium_banner_title));
            assertEquals(a.getString(items[i][1]), text(page, R.id.premium_banner_description));
            // After 4000 ms the carousel must have moved on by exactly one page, because the next
            // pass expects getCurrentItem() to equal i + 1.
            idle(4000);
        }
    }
}
