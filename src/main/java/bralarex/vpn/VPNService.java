/*
 * Adapts the library VPN service base class to this app by supplying the app context and this
 * class. It reads and writes whether the tunnel should stay up through MainActivity when an
 * instance exists, or else directly through the vpnShouldBeConnected flag in the APP_SETTINGS
 * preferences.
 */
package bralarex.vpn;

import android.content.Context;
import android.util.Log;

import com.actmobile.dash.actclient.ActVpnService;

public class VPNService extends ActVpnService{
	

	private static String TAG = "BralaRexService";

    @Override
	public Context getAppContext() {
		return getApplicationContext();
	}
	
    @Override 
	public Class<?> getVpnServiceClass() {
		return VPNService.class;
	}
    @Override 
	public boolean shouldBeConnected() {
    	
    	if(MainActivity.getInstance() != null) {
    		return MainActivity.getInstance().shouldBeConnected();
    	}
    	else {
    		// With no activity instance, the stored flag is read directly, and it is false if it
    		// was never saved.
    		return getApplicationContext()
    						.getSharedPreferences(MainActivity.APP_SETTINGS, Context.MODE_PRIVATE)
    						.getBoolean("vpnShouldBeConnected", false);
    	}
	}
    @Override 
	public void saveIntendedVpnState(boolean shouldBeConnected) {
    	if (MainActivity.getInstance() != null) {
    		MainActivity.getInstance().saveIntendedVpnState(shouldBeConnected);
    	}
    	else {
    		getApplicationContext().getSharedPreferences(MainActivity.APP_SETTINGS, Context.MODE_PRIVATE)
			.edit()
			.putBoolean("vpnShouldBeConnected", shouldBeConnected)
			.apply();
    	}
	} 	
    
    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
    }
        	
}
