/*
 * Displays the content text of a single Message passed in by the message list screen as a
 * Serializable extra.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.Message;

/**
 * 查看消息详情
 */
public class MessageDetailActivity extends BaseActivity {
    /**
     * Key that MessageCenterActivity uses when it puts the tapped Message into the Intent.
     */
    public static final String MESSAGE_DETAIL_EXTRA_MESSAGE = "extra_message";
	@InjectView(R.id.message_detail_tv_content)
	TextView tv_content;
	@Override
	public void init(Bundle savedInstanceState) { 
		setContentView(R.layout.activity_mine_message_detail); 
		ButterKnife.inject(this);
		Intent intent = getIntent();
		// If the intent or the extra is missing, the text view keeps whatever the layout defines.
		if(intent!=null&&intent.getSerializableExtra(MESSAGE_DETAIL_EXTRA_MESSAGE)!=null){
    		Message msg = (Message) intent.getSerializableExtra(MESSAGE_DETAIL_EXTRA_MESSAGE);
    		//给控件设置相应的数据
    		tv_content.setText(msg.getContent());
    	} 
	}

	@Override
	public void onClick(View v) {

	}

}
