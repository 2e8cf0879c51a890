/*
 * Exercises Home's region and service pickers: the region sheet, search filtering, locked rows
 * that open the feature paywall, choosing a region while connected, and choosing a service. Rows
 * are found by their region_name text and clicked through the ListView shadow, so tests name
 * regions rather than positions. The chosen accelerator is read back from ActAPI, and the chosen
 * service from ServiceHelper.
 */
package bralarex.vpn;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.services.ServiceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegionTest extends AppTestBase {
    /**
     * Counts adapter rows, so the result reflects the current search filter and service.
     */
    private static int rows(MainActivity a) {
        return ((ListView) a.findViewById(R.id.regions_list)).getAdapter().getCount();
    }

    /**
     * Builds each row's view from the adapter to read its name, and clicks the first match at its
     * index. If no row matches it throws an AssertionError naming the region, instead of passing
     * silently.
     */
    private static void tap(MainActivity a, int listId, String name) {
        ListView list = a.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.region_name);
            if (row.getText().toString().equals(name)) {
                shadowOf(list).performItemClick(i);
                idle(1000);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** An open region tapped is saved, given to the engine and shown. */
    @Test
    public void choosingAnOpenRegionSavesItAndTellsTheEngine() {
        MainActivity a = home();
        click(a, R.id.region_picker);
        assertEquals(STATE_EXPANDED, state(a, R.id.sheet_regions));
        assertEquals(5, rows(a));
        tap(a, R.id.regions_list, "Germany");
        assertEquals("Germany", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pref_sel_server_name", null));
        assertEquals("de.accel.example", ActAPI.getSelectedAccelerator());
        assertEquals("Germany", text(a, R.id.current_region_name));
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_regions));
    }

    /** Search filters rows; locked row: paywall; open filtered row: chosen. */
    @Test
    public void searchFiltersAndLockedRegionShowsPaywall() {
        MainActivity a = home();
        click(a, R.id.region_picker);
        ((EditText) a.findViewById(R.id.search_text)).setText("uni");
        // "uni" leaves two rows, the United Kingdom and United States rows tapped below.
        assertEquals(2, rows(a));
        tap(a, R.id.regions_list, "United Kingdom");
        assertEquals(STATE_EXPANDED, state(a, R.id.feature_paywall_sheet));
        assertEquals(a.getString(R.string.paywall_region_title), text(a, R.id.paywall_title));
        // A locked row leaves the accelerator at its earlier value.
        assertEquals("fastest.accel.example", ActAPI.getSelectedAccelerator());
        tap(a, R.id.regions_list, "United States");
        assertEquals("us.accel.example", ActAPI.getSelectedAccelerator());
        // After a choice the search text is cleared and all five rows return.
        assertEquals("", text(a, R.id.search_text));
        assertEquals(5, rows(a));
        click(a, R.id.region_picker);
        assertEquals("Alternate IP in United States", text(a, R.id.alt_ip_btn));
    }

    /** A region chosen while connected reconnects through it. */
    @Test
    public void choosingARegionWhileConnectedReconnects() {
        MainActivity a = home();
        click(a, R.id.connect_btn);
        // This connect path first shows an alert, and its positive button must be clicked before
        // the service is run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runStartedService();
        click(a, R.id.region_picker);
        tap(a, R.id.regions_list, "United States");
        // A stopped-service record shows the running tunnel was stopped. The second
        // runStartedService then brings it up through the new region.
        assertNotNull(shadowOf(app).getNextStoppedService());
        runStartedService();
        assertTrue(ActAPI.isVpnConnected());
        assertEquals("us.accel.example", ActAPI.getSelectedAccelerator());
    }

    /** A chosen service is set, its regions loaded and the user told. */
    @Test
    public void choosingAServiceResetsRegionsAndShowsTheDialog() {
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.service_picker).getVisibility());
        click(a, R.id.service_picker);
        assertEquals(STATE_EXPANDED, state(a, R.id.sheet_services));
        tap(a, R.id.services_list, "Netflix");
        assertEquals("Netflix", ServiceHelper.getInstance().getCurrentService());
        assertEquals("Netflix", text(a, R.id.current_service_name));
        // The Netflix list has three rows instead of five, and the region moves to United States.
        assertEquals(3, rows(a));
        assertEquals("United States", text(a, R.id.current_region_name));
        assertEquals("us.accel.example", ActAPI.getSelectedAccelerator());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Netflix"));
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_services));
    }

    /** A locked service opens its paywall and changes nothing. */
    @Test
    public void lockedServiceShowsPaywall() {
        MainActivity a = home();
        click(a, R.id.service_picker);
        tap(a, R.id.services_list, "BBC iPlayer");
        assertEquals(STATE_EXPANDED, state(a, R.id.feature_paywall_sheet));
        assertEquals(a.getString(R.string.paywall_service_title), text(a, R.id.paywall_title));
        // The current service stays General.
        assertEquals("General", ServiceHelper.getInstance().getCurrentService());
    }
}
