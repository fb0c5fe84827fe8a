/*
 * Runs a firmware or app package upgrade: downloads the package from versionInfo.fileUrl into
 * Constants.FIRMWARE_DIR, then either opens the system installer (no device extra) or pushes the
 * file to the device. The push goes over BleManager as a summary plus 512-byte chunks, or, for
 * device types 11 and 24, over an RFCOMM socket through ObexUtil after bonding. UpgradeTask does
 * the work off the UI thread and reports through publishProgress arrays whose first value is
 * PROGRESS_UPGRADE or UPGRADE_FAIL, which onProgressUpdate turns into screen state and results.
 * The background thread blocks on the shared lock, which is released by the connection callback on
 * CONNECTED or by stopScan. showConnErr tells the callback whether to reconnect on its own.
 */
package com.renledex.xiangshui.common.activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.ObexUtil;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.UploadDeviceVersionTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 固件升级界面
 * 
 */
public class UpgradeActivity extends BaseActivity {

	/**
	 * Intent key for the serializable BleDevice read in initUI; when it is absent the screen
	 * upgrades the app instead of a device.
	 */
	public static final String EXTRA_DEVICE = "device";
	
	/**
	 * First element of every progress array; this type carries a second value, a percentage where
	 * 99 means rebooting and 100 means done.
	 */
	private static final int PROGRESS_UPGRADE = 1;
	/**
	 * Sent alone in the array, with no percentage.
	 */
	private static final int UPGRADE_FAIL = -1;

	/**
	 * Shown with the last three characters of the device name in type 11 messages, and used by the
	 * scan receiver to match such devices by name.
	 */
	private static final String NOX2_TAG = "Nox 902B Music";

	/** 固件信息 */
	private VersionInfo versionInfo;
	/** 设备端信息 */
	private BleDevice bleDevice;
	/** 设备类型 */
	private short deviceType;
	
	/** 设备管理对象 */
	private BleManager bleManager;
	
	private ImageView vFail;
	/** 进度条 */
	private ScoreBar proBar;
	private TextView tvProgressTitle;
	private TextView tvProgressMsg;
	private TextView tvFailReason;
	
	private Button btnOk;
	private Button btnNextTime;

	/**
	 * goBack reads its status to refuse leaving while a transfer is still running.
	 */
	private UpgradeTask upgradeTask;
	
