/*
 * Shows accelerator regions as rows with a name, a selection circle and a flag icon. Names and
 * hostnames are parallel arrays read by the same position. A region counts as paywalled by its
 * hostname and then gets a lock icon and paywall color. Any other region gets a Picasso-loaded
 * flag. The update methods only swap fields, so the caller must call notifyDataSetChanged to
 * redraw.
 */
package bralarex.vpn.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actmobile.common.util.UtilMethods;
import com.squareup.picasso.Picasso;

import bralarex.vpn.R;

public class RegionAdapter extends BaseAdapter {
    private static final String TAG = "RegionsAdapter";

    private String[] accelRegions;
    /**
     * This must have at least as many entries as accelRegions, because getCount uses the names'
     * length and a shorter array makes the paywall check throw for the extra rows.
     */
    private String[] accelRegionHostnames;
    /**
     * A value of -1, or any index outside the list, leaves every row with the hollow circle.
     */
    private int selectedIndex;
    private LayoutInflater inflater;
    private Context mContext;

    public RegionAdapter(String[] accelRegions, String[] accelRegionHostnames, int selectedIndex, Context mContext) {
        this.accelRegions = accelRegions;
        this.accelRegionHostnames = accelRegionHostnames;
        this.selectedIndex = selectedIndex;
        this.mContext = mContext;
        inflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG, "set region adapter with " + accelRegions.length + " regions and selected index " + selectedIndex);
    }

    @Override
    public int getCount() {
        return accelRegions.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; the region name has to be taken from the array.
        return position;
    }

    public void updateSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void updateRegionsList(String[] accelRegions, String[] accelRegionHostnames, int selectedIndex) {
        this.accelRegions = accelRegions;
        this.accelRegionHostnames = accelRegionHostnames;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        View vi = convertView;

        if (convertView == null) {
            holder = new ViewHolder();

            vi = inflater.inflate(R.layout.list_item_region, null);

            holder.regionName = vi.findViewById(R.id.region_name);
            holder.regionFlag = vi.findViewById(R.id.region_flag);
            holder.regionCheckbox = vi.findViewById(R.id.check_icon);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.regionName.setText(accelRegions[position]);

        // Exactly one row matches, so only the selected region gets the filled circle.
        if (this.selectedIndex == position) {
            // Set solid check icon
            holder.regionCheckbox.setImageResource(R.drawable.circle_filled);
        } else {
            //Set hollow check icon
            holder.regionCheckbox.setImageResource(R.drawable.circle_stroke);
        }

        try {
            // A recycled row may still be loading another region's flag.
            Picasso.get().cancelRequest(holder.regionFlag);
            // The paywall decision uses the hostname at this position, not the display name.
            if (UtilMethods.isRegionPaywall(accelRegionHostnames[position])) {
                // show locked icon
                holder.regionFlag.setImageResource(R.drawable.ic_region_locked);
                holder.regionName.setTextColor(mContext.getResources().getColor(R.color.regionColorPaywalled));
            } else {
                holder.regionName.setTextColor(mContext.getResources().getColor(R.color.regionColorOpen));
                // load the region flag from the server
                Picasso.get()
                        .load("http://content.vendor.example/Flags/" + mContext.getString(R.string.flag_short_code) + "/" + accelRegions[position] + ".png")
                        .placeholder(R.drawable.ic_flag_default)
                        .into(holder.regionFlag);
            }
        } catch (Exception e) {
            // Any failure, such as a missing hostname entry, leaves the row with the default flag;
            // the name color may still be the one from the row's earlier item.
            Log.e(TAG, "BralaRex: Regions: " + e.toString());
            holder.regionFlag.setImageResource(R.drawable.ic_flag_default);
        }

        return vi;
    }


    public class ViewHolder {
        TextView regionName;
        ImageView regionFlag;
        ImageView regionCheckbox;
    }
}
