/*
 * Binds a list of installed apps to rows with a name, an icon and a checkbox; an app is shown
 * checked when its package name is not in bypassList. Only a toggle the user presses calls
 * MainActivity.updateBypassList, and a rejected update resets the box to checked. Rows are
 * recycled through ViewHolder.
 */
package bralarex.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import bralarex.vpn.MainActivity;
import bralarex.vpn.PackageObject;
import bralarex.vpn.R;

public class AppAdapter extends BaseAdapter {
    private static final String TAG = "AppsAdapter";

    private ArrayList<PackageObject> appsList;
    private LayoutInflater inflater;
    private ArrayList<String> bypassList;
    private Context mContext;

    public AppAdapter(ArrayList<PackageObject> appsList, ArrayList<String> bypassList, Context context) {
        this.appsList= appsList;
        this.bypassList= bypassList;
        this.mContext = context;

        inflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return appsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the PackageObject, so callers must index the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            vi = inflater.inflate(R.layout.list_item_app, null);

            holder.appName = vi.findViewById(R.id.app_name);
            holder.appIcon= vi.findViewById(R.id.app_icon);
            holder.appCheckbox = vi.findViewById(R.id.app_check);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PackageObject app = appsList.get(position);

        holder.appName.setText(app.appname);
        holder.appIcon.setImageDrawable(app.icon);

        // A package name in bypassList is shown unchecked, and every other app is shown checked.
        if (bypassList.contains(app.pname)) {
            holder.appCheckbox.setChecked(false);
        } else{
            holder.appCheckbox.setChecked(true);
        }

        // A fresh listener is set on each bind, replacing the one left by the row's earlier item,
        // so it always refers to this position's app.
        holder.appCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Since the onCheckChanged method is shared for listview items, we need to make sure
                // we are handling the event when an item is clicked not when the list is scrolling and
                // the checkbox on this item is gonna change
                if (buttonView.isPressed()) {
                    // On failure the box returns to checked whichever way the user toggled it.
                    if (!MainActivity.getInstance().updateBypassList(app.pname, isChecked)) {
                        // update failed, return to old state
                        holder.appCheckbox.setChecked(true);
                    }
                }
            }
        });

        return vi;
    }

    public class ViewHolder {
        TextView appName;
        ImageView appIcon;
        CheckBox appCheckbox;
    }

}