	/**
	 * Drives reconnection during an upgrade: a disconnect schedules connectDevice 2 s later unless
	 * the task has set showConnErr for its own connect attempt. A CONNECTED state wakes any wait
	 * on lock in doInBackground. The post-transfer waits rely on this: the device drops, the
	 * callback reconnects, and the notify ends the wait early.
	 */
	private BaseCallback callback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager device, String msg, CONNECTION_STATE state) {
			LogUtil.log(TAG + " onStateChange-----------state:" + state);
			if (state == CONNECTION_STATE.DISCONNECT) {
				// 连接断开
				if (!showConnErr) {
					proBar.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleManager.connectDevice();
						}
					}, 2000);
				}
			} else if (state == CONNECTION_STATE.CONNECTED) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}
		
		@Override
		public void onDataCallback(CallbackData cd) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findView must run before initUI, because initUI starts the task and onPreExecute touches
		// every view.
		setContentView(R.layout.activity_upgrade);
		findView();
		initListener();
		initUI();
	}

	protected void findView() {
		vFail = (ImageView) findViewById(R.id.iv_fail);
		proBar = (ScoreBar) findViewById(R.id.cv_progress);
		tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
		tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
		tvFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnNextTime = (Button) findViewById(R.id.btn_next_time);
	}

	protected void initListener() {
		btnOk.setOnClickListener(this);
		btnNextTime.setOnClickListener(this);
		tvFailReason.setOnClickListener(this);
	}

	@Override
	public void init(Bundle savedInstanceState) {
	}

	/**
	 * Chooses what to upgrade. No device extra gives deviceType -1 and the app's version info.
	 * Otherwise the device's version info is used and its manager is fetched with the callback
	 * registered. Later code tells the two apart by comparing versionInfo with
	 * GlobalInfo.appVerInfo by reference.
	 */
	protected void initUI() {
		bleDevice = (BleDevice) getIntent().getSerializableExtra(EXTRA_DEVICE);
		if (bleDevice != null) {
			deviceType = bleDevice.deviceType;
		} else {
			deviceType = -1;
		}

		if (deviceType == -1) {
			versionInfo = GlobalInfo.appVerInfo;
		} else {
			versionInfo = GlobalInfo.getDeviceVersion(deviceType);
			bleManager = (BleManager) DeviceManager.getManager(this, bleDevice);
			bleManager.registCallBack(callback, TAG);
		}
		LogUtil.log(TAG + " initUI from:" + mFrom + ",ver:" + versionInfo + ",bleDevice:" + bleDevice);
		
		startUpdate();
	}
	
	/**
	 * App downloads start at once. A device upgrade with Bluetooth off asks the system to enable
	 * it under request code 2457 and resumes from onActivityResult. Each call builds a new
	 * UpgradeTask, since an AsyncTask instance runs only once; the retry button relies on this.
	 */
	private void startUpdate() {
		if (versionInfo == GlobalInfo.appVerInfo || BluetoothUtil.isBluetoothEnabled()) {
			upgradeTask = new UpgradeTask();
			upgradeTask.execute();
		} else {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 2457);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user declines, nothing restarts; upgradeTask stays null on a first attempt, so
		// back simply leaves.
		if (requestCode == 2457 && resultCode == RESULT_OK) {
			startUpdate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bleManager is only set for device upgrades.
		if (bleManager != null) {
			bleManager.unRegistCallBack(callback);
		}
	}
	
	/**
	 * 升级操作任务任务类
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Counts the 2 s connection polls on the OBEX path (0 to 10); the OBEX progress listener
		 * publishes only values above it.
		 */
		private int mProgress;
		private File tmpFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// DEVICE_UPGRADING stays true until onProgressUpdate sees a failure or 100.
			if (versionInfo != GlobalInfo.appVerInfo) {
				GlobalInfo.DEVICE_UPGRADING = true;
			}
			if (GlobalInfo.appVerInfo.hasNewVersion()) {
				GlobalInfo.APP_IS_UPGRADE = true;
			}
			vFail.setVisibility(View.GONE);
			vFail.setImageResource(R.drawable.icon_upgrade_defeated);
			proBar.setProgress(0);
			proBar.setVisibility(View.VISIBLE);
			tvFailReason.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			btnNextTime.setVisibility(View.GONE);

			String title = "";
			String msg = "";

			if (deviceType == -1) {
				// APP版本
				title = getString(R.string.download_upgrade_package);
			} else {
				String deviceName = SleepUtil.getDeviceTypeName(deviceType);
				title = getString(R.string.upgrade_, deviceName);
				if (deviceType == 11) {
					// Last three characters of the device name; the name needs at least three
					// characters or substring throws.
					String model = bleDevice.deviceName.substring(bleDevice.deviceName.length() - 3);
					msg = getString(R.string.tips_upgrade_dev_nox2_, deviceName, NOX2_TAG + " " + model);
				} else if(deviceType == 8){
					msg = getString(R.string.sa_w_firmware_updating_detail,deviceName);
				} else {
					msg = getString(R.string.tips_upgrade_dev_, deviceName);
				}
			}
			tvProgressTitle.setText(title);
			tvProgressMsg.setText(msg);
			// Cleared so a disconnect during the download triggers the callback's automatic
			// reconnect.
			showConnErr = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mProgress = 0;
				publishProgress(new Integer[]{PROGRESS_UPGRADE, 0});
				File dir = new File(Constants.FIRMWARE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Uses the URL's last path segment as the file name, e.g. ".../fw/a1.bin" gives
				// "a1.bin"; a URL with no slash keeps "tmp.dat".
				String tmpFileName = "tmp.dat";
				int index = versionInfo.fileUrl.lastIndexOf("/");
				if (index != -1) {
					tmpFileName = versionInfo.fileUrl.substring(index + 1);
				}
				tmpFile = new File(dir, tmpFileName);
                // Any leftover file from an earlier attempt is removed before writing.
                if(tmpFile.exists()){
                    tmpFile.delete();
                }

				//1、下载固件包
				LogUtil.logTemp(TAG+"   下载固件："+versionInfo.fileUrl);
				HttpURLConnection conn = NetUtils.getConnection(versionInfo.fileUrl, true);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(18000);
				if (conn.getResponseCode() == 200) {
					InputStream inputStream = conn.getInputStream();
					int length = conn.getContentLength();
					LogUtil.logTemp(TAG + " download file size:" + length);
					FileOutputStream fos = new FileOutputStream(tmpFile);
					int v = -1;
					// Aims for about 50 reads, capped at 100 KB: 2,000,000 bytes gives 40,000,
					// 10,000,000 gives 102,400. An unknown length (-1) or anything under 50 bytes
					// gives 0 and falls back to the cap.
					int bufferSize = length/50;
					int maxBufferSize = 1024*100;
					if(bufferSize > maxBufferSize || bufferSize <= 0){
						bufferSize = maxBufferSize;
					}
					byte[] bytes = new byte[bufferSize];
					int readLen = 0;
					while ((v = inputStream.read(bytes)) != -1) {
						fos.write(bytes, 0, v);
						readLen += v;
						// Only the app download reports progress here; reading to the end
						// publishes 100, which onProgressUpdate treats as done and starts the
						// installer. Device downloads keep the bar at 0 until transfer.
						if (versionInfo == GlobalInfo.appVerInfo) {
							int progress = (int)(((float)readLen)/length*100);
							publishProgress(new Integer[]{PROGRESS_UPGRADE, progress});
						}
					}
					fos.flush();
					fos.close();
					inputStream.close();
					LogUtil.logTemp(TAG+"下载固件包成功");
					StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
							-1,StatisticsLog.getCurrentPlayTime(),7,
							deviceType,getString(R.string.update_firmware_package_success));
				}else{
					LogUtil.logTemp(TAG+"下载固件包失败(网络连接失败)");
					StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
							-1,StatisticsLog.getCurrentPlayTime(),7,
							deviceType,getString(R.string.update_firmware_package_fail));
					publishProgress(new Integer[]{UPGRADE_FAIL});
					return null;
				}

				//2、固件包文件长度、校验和、以及设备的当前软件版本号 上传给 底板
				LogUtil.log(TAG + " upgrade versionInfo:" + versionInfo);
				if (versionInfo != GlobalInfo.appVerInfo) {
					// Types 11 and 24 take the socket file-transfer branch below; all other device
					// types use the BLE summary-and-chunks protocol.
					if (deviceType != 11 && deviceType != 24) {
						// 重新连接设备
						if (!bleManager.isConnected()) {
							bleManager.connectDevice();
							showConnErr = true;
							synchronized (lock) {
								lock.wait(30000);
							}
							if (!bleManager.isConnected()) {
							    StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
                                        -1,StatisticsLog.getCurrentPlayTime(),7,
										deviceType,getString(R.string.update_fail_ble_close));
								publishProgress(new Integer[]{UPGRADE_FAIL});
								return null;
							}
						}
						showConnErr = false;
						DataPacket.UpdateSummary summary = null;
						int length = (int) tmpFile.length();
						if (DeviceType.isSleepDot(deviceType)) {
							// Version is scaled to an integer, e.g. a version code of 1.23 becomes
							// 123.
							short targetVersion = (short) Math.round((versionInfo.newVerCode * 100));
							// Masking to 32 bits then casting keeps the checksum's low 32 bits as
							// a signed int.
							int sleepDotCrcDes = (int) (versionInfo.crcDes&0xFFFFFFFFL);
							int sleepDotCrcBin = (int) (versionInfo.crcBin&0xFFFFFFFFL);
							summary = new SleepDotPacket.SleepDotUpdateSummary(targetVersion, length, sleepDotCrcDes, sleepDotCrcBin);
						} else {
							// The version must split into exactly two dot-separated parts, e.g.
							// "3.12" gives high 3 and sub 12; any other shape fails the upgrade.
							String strVer = String.valueOf(versionInfo.newVerCode);
							String[] verInfo = strVer.trim()
									.split("\\.");
							if(verInfo==null || verInfo.length!=2) {
								publishProgress(new Integer[]{UPGRADE_FAIL});
								return null;
							}
							int high = Integer.valueOf(verInfo[0]);
							int sub = Integer.valueOf(verInfo[1]);
							String deviceName = bleDevice.deviceName;
							LogUtil.log(TAG + " strVer:" + strVer + ",deviceName:" + deviceName);
							// The current version is read from the first two characters of the
							// device name, which must therefore have at least two.
							char ch = deviceName.charAt(0);
							char ch2 = deviceName.charAt(1);

							RestonPacket.Version curVersion = new RestonPacket.Version((byte) ch, (byte) ch2);
							RestonPacket.Version targetVersion = new RestonPacket.Version((byte) (high & 0xFF), (byte) (sub & 0xFF));
							int crcDes = (int) (versionInfo.crcDes&0xFFFFFFFFL);
							int crcBin = (int) (versionInfo.crcBin&0xFFFFFFFFL);
							summary = new RestonPacket.RestonUpdateSummary(curVersion, targetVersion, length, crcDes, crcBin);
						}
						LogUtil.log(TAG + " sendUpdateSummary fileSize:" + length);
						// The chunk transfer only starts if the device accepts the summary.
						boolean res = bleManager.sendUpdateSummary(summary, 5);
						if (res) {
							int length2 = (int) tmpFile.length();
							LogUtil.log(TAG + " sendUpdateSummary length:" + length2);
							InputStream is = new FileInputStream(tmpFile);
							byte[] buffer;
							int cur = 0;
							//3、底板 发出设备的硬件串口升级指令 软硬结合
							int sendDurationTemp =  bleManager.getSendDuration();
							if (android.os.Build.VERSION.SDK_INT >= 21/** android.os.Build.VERSION_CODES.LOLLIPOP*/ && !isRetry) {
								LogUtil.logTemp(TAG + "  升级加速，手机版本："+Build.VERSION.SDK_INT);
								bleManager.setSendDuration( 10 );
							}
							// Sends the file in 512-byte chunks with their byte offset, e.g. 1300
							// bytes go as 512 at 0, 512 at 512 and 276 at 1024. The final chunk
							// gets a 6000 timeout instead of 2000.
							while (length2 > 0) {
								if (length2 > 512) {
									buffer = new byte[512];
								} else {
									buffer = new byte[length2];
								}
								is.read(buffer);
								DataPacket.UpdateDetail ud = new DataPacket.UpdateDetail(cur, (short) (buffer.length & 0xFFFF), buffer);
								//4、底板 再 向设备发出 升级分包数据     软硬结合
								if (length2 > 512) {
									res = bleManager.sendUpdateDetail(ud, 2000, 5);
								} else {
									res = bleManager.sendUpdateDetail(ud, 6000, 5);
								}
								if (res) {
									cur = cur + buffer.length;
									length2 = length2 - buffer.length;
									// Percentage of bytes sent, e.g. 1024 of 1300 gives 78. 100 is
									// held back here and published only after the reboot wait
									// below.
									int progress = (int) ((float)(length - length2)/length * 100);
									if (progress < 100) {
										publishProgress(new Integer[]{PROGRESS_UPGRADE, progress});
									}
								} else {
									// A rejected chunk leaves length2 above zero, which is
									// reported as failure below.
									break;
								}
							}
							bleManager.setSendDuration(sendDurationTemp);
							LogUtil.logE(TAG + " sendUpdateDetail remain:" + length2);
							is.close();
							//5、结束
							if (length2 > 0) {
								publishProgress(new Integer[]{UPGRADE_FAIL});
							} else {
								// Waits up to 25 s for the device to reconnect (the callback
								// notifies on CONNECTED), then reports 100 whether or not the
								// notify came.
								synchronized (lock) {
									try {
										lock.wait(25000);
									} catch (InterruptedException e) {
									}
								}
								publishProgress(new Integer[]{PROGRESS_UPGRADE, 100});
							}
							StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
									-1,StatisticsLog.getCurrentPlayTime(),7,
									deviceType,getString(R.string.update_summary_info_success));
						} else {
					    	//添加一个发送设备升级包信息失败的日志
							StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
									-1,StatisticsLog.getCurrentPlayTime(),7,
									deviceType,getString(R.string.update_summary_info_fail));
							publishProgress(new Integer[]{UPGRADE_FAIL});
						}
					} else {
						BluetoothSocket socket = null;
					    if ( !bleManager.isConnected() ) {
							bleManager.connectDevice();
							//连接上再向底板传输固件包进行升级
							showConnErr = true;
							// Polls every 2 s up to 10 times (about 20 s), publishing the poll
							// count as progress. It continues even if still disconnected; the
							// address check below then decides.
							while(!bleManager.isConnected() && mProgress<10){
								publishProgress(new Integer[]{PROGRESS_UPGRADE, mProgress++});
								SystemClock.sleep(2000);
							}
							LogUtil.logTemp(TAG+" 连接状态："+ bleManager.isConnected());
					    }
						// The socket path needs the manager's device address; an empty one fails
						// the upgrade.
						bleDevice.btAddress = bleManager.getDevice().btAddress;
						LogUtil.logTemp(TAG + " 真正升级时，蓝牙地址:"+bleDevice.btAddress+"  连接状态："+ bleManager.isConnected());
						if(TextUtils.isEmpty(bleDevice.btAddress)){
							StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
									-1,StatisticsLog.getCurrentPlayTime(),7,
									deviceType,getString(R.string.update_fail_ble_close));
							publishProgress(new Integer[]{UPGRADE_FAIL});
							return null;
						}
						// checkBluetoothAddress accepts only the uppercase "XX:XX:XX:XX:XX:XX"
						// form.
						if (BluetoothAdapter.checkBluetoothAddress(bleDevice.btAddress)) {
							BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDevice.btAddress);
							LogUtil.logTemp(TAG + " filename1:" + tmpFile.getName()
									+",bluetoothDevice:"+(bluetoothDevice==null )
									+",address:"+bleDevice.btAddress
									+",boundS:"+bluetoothDevice.getBondState());
							if (bluetoothDevice != null) {
								int bondS = bluetoothDevice.getBondState();
								if(bondS != BluetoothDevice.BOND_BONDED){
									try {
										boolean bound = BluetoothUtil.createBond(bluetoothDevice);
										LogUtil.logTemp(TAG + " bound ok----------bondRes:" + bound);
									}catch (Exception e){
										e.printStackTrace();
										LogUtil.logTemp(TAG + " bound fail----------" + e.getMessage());
									}
								}
								// Polls the bond for up to 1000 × 20 ms, about 20 s. When the
								// countdown reaches 900, 600, 300 and 0 and the state has fallen
								// back to BOND_NONE, bonding is requested again.
								int timeout = 1000;
								while (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && timeout > 0) {
									SystemClock.sleep(20);
									timeout--;
									if(timeout%300 == 0){
										LogUtil.logTemp(TAG + " check bound count:" + timeout + ",state:" + bluetoothDevice.getBondState());
										if(bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
											BluetoothUtil.createBond(bluetoothDevice);
                                        }
									}
								}
								if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
									publishProgress(new Integer[]{UPGRADE_FAIL});
									StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
											-1,StatisticsLog.getCurrentPlayTime(),7,
											deviceType,getString(R.string.update_ble_bond_fail));
							    	LogUtil.logTemp(TAG+" 系统蓝牙连接失败");
									return null;
								}
								try {
									// A failure here leaves socket null, which the else branch
									// below reports as a connection failure.
									socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(BleHelper.FILE_UUID);
								} catch (Exception e) {
									e.printStackTrace();
									LogUtil.logTemp(TAG+" 打开系统蓝牙Socket连接失败");
								}
								LogUtil.logTemp(TAG + " socket:" + (socket == null));
								if (socket != null) {
									try {
                                        LogUtil.logTemp(TAG+" Socket连接成功");
										socket.connect();
										OutputStream outs = socket.getOutputStream();
										InputStream ins = socket.getInputStream();
										ObexUtil obexUtil = new ObexUtil(ins, outs);
										// The listener caps progress at 99, so onProgressUpdate
										// shows the reboot text and 100 comes only after the wait
										// below. Values up to the poll count left in mProgress are
										// not published.
										boolean sendRes = obexUtil.sendFile(tmpFile, new IProgressListener() {
											@Override
											public void onProgressChanged(int progress) {
												if (progress > 99) {
													progress = 99;
												}
												if (progress > mProgress) {
													publishProgress(new Integer[]{PROGRESS_UPGRADE, progress});
												}
											}
										});
										LogUtil.log(TAG + " send file sendRes-------" + sendRes);
										ins.close();
										outs.close();
										socket.close();
										// Waits up to 30 s for the reconnect notify, then reports
										// 100 either way.
										if (sendRes) {
											synchronized (lock) {
												try {
													lock.wait(30000);
												} catch (InterruptedException e) {
												}
											}
											publishProgress(new Integer[]{PROGRESS_UPGRADE, 100});
										} else {
											publishProgress(new Integer[]{UPGRADE_FAIL});
										}
									} catch (Exception e) {
										e.printStackTrace();
										LogUtil.logTemp(TAG + " socket connect fail-------e:"+e.getMessage());
										publishProgress(new Integer[]{UPGRADE_FAIL});
										StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
												-1,StatisticsLog.getCurrentPlayTime(),7,
												deviceType,getString(R.string.update_connect_fail));
									}
								}else{
									StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
											-1,StatisticsLog.getCurrentPlayTime(),7,
											deviceType,getString(R.string.update_connect_fail));
									publishProgress(new Integer[]{UPGRADE_FAIL});
								}
							}else{
								StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
										-1,StatisticsLog.getCurrentPlayTime(),7,
										deviceType,getString(R.string.update_connect_fail));
								publishProgress(new Integer[]{UPGRADE_FAIL});
							}
						}else{
							StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
									-1,StatisticsLog.getCurrentPlayTime(),7,
									deviceType,getString(R.string.update_connect_fail));
							publishProgress(new Integer[]{UPGRADE_FAIL});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(new Integer[]{UPGRADE_FAIL});
				LogUtil.logTemp(TAG+"升级异常："+e.getMessage());
				StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
						-1,StatisticsLog.getCurrentPlayTime(),7,
						deviceType,getString(R.string.update_device_fail));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Updates arriving after the activity is gone are dropped.
			if (!ActivityUtil.isActivityAlive(UpgradeActivity.this)) {
				return;
			}
			int type = values[0];
			LogUtil.logTemp(TAG+"  类型："+type +"   升级进度："+(values.length>1? values[1]:""));
			if (type == UPGRADE_FAIL) {
				// 升级失败
				GlobalInfo.APP_IS_UPGRADE = false;
				vFail.setVisibility(View.VISIBLE);
				proBar.setVisibility(View.GONE);
				if (versionInfo != GlobalInfo.appVerInfo) {
					GlobalInfo.DEVICE_UPGRADING = false;
					String deviceName = SleepUtil.getDeviceTypeName(deviceType);
					String title = getString(R.string.dev_upgrade_fail_, deviceName);
					String msg;
					// Type 11 names the model derived from the device name; type 24 and others get
					// their own texts, and SleepDot devices override the text chosen.
					if (deviceType == 11) {
						String model = bleDevice.deviceName.substring(bleDevice.deviceName.length() - 3);
						msg = getString(R.string.tips_scan_nox2_, NOX2_TAG + " " + model);
					} else {
						if (deviceType == 24) {
							msg = getString(R.string.device_ble_update_fail_tip, deviceName);
						} else {
							msg = getString(R.string.err_dev_upgrade_fail_, deviceName);
						}
						if (DeviceType.isSleepDot(deviceType)) {
							msg = getString(R.string.tips_bind_milky_err, deviceName);
						}
					}
					tvProgressTitle.setText(title);
					tvProgressMsg.setText(msg);
				} else {
					LogUtil.logTemp(TAG+"APP安装包下载失败");
					tvProgressTitle.setText(R.string.app_upgrade_fail);
					tvProgressMsg.setText(R.string.package_download_fail);
				}

				// The tag tells onClick whether btnOk retries or leaves.
				btnOk.setTag("retry");
				btnOk.setText(R.string.retry);
				btnOk.setVisibility(View.VISIBLE);
				btnNextTime.setVisibility(View.VISIBLE);

				tmpFile.delete();
				LogUtil.logTemp(TAG+"升级失败");
				StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
						-1,StatisticsLog.getCurrentPlayTime(),7,
						deviceType,getString(R.string.update_device_fail));
			} else if (type == PROGRESS_UPGRADE) {
				// Any progress update clears the app-upgrade flag, not only completion.
				GlobalInfo.APP_IS_UPGRADE = false;
				int p = values[1];
				proBar.setProgress(p);
				// 99 marks the point where the device is expected to reboot, reached only through
				// the capped OBEX progress.
				if (p == 99) {
					if (versionInfo != GlobalInfo.appVerInfo) {
						// 设备重启中
						String deviceName = SleepUtil.getDeviceTypeName(deviceType);
						tvProgressTitle.setText(getString(R.string.tips_reboot_title_, deviceName));
						tvProgressMsg.setText(getString(R.string.tips_reboot_msg_, deviceName));
					}
				} else if (p == 100) {
					// 升级成功
					versionInfo.updateType = 0;
					btnOk.setText(R.string.confirm);
					btnOk.setTag("ok");
					btnOk.setVisibility(View.VISIBLE);
					VersionInfo tempVer = versionInfo;
					if (versionInfo != GlobalInfo.appVerInfo) {
						GlobalInfo.DEVICE_UPGRADING = false;
						String deviceName = SleepUtil.getDeviceTypeName(deviceType);
						proBar.setVisibility(View.GONE);
						vFail.setImageResource(R.drawable.icon_upgrade_success);
						vFail.setVisibility(View.VISIBLE);
						tvProgressTitle.setText(getString(R.string.dev_upgrade_success_, deviceName));
						tvProgressMsg.setText("");
						// Records the new version in the global device info and returns curVerCode
						// and curVerName to the caller. If the user owns this device type, it also
						// uploads the version and stores it per device type in SPUtils.
						VersionInfo deviceVer = GlobalInfo.getDeviceVersion(deviceType);
						deviceVer.curVerCode = tempVer.newVerCode;
						deviceVer.curVerName = tempVer.newVerName;
						Intent data = new Intent();
						data.putExtra("curVerCode", deviceVer.curVerCode);
						data.putExtra("curVerName", deviceVer.curVerName);
						setResult(RESULT_OK, data);
						if (GlobalInfo.user.hasDevice(deviceType)) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("deviceType", deviceType);
							params.put("deviceId", bleDevice.deviceId);
							params.put("deviceVersion", String.valueOf(deviceVer.curVerName));
							new UploadDeviceVersionTask(params).execute();
							SPUtils.save("sp_key_device_version_" + bleDevice.deviceType, deviceVer.curVerName);
						}
						tmpFile.delete();
					} else {
						// APP下载完成，启动安装
						GlobalInfo.isNeedUpdateCountryCode = true;
						LogUtil.logTemp(TAG+"APP升级成功");
						// Hands the downloaded file to the system package installer, then closes
						// every activity through the application.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
						UpgradeActivity.this.startActivity(intent);
						SleepaceApplication.getInstance().popAllActivity();
					}
					StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),
							-1,StatisticsLog.getCurrentPlayTime(),7,
							deviceType,getString(R.string.update_device_success));
				}
			}
		}
	}

	/**
	 * True while doInBackground drives its own connect; the callback reconnects by itself only
	 * while it is false.
	 */
	private boolean showConnErr = false;
	/**
	 * Set by the retry button; it disables the faster send interval on later attempts.
	 */
	boolean isRetry;

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			Object tag = v.getTag();
			// btnOk has no tag until a failure or success sets one.
			if (tag == null) {
				return;
			}
			if ("ok".equals(tag)) {
				goBack();
			} else if ("retry".equals(tag)) {
				isRetry = true;
				startUpdate();
			}
		} else if (v == btnNextTime) {
			goBack();
		} else if (v == tvFailReason) {
			SleepUtil.deviceConnFailReasonH5(this, bleDevice.deviceType);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goBack so it cannot leave mid-upgrade; other keys return false without
		// reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return false;
	}

	private void goBack() {
		LogUtil.log(TAG + " goBack from:" + mFrom);
		// Any status other than FINISHED (pending or running) keeps the user on this screen with a
		// tip.
		if (upgradeTask != null && upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {
			DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
		} else {
			// When the screen was opened from the splash screen, the login screen is started
			// before closing.
			if (SplashActivity.class.getSimpleName().equals(mFrom)) {
				startActivity(LoginActivity.class);
			}
			finish();
		}
	}

	// 锁
	private final Object lock = 0;

	/**
	 * mScanning guards start and stop; scaned marks a match; scanTaskRun gates the receiver and
	 * the discovery restarts.
	 */
	private boolean mScanning = false;
	private boolean scaned = false;
	private boolean scanTaskRun = false;

	/**
	 * Registers the discovery receiver, starts classic discovery and schedules stopScan 10 s
	 * later.
	 */
	@SuppressWarnings("deprecation")
    private void scanDevice() {
		if (!mScanning) {
			mScanning = true;
			scanTaskRun = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(receiver, filter);
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
			handler.postDelayed(stopScanTask, 10 * 1000);
		}
	}

	@SuppressWarnings("deprecation")
    private void stopScan() {
		if (mScanning) {
			mScanning = false;
			scanTaskRun = false;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	@SuppressWarnings("deprecation")
    private Handler handler = new Handler();

	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	/**
	 * On ACTION_FOUND, a device matches either by exact name or by a name containing NOX2_TAG
	 * whose fourth space-separated word ends the stored name. For example, "Nox 902B Music A1B"
	 * matches a stored name ending in "A1B". A match stores its address and stops the scan.
	 */
	@SuppressWarnings("deprecation")
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				LogUtil.logTemp(TAG + " onReceive dName:" + device.getName() + ",btAddr:" + device.getAddress() + ",bleDevice:" + bleDevice + "----scan:" + scaned + ",scanTaskRun:" + scanTaskRun);
				if(!scanTaskRun) {
					return;
				}
				if (device.getName() != null && device.getName().equals(bleDevice.deviceName)) {
					LogUtil.logTemp(TAG+" onReceive ok1------dName:" + device.getName() + ",btAddr:" + device.getAddress());
					scaned = true;
					bleDevice.btAddress = device.getAddress();
					stopScan();
				} else if (device.getName() != null && device.getName().indexOf(NOX2_TAG) != -1) {
					String[] split = device.getName().split(" ");
					if(bleDevice.deviceName.endsWith(split[3])) {
						LogUtil.logTemp(TAG+" onReceive ok2------dName:" + device.getName() + ",btAddr:" + device.getAddress());
						scaned = true;
						bleDevice.btAddress = device.getAddress();
						stopScan();
					}
				}

			} else {
				// Any other action, such as discovery finishing, restarts discovery until a match
				// is found or the 10 s window closes.
				if (!scaned && scanTaskRun) {
					BluetoothAdapter.getDefaultAdapter().startDiscovery();
				}
			}
		}
	};
}
