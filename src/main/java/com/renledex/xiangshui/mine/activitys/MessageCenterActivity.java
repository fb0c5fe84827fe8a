/*
 * Shows a list of message titles, loaded once in init by GetMessageTask. When offline, the task
 * reads up to one page of cached messages from MessageDao. When online, it posts to the
 * message-list URL, saves the newest message id in preferences, and afterwards caches the fetched
 * messages on a separate thread. Tapping a row opens MessageDetailActivity with that Message as a
 * Serializable extra. A receiver is registered in onResume and unregistered in onPause, and each
 * resume also syncs the friend-request dot with a global flag.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.Message;
import com.renledex.xiangshui.common.db.MessageDao;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.mine.bean.ResultMessageList;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 消息中心页
 */
public class MessageCenterActivity extends BaseActivity {
    /**系统消息*/
    private static final int TYPE_MESSAGE_SYSTEM = 100;
 
    /**广播消息：不显示*/
    private static final int CONTENTSTATUS_MESSAGE_NOTHING = 1;
    /**广播消息：显示普通文本消息内容*/
    private static final int CONTENTSTATUS_MESSAGE_TEXT = 2;
    /**广播消息：显示 富文本的消息内容*/
    private static final int CONTENTSTATUS_MESSAGE_RTF = 3;
    /**广播消息：显示h5的消息内容*/
    private static final int CONTENTSTATUS_MESSAGE_H5 = 4;
    /**广播消息：显示App的消息内容*/
    private static final int CONTENTSTATUS_MESSAGE_APP = 5;

