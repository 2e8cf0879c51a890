/*
 * Lists installed packages as PackageObject entries with label, package name, version and icon. It
 * leaves out packages caught by the system check and any whose label starts with "com.".
 */
package bralarex.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageInformation {
    private Context mContext;

    public PackageInformation(Context c)
    {
        mContext = c;
    }

    public ArrayList<PackageObject> getInstalledApps(boolean getSysPackages) {
        ArrayList<PackageObject> res = new ArrayList<PackageObject>();
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            // With getSysPackages false, a package is dropped only if it is a system app or this
            // app itself and also has no launch intent, so a launchable system app is kept. With
            // true, nothing is dropped here.
            if (isSystemPackage(getSysPackages, p))
                continue;
            PackageObject newInfo = new PackageObject();

            newInfo.appname = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
            // Any package whose shown label starts with "com." is left out, even after passing the
            // system check.
            if (newInfo.appname.startsWith("com."))
            {
                continue;
            }
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(mContext.getPackageManager());

            res.add(newInfo);
        }
        return res;
    }
    private boolean isSystemPackage(boolean getSysPackages, PackageInfo p)
    {
        return (!getSysPackages && ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || p.packageName.equalsIgnoreCase(mContext.getPackageName())) && mContext.getPackageManager().getLaunchIntentForPackage(p.packageName) == null);
    }
}
