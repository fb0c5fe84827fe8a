/*
 * Fills EditPswActivity's two password fields, the submit button and the two visibility toggles
 * after the base activity's binding. Clicks on the button and both toggles go to the activity's
 * single onClick, and reset nulls all five fields.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class EditPswActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditPswActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView throws with the quoted field description when the id is missing from the
    // view hierarchy, so renaming a layout id breaks binding here when the screen opens.
    view = finder.findRequiredView(source, R.id.edit_psw_et_old_psw, "field 'et_oldPsw'");
    target.et_oldPsw = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_psw_et_new_psw, "field 'et_newPsw'");
    target.et_newPsw = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_psw_btn_submit, "field 'btn_submit' and method 'onClick'");
    target.btn_submit = (Button) view;
    // Each clickable view gets its own listener, but all of them forward to target.onClick, which
    // tells them apart by view id.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.et_psw_im_new_psw_visible, "field 'im_newPswVisable' and method 'onClick'");
    target.im_newPswVisable = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.edit_psw_im_old_visible, "field 'im_oldPswVisable' and method 'onClick'");
    target.im_oldPswVisable = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(EditPswActivity target) {
    // The base reset runs first, matching the order used in inject.
    BaseActivity$$ViewInjector.reset(target);

    target.et_oldPsw = null;
    target.et_newPsw = null;
    target.btn_submit = null;
    target.im_newPswVisable = null;
    target.im_oldPswVisable = null;
  }
}
