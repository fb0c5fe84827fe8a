/*
 * A title-bar layout that can also act as a device switcher. The XML constructor reads styled
 * attributes and then init inflates view_activity_head into this view, binds fields, and builds a
 * filtered, sorted device list from GlobalInfo.user. Depending on the attributes, the title is
 * shown either in a fixed bar or as a header row of the inner ListView that swaps with the bar
 * while scrolling. Tapping the bar or header toggles a PopupWindow of devices; picking one saves
 * the type, updates ControlFragment and notifies switchFragmentListener. Back and right-text taps
 * are forwarded to leftListener and rightListener.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;

public class CommonHeadView extends RelativeLayout implements View.OnClickListener {
    @InjectView(R.id.iv_back_icon)
    ImageView mIvBackIcon;
    @InjectView(R.id.tv_title)
    TextView mTvTitle;
    @InjectView(R.id.rl_head)
    RelativeLayout mRlHead;
    @InjectView(R.id.common_head_container_lv)
    ListView mCommonHeadContainerLv;
    @InjectView(R.id.tv_right)
    TextView mTvSubTitle;
    @InjectView(R.id.iv_more_device_icon)
    ImageView mIvMoreDeviceIcon;
    @InjectView(R.id.view_title_divider)
    View mViewDivider;
    /**
     * Title from the title attribute or setTitle; init copies it into both the bar and the list
     * header.
     */
    private String mTitle;
    private String mSubTitle;
    private int mTitleColor;
    private float mTitleSize;
    /**
     * Resource id from the layoutResource attribute; 0 means no footer layout, and init then takes
     * the plain fixed-bar branch with no scroll listener.
     */
    private int mLayoutResource;
    private onClickRightListener rightListener;
    private onClickLeftListener leftListener;
    private View subHeadView;
    private TextView mSubHeadTitle;
    private ListViewConfigListener lvListener;
    private View footerView;
    private ImageView mSubMoreDevicePic;
    /**
     * When true, init puts a large title row (subHeadView) at the top of the list and hides the
     * fixed bar until that row scrolls away.
     */
    private boolean mSubTitleVisible;
    /**
     * Gates whether the arrow icons show and whether the bar opens the device menu.
     */
    private boolean mShowMoreDevices;
    /**
     * Created in init; it feeds the inner list exactly one blank row.
     */
    private CommonHeadAdapter adapter;
    private Context context;
    /**
     * Devices offered in the switch menu, filtered and sorted in init; the arrows and the menu
     * need more than one entry here.
     */
    private ArrayList<Device> devices;
    /**
     * Tags passed to showMenu to say which view anchors the popup: the fixed bar (256) or the list
     * header (257).
     */
    private final int TYPE_HEAD_ICON = 256;
    private final int TYPE_SUB_ICON = 257;
    private switchFragmentListener switchFragmentListener;
    /**
     * True while the popup opened by a tap is showing; it is flipped by each tap and forced back
     * to false by the popup's dismiss listener.
     */
    private boolean moreLayoutClick = false;

    /**
     * A null or empty title does nothing, so the right text keeps whatever visibility the inflated
     * layout gave it.
     */
    public void setRightTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mTvSubTitle.setVisibility(View.VISIBLE);
            mTvSubTitle.setText(title);
            mTvSubTitle.setClickable(true);
            mTvSubTitle.setOnClickListener(this);
        }
    }


    /**
     * 更新下拉菜单的设备列表
     *
     * @param devices
     */
    public void setMoreDevices(ArrayList<Device> devices) {
        // Only the reference is replaced; the menu reads this list the next time showMenu builds
        // it, and the one-row adapter's content does not depend on it.
        this.devices = devices;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置header列表view的Adapter
     *
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        // A null adapter is ignored. A non-null one replaces the blank-row CommonHeadAdapter set
        // by init.
        if (adapter != null) {
            mCommonHeadContainerLv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (listener != null) {
            mCommonHeadContainerLv.setOnItemClickListener(listener);
        }
    }

    public void setBackIconInVisible() {
        mIvBackIcon.setVisibility(INVISIBLE);
    }

    /**
     * With no attributes, every flag is false, mTitle is null and mLayoutResource is 0, so init
     * builds a plain bar without the list header or device menu.
     */
    public CommonHeadView(Context context) {
        super(context);
        init(context);
    }

    public CommonHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All attributes must be read before init, because init branches on mSubTitleVisible,
        // mShowMoreDevices, mTitle and mLayoutResource; the TypedArray is recycled as soon as the
        // reads are done.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonHeadView);
        mSubTitleVisible = typedArray.getBoolean(R.styleable.CommonHeadView_subTitleVisible, false);
        mShowMoreDevices = typedArray.getBoolean(R.styleable.CommonHeadView_showMoreDevices, false);
        mTitle = typedArray.getString(R.styleable.CommonHeadView_title);
        mTitleColor = typedArray.getColor(R.styleable.CommonHeadView_titleColor, getResources().getColor(R.color.COLOR_3));
        mTitleSize = typedArray.getDimension(R.styleable.CommonHeadView_titleSize, getResources().getDimension(R.dimen.Title_1));
        mLayoutResource = typedArray.getResourceId(R.styleable.CommonHeadView_layoutResource, 0);
        mSubTitle = typedArray.getString(R.styleable.CommonHeadView_subTitle);
        typedArray.recycle();
        init(context);
    }

    public void setSwitchFragmentListener(switchFragmentListener switchFragmentListener) {
        this.switchFragmentListener = switchFragmentListener;
    }

    private void init(Context context) {
        this.context = context;
        // Passing this as the parent attaches the layout to this view, which is why
        // ButterKnife.inject(root) can find the ids beneath it.
        View root = View.inflate(context, R.layout.view_activity_head, this);
        ButterKnife.inject(root);

        mIvBackIcon.setOnClickListener(this);

        // Keeps only devices that pass isP2SupportDeviceType and whose type is not -1, and keeps
        // only the first device of type 28. For example, supported types [28, 5, 28, 7] become
        // [28, 5, 7], which SceneUtils.sort then orders.
        ArrayList<Device> devices = GlobalInfo.user.getDevices();
        this.devices = new ArrayList<>();
        // Set to true once the first type-28 device is added, so later type-28 devices are
        // skipped.
        boolean isFirst = false;
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            if (DeviceType.isP2SupportDeviceType(device.deviceType)) {
                if (device.deviceType != -1) {
                    // 类型为28的设备只保留第一个
                    if (device.deviceType == 28) {
                        if (isFirst == false) {
                            isFirst = true;
                            this.devices.add(device);
                        }
                    }
                    if (device.deviceType != 28) {
                        this.devices.add(device);
                    }
                }
            }
        }
        this.devices = SceneUtils.sort(this.devices);

        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
        }

        // Header mode: the title row is added as a list header view and the fixed bar is hidden
        // with INVISIBLE rather than GONE, so it still holds its space.
        if (mSubTitleVisible) {
            subHeadView = View.inflate(context, R.layout.view_title, null);
            mSubHeadTitle = (TextView) subHeadView.findViewById(R.id.view_title1_tv);
            mSubMoreDevicePic = (ImageView) subHeadView.findViewById(R.id.iv_more);
            mSubHeadTitle.setText(mTitle);
            mCommonHeadContainerLv.addHeaderView(subHeadView);
            subHeadView.setVisibility(VISIBLE);
            mSubMoreDevicePic.setVisibility(VISIBLE);
            mRlHead.setVisibility(INVISIBLE);
            mTvTitle.setVisibility(INVISIBLE);
            mIvMoreDeviceIcon.setVisibility(INVISIBLE);
            mViewDivider.setVisibility(INVISIBLE);

        }
        // Tapping only opens the menu when these views are clickable, so the flag turns tapping on
        // or off for both the bar and the header.
        if (!mShowMoreDevices) {
            mRlHead.setClickable(false);
            if (subHeadView != null) {
                subHeadView.setClickable(false);
            }
        } else {
            mRlHead.setClickable(true);
            if (subHeadView != null) {
                subHeadView.setClickable(true);
            }
        }
        // Uses the subTitle attribute; a null value leaves the right text untouched (see
        // setRightTitle).
        setRightTitle(mSubTitle);
        adapter = new CommonHeadAdapter();

        // The footer is only inflated here; it is added to the list later by setLvListener.
        if (mLayoutResource != 0) {
            footerView = View.inflate(context, mLayoutResource, null);
            //第一次打开视图时，决定是否显示指示器图片

            if (mSubMoreDevicePic != null) {
                // The header arrow shows only with more than one device and mShowMoreDevices. The
                // bar arrow checks the count alone, although the final block of init hides both
                // arrows when the flag is off.
                if (this.devices.size() > 1 && mShowMoreDevices) {
                    mSubMoreDevicePic.setVisibility(VISIBLE);
                } else {
                    mSubMoreDevicePic.setVisibility(GONE);
                }
                mIvMoreDeviceIcon.setVisibility(this.devices.size() > 1 ? VISIBLE : GONE);
            }

            mCommonHeadContainerLv.setAdapter(adapter);
            // The scroll listener swaps the header and the fixed bar so that exactly one of them
            // carries the title.
            mCommonHeadContainerLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Position 0 is the header row when mSubTitleVisible is set. While it is on
                    // screen the header shows and the bar hides; once it scrolls off, the bar,
                    // title, divider and bar arrow (with more than one device) come back.
                    int first = mCommonHeadContainerLv.getFirstVisiblePosition();
                    if (mSubTitleVisible) {
                        if (first == 0) {
                            subHeadView.setVisibility(VISIBLE);
                            mRlHead.setVisibility(INVISIBLE);
                            mTvTitle.setVisibility(INVISIBLE);
                            mViewDivider.setVisibility(INVISIBLE);
                            if (mIvMoreDeviceIcon != null) {
                                mIvMoreDeviceIcon.setVisibility(INVISIBLE);
                            }

                            if (mSubMoreDevicePic != null && mShowMoreDevices) {
                                if (CommonHeadView.this.devices.size() > 1) {
                                    mSubMoreDevicePic.setVisibility(VISIBLE);
                                }
                            }
                            if (!mShowMoreDevices) {
                                if (mSubMoreDevicePic != null)
                                    mSubMoreDevicePic.setVisibility(GONE);
                                if (mIvMoreDeviceIcon != null)
                                    mIvMoreDeviceIcon.setVisibility(GONE);
                            }
                        } else {
                            subHeadView.setVisibility(INVISIBLE);
                            mRlHead.setVisibility(VISIBLE);
                            mTvTitle.setVisibility(VISIBLE);
                            mViewDivider.setVisibility(VISIBLE);
                            if (mIvMoreDeviceIcon != null && CommonHeadView.this.devices.size() > 1) {
                                mIvMoreDeviceIcon.setVisibility(VISIBLE);
                            }
                            if (mSubMoreDevicePic != null) {
                                mSubMoreDevicePic.setVisibility(INVISIBLE);
                            }
                        }
                    }
                    // Runs on every scroll callback, whichever mode is active, so the arrows stay
                    // hidden and the header stays unclickable whenever mShowMoreDevices is false.
                    if (!mShowMoreDevices) {
                        if (mSubMoreDevicePic != null) {
                            mSubMoreDevicePic.setVisibility(GONE);
                        }
                        if (mIvMoreDeviceIcon != null) {
                            mIvMoreDeviceIcon.setVisibility(GONE);
                        }
                        if (subHeadView != null) {
                            subHeadView.setClickable(false);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        } else {
            // Without a footer layout the fixed bar is always visible, and the arrows appear only
            // with mShowMoreDevices and more than one device.
            mRlHead.setVisibility(VISIBLE);
            mTvTitle.setVisibility(VISIBLE);
            mViewDivider.setVisibility(VISIBLE);

            if (mSubMoreDevicePic != null && mShowMoreDevices) {
                if (this.devices.size() > 1) {
                    mSubMoreDevicePic.setVisibility(VISIBLE);
                }
            } else {
                if (mSubMoreDevicePic != null)
                    mSubMoreDevicePic.setVisibility(GONE);
            }

            if (mIvMoreDeviceIcon != null && mShowMoreDevices) {
                if (this.devices.size() > 1) {
                    mIvMoreDeviceIcon.setVisibility(VISIBLE);
                }
            } else {
                mIvMoreDeviceIcon.setVisibility(GONE);
            }
        }
        // The first tap opens the menu under the bar and points the arrow up; the next tap
        // dismisses it. Nothing happens with one device or fewer, or when mShowMoreDevices is
        // false.
        mRlHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonHeadView.this.devices.size() > 1 && mShowMoreDevices) {
                    if (!moreLayoutClick) {
                        showMenu(TYPE_HEAD_ICON);
                        mIvMoreDeviceIcon.setImageResource(R.drawable.btn_change_device_arrow_up_nav);
                    } else {
                        if (popWin != null) {
                            popWin.dismiss();
                        }
                        mIvMoreDeviceIcon.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
                    }
                    // Flipped after either branch. The popup's dismiss listener also resets it to
                    // false, so closing the popup by its button or by picking an item leaves the
                    // next tap opening it again.
                    moreLayoutClick = !moreLayoutClick;
                }
            }
        });
        if (mSubMoreDevicePic != null) {
            // Only installed when the header exists. Unlike the bar's handler, it checks the
            // device count but not mShowMoreDevices.
            subHeadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonHeadView.this.devices.size() > 1) {
                        if (!moreLayoutClick) {
                            showMenu(TYPE_SUB_ICON);
                            mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_up);
                        } else {
                            if (popWin != null) {
                                popWin.dismiss();
                            }
                            mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down);
                        }
                        moreLayoutClick = !moreLayoutClick;
                    }
                }
            });

        }
        // Hides both arrows when switching is off, overriding the visibility chosen by the
        // branches above.
        if (!mShowMoreDevices && mSubMoreDevicePic != null) {
            mSubMoreDevicePic.setVisibility(GONE);
            mIvMoreDeviceIcon.setVisibility(GONE);
        }
    }

    /**
     * Both ids arrive here, whether through the injector's listeners or through setRightTitle.
     * Each is forwarded only if its listener has been set, so the view does nothing by itself on
     * back.
     */
    @OnClick({R.id.iv_back_icon, R.id.tv_right})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_icon:
                if (leftListener != null) {
                    leftListener.onLeftClick(v);
                }
                break;
            case R.id.tv_right:
                if (rightListener != null) {
                    rightListener.onRightClick(v);
                }
                break;
        }

    }

    public onClickLeftListener getLeftListener() {
        return leftListener;
    }

    public void setLeftListener(onClickLeftListener leftListener) {
        this.leftListener = leftListener;
    }

    public onClickRightListener getRightListener() {
        return rightListener;
    }

    public void setRightListener(onClickRightListener rightListener) {
        this.rightListener = rightListener;
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        // Updates the bar and the header title together, and makes the header visible again even
        // if it had been hidden by scrolling.
        mTitle = title;
        mTvTitle.setText(title);
        if (mSubHeadTitle != null) {
            mSubHeadTitle.setText(title);
        }
        if (subHeadView != null) {
            subHeadView.setVisibility(VISIBLE);
        }
    }

    /**
     * Resolves the string resource and then delegates to setTitle(String).
     */
    public void setTitle(int titleId) {
        mTitle = getResources().getString(titleId);
        setTitle(mTitle);
    }

    /**
     * The listener gets the footer before it is added, so it can fill the footer's content first.
     * The arrow visibility is then recomputed the same way as in init's footer branch.
     */
    public void setLvListener(ListViewConfigListener listener) {
        lvListener = listener;
        if (lvListener != null) {
            listener.configLv(footerView);
        }
        mCommonHeadContainerLv.addFooterView(footerView);
        if (adapter != null) {
            if (mSubMoreDevicePic != null) {
                if (devices.size() > 1 && mShowMoreDevices) {
                    mSubMoreDevicePic.setVisibility(VISIBLE);
                } else {
                    mSubMoreDevicePic.setVisibility(GONE);
                }
                mIvMoreDeviceIcon.setVisibility(devices.size() > 1 ? VISIBLE : GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public interface onClickRightListener {
        void onRightClick(View v);
    }

    public interface onClickLeftListener {
        void onLeftClick(View v);
    }

    public interface ListViewConfigListener {
        void configLv(View footerView);
    }

    public interface switchFragmentListener {
        void changeFragment(int controlType);
    }

    /**
     * Returns a single row inflated fresh from null_view on every call, ignoring convertView, so
     * the list always has one content row between its header and footer.
     */
    private class CommonHeadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.null_view, null);

            return view;
        }
    }

    /**
     * Stays -1 until the first showMenu call; MenuAdapter reads it to pick which text view to
     * fill.
     */
    private int mCurrentType = -1;
    private PopupWindow popWin;

    /**
     * A new popup and adapter are built on every call, and each call replaces popWin.
     */
    private void showMenu(int type) {
        mCurrentType = type;
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_show_clocklist_helper_list, null);
        Button bt = (Button) root.findViewById(R.id.bt_bottom);
        ListView lv = (ListView) root.findViewById(R.id.lv_clock_list_helper);

        // Sorts the list again, and MenuAdapter drops repeated type-28 entries before the rows are
        // shown.
        lv.setAdapter(new MenuAdapter(SceneUtils.sort(devices)));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resets both arrows, closes the popup, and then acts on the device picked from
                // the devices field by position.
                if (mIvMoreDeviceIcon != null) {
                    mIvMoreDeviceIcon.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
                }
                if (mSubMoreDevicePic != null) {
                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down);
                }
                popWin.dismiss();
                // Saves only the low 16 bits of the type; for example, 0x10005 is saved as 5.
                SPUtils.save("current_type", devices.get(position).deviceType & 0xffff);
                if (switchFragmentListener != null) {
                    // ControlFragment's current type is only updated when a switch listener is
                    // set, in which case the listener receives the full type.
                    ControlFragment.setCurrentControlDeviceType(devices.get(position).deviceType);
                    switchFragmentListener.changeFragment(devices.get(position).deviceType);
                }
            }
        });
        popWin = new PopupWindow(root, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popWin.setAnimationStyle(R.style.anim);
        popWin.setBackgroundDrawable(new BitmapDrawable());
        popWin.setOutsideTouchable(false);

        // Focusable lets the popup take key input such as back while it shows.
        popWin.setFocusable(true);
        // Each way of closing the popup lands here, so the toggle flag and both arrows are
        // restored in one place.
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                moreLayoutClick = false;
                if (mIvMoreDeviceIcon != null)
                    mIvMoreDeviceIcon.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
                if (mSubMoreDevicePic != null)
                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down);
            }

        });
        bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popWin.dismiss();
            }
        });
        popWin.getWidth();
        // On API level 24 only, the popup is placed with showAtLocation at the anchor's window y
        // plus its height. Other levels use showAsDropDown directly below the anchor.
        if (type == TYPE_HEAD_ICON) {
            if (Build.VERSION.SDK_INT == 24) {
                int[] location = new int[2];
                mRlHead.getLocationInWindow(location);
                int y = mRlHead.getHeight();
                popWin.showAtLocation(mRlHead, Gravity.NO_GRAVITY, 0, location[1] + y);
            } else {
                popWin.showAsDropDown(mRlHead, 0, 0);
            }
        } else if (type == TYPE_SUB_ICON) {
            if (Build.VERSION.SDK_INT == 24) {
                int[] location = new int[2];
                subHeadView.getLocationInWindow(location);
                int y = subHeadView.getHeight();
                popWin.showAtLocation(subHeadView, Gravity.NO_GRAVITY, 0, location[1] + y);
            } else {
                popWin.showAsDropDown(subHeadView, 0, 0);
            }
        }


    }

    /**
     * Builds its own list, keeping only the first type-28 device and every device of any other
     * type, in the given order.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ArrayList<Device> devicesList;

        public MenuAdapter(ArrayList<Device> devices) {
            ArrayList<Device> devicesss = new ArrayList<>();
            boolean isFirst = false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).deviceType == 28) {
                    if (isFirst == false) {
                        devicesss.add(devices.get(i));
                        isFirst = true;
                    }
                }
                if (devices.get(i).deviceType != 28) {
                    devicesss.add(devices.get(i));
                }
            }

            devicesList = devicesss;
        }

        @Override
        public int getCount() {
            return devicesList.size();
        }

        @Override
        public Object getItem(int position) {
            return devicesList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View item = View.inflate(getContext(), R.layout.view_show_clocklist_helper_item, null);
            TextView textView = (TextView) item.findViewById(R.id.tv_clocklist_helper_item);
            TextView textView1 = (TextView) item.findViewById(R.id.tv_clocklist_helper_item_sub);

            // Bar menus use the main text view and header menus use the sub text view; the other
            // one is hidden.
            if (mCurrentType == TYPE_HEAD_ICON) {
                textView1.setVisibility(GONE);
                textView.setVisibility(VISIBLE);
                textView.setText(SleepUtil.getDeviceTypeName(devicesList.get(position).deviceType));
            } else if (mCurrentType == TYPE_SUB_ICON) {
                textView1.setVisibility(VISIBLE);
                textView.setVisibility(GONE);;
                textView1.setText(SleepUtil.getDeviceTypeName(devicesList.get(position).deviceType));
            }

            // Rows whose type matches ControlFragment's current type are shown as selected. Rows
            // are inflated fresh each time, so unmatched rows never carry a stale selection.
            if (devicesList.get(position).deviceType == ControlFragment.getCurrentControlDeviceType()) {
                textView.setSelected(true);
                textView1.setSelected(true);
            }

            return item;
        }
    }
}
