/*
 * Checks that PremiumBenefits, opened with an empty intent, is not finishing until its close
 * button is clicked, and is finishing afterwards.
 */
package bralarex.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class PremiumBenefitsTest extends AppTestBase {
    @Test
    public void closeButtonFinishesTheScreen() {
        PremiumBenefits screen = open(PremiumBenefits.class, new Intent());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
    }
}
