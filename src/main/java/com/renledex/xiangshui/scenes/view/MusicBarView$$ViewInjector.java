/*
 * Butter Knife injector for MusicBarView. inject finds each child by id in source and assigns it
 * to the matching package-private field, and reset sets them all back to null. findRequiredView
 * throws when an id is not found and puts the given description in the message. The next and play
 * buttons also get listeners that forward to target.onClick, so MusicBarView's annotated handler
 * receives their clicks.
 */
package com.renledex.xiangshui.scenes.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class MusicBarView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MusicBarView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.music_controller_tv_state_no_music, "field 'mTvStateNoMusic'");
    // The cast throws ClassCastException if the layout declares a different view type for this id.
    target.mTvStateNoMusic = (TextView) view;
    view = finder.findRequiredView(source, R.id.music_controller_pv, "field 'mPv'");
    target.mPv = (PortraitProgressView) view;
    view = finder.findRequiredView(source, R.id.music_controller_tv_title, "field 'mTvTitle'");
    target.mTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.music_controller_tv_singer, "field 'mTvSinger'");
    target.mTvSinger = (TextView) view;
    view = finder.findRequiredView(source, R.id.music_controller_rl_state_singing, "field 'mRlStateSinging'");
    target.mRlStateSinging = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.music_controller_im_next, "field 'mImNext' and method 'onClick'");
    target.mImNext = (ImageView) view;
    // Passes the clicked view along, so target.onClick can tell the buttons apart by id.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.music_controller_im_play, "field 'mImPlay' and method 'onClick'");
    target.mImPlay = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears every bound field so the views can be released; fields must be injected again before
   * use.
   */
  public static void reset(MusicBarView target) {
    target.mTvStateNoMusic = null;
    target.mPv = null;
    target.mTvTitle = null;
    target.mTvSinger = null;
    target.mRlStateSinging = null;
    target.mImNext = null;
    target.mImPlay = null;
  }
}
