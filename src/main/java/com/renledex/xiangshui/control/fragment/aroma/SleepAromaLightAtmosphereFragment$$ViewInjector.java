/*
 * Binds the views of the atmosphere fragment's layout to that fragment's fields, sends their
 * clicks to its single onClick handler, and later unbinds them. For each id, inject looks the view
 * up through the ButterKnife Finder, casts it to the field's type and stores it on target. For the
 * clickable views it also attaches a listener that passes the clicked View on to target.onClick,
 * which has to tell the sources apart. reset is the teardown step and nulls every field that
 * inject set, so it belongs after inject on the same target and before that target gets new views.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.view.SmallCircleView;

/**
 * Holds only static helpers and no state. The fragment's fields are assigned directly, so they
 * must be visible within this package.
 */
public class SleepAromaLightAtmosphereFragment$$ViewInjector {
  /**
   * source is whatever the Finder searches, for a fragment the inflated root View. target is final
   * because every anonymous listener below captures it and calls back into it.
   */
  public static void inject(ButterKnife.Finder finder, final SleepAromaLightAtmosphereFragment target, Object source) {
    View view;
    // findRequiredView fails with an exception that quotes this description string when the id is
    // not in source, which stops injection at that point. Fields assigned before the failure stay
    // set.
    view = finder.findRequiredView(source, R.id.scv_white, "field 'mScvWhite' and method 'onClick'");
    // The cast throws ClassCastException if the layout declares a different widget type under this
    // id, and the same holds for every cast below.
    target.mScvWhite = (SmallCircleView) view;
    // Every listener in this method forwards to the same target.onClick, so that handler must work
    // out, for example by view id, whether a colour circle, a switch, a card or a speed row was
    // pressed.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_cold_white, "field 'mScvColdWhite' and method 'onClick'");
    target.mScvColdWhite = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_red, "field 'mScvRed' and method 'onClick'");
    target.mScvRed = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_orange, "field 'mScvOrange' and method 'onClick'");
    target.mScvOrange = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_yellow, "field 'mScvYellow' and method 'onClick'");
    target.mScvYellow = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_green, "field 'mScvGreen' and method 'onClick'");
    target.mScvGreen = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_water_blue, "field 'mScvWaterBlue' and method 'onClick'");
    target.mScvWaterBlue = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_blue, "field 'mScvBlue' and method 'onClick'");
    target.mScvBlue = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_purple, "field 'mScvPurple' and method 'onClick'");
    target.mScvPurple = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // The colourful choice is bound as a plain ImageView, not a SmallCircleView, but it goes
    // through the same click path as the circles above.
    view = finder.findRequiredView(source, R.id.iv_colorful, "field 'mIvColorful' and method 'onClick'");
    target.mIvColorful = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // The light switch field is bound to light_iv_pic, so the field name and the id do not match;
    // search for both when tracing it.
    view = finder.findRequiredView(source, R.id.light_iv_pic, "field 'mLightSwitch' and method 'onClick'");
    target.mLightSwitch = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // These three loading images get no listener. Taps for the fast, middle and slow choices
    // arrive through the rl_music_loading rows bound further down.
    view = finder.findRequiredView(source, R.id.iv_music_loading_fast, "field 'mIvLoadingFast'");
    target.mIvLoadingFast = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_music_loading_middle, "field 'mIvLoadingMiddle'");
    target.mIvLoadingMiddle = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_music_loading_slow, "field 'mIvLoadingSlow'");
    target.mIvLoadingSlow = (ImageView) view;
    view = finder.findRequiredView(source, R.id.aroma_iv_pic, "field 'mAromaSwitch' and method 'onClick'");
    target.mAromaSwitch = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // Whole CardViews are made clickable here, so a tap anywhere on a card reaches onClick with
    // the card itself as the view.
    view = finder.findRequiredView(source, R.id.aroma_set_time, "field 'mAromaOpenSet' and method 'onClick'");
    target.mAromaOpenSet = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.center_key_set, "field 'mCenterKeySet' and method 'onClick'");
    target.mCenterKeySet = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.connect_aroma_light, "field 'mConnectAid' and method 'onClick'");
    target.mConnectAid = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // These cards and the volume, brightness and seek bar views below are only stored. No change
    // listener is put on the SeekBar here, so any progress handling has to be registered by the
    // fragment itself.
    view = finder.findRequiredView(source, R.id.aroma_cv_light, "field 'mAromaLight'");
    target.mAromaLight = (CardView) view;
    view = finder.findRequiredView(source, R.id.aroma_cv_aroma, "field 'mAromaSpped'");
    target.mAromaSpped = (CardView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_volume, "field 'ivVolume'");
    target.ivVolume = (ImageView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_brightness, "field 'ivBrightness'");
    target.ivBrightness = (ImageView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_sb_brightness_progress, "field 'mSb'");
    target.mSb = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.bt_unite_control, "field 'mUniteControl' and method 'onClick'");
    target.mUniteControl = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    // The containers and tip text below are bound for the fragment's own use, and none of them
    // receives a listener.
    view = finder.findRequiredView(source, R.id.aroma_connect_status, "field 'mAromaStatusContainer'");
    target.mAromaStatusContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.center_key_set_tips, "field 'mCenterKeyValue'");
    target.mCenterKeyValue = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_container, "field 'mAromaSpeedContainer'");
    target.mAromaSpeedContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_light_container, "field 'mAromaLightContainer'");
    target.mAromaLightContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.light_container_top, "field 'mAromaLightTopContainer'");
    target.mAromaLightTopContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_bottom_container, "field 'mAromaSpeedBottomContainer'");
    target.mAromaSpeedBottomContainer = (LinearLayout) view;
    // One loading image for each colour id used by the circles above, plus iv_load_color. None is
    // clickable through this method; clicks come from the circles.
    view = finder.findRequiredView(source, R.id.iv_load_white, "field 'mIvLoadWhite'");
    target.mIvLoadWhite = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_cold_white, "field 'mIvLoadColdWhite'");
    target.mIvLoadColdWhite = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_red, "field 'mIvLoadRed'");
    target.mIvLoadRed = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_orange, "field 'mIvLoadOrange'");
    target.mIvLoadOrange = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_yellow, "field 'mIvLoadYellow'");
    target.mIvLoadYellow = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_green, "field 'mIvLoadGreen'");
    target.mIvLoadGreen = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_water_blue, "field 'mIvLoadWaterBlue'");
    target.mIvLoadWaterBlue = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_blue, "field 'mIvLoadBlue'");
    target.mIvLoadBlue = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_purple, "field 'mIvLoadPurple'");
    target.mIvLoadPurple = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_color, "field 'mIvLoadColor'");
    target.mIvLoadColor = (ImageView) view;
    // The three speed rows are clickable RelativeLayouts. Their child images and labels, bound
    // after them, get no listener, so a tap on a child that is not clickable falls through to the
    // row.
    view = finder.findRequiredView(source, R.id.rl_music_loading_fast, "field 'mRlFast' and method 'onClick'");
    target.mRlFast = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_music_loading_middle, "field 'mRlMid' and method 'onClick'");
    target.mRlMid = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_music_loading_slow, "field 'mRlSlow' and method 'onClick'");
    target.mRlSlow = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.pic_music_loading_fast, "field 'mPicFast'");
    target.mPicFast = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pic_music_loading_middle, "field 'mPicMid'");
    target.mPicMid = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pic_music_loading_slow, "field 'mPicSlow'");
    target.mPicSlow = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_fast, "field 'mTvFast'");
    target.mTvFast = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_middle, "field 'mTvMid'");
    target.mTvMid = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_slow, "field 'mTvSlow'");
    target.mTvSlow = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_onekey_open_close, "field 'mLayout'");
    target.mLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_speed_tips, "field 'mTvAromaTips'");
    target.mTvAromaTips = (TextView) view;
  }

  /**
   * Nulls the same fields that inject assigned, in the same order, so the fragment drops its
   * references to the old view hierarchy. The listeners attached by inject stay on those views and
   * still hold target.
   */
  public static void reset(SleepAromaLightAtmosphereFragment target) {
    target.mScvWhite = null;
    target.mScvColdWhite = null;
    target.mScvRed = null;
    target.mScvOrange = null;
    target.mScvYellow = null;
    target.mScvGreen = null;
    target.mScvWaterBlue = null;
    target.mScvBlue = null;
    target.mScvPurple = null;
    target.mIvColorful = null;
    target.mLightSwitch = null;
    target.mIvLoadingFast = null;
    target.mIvLoadingMiddle = null;
    target.mIvLoadingSlow = null;
    target.mAromaSwitch = null;
    target.mAromaOpenSet = null;
    target.mCenterKeySet = null;
    target.mConnectAid = null;
    target.mAromaLight = null;
    target.mAromaSpped = null;
    target.ivVolume = null;
    target.ivBrightness = null;
    target.mSb = null;
    target.mUniteControl = null;
    target.mAromaStatusContainer = null;
    target.mCenterKeyValue = null;
    target.mAromaSpeedContainer = null;
    target.mAromaLightContainer = null;
    target.mAromaLightTopContainer = null;
    target.mAromaSpeedBottomContainer = null;
    target.mIvLoadWhite = null;
    target.mIvLoadColdWhite = null;
    target.mIvLoadRed = null;
    target.mIvLoadOrange = null;
    target.mIvLoadYellow = null;
    target.mIvLoadGreen = null;
    target.mIvLoadWaterBlue = null;
    target.mIvLoadBlue = null;
    target.mIvLoadPurple = null;
    target.mIvLoadColor = null;
    target.mRlFast = null;
    target.mRlMid = null;
    target.mRlSlow = null;
    target.mPicFast = null;
    target.mPicMid = null;
    target.mPicSlow = null;
    target.mTvFast = null;
    target.mTvMid = null;
    target.mTvSlow = null;
    target.mLayout = null;
    target.mTvAromaTips = null;
  }
}