    /**
     * Shown or hidden by refressView on every resume.
     */
    @InjectView(R.id.message_center_im_newrequest)
    ImageView im_newRequest;
    private MessageDao mMessageDao;
    /**
     * After each load, set to the server's reported offset or, offline, to the number of cached
     * rows read.
     */
    private int mMessageOffset = 0;
    /**
     * Page size sent to the server as limit and used as the offline query size; a result shorter
     * than this marks the end.
     */
    private int mMessageLimit = 20;
    /**
     * Set when a load returns null or a short page, and cleared when the new-message broadcast
     * arrives.
     */
    private boolean mNoMoreMessage;
    SimpleDateFormat mLocalDateFormat;
    SimpleDateFormat mServerDateFormat;
    /**
     * Backing list shared with mAdapter; onPostExecute only appends to it, skipping items already
     * present.
     */
    private List<Message> mMessages;
    private ArrayAdapter<Message> mAdapter;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_message_center);
        ButterKnife.inject(this);
        mLocalDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        mServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        mMessages = new ArrayList<>();
        ListView lv_messages = (ListView) findViewById(R.id.message_center_lv);
        // getView is overridden so each row shows the message title rather than the item's
        // toString.
        mAdapter = new ArrayAdapter<Message>(this, android.R.layout.simple_list_item_1, mMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 has a TextView as its root, so the view from super can be
                // cast directly.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(getItem(position).getTitle());
                return tv;
            }
        };
        lv_messages.setAdapter(mAdapter);
        lv_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                // The adapter wraps mMessages, so position indexes it directly; the detail screen
                // reads this back with getSerializableExtra.
                intent.putExtra(MessageDetailActivity.MESSAGE_DETAIL_EXTRA_MESSAGE, mMessages.get(position));
                startActivity(intent);
            }
        });
        // -1: the newest messages
        new GetMessageTask(this).execute(-1);
    }

    private void setNomoreMessage(){
    	mNoMoreMessage = true;
    }
	@Override
	@OnClick({R.id.message_center_rl_tofriendrequest})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_center_rl_tofriendrequest:{
			startActivity(FriendRequestActivity.class);
		}
			break;

		default:
			break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registBrocast in onResume; Android throws if a receiver is unregistered
		// without being registered.
		unregisterReceiver(mReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		registBrocast();
		// Re-reading the global flag on each resume updates the dot after returning from the
		// friend request screen.
		refressView();
	}
	private void refressView(){
		if(GlobalInfo.mHaveNewFriendRequest){
			im_newRequest.setVisibility(View.VISIBLE);
		}else{
			im_newRequest.setVisibility(View.GONE);
		}
	}
	private void registBrocast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROCAST_GET_NEW_MESSAGE");
		registerReceiver(mReceiver, filter);
	}
   private BroadcastReceiver mReceiver = new BroadcastReceiver(){
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if(action.equals("BROCAST_GET_NEW_MESSAGE")){
          	 // Only lowers the flag so more messages can be loaded; nothing is fetched here.
          	 mNoMoreMessage = false;
           }
       }
   };
   private void checkAndSetNoMessage(){
   }
    /**
     * Takes one Integer offset, where -1 asks for the newest messages, and returns the loaded list
     * or null on any failure.
     */
    class GetMessageTask extends AsyncTask<Integer, Void, List<Message>> {

    	LoadingDialog loadingDialog;
    	public static final int DIALOG_SHOW_TIME = 2 * 1000;
        private Context mContext;

        public GetMessageTask(Context mContext) {
        	this.mContext = mContext;
		}
        @Override
		protected void onPreExecute() { 
			NetUtils.isNetWork(mContext);
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			// The dialog cannot be dismissed by the user, so it stays until onPostExecute closes
			// it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show(); 
		}

        @Override
        protected List<Message> doInBackground(Integer... params) {
            try {
                int _offset = params[0];
                if (!NetUtils.isNetworkConnected(mContext)) {
                	// -1 表示取最新的消息
                	if(_offset == -1){
                		_offset = 0;
                	}
                	 
                    List<Message> msgList = getMessageDao().queryData(_offset, mMessageLimit);
                	// For example, if 12 cached rows come back, the next offset is 12.
                	mMessageOffset = msgList.size();
                    return msgList;
                } else {
                    HashMap<String, String> postData = new HashMap<>();
                    // When the newest messages are requested, no offset is sent and the server
                    // picks the start.
                    if (_offset != -1)
                        postData.put("offset", ""+_offset);
                    postData.put("limit", "" + mMessageLimit);
                    String json = NetUtils.post(WebUrlConfig.URL_GET_MESSAGE_LIST, postData,false);
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        ResultMessageList messageList = gson.fromJson(json, ResultMessageList.class);
                        // Returning null here makes onPostExecute mark that there are no more
                        // messages.
                        if (messageList == null || messageList.getData() == null) return null;
                        // 获得真实的位移
                        mMessageOffset = messageList.getData().getOffset();
                        if (messageList.getData() != null) {
                            List<Message> msgList = messageList.getData().getList();
                            if (msgList != null && msgList.size() > 0) {
                                //返回的消息中，最新的消息在数组的第一位
                            	if(_offset == -1){
                            	Message theNewestMessage = msgList.get(0);
                            	if(theNewestMessage!=null){
                            		SharedPreferences.Editor editor = mSp.edit();
                            		editor.putInt("sp_key_newest_msg_id", theNewestMessage.getId());
                            		// commit writes synchronously, which is acceptable because
                            		// this runs on the background thread.
                            		editor.commit();
                            	}
                            	}
                            }
                            // May be an empty list; onPostExecute then sets the no-more flag
                            // because 0 is less than the limit.
                            return msgList;
                        }
                    }
                }
            } catch (Exception e) {
                // Network, parse and database errors all end here and fall through to return null.
                e.printStackTrace();
            }
            return null;
        }

		/**
		 * Created lazily and reused by both the background query and the caching thread.
		 */
		private MessageDao getMessageDao() {
			if (mMessageDao == null)
				mMessageDao = new MessageDao();
			return mMessageDao;
		}

        @Override
        protected void onPostExecute(List<Message> messages) {
            super.onPostExecute(messages);
            // Dismissed before any branch so the dialog closes on both the null and non-null
            // paths.
            loadingDialog.dismiss();
            if (messages == null) {
                LogUtil.logE( 
                        TAG+"服务器消息返回是空的");
                setNomoreMessage();
                checkAndSetNoMessage();
                return;
            }
            // For example, 12 messages with a limit of 20 means the server has no further page.
            if (messages.size() < mMessageLimit) {
            	setNomoreMessage();
            }
            
            for (int i = 0; i < messages.size(); i++) {
                Message msg = messages.get(i);
                // contains relies on Message.equals to recognize duplicates.
                if (!mMessages.contains(msg))
                    mMessages.add(msg);
            }
            mAdapter.notifyDataSetChanged();
            checkAndSetNoMessage();
            // Caching runs off the main thread after the list is shown; a failed insert is logged
            // and the loop continues with the next message.
            new Thread(new Runnable() {
                @Override
                public void run() {
                	
                    for (Message msg : messages) {
                        try {
							getMessageDao().create(msg);
						} catch (SQLException e) {
							LogUtil.logE(TAG+"缓存消息出错");
							e.printStackTrace();
						}
                    }
                }
            }).start();
        }
    }
}
