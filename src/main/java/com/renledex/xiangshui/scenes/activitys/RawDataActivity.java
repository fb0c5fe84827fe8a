/*
 * Shows live heart and breath readings and two scrolling raw-signal graphs for the monitor device
 * of scene 100. On resume it registers a callback with the central manager, starts the native
 * filter and asks for raw data, connecting first if needed. On pause it undoes all of that and
 * finishes the activity. Callback events are routed by type: raw packets are filtered and plotted
 * directly, while readings and connection errors go to two handlers that update the text or show a
 * closing dialog. controlFlag is set from each reading's status and rates and is passed to the
 * filter with the next raw packet.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.RealTimeView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

public class RawDataActivity extends BaseActivity
  implements View.OnClickListener
{
  /**
   * Same value as the message code that mHandler turns into the failure dialog.
   */
  private static final int MSG_EXCEPTION = 1;
  public static final int RequestCode = 4112;
  private final byte ActionResult = 0;
  private final byte REALTIME = 1;
  private RealTimeView breath_graph;
  private LinearLayout content_breath;
  private LinearLayout content_heart;
  private LinearLayout content_turnOver;
  /**
   * Passed to the filter with each raw packet: 3 after a status 5 reading, 2 or 1 after a negative
   * heart or breath rate, and 0 after a reading is displayed.
   */
  private short controlFlag;
  private RealTimeView heart_graph;
  private Handler handler;
  private boolean isLeaveBed;
  private CentralManager mCentralManager;
  private boolean mConnectSeeRaw;
  private Device mMonitorDevice;
  private Handler mHandler;
  private SceneBase mSleepScene;
  private LinearLayout mTvBreath;
  private LinearLayout mTvHeartBeat;
  private BlockingQueue<RawData> rawDatas;
  /**
   * Pixel step between plotted points; initUI replaces it with half a dip converted to pixels.
   */
  private int space = 10;
  private TextView valueBreath;
  private TextView valueHeart;
  /**
   * Horizontal position of the next graph point; it grows by space for each point and is never
   * reset.
   */
  private int x;
  private BaseCallback callback;

  public RawDataActivity()
  {
    this.handler = new Handler()
    {
      public void handleMessage(Message message)
      {
        super.handleMessage(message);
        // what 0 shows a toast only when the activity is alive and arg1 is 0, what 3 leaves the
        // switch to handle a RealTimeBean, and any other what is dropped.
        switch (message.what)
        {
        default:
          return;
        case 0:
          if (!ActivityUtil.isActivityAlive(RawDataActivity.this))
            return;
          switch (message.arg1)
          {
          case 0:
            // Toast duration 0 is LENGTH_SHORT.
            Toast.makeText(RawDataActivity.this, message.obj.toString(), 0).show();
            return;
          default:
            return;
          }
        case 3:
          break;
        }
        RealTimeBean bean = (RealTimeBean)message.obj;
        if (bean == null)
          return;
        // Status 5 blanks both values and sets controlFlag to 3, and the reading's rates are not
        // looked at.
        if (bean.getStatus() == 5)
        {
          RawDataActivity.this.valueHeart.setText("--");
          RawDataActivity.this.valueBreath.setText("--");
          RawDataActivity.this.isLeaveBed = true;
          RawDataActivity.this.controlFlag = 3;
          return;
        }
        RawDataActivity.this.isLeaveBed = false;
        short heartRate = bean.getHeartRate();
        short breathRate = bean.getBreathRate();
        // Rates are clamped to 0..159; a negative rate also sets controlFlag, breath after heart,
        // so when both are negative the flag ends at 1.
        if (heartRate < 0)
        {
          heartRate = 0;
          RawDataActivity.this.controlFlag = 2;
        }
        else if (heartRate > 159)
        {
          heartRate = 159;
        }
        if (breathRate < 0)
        {
          breathRate = 0;
          RawDataActivity.this.controlFlag = 1;
        }
        else if (breathRate > 159)
        {
          breathRate = 159;
        }
        // When both clamped rates are 0, dashes are shown and controlFlag keeps the value set
        // above. For example, heart -3 and breath -2 leave it at 1, while heart -3 and breath 14
        // show 0 and 14 and reset it to 0 below.
        if ((heartRate == 0) && (breathRate == 0))
        {
          RawDataActivity.this.valueHeart.setText("--");
          RawDataActivity.this.valueBreath.setText("--");
          return;
        }
        RawDataActivity.this.valueHeart.setText(String.valueOf(heartRate));
        RawDataActivity.this.valueBreath.setText(String.valueOf(breathRate));
        RawDataActivity.this.controlFlag = 0;
      }
    };
    this.mHandler = new Handler()
    {
      public void handleMessage(Message message)
      {
        super.handleMessage(message);
        // Only what 1 reaches the dialog, by falling out of its empty case; any other value
        // returns.
        switch (message.what)
        {
        default:
          return;
        case 1:
        }
        RawDataActivity.this.showWarningTips(RawDataActivity.this, RawDataActivity.this.getString(R.string.raw_data_fail), RawDataActivity.this.getString(R.string.confirm));
      }
    };
    this.callback = new BaseCallback()
    {
      public void onDataCallback(CallbackData data)
      {
        // Routes manager events by their type code; unknown types are ignored.
        switch (data.getType())
        {
        default:
          return;
        case 1025:
          // For type 1025, a Byte result other than 1, a failed event or a result of another type
          // each post the not-connected text to handler as what 0 with arg1 1.
          if ((data.isSuccess()) && ((data.getResult() instanceof Byte)))
          {
            if (((Byte)data.getResult()).byteValue() != 1)
            {
              String str = RawDataActivity.this.getString(R.string.scene_not_connected);
              if (RawDataActivity.this.handler != null)
                RawDataActivity.this.handler.obtainMessage(0, 1, 0, str).sendToTarget();
            }
            return;
          }
          String str = RawDataActivity.this.getString(R.string.scene_not_connected);
          if (RawDataActivity.this.handler != null)
            RawDataActivity.this.handler.obtainMessage(0, 1, 0, str).sendToTarget();
          return;
        case 10010:
          // A failed 10010 event shows the failure dialog through mHandler.
          if (!data.isSuccess())
            RawDataActivity.this.mHandler.sendMessage(RawDataActivity.this.mHandler.obtainMessage(1));
          return;
        case 29:
          // Raw packets go straight to updateCurve, with no handler step.
          RawDataActivity.this.updateCurve((RestonPacket.MsgRealRawUpReport)data.getResult());
          return;
        case 7:
          // Each reading in the list is posted on its own as what 3, so the text ends up showing
          // the last one handled.
          for (RealTimeBean bean : (ArrayList<RealTimeBean>)data.getResult())
          {
            RawDataActivity.this.handler.sendMessage(RawDataActivity.this.handler.obtainMessage(3, bean));
          }
          return;
        }
      }

      public void onStateChange(IDeviceManager manager, String deviceId, CONNECTION_STATE state)
      {
        // mConnectSeeRaw is set in onResume only when a connection had to be made first. In that
        // mode a connect switches the manager to the realtime view and starts raw data, and a
        // disconnect shows the failure dialog.
        if ((state == CONNECTION_STATE.CONNECTED) && (RawDataActivity.this.mConnectSeeRaw))
        {
          RawDataActivity.this.mCentralManager.realDataView();
          RawDataActivity.this.mCentralManager.startSeeRawData();
        }
        if ((state == CONNECTION_STATE.DISCONNECT) && (RawDataActivity.this.mConnectSeeRaw))
          RawDataActivity.this.mHandler.sendMessage(RawDataActivity.this.mHandler.obtainMessage(1));
      }
    };
  }

  private void createGraph()
  {
    this.heart_graph = new RealTimeView(this);
    // Both graphs are bounded to -1..1 and drawn in the same colour; the containers must already
    // be found, so this runs at the end of initUI.
    this.heart_graph.setBondValue(-1.0F, 1.0F);
    this.heart_graph.setGraphLineColor(getResources().getColor(R.color.COLOR_1));
    this.content_heart.addView(this.heart_graph);
    this.breath_graph = new RealTimeView(this);
    this.breath_graph.setBondValue(-1.0F, 1.0F);
    this.breath_graph.setGraphLineColor(getResources().getColor(R.color.COLOR_1));
    this.content_breath.addView(this.breath_graph);
  }

  private void initManager()
  {
    // Uses scene id 100, the same scene that init reads the monitor device from.
    this.mCentralManager = SceneUtils.getCenteralManager(this, 100);
  }
  private void initUI() {
    this.mTvHeartBeat = ((LinearLayout)findViewById(R.id.label_heartBeat));
    this.mTvBreath = ((LinearLayout)findViewById(R.id.label_breath));
    this.mTvHeartBeat.setOnClickListener(this);
    this.mTvBreath.setOnClickListener(this);
    // Half a dip in pixels; a zero result is raised to 1 so that x moves between points.
    this.space = DensityUtil.dip2px(this, 0.5F);

    if (this.space == 0) {
      this.space = 1;
    }

    this.valueBreath = ((TextView)findViewById(R.id.tv_breath_value));
    this.valueHeart = ((TextView)findViewById(R.id.tv_heart_value));
    this.content_heart = ((LinearLayout)findViewById(R.id.graph_heart));
    this.content_breath = ((LinearLayout)findViewById(R.id.graph_breath));
    createGraph();
  }

  private void updateCurve(RestonPacket.MsgRealRawUpReport msgRealRawUpReport) {
    // Packets that arrive after the activity is gone are dropped.
    if (!ActivityUtil.isActivityAlive(this)) {
      return;
    }
    int[] values = msgRealRawUpReport.values;
    if ((values != null) && (values.length != 0))
    {
      // The filter returns four floats per sample: breath raw, heart raw, breath value and heart
      // value, with the latest controlFlag passed in.
      float[] values2 = AlgorithmUtils.filterParse(values, this.controlFlag);

      // Only odd-numbered groups are plotted. For example, 16 floats make groups 0 to 3, and only
      // groups 1 and 3 add points, moving x by 2 × space; floats after the last full group of four
      // are skipped.
      for (int i = 0; i < values2.length / 4; i++)
        if (i % 2 != 0)
        {
          RawData data = new RawData();
          data.breathRaw = values2[(i * 4 + 0)];
          data.heartRaw = values2[(i * 4 + 1)];
          data.breathValue = (int)values2[(i * 4 + 2)];
          data.heartValue = (int)values2[(i * 4 + 3)];
          // Both graphs get the same x, so the two curves stay aligned.
          this.heart_graph.add(new PointF(this.x, data.heartRaw));
          this.breath_graph.add(new PointF(this.x, data.breathRaw));
          this.x += this.space;
        }
    }
  }

  public void finishRawActivity()
  {
    finish();
  }

  public void init(Bundle bundle)
  {
    setContentView(R.layout.acitivty_realtime_graph);
    ButterKnife.inject(this);
    // The scene and its monitor device are looked up before the UI and the manager are set up.
    this.mSleepScene = SceneUtils.getScene(100);
    this.mMonitorDevice = SceneUtils.getDevice(this.mSleepScene.getMonitorDeviceId());
    // initUI runs before initManager, so the views exist before any callback can be registered in
    // onResume.
    initUI();
    initManager();
  }

  public void onClick(View view)
  {
    switch (view.getId())
    {
    default:
      return;
    // The back arrow closes the screen.
    case R.id.iv_left:
      finishRawActivity();
      return;
    case R.id.label_heartBeat:
      // Each label opens WebViewActivity on the description page for its rate; the heart case
      // returns here, while the breath case leaves the switch and runs the code below.
      String heartUrl = SleepUtil.getDescUrl("heartrate");
      Intent heartIntent = new Intent(this, WebViewActivity.class);
      heartIntent.putExtra("extra_describe_url", true);
      heartIntent.putExtra("extra_need_host", false);
      heartIntent.putExtra("extra_url", heartUrl);
      heartIntent.putExtra("extra_from", this.TAG);
      startActivity(heartIntent);
      return;
    case R.id.label_breath:
    }
    String breathUrl = SleepUtil.getDescUrl("breathrate");
    Intent breathIntent = new Intent(this, WebViewActivity.class);
    breathIntent.putExtra("extra_describe_url", true);
    breathIntent.putExtra("extra_need_host", false);
    breathIntent.putExtra("extra_url", breathUrl);
    breathIntent.putExtra("extra_from", this.TAG);
    startActivity(breathIntent);
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KEYCODE_BACK; the activity is finished and the key still goes to the superclass.
    if (keyCode == 4)
      finishRawActivity();
    return super.onKeyDown(keyCode, event);
  }

  protected void onPause()
  {
    super.onPause();
    // Skipped when no manager was obtained; filterEnd pairs with the filterInit in onResume.
    if (this.mCentralManager != null)
    {
      AlgorithmUtils.filterEnd();
      this.mCentralManager.stopSeeRawData();
      this.mCentralManager.unRegistCallBack(this.callback);
    }
    // The activity finishes whenever it is paused, so leaving the screen by any route ends it.
    finishRawActivity();
  }

  protected void onResume()
  {
    super.onResume();
    if (this.mCentralManager != null)
    {
      this.mCentralManager.registCallBack(this.callback, this.TAG);
      AlgorithmUtils.filterInit();
      // When already connected, raw data starts at once; otherwise the activity connects and sets
      // mConnectSeeRaw so that onStateChange starts the stream once connected.
      if (this.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED)
      {
        this.mCentralManager.startSeeRawData();
      }
      else
      {
        // start raw data once the connection is established
        this.mCentralManager.connectDevice();
        this.mConnectSeeRaw = true;
      }
    }
  }

  public void showWarningTips(Context context, String message, String buttonText)
  {
    // The dialog cannot be cancelled by back or by an outside touch, so its button, which
    // dismisses it and finishes the activity, is the only way out.
    final Dialog dialog = new Dialog(context, R.style.myDialog);
    dialog.setContentView(R.layout.dialog_warn_tips);
    TextView tipsView = (TextView)dialog.findViewById(R.id.warn_tips);
    Button button = (Button)dialog.findViewById(R.id.warn_bt);
    tipsView.setText(message);
    button.setText(buttonText);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dialog.dismiss();
        RawDataActivity.this.finish();
      }
    });
    Window window = dialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // -2 is WRAP_CONTENT, so the dialog is only as wide as its content.
    layoutParams.width = -2;
    window.setAttributes(layoutParams);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
	//内部类
  public static class RawData
  {
    /**
     * One filtered sample: the graphs plot only the two raw floats, and the two int values are
     * kept beside them.
     */
    public float breathRaw;
    public int breathValue;
    public float heartRaw;
    public int heartValue;
  }
}
