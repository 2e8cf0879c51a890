package bralarex.vpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

/**
 * 
 * Class to notify user if any periodic timeout reached for ad viewing and
 * disconnect if any timeout reached.
 * 
 * 
 */
public class VPNBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = "FVPNBroadcastReceiver";

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). Used when the configured local
	 * notification interval is 0.
	 */
	private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000;
	private static final String LAST_NOTIFIED_MSG = "last_notified_msg";
	private static final String NOTIFICATION_CHANNEL_ID = "vpn_alerts";

	private SharedPreferences adManagerSharedPref = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The preferences are loaded on the first broadcast and kept for this receiver instance.
		// disconnectVpnIfRequired and showNotification read them without a null check, so this
		// must run before either one.
		if (adManagerSharedPref == null) {
			adManagerSharedPref = context.getSharedPreferences("admanager", 0);
		}

		if (intent.getAction()
				.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.i(TAG, "Connectivity changed");
			ConnectivityManager connectivityManager;
			try {
				connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();

				if (activeNetInfo != null) {
					Log.e(TAG, "Active Network info:" + activeNetInfo);

					// A network exists but is not connected, so a tunnel that still reports as up
					// is stopped.
					if (!activeNetInfo.isConnected()) {

						if (ActAPI.isVpnConnected()) {
							// network is not connected but tunnel status is
							// yes, stop vpn
							ActAPI.stopVPN();
						}

					} else {
						// Free users with a running tunnel only get the ad-view timeout check. The
						// reconnect branch runs only when that check is not taken, and then only
						// if the user intends to be connected and the tunnel is down.
						int licenseState = ActAPI.getLicenseState();
						if (UtilMethods.isFreeUser(licenseState) && ActAPI.isVpnConnected()) {
							// free user with a running tunnel
							// might get here in case of transient network
							// failures: timeout, and action needed is going
							// to be the same
							disconnectVpnIfRequired(context);
						} else if (MainActivity.getInstance().shouldBeConnected()
								&& !ActAPI.isVpnConnected()) {
							// we should be connected: start/restart vpn
							MainActivity.getInstance().startVPN();
						}
					}
				} else {
					// no active connectivity meaning that it is going to be
					// disconnected anyways, just update for free users
					Log.e(TAG, "No active network connectivity exist.");
					int licenseState = ActAPI.getLicenseState();
					if (UtilMethods.isFreeUser(licenseState)) {
						// free user
						if (ActAPI.isVpnConnected()) {
							// might get here in case of transient network
							// failures: timeout, and action needed is going to
							// be the same
							disconnectVpnIfRequired(context);

						}
					}
				}

			} catch (Exception e) {
				// Any failure while reading network state or calling the VPN API is logged and
				// swallowed, so the receiver never throws.
				Log.e(TAG,
						"Exception while trying to find network state:"
								+ e.getMessage());
			}

		}
	}

	/**
	 * Function to take action for a periodic timeout reached.
	 * 
	 * @param context
	 */
	private void disconnectVpnIfRequired(Context context) {
		try {

			long lastAdViewTs = adManagerSharedPref.getLong(
					"ts_last_ad_view", 0);
			// get timeout delay in app config (in seconds)
			int maxPeriodicTimeoutInterval = AppConfig.getInt(
					"vpn_periodic_timeout_interval", 0);

			// ts_last_ad_view is compared in seconds against currentTimeMillis() / 1000, so it
			// must be stored as epoch seconds. A stored 0 or a configured interval of 0 turns the
			// timeout off. Example: last view at 1000 s, interval 3600 s, now 4601 s gives 3601 >
			// 3600, so the VPN is stopped.
			if (lastAdViewTs > 0 && maxPeriodicTimeoutInterval > 0
					&& ((System.currentTimeMillis() / 1000) - lastAdViewTs > maxPeriodicTimeoutInterval)) {

				// notify user and disconnect vpn
				Log.i(TAG, "Periodic time out reached, taking action.");

				// The VPN is stopped before the notification is shown. The disconnect still
				// happens when a repeated message is suppressed below.
				MainActivity.getInstance().stopVPN();

				showNotification(context, "FreeVPN",
						context.getString(R.string.fallback_disconnect_msg));
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error @ disconnectVpnIfRequired: " + ex.toString());
		}
	}

	/**
	 * Function to notify the user.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void showNotification(Context context, String title, String message) {

		// check if the last notified message was the same as this one and if
		// less time has passed
		// than the minimum allowed or not
		String lastMessageNotified = adManagerSharedPref.getString(
				LAST_NOTIFIED_MSG, null);
		// The same message, ignoring case, is held back until the interval has passed since it was
		// last shown. These timestamps are in milliseconds, unlike the ad timeout, so
		// local_notif_interval must be given in milliseconds too. A stored timestamp of 0 always
		// lets the notification through.
		if (lastMessageNotified != null
				&& lastMessageNotified.equalsIgnoreCase(message)) {
			// same message notified as before
			long lastNotifiedTimestamp = adManagerSharedPref.getLong(
					"last_local_notif_timestamp", 0);

			long configuredNotificationInterval = AppConfig
					.getLong("local_notif_interval", 0L);
			if (0 == configuredNotificationInterval) {
				configuredNotificationInterval = DEFAULT_NOTIFICATION_INTERVAL;
			}

			if (lastNotifiedTimestamp > 0
					&& ((System.currentTimeMillis() - lastNotifiedTimestamp) < (configuredNotificationInterval))) {
				// skip the notification, not enough time has passed
				Log.d(TAG, "Notification is not due yet, will not notify.");
				return;
			}
		}

		PendingIntent intent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class),
				PendingIntent.FLAG_MUTABLE);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.fv_notification_icon)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(intent).setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// set style only on JB+ devices
			builder.setStyle(new Notification.BigTextStyle().bigText(message));
		}

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later drop a notification that has no channel.
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"VPN alerts", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// A fixed id is used, so each new notification replaces the previous one instead of
			// stacking.
			nm.notify(123456, builder.build());
		} else {
			nm.notify(123456, builder.getNotification());
		}

		// The timestamp and message are recorded only after a notification is actually posted, so
		// suppressed repeats do not extend the wait.
		adManagerSharedPref
				.edit()
				.putLong("last_local_notif_timestamp",
						System.currentTimeMillis()).apply();
		adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, message)
				.apply();
	}

}
