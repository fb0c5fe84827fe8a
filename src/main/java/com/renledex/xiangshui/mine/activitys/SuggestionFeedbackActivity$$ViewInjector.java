/*
 * Binds the feedback screen's two text fields, its counter label and its submit button onto
 * SuggestionFeedbackActivity, after running the base binding. Each lookup fails through
 * findRequiredView if its id is missing. reset calls the base reset and nulls the same four
 * fields. No click listener is set up here; the activity attaches the submit listener itself in
 * init.
 */
package com.renledex.xiangshui.mine.activitys;

import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.NoEmojiEditText;

public class SuggestionFeedbackActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, SuggestionFeedbackActivity target, Object source)
    {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        target.et_suggestion = (NoEmojiEditText)finder.findRequiredView(source, R.id.suggestion_feedback_et_suggestion, "field 'et_suggestion'");
        target.et_contact = (NoEmojiEditText)finder.findRequiredView(source, R.id.suggestion_feedback_et_contact, "field 'et_contact'");
        target.tv_count = (TextView)finder.findRequiredView(source, R.id.suggestion_feedback_tv_count, "field 'tv_count'");
        target.bt_submit = (Button)finder.findRequiredView(source, R.id.bt_submit, "field 'bt_submit'");
    }

    public static void reset(SuggestionFeedbackActivity target)
    {
        BaseActivity$$ViewInjector.reset(target);
        target.et_suggestion = null;
        target.et_contact = null;
        target.tv_count = null;
        target.bt_submit = null;
    }
}
