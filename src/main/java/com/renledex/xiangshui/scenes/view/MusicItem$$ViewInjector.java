/*
 * Butter Knife injector for MusicItem: inject binds five views by id into MusicItem's
 * package-private fields, and reset sets them back to null. findRequiredView throws if any id is
 * missing from source. No listeners are attached here, because MusicItem adds its own.
 */
package com.renledex.xiangshui.scenes.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class MusicItem$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MusicItem target, Object source) {
    View view;
    // The quoted descriptions name the target field and appear only in the not-found error
    // message.
    view = finder.findRequiredView(source, R.id.music_item_iv, "field 'iv_left'");
    target.iv_left = (ImageView) view;
    view = finder.findRequiredView(source, R.id.music_item_tv_title, "field 'tv_title'");
    target.tv_title = (TextView) view;
    view = finder.findRequiredView(source, R.id.music_item_tv_subtitle, "field 'tv_subTitle'");
    target.tv_subTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_selected_music, "field 'iv_selected'");
    target.iv_selected = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_select_music_more, "field 'iv_more'");
    target.iv_more = (ImageView) view;
  }

  public static void reset(MusicItem target) {
    target.iv_left = null;
    target.tv_title = null;
    target.tv_subTitle = null;
    target.iv_selected = null;
    target.iv_more = null;
  }
}
