/*
 * Turns numbered events from ActAPI into app actions: refreshing the main screen's licence state
 * or region list, reloading app config, asking for a licence update once, or setting test ad-free
 * time. One shared instance holds the application context these calls need. Blocking events get a
 * string answer, usually JSON, built from reward info or the loaded app config.
 */
package bralarex.vpn;

import android.content.Context;
import android.util.Log;

import com.actmobile.common.ads.RewardManager;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;
import com.actmobile.dash.actclient.IActEventHandler;

import org.json.JSONObject;

public class ActEventHandler implements IActEventHandler {
    private static final String TAG = "ActEventHandler";
    private Context appContext = null;

    /**
     * Set the first time event 120 asks for a licence update, so later 120 events in the same
     * process do nothing.
     */
    private Boolean license_fetched_after_launch = false;

    private static ActEventHandler instance;

    /**
     * Each call replaces the stored context with the caller's, so the handler uses the most recent
     * one. The method is synchronized so two first calls cannot build two instances.
     */
    public static synchronized ActEventHandler getInstance(Context context) {
        if (null == instance) {
            instance = new ActEventHandler();
        }
        instance.appContext = context;
        return instance;
    }

    @Override public void actEvent(int eventType) {
        Log.i(TAG, "Received Act Event:" + eventType);

        switch (eventType) {
            case 117:
                // Without a main screen there is nothing to refresh: it reads the licence and the
                // regions when it is created.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().onLicenseChanged();
                }
                break;
            case 122:
            case 124:
                AppConfig.refreshAppConfig(appContext, true);
                break;
            case 120:
                if (!license_fetched_after_launch){
                    ActAPI.updateLicenseNow();
                    license_fetched_after_launch = true;
                }
                break;
            case 111:
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().updateRegionsList();
                }
                break;

            case 123:
                // Reward manager failures are printed and otherwise dropped, so this event never
                // throws back into the caller.
                try
                {
                    RewardManager rewardManager = RewardManager.getInstance(appContext);
                    rewardManager.setRewardedSecondsRemainingForTesting(ActAPI.getTestAdFreeSeconds());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * For an unknown code such as 999 the answer is {"status":"fail", "reason":"Unknown
     * event:999"}.
     */
    @Override public String actBlockingEvent(int eventType) {
        String retVal = "";
        switch (eventType) {
            case 118:
                retVal = getRewardInfoJSON();
                break;
            case 121:
                try {
                    retVal = AppConfig.loadAppConfig().toString();
                }
                catch (Exception e){
                    // The caller gets the plain word "error", not JSON, when the config cannot be
                    // loaded.
                    retVal = "error";
                }
                break;
            default:
                retVal = String.format("{\"status\":\"fail\", \"reason\":\"Unknown event:%d\"}",eventType);
                break;
        }

        return retVal;
    }

    /**
     * Parses the reward info string into JSON and adds "status":"ok". If getting or parsing the
     * info throws, the ok mark is missing, and a failure before parsing returns the empty object
     * {}.
     */
    private String getRewardInfoJSON() {
        JSONObject retVal = new JSONObject();
        RewardManager rm = null;
        try {
            rm = RewardManager.getInstance(appContext);
            retVal = new JSONObject(rm.getRewardInfo());
            retVal.put("status", "ok");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal.toString();
    }
}
