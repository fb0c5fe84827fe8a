/*
 * Binds the views of BindAccountStep2Activity through ButterKnife. inject first lets
 * BaseActivity$$ViewInjector bind the base views, then looks up each required view by id, casts it
 * into the matching field and routes clicks on both buttons to the activity's onClick. reset
 * clears the base views and then every field set here.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BindAccountStep2Activity$$ViewInjector {
	public static void inject(ButterKnife.Finder finder, final BindAccountStep2Activity target, Object source) {
		BaseActivity$$ViewInjector.inject(finder, target, source);

		View view;
		// Each lookup names its field, so a view missing from the layout fails with a message that
		// points at that field. Both buttons share one onClick, which tells them apart by view id.
		view = finder.findRequiredView(source, R.id.bind_phone_step2_et_code, "field 'et_code'");
		target.et_code = (EditText) view;
		view = finder.findRequiredView(source, R.id.bind_phone_step2_tv_hint, "field 'tv_hint'");
		target.tv_hint = (TextView) view;
		view = finder.findRequiredView(source, R.id.bind_phone_step2_btn_get, "field 'btn_get' and method 'onClick'");
		target.btn_get = (Button) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				target.onClick(v);
			}
		});
		view = finder.findRequiredView(source, R.id.bind_phone_step2_btn_confim, "field 'btn_submit' and method 'onClick'");
		target.btn_submit = (Button) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				target.onClick(v);
			}
		});
		view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
		target.tv_title = (TextView) view;
	}

	public static void reset(BindAccountStep2Activity target) {
		BaseActivity$$ViewInjector.reset(target);

		target.et_code = null;
		target.tv_hint = null;
		target.btn_get = null;
		target.btn_submit = null;
		target.tv_title = null;
	}
}
