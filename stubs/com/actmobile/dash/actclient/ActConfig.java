// Stand-in for the vendor SDK's engine configuration record, filled by ActAPI.getActConfig.
package com.actmobile.dash.actclient;

public class ActConfig {
    /** The device id the engine generated for this install. */
    public String codecID;
}
