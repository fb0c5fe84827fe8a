/*
 * Binds the views of AromaLightCenterKeySetActivity through a ButterKnife Finder. inject first
 * lets the base injector bind inherited fields. It then looks up each required view by resource id
 * and casts it into its target field. The three RelativeLayout rows and the TextView also get a
 * click listener that forwards to target.onClick. reset reverses this by clearing the base
 * bindings and then nulling every field set here, so it belongs after inject.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class AromaLightCenterKeySetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity target, Object source) {
    // Superclass fields are bound before this class's own, and reset clears them in the same
    // base-first order.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // Shared local that holds the untyped View, so a click listener can still be attached after
    // the view is cast into its field.
    View view;
    // findRequiredView fails with a message built from the description string if the id is absent
    // from the source, so the layout must contain every id used here.
    target.mIvPic = (ImageView) finder.findRequiredView(source, R.id.iv_pic, "field 'mIvPic'");
    target.mAromaCenterKeyMusicControl = (ImageView) finder.findRequiredView(source, R.id.aroma_center_key_music_control, "field 'mAromaCenterKeyMusicControl'");
    view = finder.findRequiredView(source, R.id.aroma_center_key_music, "field 'mAromaCenterKeyMusic' and method 'onClick'");
    target.mAromaCenterKeyMusic = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          // All four listeners call the same target.onClick with the clicked view, so onClick has
          // to tell the rows and the text apart from the view it receives.
          target.onClick(p0);
        }
      });
    target.mAromaCenterKeyLightControl = (ImageView) finder.findRequiredView(source, R.id.aroma_center_key_light_control, "field 'mAromaCenterKeyLightControl'");
    view = finder.findRequiredView(source, R.id.aroma_center_key_light, "field 'mAromaCenterKeyLight' and method 'onClick'");
    target.mAromaCenterKeyLight = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    target.mAromaCenterKeyOpenAromaLightControl = (ImageView) finder.findRequiredView(source, R.id.aroma_center_key_open_aroma_light_control, "field 'mAromaCenterKeyOpenAromaLightControl'");
    view = finder.findRequiredView(source, R.id.aroma_center_key_open_aroma_light, "field 'mAromaCenterKeyOpenAromaLight' and method 'onClick'");
    target.mAromaCenterKeyOpenAromaLight = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The field name mTvGowhere differs from the id tv_go2set_light_aroma, and the error
    // description uses the field name.
    view = finder.findRequiredView(source, R.id.tv_go2set_light_aroma, "field 'mTvGowhere' and method 'onClick'");
    target.mTvGowhere = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // ivReplay and rlContainer are bound without listeners.
    target.ivReplay = (ImageView) finder.findRequiredView(source, R.id.iv_replay, "field 'ivReplay'");
    target.rlContainer = (RelativeLayout) finder.findRequiredView(source, R.id.rl_black_container, "field 'rlContainer'");
  }

  public static void reset(com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    // Nulling these drops the activity's references to its views, and any later use of the fields
    // before another inject throws NullPointerException.
    target.mIvPic = null;
    target.mAromaCenterKeyMusicControl = null;
    target.mAromaCenterKeyMusic = null;
    target.mAromaCenterKeyLightControl = null;
    target.mAromaCenterKeyLight = null;
    target.mAromaCenterKeyOpenAromaLightControl = null;
    target.mAromaCenterKeyOpenAromaLight = null;
    target.mTvGowhere = null;
    target.ivReplay = null;
    target.rlContainer = null;
  }
}
