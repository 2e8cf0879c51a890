/*
 * Lets the user pick the unblock method and the alternate port and IP counters that ActAPI
 * exposes. onCreate builds three spinners from ActAPI's method list and maximum counters and
 * selects the current values. Only then does it attach listeners that write each new choice back
 * to ActAPI and show a "Settings Updated" toast.
 */
package bralarex.vpn;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.actmobile.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

public class UnblockSettings extends AppCompatActivity {
    private static final String TAG = "UNBLOCKSETTINGS";

    NiceSpinner unblockOptionsSpinner;
    NiceSpinner pIndexSpinner;
    NiceSpinner nIndexSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unblock_settings);

        unblockOptionsSpinner = findViewById(R.id.unblock_options);
        pIndexSpinner = findViewById(R.id.pindex_options);
        nIndexSpinner = findViewById(R.id.nindex_options);

        // Counter choices run from 0 to the maximum inclusive, so a maximum of 3 gives "0", "1",
        // "2", "3".
        int maxPindex = ActAPI.getMaxAltPortCounter();
        int maxNindex = ActAPI.getMaxAltIPCounter();
        List<String> methods = Arrays.asList(ActAPI.getUnblockMethods());

        List<String> pIndexArr = new ArrayList<String>();
        for (int i = 0; i < maxPindex + 1; i++)
            pIndexArr.add("" + i);
        List<String> nIndexArr = new ArrayList<String>();
        for (int i = 0; i < maxNindex + 1; i++)
            nIndexArr.add("" + i);

        Log.d(TAG, "Methods: " + methods.toString());
        Log.d(TAG, "AltIP: " + nIndexArr.toString());
        Log.d(TAG, "AltPort: " + pIndexArr.toString());

        LinkedList<String> methodsList = new LinkedList<String>(methods);
        unblockOptionsSpinner.attachDataSource(methodsList);
        nIndexSpinner.attachDataSource(nIndexArr);
        pIndexSpinner.attachDataSource(pIndexArr);

        // The current counter is looked up as text in the choice list. A value outside 0..max
        // gives -1 and falls back to the first choice, "0". The fallback only changes what the
        // spinner shows, and ActAPI keeps its own value until the user picks one.
        int pIndex = pIndexArr.indexOf(String.valueOf(ActAPI.getAltPortCounter()));
        if (pIndex == -1)
            pIndex = 0;
        int nIndex = nIndexArr.indexOf(String.valueOf(ActAPI.getAltIPCounter()));
        if (nIndex == -1)
            nIndex = 0;
        // An unknown current method likewise falls back to the first method in ActAPI's list.
        int method = methods.indexOf(ActAPI.getCurrentUnblockMethod());
        if (method == -1)
            method = 0;

        unblockOptionsSpinner.setSelectedIndex(method);
        pIndexSpinner.setSelectedIndex(pIndex);
        nIndexSpinner.setSelectedIndex(nIndex);

        // Listeners are attached after the initial selection, so restoring the current values runs
        // none of them and writes nothing.
        pIndexSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                String pIndex = parent.getItemAtPosition(position).toString();
                Log.d(TAG, "Updating pIndex : " + pIndex);
                // The item text always parses, since every choice was built from an int.
                ActAPI.setAltPortCounter(Integer.parseInt(pIndex));
                settingsUpdatedMsg();
            }
        });
        nIndexSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                String nIndex = parent.getItemAtPosition(position).toString();
                Log.d(TAG, "Updating nIndex : " + nIndex);
                ActAPI.setAltIPCounter(Integer.parseInt(nIndex));
                settingsUpdatedMsg();
            }
        });
        unblockOptionsSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                String method = parent.getItemAtPosition(position).toString();
                Log.d(TAG, "Updating method : " + method);
                // The method is passed by its display text, exactly as ActAPI listed it.
                ActAPI.setUnblockMethod(method);
                settingsUpdatedMsg();
            }
        });
    }

    /**
     * A long toast on the application context, shown after any change of any spinner.
     */
    private void settingsUpdatedMsg() {
        Toast.makeText(getApplicationContext(), "Settings Updated", Toast.LENGTH_LONG).show();
    }
}
