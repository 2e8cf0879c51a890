// Stand-in for the vendor SDK's GeoIP screen: shows where traffic leaves from, computed from the engine's region and counters.
package com.actmobile.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;

import java.util.Arrays;

public class GeoIPController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        boolean up = "connect".equals(getIntent().getStringExtra("type")) && ActAPI.isVpnConnected();
        String text;
        if (up) {
            String host = ActAPI.getSelectedAccelerator();
            int i = Arrays.asList(ActAPI.getAccelerators()).indexOf(host);
            text = "VPN connected\nLocation: " + (i >= 0 ? ActAPI.getAcceleratorLabels()[i] : "Unknown")
                    + "\nServer: " + host + "\nAlternate IP: " + ActAPI.getAltIPCounter() + " of " + ActAPI.getMaxAltIPCounter();
        } else {
            text = "VPN disconnected\nLocation: your own network (not protected)";
        }
        ((TextView) findViewById(getResources().getIdentifier("geoip_text", "id", getPackageName()))).setText(text);
    }
}
