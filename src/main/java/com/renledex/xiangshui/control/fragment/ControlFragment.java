/*
 * Hosts the control screen. It filters the signed-in user's devices down to the supported family,
 * picks which device type is controlled, and places the matching settings fragment from a shared
 * FragmentManager into the container. onResume drives the flow by calling initData and then
 * updateUI, which relies on the filtered list and the fragment manager that initData sets. The
 * controlled type lives in a static field that MenuCommonAdapter also reads. It is written to
 * SPUtils under KEY_CURRENT_TYPE when the user picks a device and when the view is destroyed. Two
 * popups offer a device switcher and an add-or-connect menu.
 */
package com.renledex.xiangshui.control.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.control.utils.FragmentManager;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.scenes.activitys.DeviceConnectionActivity;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;

public class ControlFragment extends BaseFragment implements View.OnClickListener {

    public static final String KEY_CURRENT_TYPE = "current_type";
    //全局操作界面的设备类型
    private static short currentControlDeviceType = -1;
    private FrameLayout frameLayoutContainer;
    private TextView tvTitle;
    private LinearLayout showPop;
    private TextView tvDeviceName;
    private ImageView ivMoreIcon;
    private PopupWindow popWin;
    private PopupWindow popWindow;
    /**
     * Tracks whether the device list popup is meant to be open. onClick, the popup's close button
     * and a list selection each flip it, and the arrow icon is set to match.
     */
    private boolean moreLayoutClick = false;
    private FragmentManager fragmentManager;
    /**
     * The same list object is kept for the fragment's whole life. The device popup adapter holds
     * this reference, so initData's clear and refill change what that adapter shows.
     */
    private ArrayList<Device> allDevices = new ArrayList<>();
    private MoreDeviceItemAdatper adatper;
    private ImageView ivAddDevice;
    private RelativeLayout noDeviceLayout;
    private TextView tvNoTips;
    private View mTopView;
    private ImageView mIvDeviceConnect;
    private MenuAdapter menAdapter = new MenuAdapter();
    /**
     * Row texts for MenuAdapter: position 0 is add device, and the click handler in showMenu
     * treats every other position as device interconnection.
     */
    private String[] menuStr = new String[]{SleepaceApplication.getInstance().getString(R.string.add_device),
            SleepaceApplication.getInstance().getString(R.string.device_interconnection)};

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, null);
        frameLayoutContainer = (FrameLayout) view.findViewById(R.id.control_fl_contrainer);
        tvTitle = (TextView) view.findViewById(R.id.tv_control_title);
        tvNoTips = (TextView) view.findViewById(R.id.tv_no_device_tips);
        ButterKnife.inject(this, view);
        // initHeader fills the header fields that updateUI and the popups use. onCreateView runs
        // before onResume, so those fields are set by the time updateUI reads them.
        initHeader(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData must come first, because updateUI reads allDevices, currentControlDeviceType
        // and fragmentManager, which initData fills.
        initData();
        updateUI();
        ivAddDevice.setImageResource(R.drawable.btn_adddevice);
    }

    public static short getCurrentControlDeviceType() {
        return currentControlDeviceType;
    }

    public static void setCurrentControlDeviceType(short currentControlDeviceType) {
        ControlFragment.currentControlDeviceType = currentControlDeviceType;
    }

    /**
     * Rebuilds allDevices from GlobalInfo.user, keeping only supported types, then chooses a
     * starting type if none is chosen yet. With no supported devices the list ends empty and the
     * current type is left unchanged.
     */
    public void initData() {
        //使用单例模式管理
        fragmentManager = FragmentManager.getInstance();
        //先用临时数组进行添加
        ArrayList<Device> alldevices = GlobalInfo.user.getDevices();
        //换了账号需要先清除
        allDevices.clear();
        //判断是否有设备,有设备再添加设备
        if (alldevices.size() > 0) {
            // Each kept entry is the same Device object from the user's list, in the user's order,
            // so position 0 is the first supported device.
            for (int i = 0; i < alldevices.size(); i++) {
                if (!DeviceType.isP2SupportDeviceType(alldevices.get(i).deviceType)) {
                    continue;//过滤不在P2公版范围内的设备
                }
                Device device = alldevices.get(i);
                allDevices.add(device);
            }
        }
        //测试
        for (Device device : allDevices) {
            LogUtil.logTemp(TAG + "initData============ device:" + device + "currentControlDeviceType:" + currentControlDeviceType);
        }
        // A type already chosen, for example by a popup selection or an earlier instance, is kept
        // as it is.
        if (allDevices.size() > 0 && currentControlDeviceType == -1) {
            //从sp中取取出上次默认展示的设备,或者赋值为0,后面禁止使用0会报错
            int tempDeviceType = SPUtils.get(KEY_CURRENT_TYPE, 0).intValue();
            LogUtil.logTemp(TAG + "====tempDeviceType==：" + tempDeviceType);
            // The saved type is used only if the user owns it and it is not 0; otherwise the first
            // filtered device wins.
            if (GlobalInfo.user.hasDevice((short) tempDeviceType) && tempDeviceType != 0) {
                currentControlDeviceType = (short) tempDeviceType;
            } else {
                //不包含用首位的设备
                currentControlDeviceType = (short) allDevices.get(0).deviceType;
            }
        }
    }

    /**
     * 目前此页面,有一页面多个Fragment,
     * 根据设备类型填充不同的Fragment把，
     * 由于FragmentTransaction是异步的，只能开始添加
     */
    public void updateUI() {
        // getString, getActivity and the fragment transaction need the fragment attached, so a
        // detached fragment returns here without changing any view.
        if (!isAdded()) {
            LogUtil.logTemp(TAG + "ControlFragment is not  added");
            return;
        }
        if (allDevices.size() > 0) {  //只要有设备，首页就需要显示，只是显示的内容不同而已.
            mIvDeviceConnect.setVisibility(View.VISIBLE);
            tvNoTips.setVisibility(View.GONE);
            // The header opens the device switcher only when there are devices; in the empty case
            // no listener is set here.
            showPop.setOnClickListener(this);
            //当界面被销毁重新创建的时候防止数据丢失
            tvDeviceName.setText(SleepUtil.getDeviceTypeName(currentControlDeviceType));
            LogUtil.logTemp(TAG + "updateUI===================== currentControlDeviceType:" + currentControlDeviceType);

            // When SceneUtils.getDevice returns a device whose deviceType is -1, it is treated as
            // no device for the current type. The screen then shows the same empty layout as
            // having no devices, while the header stays clickable.
            Device currentDevice = SceneUtils.getDevice(currentControlDeviceType);
            LogUtil.logTemp(TAG + "updateUI===================== device:" + currentDevice);
            if (currentDevice.deviceType != -1) {
                // setDevice runs before fillFragment so the fragment has its device and manager by
                // the time the transaction attaches it.
                ControlSettingBaseFragment newFragment = fragmentManager.getFragmentByDeviceType(currentControlDeviceType);
                newFragment.setDevice(getActivity(), currentDevice);
                tvTitle.setText(SleepUtil.getProductName(currentControlDeviceType));
                fillFragment(newFragment);
            } else {
                mIvDeviceConnect.setVisibility(View.GONE);
                LogUtil.logTemp(TAG + "ControlFragment显示空的设备类型：" + currentDevice.deviceType);
                tvNoTips.setVisibility(View.VISIBLE);
                tvTitle.setText(getString(R.string.main_control));
                // Clearing first also detaches any earlier noDeviceLayout added here, since a view
                // that already has a parent cannot be added again.
                frameLayoutContainer.removeAllViews();
                frameLayoutContainer.addView(noDeviceLayout);
            }
        } else {//没有P2家族设备

            mIvDeviceConnect.setVisibility(View.GONE);
            LogUtil.logTemp(TAG + "ControlFragment显示空白的设备列表个数:" + allDevices.size());
            //无设备时的提示
            tvNoTips.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.main_control));
            frameLayoutContainer.removeAllViews();
            frameLayoutContainer.addView(noDeviceLayout);
        }
        //点击更改设备，该按钮在有多个设备的时候才出现.
        ivMoreIcon.setVisibility(allDevices.size() > 1 ? View.VISIBLE : View.GONE);
        // These listeners are recreated on every updateUI call; each setOnClickListener replaces
        // the one set before it.
        ivAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果没有设备，可以添加设备
                startActivity(SelectDeviceActivity2.class);
            }
        });
        mIvDeviceConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goDeviceConnection();
            }
        });
    }

    /**
     * 进入睡眠带开智能模式之间的联动逻辑判断
     */
    private void goDeviceConnection() {
        // Owning type 28 together with 26 or 27 opens DeviceConnectionActivity. Otherwise, smart
        // mode setting opens only when no scene is running and no music is playing; in every other
        // case a warning dialog is shown.
        if (GlobalInfo.user.hasDevice((short) 28)) {
            if ((GlobalInfo.user.hasDevice((short) 26) || GlobalInfo.user.hasDevice((short) 27))) {
                startActivity(DeviceConnectionActivity.class);
            } else {
                if (!GlobalInfo.getSceneStatus() && !AppManager.getInstance(mActivity).musicIsPlaying(null)) {
                    startActivity(SmartModeSettingActivity.class);
                } else {
                    DialogUtil.showWarningTips(mActivity, getString(R.string.device_change_remind2), getString(R.string.confirm));
                }
            }
        } else {
            if (!GlobalInfo.getSceneStatus() && !AppManager.getInstance(mActivity).musicIsPlaying(null)) {
                startActivity(SmartModeSettingActivity.class);
            } else {
                DialogUtil.showWarningTips(mActivity, getString(R.string.device_change_remind2), getString(R.string.confirm));
            }
        }
    }

    /**
     * Looks up the header views by id from the inflated fragment layout; updateUI and both popups
     * depend on these fields.
     */
    private void initHeader(View view) {
        showPop = (LinearLayout) view.findViewById(R.id.ll_more_devices_container);
        mTopView = view.findViewById(R.id.top_line);
        tvDeviceName = (TextView) view.findViewById(R.id.tv_more_devices);
        ivMoreIcon = (ImageView) view.findViewById(R.id.iv_more_devices);
        ivAddDevice = (ImageView) view.findViewById(R.id.iv_add_device);
        noDeviceLayout = (RelativeLayout) view.findViewById(R.id.rl_show_no_device);
        mIvDeviceConnect = (ImageView) view.findViewById(R.id.iv_go_smart_mode_setting);
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        //加载布局文件
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_show_clocklist_helper_list, null);
        Button btCancel = (Button) contentView.findViewById(R.id.bt_bottom);
        ListView lv = (ListView) contentView.findViewById(R.id.lv_clock_list_helper);
        lv.setAdapter(menAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu is dismissed before any activity starts or any dialog shows.
                popWin.dismiss();
                if (i == 0) {
                    startActivity(SelectDeviceActivity2.class);
                } else {
                    // This repeats the same decision as goDeviceConnection for the interconnection
                    // row.
                    if (GlobalInfo.user.hasDevice((short) 28)) {
                        if ((GlobalInfo.user.hasDevice((short) 26) || GlobalInfo.user.hasDevice((short) 27))) {
                            startActivity(DeviceConnectionActivity.class);
                        } else {
                            if (!GlobalInfo.getSceneStatus() && !AppManager.getInstance(mActivity).musicIsPlaying(null)) {
                                startActivity(SmartModeSettingActivity.class);
                            } else {
                                DialogUtil.showWarningTips(mActivity, getString(R.string.device_change_remind2), getString(R.string.confirm));
                            }
                        }
                    } else {
                        if (!GlobalInfo.getSceneStatus() && !AppManager.getInstance(mActivity).musicIsPlaying(null)) {
                            startActivity(SmartModeSettingActivity.class);
                        } else {
                            DialogUtil.showWarningTips(mActivity, getString(R.string.device_change_remind2), getString(R.string.confirm));
                        }
                    }
                }
            }
        });
        popWin = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWin.setAnimationStyle(R.style.anim);
        popWin.setBackgroundDrawable(new BitmapDrawable());
        popWin.setOutsideTouchable(false);
        // Unlike the device popup, this one is focusable, so it takes input focus while shown.
        popWin.setFocusable(true);
        //点击X号关闭窗体
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLayoutClick = !moreLayoutClick;
                ivMoreIcon.setImageResource(R.drawable.discovery_icon_list_down);
                popWin.dismiss();
            }
        });
        int popWidth = popWin.getWidth();
        int width = mTopView.getWidth();
        // Whatever way the menu closes, the add icon is reset to its normal drawable.
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivAddDevice.setImageResource(R.drawable.btn_adddevice);
            }
        });
        // The horizontal offset is half the difference between the anchor width and the popup's
        // configured width, which centres the popup under mTopView. mTopView reports a width of 0
        // until it has been laid out.
        popWin.showAsDropDown(mTopView, (width - popWidth) / 2, 0);
    }

    /**
     * 显示更多设备
     */
    private void showMoreDevcies() {
        // A new adapter is built on each open, but it shares allDevices by reference.
        adatper = new MoreDeviceItemAdatper();
        adatper.setData(allDevices);
        //加载布局文件
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_show_clocklist_helper_list, null);
        //关闭按钮
        Button btCancel = (Button) contentView.findViewById(R.id.bt_bottom);
        //列表内容
        ListView lv = (ListView) contentView.findViewById(R.id.lv_clock_list_helper);
        lv.setAdapter(adatper);
        //设置监听事件
        lv.setOnItemClickListener(listener);
        //初始化popwindow
        popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setAnimationStyle(R.style.anim);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        // This popup is not made focusable. It is closed by the header toggle, its close button or
        // a selection, each of which also resets the arrow icon.
        popWindow.setOutsideTouchable(false);
        //点击X号关闭窗体
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLayoutClick = !moreLayoutClick;
                ivMoreIcon.setImageResource(R.drawable.discovery_icon_list_down);
                popWindow.dismiss();
            }
        });
        int popWidth = popWindow.getWidth();
        int moredevcies = showPop.getWidth();
        // The popup is centred under the header container, using the same half-difference offset
        // as showMenu.
        popWindow.showAsDropDown(showPop, (moredevcies - popWidth) / 2, 0);
    }

    /**
     * The parent link is set before the replace, so the child can reach this fragment. The
     * activity's fragment manager is used, not a child manager. commitAllowingStateLoss lets the
     * commit go through even after the activity has saved its state.
     */
    public void fillFragment(ControlSettingBaseFragment fragment) {
        fragment.setParentFragment(this);
        getActivity().getFragmentManager().beginTransaction().replace(R.id.control_fl_contrainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Handles a pick in the device popup. It updates the static type, shows the matching fragment
     * and name, and persists the choice right away, so a later initData in any instance starts
     * from it.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popWindow != null) {
                popWindow.dismiss();
            }
            // position indexes allDevices directly, which matches the adapter because the adapter
            // shares the same list.
            Short type = allDevices.get(position).deviceType;
            currentControlDeviceType = type;
            ControlSettingBaseFragment newFragment = fragmentManager.getFragmentByDeviceType(type);
            newFragment.setDevice(getActivity(), allDevices.get(position));
            tvDeviceName.setText(SleepUtil.getDeviceTypeName(allDevices.get(position).deviceType));
            fillFragment(newFragment);
            moreLayoutClick = !moreLayoutClick;
            ivMoreIcon.setImageResource(R.drawable.discovery_icon_list_down);

            // Masking to 0xFFFF stores the short as its unsigned value; for example, -1 becomes
            // 65535, which initData casts back to -1.
            SPUtils.save(KEY_CURRENT_TYPE, currentControlDeviceType & 0xFFFF);
        }
    };


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_more_devices_container) {//更多设备
            // When the popup is marked closed, a tap opens it with an up arrow; otherwise the tap
            // closes it with a down arrow. The flag is flipped afterwards in both cases.
            if (!moreLayoutClick) {
                showMoreDevcies();
                ivMoreIcon.setImageResource(R.drawable.discovery_icon_list_up);
            } else {
                if (popWindow != null) {
                    popWindow.dismiss();
                }
                ivMoreIcon.setImageResource(R.drawable.discovery_icon_list_down);
            }
            moreLayoutClick = !moreLayoutClick;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // Saves the current type when the view is torn down, so a later launch can restore it
        // through initData.
        SPUtils.save(KEY_CURRENT_TYPE, currentControlDeviceType & 0xFFFF);
    }

    /**
     * 更多设备列表适配器
     */
    private class MoreDeviceItemAdatper extends BaseAdapter {
        /**
         * Held by reference; showMoreDevcies passes allDevices here.
         */
        private ArrayList<Device> sleepHelperDevices;

        public void setData(ArrayList<Device> sleepHelperDevices) {
            this.sleepHelperDevices = sleepHelperDevices;
        }

        @Override
        public int getCount() {
            // A null or empty list gives a count of 0, so the list shows no rows before setData.
            return sleepHelperDevices != null && sleepHelperDevices.size() > 0 ? sleepHelperDevices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return sleepHelperDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // New rows are inflated once and keep a ViewHolder in their tag; recycled rows reuse
            // the cached text view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
                viewHolder.tvDeviceName = (TextView) view.findViewById(R.id.tv_clocklist_helper_item);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            short type = sleepHelperDevices.get(position).deviceType;
            String deviceTypeName = SleepUtil.getDeviceTypeName(type);
            viewHolder.tvDeviceName.setText(deviceTypeName);
            // The row matching the static current type gets COLOR_5, and every other row gets
            // COLOR_8. Both branches set a colour, so a recycled row never keeps an old highlight.
            if (currentControlDeviceType == type) {
                viewHolder.tvDeviceName.setBackgroundColor(getResources().getColor(R.color.COLOR_5));
            } else {
                viewHolder.tvDeviceName.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
            }
            return view;
        }

        class ViewHolder {
            TextView tvDeviceName;
        }
    }

    /**
     * Feeds the two fixed menuStr entries to the showMenu list, inflating a fresh row for each
     * call.
     */
    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuStr.length;
        }

        @Override
        public Object getItem(int i) {
            return menuStr[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
            TextView tvDeviceName = (TextView) view.findViewById(R.id.tv_clocklist_helper_item);
            tvDeviceName.setText(menuStr[i]);
            return view;
        }
    }
}
