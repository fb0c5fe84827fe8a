/*
 * Lists devices for selection in a ListView, greying out those that cannot be chosen and ticking
 * the one currently selected. Two lists work together: mShowDevices supplies the rows and their
 * order, while membership in mDevices decides whether a row is enabled. The row label depends on
 * mType. For types 1, 2 and 3 it comes from string resources chosen by device type; for any other
 * type it is the device's product name. Disabled rows get a grey label, the device's second icon
 * and a visible tip.
 */
package com.renledex.xiangshui.scenes.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;

import java.util.ArrayList;

public class SelectDeviceAdapter extends BaseAdapter {
	private Context mContext;
	private Device mSelectedDevice;
	private ArrayList<Device> mDevices;        //可用设备列表
	private ArrayList<Device> mShowDevices;  //显示的设备列表
	private int[] mNoxImg = {R.drawable.device_icon_nox2, R.drawable.device_icon_nox2_dis2};
	private int[] mPhoneImg = {R.drawable.device_icon_phone, R.drawable.device_icon_phone_dis};
	private int mType;        //监测  哄睡  闹钟

	/**
	 * Both lists are kept by reference, not copied.
	 */
	public SelectDeviceAdapter(Context ctx, ArrayList<Device> mDevices, ArrayList<Device> mShowDevices, Device selDevice, int type) {
		this.mDevices = mDevices;
		this.mShowDevices = mShowDevices;
		this.mContext = ctx;
		this.mSelectedDevice = selDevice;
		this.mType = type;
	}

	@Override
	public int getCount() {
         // A null display list yields no rows.
         return mShowDevices == null ? 0 : mShowDevices.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// A row is enabled only if an equal device is in the available list, with equality decided
		// by Device.equals.
		Device device = mShowDevices.get(position);
		if (!mDevices.contains(device)) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}

	@Override
	public Object getItem(int position) {
		return mShowDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they do not follow a device when the display list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater lay = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = lay.inflate(R.layout.item_device, null);
			holder = new ViewHolder();
			holder.mIcomHead = (ImageView) convertView
					.findViewById(R.id.device_select_left_iv);
			holder.tvDeviceName = (TextView) convertView
					.findViewById(R.id.device_select_item_title);
			// The label's original colours are saved before any recolouring, so enabled rows on
			// recycled views can be restored to them.
			holder.defaultNameColors = holder.tvDeviceName.getTextColors();
			holder.mChecked = (ImageView) convertView
					.findViewById(R.id.device_select_right_iv);
			holder.tvUnableTips = (TextView) convertView.findViewById(R.id.tv_tips);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Device device = mShowDevices.get(position);
		// Each device type maps to a fixed label resource, and types 9 and 1 share one label; a
		// type not listed here leaves the label text as it was.
		if (mType == 1) {
			if (device.deviceType == 20000) {
				holder.tvDeviceName.setText(mContext.getString(R.string.monitor_device_null));
			} else if (device.deviceType == 9 || device.deviceType == 1) {
				holder.tvDeviceName.setText(mContext.getString(R.string.reston_pname));
			} else if (device.deviceType == -1) {
				holder.tvDeviceName.setText(mContext.getString(R.string.phone_name));
			} else if (device.deviceType == 10) {
				holder.tvDeviceName.setText(mContext.getString(R.string.sleepdot_pname));
			} else if (device.deviceType == 16) {
				holder.tvDeviceName.setText(mContext.getString(R.string.device_sleepdot2));
			}

		} else if (mType == 2) {
			// Types 2 and 3 use the same device labels except for the 20000 entry.
			if (device.deviceType == 20000) {
				holder.tvDeviceName.setText(mContext.getString(R.string.sleep_helper_device_null));
			} else if (device.deviceType == -1) {
				holder.tvDeviceName.setText(mContext.getString(R.string.phone_name));
			} else if (device.deviceType == 2) {
				holder.tvDeviceName.setText(mContext.getString(R.string.nox_pname));
			} else if(device.deviceType == 11){
				holder.tvDeviceName.setText(mContext.getString(R.string.nox2_pname));
			}

		} else if (mType == 3) {
			if (device.deviceType == 20000) {
				holder.tvDeviceName.setText(mContext.getString(R.string.alarm_device_null));
			} else if (device.deviceType == -1) {
				holder.tvDeviceName.setText(mContext.getString(R.string.phone_name));
			} else if (device.deviceType == 2) {
				holder.tvDeviceName.setText(mContext.getString(R.string.nox_pname));
			} else if(device.deviceType == 11){
				holder.tvDeviceName.setText(mContext.getString(R.string.nox2_pname));
			}

		} else {
			holder.tvDeviceName.setText(device.productName);
		}

		// Only the row equal to the selected device shows the check mark, and every other row
		// hides it, which also resets recycled rows.
		if (mSelectedDevice != null && mSelectedDevice.equals(device)) {
			holder.mChecked.setVisibility(View.VISIBLE);
		} else {
			holder.mChecked.setVisibility(View.GONE);
		}
		// iconRes holds the normal icon at index 0 and the disabled icon at index 1.
		if (!isEnabled(position)) {
			holder.tvDeviceName.setTextColor(mContext.getResources().getColor(R.color.COLOR_4));
			holder.mIcomHead.setImageResource(device.iconRes[1]);
			holder.tvUnableTips.setVisibility(View.VISIBLE);
			// Tip text is set only for types 2 and 3; other types show whatever text the tip view
			// already holds.
			if (mType == 2) {
				holder.tvUnableTips.setText(mContext.getString(R.string.conflict_with_monitor_device_tips));
			}
			if (mType == 3) {
				holder.tvUnableTips.setText(mContext.getString(R.string.conflict_with_sleep_aid_device_tips));
			}
		} else {
			holder.tvDeviceName.setTextColor(holder.defaultNameColors);
			holder.mIcomHead.setImageResource(device.iconRes[0]);
			holder.mIcomHead.setEnabled(false);
			holder.tvUnableTips.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches one row's views in the row's tag, so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		public TextView tvDeviceName;
		public TextView tvUnableTips;
		public ColorStateList defaultNameColors;
		public ImageView mChecked;
		public ImageView mIcomHead;
	}
}
