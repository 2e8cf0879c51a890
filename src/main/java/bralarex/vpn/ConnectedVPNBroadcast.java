/*
 * Handles connect and disconnect requests sent as an "action" string extra. When the main screen
 * is running and the VPN state allows it, the request goes straight to MainActivity. Otherwise the
 * app is launched with a boolean extra naming the pending request, and if that launch throws, a
 * toast asks the user to open the app. Other action values are ignored.
 */
package bralarex.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.actmobile.dash.actclient.ActAPI;

public class ConnectedVPNBroadcast extends BroadcastReceiver {

    private static final String TAG = "ConnectedVPNBroadcast";

    @Override public void onReceive(Context context, Intent intent) {
        String eventCode = intent.getStringExtra("action");
        // Matching ignores case, so "DISCONNECTVPN" is handled the same way.
        if (eventCode.equalsIgnoreCase("disconnectVPN")) {
            Log.d(TAG, "received disconnect action");
            if (ActAPI.isVpnConnected()) {
                if (MainActivity.getInstance() != null) {
                    Log.d(TAG, "MainActivity.disconnectVPN()");
                    MainActivity.getInstance().disconnectVPN();
                    MainActivity.getInstance().createPersistentDisconnectedVPNNotification(true);
                } else {
                    //App not open, should record that we want to disconnect and pop open MainActivity
                    openMainActivityWithFlag(context, "notif_shoulddisconnect");
                }
            } else {
                //not connected, try to open activity else handle it
                try {
                    openMainActivityWithFlag(context, "notif_shoulddisconnect");
                } catch (Exception ex) {
                    showToast(context, "Open app to disconnect VPN");
                }
            }
        } else if (eventCode.equalsIgnoreCase("connectVPN")) {
            Log.d(TAG, "received connect action");
            // A direct connect happens only when the VPN is not yet connected, the main screen
            // exists and the user is not free. If any of these fails, the request goes through the
            // launched app instead.
            if (ActAPI.isVpnConnected() || MainActivity.getInstance() == null || MainActivity.getInstance().isFreeUser()) {
                //already connected, app not open or free user: try to open activity else handle it
                try {
                    openMainActivityWithFlag(context, "notif_shouldconnect");
                } catch (Exception ex) {
                    showToast(context, "Open app to connect VPN");
                }
            } else {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().connectVPN();
                    Log.d(TAG, "MainActivity.connectVPN()");
                }
                else
                {
                    //App not open, should record that we want to connect and pop open MainActivity
                    openMainActivityWithFlag(context, "notif_shouldconnect");
                }
            }
        }
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts this package's launch intent with the given flag set to true, so the opened screen
     * receives the request.
     */
    private void openMainActivityWithFlag(Context context, String flag) {
        Intent intent = context.getPackageManager().
                getLaunchIntentForPackage("bralarex.vpn");
        intent.putExtra(flag, true);
        context.startActivity(intent);
    }
}
