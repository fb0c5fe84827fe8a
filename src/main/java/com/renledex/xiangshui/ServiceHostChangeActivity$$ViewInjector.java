/*
 * Binds the five EditText fields of the service-host settings screen (API, H5, socket, port and
 * report host) into ServiceHostChangeActivity, and nulls them on reset. Both methods delegate to
 * the BaseActivity binder first, so inherited fields are handled in the same call.
 */
package com.renledex.xiangshui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class ServiceHostChangeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.ServiceHostChangeActivity target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.et_api_str, "field 'mEtApiStr'");
    target.mEtApiStr = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_h5_str, "field 'mEtH5Str'");
    target.mEtH5Str = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_socket_str, "field 'mEtSocketStr'");
    target.mEtSocketStr = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_port_str, "field 'mEtPortStr'");
    target.mEtPortStr = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_report_host_str, "field 'mEtReportStr'");
    target.mEtReportStr = (EditText) view;
  }

  /**
   * ButterKnife.reset in the activity's onDestroy reaches this method, and after it the five
   * EditText fields are null.
   */
  public static void reset(com.renledex.xiangshui.ServiceHostChangeActivity target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    target.mEtApiStr = null;
    target.mEtH5Str = null;
    target.mEtSocketStr = null;
    target.mEtPortStr = null;
    target.mEtReportStr = null;
  }
}
