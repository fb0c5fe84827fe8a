/*
 * Shows a list of devices by type name, putting the name in one of two text views depending on the
 * mode given at construction. The row whose type matches ControlFragment's current control device
 * type is marked as selected.
 */
package com.renledex.xiangshui.control.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;

public class MenuCommonAdapter extends BaseAdapter {
    private final ArrayList<Device> devices;
    private final Context mContext;
    public static final int TYPE_HEAD_ICON = 0x100;
    public static final int TYPE_SUB_ICON = 0x101;
    /**
     * Either TYPE_SUB_ICON or TYPE_HEAD_ICON; any other value leaves both text views as the layout
     * defines them and sets no text.
     */
    private final int mType;

    //type = TYPE_HEAD_ICON 头部图标
    public MenuCommonAdapter(int type, ArrayList<Device> devices, Context context) {
        this.mType = type;
        // The list is held by reference, so later changes to it show up in the next getView call.
        this.devices = devices;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on each call, so no recycled row can
        // carry over an earlier selected state.
        View view = View.inflate(mContext, R.layout.view_show_clocklist_helper_item, null);
        TextView tvDeviceType = (TextView) view.findViewById(R.id.tv_clocklist_helper_item);
        TextView tvSubName = (TextView) view.findViewById(R.id.tv_clocklist_helper_item_sub);
        if (mType == TYPE_SUB_ICON) {
            tvSubName.setVisibility(View.GONE);
            tvDeviceType.setVisibility(View.VISIBLE);
            tvDeviceType.setText(SleepUtil.getDeviceTypeName(devices.get(position).deviceType));
        } else if (mType == TYPE_HEAD_ICON) {
            tvSubName.setVisibility(View.VISIBLE);
            tvDeviceType.setVisibility(View.GONE);
            tvSubName.setText(SleepUtil.getDeviceTypeName(devices.get(position).deviceType));
        }
        // Both views are marked selected, including the hidden one, so whichever is visible shows
        // the selected look.
        if (devices.get(position).deviceType == ControlFragment.getCurrentControlDeviceType()) {
            tvDeviceType.setSelected(true);
            tvSubName.setSelected(true);
        }
        return view;
    }
}
