/*
 * Shows nearby Wi-Fi networks with the strongest first, followed by a fixed last row for adding
 * another network, and returns the user's pick to the caller. init sets the layout and binds the
 * views, then findView waits for the header view to report its list view before initUI runs. Only
 * after that are wifiManager and wifiAdapter created, the receiver registered and a scan started.
 * Each scan-results broadcast refilters the manager's results and replaces the adapter's data.
 * Picking a network finishes with RESULT_OK carrying ssid and safeWayIdx; the last row opens
 * AddNetworkActivity, and an OK result from it is passed straight through.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiListActivity extends BaseActivity {
    /**
     * Request code used to start AddNetworkActivity and matched again in onActivityResult.
     */
    private static final int REQCODE_ADD_WIFI = 100;
    @InjectView(R.id.view_head)
    CommonHeadView mCommonHead;
    private WifiManager wifiManager;
    private LayoutInflater inflater;
    private ListView listView;
    /**
     * Read from the device_type extra in initUI, defaulting to -1 when the extra is missing; it is
     * used only to build the title.
     */
    private short deviceType;

    private WiFiAdapter wifiAdapter;

    /**
     * Sorts in descending level order so stronger signals come first: levels -40 and -70 compare
     * as -1, which puts -40 ahead; equal levels keep their order because Collections.sort is
     * stable.
     */
    private Comparator<ScanResult> comparator = new Comparator<ScanResult>() { // 通过信号强度排序wifi
        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            if (lhs.level < rhs.level) {
                return 1;
            } else if (lhs.level > rhs.level) {
                return -1;
            }
            return 0;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Releases the receiver that initUI registers.
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifilist);
        ButterKnife.inject(this);
        findView();
    }

    public void findView() {
        // initUI runs only from this callback, and only when the header reports a non-null list
        // view, so every field that initUI assigns stays null until then.
        if (mCommonHead != null) {
            mCommonHead.setLvListener(new CommonHeadView.ListViewConfigListener() {
                @Override
                public void configLv(View listView) {
                    if (listView != null) {
                        initUI();
                    }
                }
            });
        }
    }

    public void initUI() {
        deviceType = getIntent().getShortExtra("device_type", (short) -1);
        String deviceName = SleepUtil.getDeviceTypeName(deviceType);
        // The device type name fills the title's format argument.
        mCommonHead.setTitle(getString(R.string.title_select_wifi_1, deviceName));
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        inflater = getLayoutInflater();
        // Turns Wi-Fi on if it is off, so the scan started below has an enabled radio.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // Shows whatever results the manager already holds, filtered and sorted, before the fresh
        // scan reports back; the log prints 0 for a null list.
        List<ScanResult> list = removeHideWiFiAndSort(wifiManager
                .getScanResults());
        LogUtil.d("list=======" + (list == null ? 0 : list.size()));
        wifiAdapter = new WiFiAdapter(list);
        mCommonHead.setAdapter(wifiAdapter);
        // Registered before startScan so the results broadcast for this scan is received;
        // wifiAdapter must already exist because onReceive uses it.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces the adapter's list with the manager's latest results, using
            // the same filter and sort as initUI, then redraws the list.
            List<ScanResult> list = removeHideWiFiAndSort(wifiManager.getScanResults());
            LogUtil.d("wifiReceiver=======" + (list == null ? 0 : list.size()));
            wifiAdapter.setData(list);
            wifiAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 排除隐藏或不支持的WiFi，并根据信号强度排序
     */
    private List<ScanResult> removeHideWiFiAndSort(List<ScanResult> src) {
        // Filters and sorts src in place and returns that same list; a null list comes back as
        // null and an empty one comes back unchanged.
        int size = src == null ? 0 : src.size();
        LogUtil.log(TAG + " removeHideWiFiAndSort size:" + size);
        if (size > 0) {
            Iterator<ScanResult> iter = src.iterator();
            while (iter.hasNext()) {
                ScanResult item = iter.next();
                // Drops entries with an empty SSID and any whose SSID contains either device-name
                // substring, removing through the iterator so the loop can keep walking the list.
                if (TextUtils.isEmpty(item.SSID)
                        || item.SSID.indexOf("Sleepace Nox") != -1 || item.SSID.indexOf("RestOn") != -1) {
                    iter.remove();
                }
            }
            Collections.sort(src, comparator);
        }
        return src;
    }


    /**
     * 获取wifi的安全方式（0为无安全方式，1为有安全方式）
     */
    private int getSafeWayIdx(ScanResult scanResult) {
        // Case-insensitive test: capabilities such as [WPA2-PSK-CCMP][ESS] contain wpa and give 1,
        // [WEP][ESS] gives 1, and [ESS] or an empty string gives 0.
        int idx = 0;
        String capabilities = scanResult.capabilities;
        if (!TextUtils.isEmpty(capabilities)) {
            capabilities = capabilities.toLowerCase();
            if (capabilities.contains("wpa")) {
                idx = 1;
            } else if (capabilities.contains("wep")) {
                idx = 1;
            } else {
                idx = 0;
            }
        }
        return idx;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from AddNetworkActivity is forwarded, with its data, to this
        // activity's caller; any other result leaves the list open.
        if (requestCode == REQCODE_ADD_WIFI && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }


    /**
     * Rows 0 to size-1 show scan results in list order, and one extra row after them is the
     * other-network entry.
     */
    class WiFiAdapter extends BaseAdapter {

        static final int ITEM_TYPE_SR = 0;
        static final int ITEM_TYPE_MENU = 1;
        private List<ScanResult> list;

        /**
         * Right margins applied to the row icon; both are read from the same dp15 dimension.
         */
        int itemRightMargin = 0;
        int menuRightMargin = 0;

        WiFiAdapter(List<ScanResult> list) {
            this.list = list;
            itemRightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp15);
            menuRightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp15);
        }


        public void setData(List<ScanResult> data) {
            this.list = data;
        }

        /**
         * A null list gives a count of 1, so the other-network row always shows; a list of 3 gives
         * 4.
         */
        @Override
        public int getCount() {
            // 最后一项为“其他网络”
            return list == null ? 1 : list.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 networks getCount is 4, so position 3 is the menu row and positions 0 to 2
            // are scan results.
            return position == (getCount() - 1) ? ITEM_TYPE_MENU : ITEM_TYPE_SR;
        }

        @Override
        public ScanResult getItem(int position) {
            // Valid only for scan-result positions; the menu row never calls it.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Both view types share this layout and ViewHolder, so a recycled row only needs
                // its text, icon and margin reset below.
                convertView = inflater.inflate(R.layout.list_wifi_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final int itemType = getItemViewType(position);

            // The cast requires the icon's parent in list_wifi_item to be a RelativeLayout; the
            // margin is set on these params for every row because rows are recycled between the
            // two types.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.ivIcon.getLayoutParams();

            switch (itemType) {
                case ITEM_TYPE_MENU:
                    holder.tvName.setText(R.string.other_network);
                    holder.ivIcon.setImageResource(R.drawable.icon_list_leftarrow);
                    layoutParams.rightMargin = menuRightMargin;
                    break;
                default:
                case ITEM_TYPE_SR:
                    final ScanResult scanResult = getItem(position);
                    String ssid = scanResult.SSID;
                    holder.tvName.setText(ssid);
                    LogUtil.d(position + "---------------------item.SSID=======" + ssid);
                    // level is in dBm, so its absolute value grows as the signal weakens: -45
                    // gives 45 and -85 gives 85.
                    int level = Math.abs(scanResult.level);
                    boolean encrypted = isEncrypted(scanResult.capabilities);
                    setWifiIcon(holder.ivIcon, level, encrypted);
                    layoutParams.rightMargin = itemRightMargin;
                    break;
            }
            holder.ivIcon.setLayoutParams(layoutParams);

            // A new listener is set on every bind because a recycled view may now show a different
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getItemViewType(position) == ITEM_TYPE_SR) {
                        ScanResult item = getItem(position);
                        String ssid = item.SSID;
                        // Quotes are stripped from the SSID before it is returned as the ssid
                        // extra, together with safeWayIdx from getSafeWayIdx.
                        ssid = ssid.replace("\"", "");
                        Intent data = new Intent();
                        data.putExtra("ssid", ssid);
                        data.putExtra("safeWayIdx", getSafeWayIdx(item));
                        setResult(RESULT_OK, data);
                        LogUtil.log(TAG + " onItemClick ssid:" + ssid + ",safeWayIdx:" + getSafeWayIdx(item));
                        finish();
                    } else if (itemType == ITEM_TYPE_MENU) {
                        startActivity4Result(AddNetworkActivity.class, REQCODE_ADD_WIFI);
                    }
                }
            });

            return convertView;
        }


        /**
         * 是否加密了
         */
        private boolean isEncrypted(String capabilities) {
            // Uses the same wpa-or-wep test as getSafeWayIdx but returns a boolean; null or empty
            // capabilities count as not encrypted.
            boolean isEncrypted = false;
            if (!TextUtils.isEmpty(capabilities)) {
                capabilities = capabilities.toLowerCase();
                if (capabilities.contains("wpa")) {
                    isEncrypted = true;
                } else if (capabilities.contains("wep")) {
                    isEncrypted = true;
                } else {
                    isEncrypted = false;
                }
            }
            return isEncrypted;
        }

        /**
         * 根据Wifi信号强度设置图标
         */
        private void setWifiIcon(ImageView iv, int level, boolean encrypt) {
            // Chooses the icon by absolute level: above 80 gives the _01 icon, 61 to 80 the _02
            // icon, and 60 or less the _03 icon, so 45 picks _03 and 85 picks _01, in the locked
            // or plain set depending on encrypt.
            if (encrypt) {
                if (level > 80) {
                    iv.setImageResource(R.drawable.icon_wifi_lock_01);
                } else if (level > 60) {
                    iv.setImageResource(R.drawable.icon_wifi_lock_02);
                } else {
                    iv.setImageResource(R.drawable.icon_wifi_lock_03);
                }
            } else {
                if (level > 80) {
                    iv.setImageResource(R.drawable.icon_wifi_01);
                } else if (level > 60) {
                    iv.setImageResource(R.drawable.icon_wifi_02);
                } else {
                    iv.setImageResource(R.drawable.icon_wifi_03);
                }
            }
        }

        /**
         * Caches the row's two views in the row's tag so getView avoids repeated findViewById
         * lookups.
         */
        class ViewHolder {
            TextView tvName;
            ImageView ivIcon;
        }
    }

}
