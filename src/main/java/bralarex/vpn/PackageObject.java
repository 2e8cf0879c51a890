/*
 * Plain holder for one installed app's label, package name, version and icon. prettyPrint logs the
 * label and package name.
 */
package bralarex.vpn;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class PackageObject {
    private static final String TAG = "Unicorn";
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;
    public void prettyPrint() {
        Log.d(TAG, appname + ": " + pname);
    }
}
