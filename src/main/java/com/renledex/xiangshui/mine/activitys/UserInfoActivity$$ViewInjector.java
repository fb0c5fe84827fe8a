/*
 * Binds the user info screen's views to fields of a UserInfoActivity and routes their clicks to
 * it, using ButterKnife's Finder to look each view up by resource id in a source. inject runs the
 * base activity's binding first, then stores seventeen views in the target's fields and gives
 * fifteen of them a click listener. reset undoes the field side: it runs the base reset, then
 * nulls the same seventeen fields. Calls are expected in the order inject, then reset, on the same
 * target.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;

/**
 * Has no state of its own; both methods work only through the target's fields.
 */
public class UserInfoActivity$$ViewInjector {
  /**
   * The source is whatever the Finder searches, such as an activity or a view; the target must be
   * final because every anonymous listener below captures it.
   */
  public static void inject(ButterKnife.Finder finder, final UserInfoActivity target, Object source) {
    // Binding the base activity's views first means fields declared there are set before this
    // screen's own views are looked up.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // Reused as scratch so that each setOnClickListener call acts on the view found just before
    // it.
    View view;
    // findRequiredView throws if the id is missing, using the quoted description in its message.
    // The cast throws ClassCastException if the layout holds a different widget type under this
    // id.
    target.im_man = (ImageView) (view = finder.findRequiredView(source, R.id.userinfo_im_gender_select_man, "field 'im_man' and method 'onClick'"));
    // Every listener in this method forwards the tapped view unchanged. For example, a tap on the
    // userinfo_item_age view calls target.onClick with that view, so onClick must tell callers
    // apart by the view it receives.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.im_women = (ImageView) (view = finder.findRequiredView(source, R.id.userinfo_im_gender_select_women, "field 'im_women' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.rlUserHeadPic = (RelativeLayout) (view = finder.findRequiredView(source, R.id.rl_user_header_pic, "field 'rlUserHeadPic' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    // Views bound from here through wv_third, and the next two layouts, get no listener; they are
    // only stored for the activity to use.
    target.mIvPic = (ImageView) finder.findRequiredView(source, R.id.mine_im_portrait, "field 'mIvPic'");
    target.item_portrait = (SettingItem) finder.findRequiredView(source, R.id.userinfo_item_portrait, "field 'item_portrait'");
    target.item_sex = (SettingItem) (view = finder.findRequiredView(source, R.id.userinfo_item_sex, "field 'item_sex' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.item_age = (SettingItem) (view = finder.findRequiredView(source, R.id.userinfo_item_age, "field 'item_age' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.item_hight = (SettingItem) (view = finder.findRequiredView(source, R.id.userinfo_item_hight, "field 'item_hight' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.item_weight = (SettingItem) (view = finder.findRequiredView(source, R.id.userinfo_item_weight, "field 'item_weight' and method 'onClick'"));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.ll_getPortrait = (LinearLayout) finder.findRequiredView(source, R.id.userinfo_ll_get_portrait, "field 'll_getPortrait'");
    target.wv_first = (WheelView) finder.findRequiredView(source, R.id.userinfo_sb_wv_first, "field 'wv_first'");
    target.wv_second = (WheelView) finder.findRequiredView(source, R.id.userinfo_sb_wv_second, "field 'wv_second'");
    target.wv_third = (WheelView) finder.findRequiredView(source, R.id.userinfo_sb_wv_third, "field 'wv_third'");
    target.ll_operation = (LinearLayout) finder.findRequiredView(source, R.id.userinfo_ll_operation, "field 'll_operation'");
    target.ll_genderSelect = (LinearLayout) finder.findRequiredView(source, R.id.userinfo_ll_gender_select, "field 'll_genderSelect'");
    // No cast is needed here, so the field takes the plain View result from findRequiredView.
    target.view_grayBg = view = finder.findRequiredView(source, R.id.userinfo_view_gray_bg, "field 'view_grayBg' and method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    target.mNick = (EditText) finder.findRequiredView(source, R.id.userinfo_et_nick, "field 'mNick'");
    // This view and the six after it are looked up only to attach a listener. No field keeps them,
    // so reset has nothing to clear for them, but a missing id still makes inject throw.
    view = finder.findRequiredView(source, R.id.userinfo_tv_gender_select_cancel, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.userinfo_tv_gender_select_complete, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.userinfo_tv_get_portrait_cancel, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.userinfo_tv_get_portrait_camera, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.userinfo_tv_get_portrait_photo, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.userinfo_tv_operation_cancel, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
    // Last binding; if any earlier lookup threw, this and the remaining listeners are never
    // attached.
    view = finder.findRequiredView(source, R.id.userinfo_tv_operation_complete, "method 'onClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View clicked
      ) {
        target.onClick(clicked);
      }
    });
  }

  /**
   * Must be given a target that went through inject for the cleared fields to mean anything; the
   * base reset runs first, in the same order as in inject.
   */
  public static void reset(UserInfoActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    // Clearing a field drops the target's reference to that view. The click listeners set in
    // inject stay on the views and still point back to the target.
    target.im_man = null;
    target.im_women = null;
    target.rlUserHeadPic = null;
    target.mIvPic = null;
    target.item_portrait = null;
    target.item_sex = null;
    target.item_age = null;
    target.item_hight = null;
    target.item_weight = null;
    target.ll_getPortrait = null;
    target.wv_first = null;
    target.wv_second = null;
    target.wv_third = null;
    target.ll_operation = null;
    target.ll_genderSelect = null;
    target.view_grayBg = null;
    target.mNick = null;
  }
}
