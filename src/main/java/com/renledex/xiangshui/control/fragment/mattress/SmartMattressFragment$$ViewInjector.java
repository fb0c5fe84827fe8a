/*
 * Binds the head view in the smart mattress layout to the fragment's mCommonHead field when
 * injecting, and clears that field again on reset.
 */
package com.renledex.xiangshui.control.fragment.mattress;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.CommonHeadView;

public class SmartMattressFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.control.fragment.mattress.SmartMattressFragment target, Object source) {
    View view;
    // findRequiredView fails if the layout lacks this view, so the field is never left null after
    // inject.
    view = finder.findRequiredView(source, R.id.view_head, "field 'mCommonHead'");
    target.mCommonHead = (CommonHeadView) view;
  }

  /**
   * Dropping the reference keeps the fragment from holding a view after its view is torn down.
   */
  public static void reset(com.renledex.xiangshui.control.fragment.mattress.SmartMattressFragment target) {
    target.mCommonHead = null;
  }
}
