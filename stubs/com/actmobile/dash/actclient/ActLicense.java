// Stand-in for the vendor SDK's licence record, filled by ActAPI.getLicense.
package com.actmobile.dash.actclient;

public class ActLicense {
    public int state;
    public long secondsRemaining;
    public long lastCheckMs;
    public String lastServerReply = "";

    /** A readable name for the licence state: 2 trial, 3..7 premium, 8 rewarded, else free. */
    public String currentLicenseState() {
        if (state == 2) return "Trial";
        if (state >= 3 && state <= 7) return "Premium";
        if (state == 8) return "Rewarded";
        return "Free";
    }
}
