/*
 * Lists service names in the same row layout as the region list; a row gets the filled circle when
 * its name matches selectedService ignoring case. Icons follow the precedence in the comment
 * within getView. updateData only swaps the fields, so the caller must call notifyDataSetChanged
 * to redraw. Rows are recycled through ViewHolder.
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
import com.actmobile.services.ServiceHelper;
import com.squareup.picasso.Picasso;

import bralarex.vpn.R;

public class ServiceAdapter extends BaseAdapter {
	private static final String TAG = "ServicesAdapter";
	private String[] serviceList;
	/**
	 * This may be null; equalsIgnoreCase then returns false for every row, so no row is marked
	 * selected.
	 */
	private String selectedService;

	private LayoutInflater inflater;
	private Context mContext;

	public ServiceAdapter(String[] serviceList, String selectedService, Context mContext) {
		this.serviceList = serviceList;
		this.selectedService = selectedService;
		this.mContext = mContext;
		inflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return serviceList.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself; the service name has to be read from serviceList.
		return position;
	}

	public void updateData(String[] serviceList, String selectedService) {
		this.serviceList = serviceList;
		this.selectedService = selectedService;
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

			// Reuses the region row layout and its view ids, so the holder fields keep their
			// region names.
			vi = inflater.inflate(R.layout.list_item_region, null);

			holder.regionName = vi.findViewById(R.id.region_name);
			holder.regionFlag = vi.findViewById(R.id.region_flag);
			holder.regionCheckbox = vi.findViewById(R.id.check_icon);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.regionName.setText(serviceList[position]);
		// The selection is matched by name ignoring case, so "Netflix" and "netflix" both select
		// that row.
		if (serviceList[position].equalsIgnoreCase(selectedService)) {
			// Set solid check icon
			holder.regionCheckbox.setImageResource(R.drawable.circle_filled);
		} else {
			//Set hollow check icon
			holder.regionCheckbox.setImageResource(R.drawable.circle_stroke);
		}

		try {
			// Precedence: a paywalled service shows a lock, the default service shows the bundled
			// icon, and any other service loads a remote icon named by getServiceImgName.
			// A recycled row may still be loading another service's icon.
			Picasso.get().cancelRequest(holder.regionFlag);
			if (UtilMethods.isServicePaywall(serviceList[position])) {
				// show locked icon
				holder.regionFlag.setImageResource(R.drawable.ic_region_locked);
				holder.regionName.setTextColor(mContext.getResources().getColor(R.color.regionColorPaywalled));
			} else {
				holder.regionName.setTextColor(mContext.getResources().getColor(R.color.regionColorOpen));
				if (ServiceHelper.getInstance().isDefaultService(serviceList[position])) {
					// show the default service icon
					holder.regionFlag.setImageResource(R.drawable.ic_service_default);
				} else {
					// load the service icon from the server
					Picasso.get()
							.load("http://content.vendor.example/services/" + UtilMethods.getServiceImgName(serviceList[position]) + ".png")
							.placeholder(R.drawable.ic_service_default)
							.into(holder.regionFlag);
				}
			}
		} catch (Exception e) {
			Log.e(TAG,  "BralaRex: Service: " + e.toString());
			// On any failure the row falls back to the default flag image rather than the default
			// service icon.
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
