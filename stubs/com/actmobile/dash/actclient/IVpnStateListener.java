// Stand-in for the vendor SDK's tunnel state listener: receives the ActAPI.VPN_* states on the main looper.
package com.actmobile.dash.actclient;

public interface IVpnStateListener {
    void onVpnStateChanged(int state);
}
