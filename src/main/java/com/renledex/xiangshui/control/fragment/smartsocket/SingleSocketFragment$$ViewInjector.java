/*
 * Binds the views of a SingleSocketFragment's layout to its fields, and later clears those fields.
 * inject looks up each view by id through the Finder in the given source and stores it in the
 * matching field. reset nulls the same eight fields again.
 */
package com.renledex.xiangshui.control.fragment.smartsocket;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;

public class SingleSocketFragment$$ViewInjector {
  /**
   * findRequiredView fails, rather than returning null, when the id is missing from source, and
   * the quoted text names the field in its message. Each result is cast to the field's view type,
   * so a view of another type under that id throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final SingleSocketFragment target, Object source) {
    target.mList = (MedicaSwipMenuListView) finder.findRequiredView(source, R.id.socket_time_list, "field 'mList'");
    target.mStatusContainer = (FrameLayout) finder.findRequiredView(source, R.id.socket_top_set, "field 'mStatusContainer'");
    target.mRelayoutTitle = (LinearLayout) finder.findRequiredView(source, R.id.ll_more_devices_container, "field 'mRelayoutTitle'");
    target.mIvLeftMore = (ImageView) finder.findRequiredView(source, R.id.iv_socket_detail, "field 'mIvLeftMore'");
    target.mSubMoreDevicePic = (ImageView) finder.findRequiredView(source, R.id.iv_more_devices, "field 'mSubMoreDevicePic'");
    target.mIvRightDetail = (ImageView) finder.findRequiredView(source, R.id.iv_socket_right_detail, "field 'mIvRightDetail'");
    target.mTvSingleDeviceName = (TextView) finder.findRequiredView(source, R.id.tv_more_devices, "field 'mTvSingleDeviceName'");
    // mViewDivider is typed as a plain View, so no cast is needed.
    target.mViewDivider = finder.findRequiredView(source, R.id.view_title_divider, "field 'mViewDivider'");
  }

  /**
   * Must null exactly the fields inject sets, so that no view reference is kept after the views
   * are gone.
   */
  public static void reset(SingleSocketFragment target) {
    target.mList = null;
    target.mStatusContainer = null;
    target.mRelayoutTitle = null;
    target.mIvLeftMore = null;
    target.mSubMoreDevicePic = null;
    target.mIvRightDetail = null;
    target.mTvSingleDeviceName = null;
    target.mViewDivider = null;
  }
}
