/*
 * Shows a control screen for the user's devices. It collects the devices, builds a header whose
 * layout depends on how many there are (one, two, or more), and swaps a per-device-type settings
 * fragment into devices_type_container. Each device switch goes through fillFragment, which also
 * takes over the fragment's back listener, and through RightTextIconShow, which updates the
 * advanced-setting button for currentDeviceType. currentDeviceType is saved per user in onDestroy
 * and read back as selectDeviceType on the next launch, so the last type viewed is shown again
 * when its device is still present.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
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
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.utils.FragmentManager;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

public class DevicesControlCenterActivity extends BaseActivity implements View.OnClickListener{

    @InjectView(R.id.iv_back)
    ImageView ivBack;
    @InjectView(R.id.fl_devices_list_container)
    FrameLayout mDevicesShowContainer;    //显示设备列表的选择框,head的容器
    @InjectView(R.id.iv_advance_setting)
    TextView ivAdvanceSet;                //高级设置的按钮
    @InjectView(R.id.header_Container)
    RelativeLayout mHeadContainer;        //整个head的容器

    @InjectView(R.id.devices_type_container)
    FrameLayout mSettingContainer;        //设置界面的容器

    /**
     * Devices shown here, after the filtering and sorting in initData; the header and the popup
     * list index into it by position.
     */
    ArrayList<Device> devices = new ArrayList<>();
    /**
     * Parallel to devices: entry i holds devices.get(i).deviceType, so a row position in the popup
     * maps back to the device at the same index.
     */
    ArrayList<Short> deviceTypeList = new ArrayList<>();

    MoreDeviceItemAdatper adatper;           //显示设备类型的适配器
    PopupWindow popWindow;                   //显示设备类型列表的popWindow

    ControlSettingBaseFragment doubleFirstFragment, doubleSecondFragment;  //两个设备type

    LinearLayout showPop;                    //单单点击出现popWindow的区域

    ImageView ivArrow;                       //隐藏的箭头的区域

    ControlSettingBaseFragment moreFirstFragment;   //多设备情况下的第一个设备的fragment
    TextView tvMore;                                //多设备切换中间的textview，显示设备类型

    TextView firstTitle, secondTitle;    //两个设备custom中title的tv
    View phone_line, email_line;         //两个设备custom中title的view

    /**
     * Each flag is true when a tap on that title should replace the fragment, and false while that
     * title is already the active one, so tapping the selected title does not reload its fragment.
     */
    private boolean firstLayoutClick = true;     //double中第一个textiview发生点击改变
    private boolean secondLayoutClick = true;    //textView的变化而相应的整个fragment变化
    /**
     * Set from the current fragment in fillFragment; when it is not null, the header back button
     * calls it instead of finishing.
     */
    private ControlSettingBaseFragment.OnBackClickLister onBackClickLister;   //电机控制部分的Fragment的返回键被点击

    /**
     * Stays -1 until a header layout sets it; onDestroy saves it as the next launch's
     * selectDeviceType.
     */
    private short currentDeviceType = -1;

    FragmentManager fragmentManager;

    /**
     * Type saved on the last exit, or -1 when nothing was stored for this user.
     */
    private int selectDeviceType;             //选择了哪个设备

    private boolean moreLayoutClick= false;   //多设备控制中有多个设备类型的可弹出框，现在是否是点击状态，默认false

    /**
     * True only if some shown device has selectDeviceType; otherwise the header falls back to the
     * first device.
     */
    private boolean hasSelectDeviceType = false;             //初始化的时候判断是否有选择设备

    @Override
    public void init(Bundle savedInstanceState) {

    }

    /**
     * Views must be injected before initUI sets listeners on them, and initData must fill the
     * lists before initHead reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control_center);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    private void initData(){
        // Null entries and devices of type 18 are left out of the list.
        ArrayList<Device> mdevices = GlobalInfo.user.getDevices();
        for (Device device : mdevices) {
            if (null != device && device.deviceType != 18){
                devices.add(device);
            }
        }

        // When nothing is left, the phone device is added (after initPhoneDevice is called if it
        // was null); the contains check stops it being added twice.
        if (devices.size() == 0){           //在无设备的情况下，需要添加一个手机
            if (GlobalInfo.user.phoneDevice == null){
                SceneUtils.initPhoneDevice();
            }
            if (!devices.contains(GlobalInfo.user.phoneDevice)){
                devices.add(GlobalInfo.user.phoneDevice);
            }
        }
        // Sorting comes before deviceTypeList is built, so both lists share one order.
        devices = SceneUtils.sort2(devices);
        for (int i = 0; i < devices.size(); i++) {
            short deviceType = devices.get(i).deviceType;
            deviceTypeList.add(deviceType);
        }

        fragmentManager = FragmentManager.getInstance();
        // Example: if type 2 was saved and a device of type 2 is in the list, hasSelectDeviceType
        // becomes true; if no such device remains, the saved value is ignored and the first device
        // is used.
        selectDeviceType = SPUtils.getWithUserId("key_control_selected_device_type", -1);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).deviceType == selectDeviceType){
                hasSelectDeviceType = true;
            }
        }
    }

    private void initUI(){
        initHead();
    }

    /**
     * Picks the header by count: 1 gives a single title, 2 gives two tabs, 3 or more gives a
     * dropdown. With an empty list no header is added, but the back and advanced buttons still get
     * listeners.
     */
    private void initHead(){
        if (devices != null && devices.size() > 0){
            View view;
            if (devices.size() == 1){
                view = getLayoutInflater().inflate(R.layout.view_devices_control_single_device, null);
            }else if (devices.size() == 2){
                view = getLayoutInflater().inflate(R.layout.view_of_register_head, null);
            }else {
                view = getLayoutInflater().inflate(R.layout.view_devices_control_more_devices, null);
            }
            // Removes any earlier header so that only one is ever shown.
            mDevicesShowContainer.removeAllViews();
            mDevicesShowContainer.addView(view);
            headviewListener(devices.size(), view);
        }
        ivBack.setOnClickListener(this);
        ivAdvanceSet.setOnClickListener(this);
    }

    private void headviewListener(int size, View view){
        switch (size){
            case 1:
                initSingleView(view);
                break;
            case 2:
                initDoubleView(view);
                break;
            default:
                initMoreView(view);
                break;
        }
    }

    /**
     * Builds the dropdown header: the tapped area opens the popup of types, and the label and
     * fragment start at the saved type if present, else at the first device.
     */
    private void initMoreView(View view) {
        showPop = (LinearLayout) view.findViewById(R.id.ll_more_devices_container);
        showPop.setOnClickListener(this);
        tvMore = (TextView)view.findViewById(R.id.tv_more_devices);
        ivArrow = (ImageView)view.findViewById(R.id.iv_more_devices);

        if(hasSelectDeviceType){                   //默认不选择的情况下选择位置
            currentDeviceType = (short)selectDeviceType;
        }else {
            currentDeviceType = devices.get(0).deviceType;
        }
        RightTextIconShow(currentDeviceType);

        short deviceType = devices.get(0).deviceType;
        // moreFirstFragment is looked up once, for the first device; it is shown only when no
        // saved type is present.
        if (moreFirstFragment == null && fragmentManager != null){
            moreFirstFragment = fragmentManager.getFragmentByDeviceType(deviceType);
        }

        tvMore.setText(SleepUtil.getDeviceTypeName(hasSelectDeviceType? selectDeviceType : devices.get(0).deviceType));

        // With a saved type, its fragment is bound to the device that GlobalInfo.user.getDevice
        // returns for that type.
        if (hasSelectDeviceType){
            ControlSettingBaseFragment fragmentByDeviceType = fragmentManager.getFragmentByDeviceType((short) selectDeviceType);
            fragmentByDeviceType.setDevice(this, GlobalInfo.user.getDevice((short) selectDeviceType));
            fillFragment(fragmentByDeviceType);
        }else {
            moreFirstFragment.setDevice(this,devices.get(0));
            fillFragment(moreFirstFragment);
        }
    }

    /**
     * Builds the two-tab header; both fragments are bound up front, so a later tab switch only has
     * to replace the container.
     */
    private void initDoubleView(View view) {
        firstTitle = (TextView)view.findViewById(R.id.phone_way_regist_tv);
        secondTitle = (TextView)view.findViewById(R.id.emial_way_regist_tv);
        phone_line = view.findViewById(R.id.phone_line);
        email_line = view.findViewById(R.id.email_line);

        firstTitle.setText(SleepUtil.getDeviceTypeName(devices.get(0).deviceType));
        secondTitle.setText(SleepUtil.getDeviceTypeName(devices.get(1).deviceType));

        short deviceTypeFirst = devices.get(0).deviceType;
        short deviceTypeSecond = devices.get(1).deviceType;

        if (hasSelectDeviceType){
            currentDeviceType = (short) selectDeviceType;
        }else {
            currentDeviceType = deviceTypeFirst;
        }
        RightTextIconShow(currentDeviceType);

        doubleFirstFragment = fragmentManager.getFragmentByDeviceType(deviceTypeFirst);
        doubleSecondFragment = fragmentManager.getFragmentByDeviceType(deviceTypeSecond);
        doubleFirstFragment.setDevice(this, devices.get(0));
        doubleSecondFragment.setDevice(this, devices.get(1));

        firstTitle.setOnClickListener(this);
        secondTitle.setOnClickListener(this);
        // COLOR_3 with a visible underline marks the active tab, and COLOR_4 with a hidden
        // underline marks the other; the click flags are set so that tapping the active tab does
        // not refill the container.
        if (hasSelectDeviceType){
            ControlSettingBaseFragment fragmentByDeviceType = fragmentManager.getFragmentByDeviceType((short) selectDeviceType);
            fragmentByDeviceType.setDevice(this, GlobalInfo.user.getDevice((short) selectDeviceType));
            fillFragment(fragmentByDeviceType);

            if (selectDeviceType == deviceTypeFirst){
                firstLayoutClick =false;
                secondLayoutClick = true;
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                phone_line.setVisibility(View.VISIBLE);
                email_line.setVisibility(View.INVISIBLE);
            }else {
                firstLayoutClick =true;
                secondLayoutClick = false;
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                phone_line.setVisibility(View.INVISIBLE);
                email_line.setVisibility(View.VISIBLE);
            }
        }else {
            doubleFirstFragment.setDevice(this,devices.get(0));
            fillFragment(doubleFirstFragment);

            firstLayoutClick =false;
            secondLayoutClick = true;
            firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
            secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
            phone_line.setVisibility(View.VISIBLE);
            email_line.setVisibility(View.INVISIBLE);
        }



    }

    /**
     * Single-device header: the title and the fragment both come from the only device, and no tab
     * or popup state is used.
     */
    private void initSingleView(View view) {
        TextView titleView = (TextView)view.findViewById(R.id.tv_single_device_tile);
        Device device = devices.get(0);
        currentDeviceType = device.deviceType;
        RightTextIconShow(currentDeviceType);
        titleView.setText(SleepUtil.getDeviceTypeName(currentDeviceType));

        ControlSettingBaseFragment fragmentByDeviceType = fragmentManager.getFragmentByDeviceType(device.deviceType);
        fragmentByDeviceType.setDevice(this,device);
        fillFragment(fragmentByDeviceType);
    }

    /**
     * 设备的右侧是否出现高级设置图标，默认是没有显示
     */
    private void RightTextIconShow(short deviceType){
        Drawable mDrawableRight = getResources().getDrawable(R.drawable.index_control_icon_set);
        // Types 2, 11 and 12 show the gear icon with no text; types 1, 3, 9, 10, 16 and 17 clear
        // the icon and hide the button; any other type only hides it and keeps the last icon.
        // INVISIBLE keeps the button's space in the header.
        switch (deviceType){
            case 2:            //有高级设置
            case 11:
            case 12:
                ivAdvanceSet.setText(null);
                ivAdvanceSet.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawableRight, null);
                ivAdvanceSet.setVisibility(View.VISIBLE);
                break;

            case 1:    //没有高级设置
            case 3:
            case 9:
            case 10:
            case 16:
            case 17:
                ivAdvanceSet.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ivAdvanceSet.setVisibility(View.INVISIBLE);
                break;

            default:
                ivAdvanceSet.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Read back by initData on the next launch; -1 is saved when no header set a type.
        SPUtils.saveWithUserId("key_control_selected_device_type", (int) currentDeviceType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
           // First tab: restyle both titles, swap in the first fragment only if it was not already
           // active, then update currentDeviceType so the advanced button matches.
           case R.id.phone_way_regist_tv:
               firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
               secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
               phone_line.setVisibility(View.VISIBLE);
               email_line.setVisibility(View.INVISIBLE);
                fillFirstFragment(doubleFirstFragment);
               currentDeviceType = devices.get(0).deviceType;
               RightTextIconShow(currentDeviceType);
               break;
            // Second tab, the mirror of the first: styles are swapped and the fragment is replaced
            // only on the first tap.
            case R.id.emial_way_regist_tv:
                    firstTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                    secondTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                    phone_line.setVisibility(View.INVISIBLE);
                    email_line.setVisibility(View.VISIBLE);
                    fillDoubleFragment(doubleSecondFragment);
                currentDeviceType = devices.get(1).deviceType;
                RightTextIconShow(currentDeviceType);
                break;
            case R.id.iv_back:
                if (onBackClickLister!= null){         //点击返回键，如果子类有方法实现，则返回的是请求数据的返回键，否则关闭当前界面
                    onBackClickLister.onBackClick();
                }else {
                    finish();
                }
                break;
            case R.id.iv_advance_setting:               //点击高级设置的按钮
                // Any open popup is closed before the advanced screen is opened.
                if (popWindow != null)
                    popWindow.dismiss();
                RightIconClickMethod();                //右侧按钮点击的方法
                break;
            case R.id.ll_more_devices_container:
                // moreLayoutClick records whether the popup is open; each tap flips it and turns
                // the arrow up or down to match.
                if (!moreLayoutClick){
                    showMoreDevcies();
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_up);
                }else {
                    if (popWindow != null){
                        popWindow.dismiss();
                    }
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                }
                moreLayoutClick = !moreLayoutClick;
                break;
        }
    }

    /**
     * 高级设置按钮的点击
     */
    private void RightIconClickMethod() {
        // Types 2, 11 and 12 open AdvancedSetActivity, with the current type as a short in the
        // extra coming_device_type, under request code 1035; any other type does nothing.
        switch (currentDeviceType){
            case 2:
                Intent coming_back_intent2 = new Intent(this,AdvancedSetActivity.class);
                coming_back_intent2.putExtra("coming_device_type",currentDeviceType);
                startActivity4Result(coming_back_intent2, 1035);
                break;
            case 11:

            case 12:

                Intent coming_back_intent = new Intent(this,AdvancedSetActivity.class);
                coming_back_intent.putExtra("coming_device_type",currentDeviceType);
                startActivity4Result(coming_back_intent, 1035);
                break;
            case 1:    //没有高级设置
            case 3:
            case 16:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from the advanced screen is passed on as this activity's result code; its
        // intent data is not forwarded.
        switch (requestCode){
            case 1035:
                setResult(resultCode);
                break;

        }
    }

    /**
     * Binds the second device to the given fragment and replaces the container only if
     * secondLayoutClick is true; afterwards the second tab counts as active. Example: tapping the
     * second title twice replaces the fragment once.
     */
    private void fillDoubleFragment(ControlSettingBaseFragment doubleSecondFragment){
        short deviceTypeSecond = devices.get(1).deviceType;
        if (doubleSecondFragment == null && fragmentManager != null){
            doubleSecondFragment = fragmentManager.getFragmentByDeviceType(deviceTypeSecond);
        }

        doubleSecondFragment.setDevice(this,devices.get(1));

        if(secondLayoutClick){           //没有点击出现一闪而过的现象
            fillFragment(doubleSecondFragment);
        }
        firstLayoutClick =true;
        secondLayoutClick = false;
    }

    /**
     * Mirror of fillDoubleFragment for the first device: replaces only if firstLayoutClick is
     * true, then marks the first tab active.
     */
    private void fillFirstFragment(ControlSettingBaseFragment fragment){
        short deviceType = devices.get(0).deviceType;
        if (fragment == null && fragmentManager != null){
            fragment = fragmentManager.getFragmentByDeviceType(deviceType);
        }
        fragment.setDevice(this,devices.get(0));

        if (firstLayoutClick){
            fillFragment(fragment);
        }

        firstLayoutClick = false;
        secondLayoutClick = true;
    }

    /**
     * 展示popWindow的listView
     */
    private void showMoreDevcies(){
        // Each opening builds a new adapter, list and popup; the adapter reads currentDeviceType
        // to highlight the row that is showing.
        adatper = new MoreDeviceItemAdatper();
        adatper.setData(deviceTypeList);
        View view = LayoutInflater.from(this).inflate(R.layout.view_show_clocklist_helper_list,null);
        Button button = (Button)view.findViewById(R.id.bt_bottom);
        ListView listView = (ListView) view.findViewById(R.id.lv_clock_list_helper);
        listView.setAdapter(adatper);
        listView.setOnItemClickListener(listener);
        popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popWindow.setAnimationStyle(R.style.anim);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setOutsideTouchable(false);
        // The bottom button closes the popup and resets the open flag and the arrow, the same as a
        // second tap on showPop.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLayoutClick = !moreLayoutClick;   //为false状态
                ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                popWindow.dismiss();
            }
        });
        // getWidth returns the MATCH_PARENT value passed to the constructor (-1), not a measured
        // width; with a 300 px showPop, distancex is (300 + 1) / 2 = 150.
        int popupWidth = popWindow.getWidth();
        int distancex = (showPop.getWidth() - popupWidth)/2;
        popWindow.showAsDropDown(showPop, distancex, 0);
    }

    public void fillFragment(ControlSettingBaseFragment fragment) {
        // commitAllowingStateLoss lets the replace go through even after the activity state has
        // been saved.
        getFragmentManager().beginTransaction().replace(R.id.devices_type_container, fragment).commitAllowingStateLoss();
        // The listener is replaced or cleared on every fill, so the header back button always
        // follows the fragment that is now shown.
        if (fragment.getOnBackClickLister() != null){
            onBackClickLister = fragment.getOnBackClickLister();
        }else {
            onBackClickLister = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {      //返回键：弹出框打开时关闭弹出框，否则关闭当前界面
        // Back closes the popup when it is open, or else finishes; both cases consume the event,
        // and every other key goes to the superclass.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if (moreLayoutClick){
                    moreLayoutClick = !moreLayoutClick;
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                    popWindow.dismiss();
                    return true;
                }else {
                    finish();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MoreDeviceItemAdatper extends BaseAdapter{
        private List<Short> mSleepHelperDevicesType;

        public void setData(List<Short> sleepHelperDevicesType){
            this.mSleepHelperDevicesType = sleepHelperDevicesType;
        }

        @Override
        public int getCount() {
            // A null or empty type list gives zero rows.
            if (mSleepHelperDevicesType == null || mSleepHelperDevicesType.size() <= 0)
                return 0;
            return mSleepHelperDevicesType.size();
        }

        @Override
        public Object getItem(int position) {
            return mSleepHelperDevicesType.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row's holder from its tag; only a new row is inflated and looked
            // up.
            if (convertView == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
                holder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_clocklist_helper_item);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            short deviceType = mSleepHelperDevicesType.get(position);
            String deviceName = SleepUtil.getDeviceTypeName(deviceType);
            holder.tvDeviceName.setText(deviceName);
            // The row whose type equals currentDeviceType gets the selected background; every
            // other row is reset to COLOR_8, because a recycled row may still carry the highlight.
            if (currentDeviceType == deviceType){      //选中显示的颜色更改
                holder.tvDeviceName.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));
            }else {
                holder.tvDeviceName.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
            }
            return convertView;
        }

        class ViewHolder{
            TextView tvDeviceName;
        }
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popWindow != null)
                popWindow.dismiss();

            // position indexes both deviceTypeList and devices, which share one order, so the
            // tapped type's fragment gets the device from the same row.
            short deviceType = deviceTypeList.get(position);
            currentDeviceType = deviceType;
            ControlSettingBaseFragment fragmentByDeviceType = fragmentManager.getFragmentByDeviceType(deviceType);
            fragmentByDeviceType.setDevice(DevicesControlCenterActivity.this, devices.get(position));
            tvMore.setText(SleepUtil.getDeviceTypeName(devices.get(position).deviceType));
            fillFragment(fragmentByDeviceType);

            // The popup was dismissed above, so the open flag flips back to closed and the arrow
            // points down.
            moreLayoutClick = !moreLayoutClick;
            ivArrow.setImageResource(R.drawable.discovery_icon_list_down);

            RightTextIconShow(currentDeviceType);
        }
    };
}
