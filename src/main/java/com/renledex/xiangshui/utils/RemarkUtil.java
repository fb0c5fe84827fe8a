/*
 * Syncs RemarkBean records between the local RemarkBeanDao and the server, each direction on its
 * own thread and only when the network is connected. Upload posts the list as JSON and, on a
 * status of 0, marks each bean state 0 and inserts it again, then reports the result to the
 * caller's Handler. Download resumes just after the last start time saved for the member, fetches
 * page after page, inserts each record and advances the saved time as it goes.
 * setStopDownLoad(true) ends the download before the next page request.
 */
package com.renledex.xiangshui.utils;

import android.os.Handler;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.HttpResult;
import com.renledex.xiangshui.common.bean.RemarkBean;
import com.renledex.xiangshui.common.db.RemarkBeanDao;
import com.renledex.xiangshui.common.db.RemarkTimePreference;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemarkUtil {

    private static final String TAG = RemarkUtil.class.getSimpleName();
    /**
     * Read by DownThread before each page request; down() sets it back to false, so a stop
     * requested before down() runs is discarded.
     */
    private boolean stopDownLoad;

    public void setStopDownLoad(boolean b) {
        stopDownLoad = b;
    }

    public void up(List<RemarkBean> list, final int memberId, Handler handler) {
        if(NetUtils.isNetworkConnected(SleepaceApplication.getInstance())){//网络可用
            new UpLoadThread(list, memberId, handler).start();
        }
    }
    public class UpLoadThread extends Thread{

        private int memberId;
        private List<RemarkBean> list;
        private Handler handler;

        public UpLoadThread(List<RemarkBean> list, int memberId, Handler handler){
            this.list = list;
            this.memberId = memberId;
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean result = uploadRemark(list,memberId);
            // The Handler receives what 0 with the Boolean result as obj, on the Handler's own
            // thread, so callers can update UI there.
            handler.obtainMessage(0,result).sendToTarget();
        }
    }

    public void down(final int memberId) {
        if(NetUtils.isNetworkConnected(SleepaceApplication.getInstance())){//网络可用
            stopDownLoad =false;
            RemarkTimePreference timePreference = new RemarkTimePreference(SleepaceApplication.getInstance());
            int startTime = timePreference.getInt("RemarkTime",memberId);
            // The saved value is the start time of the last stored remark, so adding one leaves
            // that remark out of the request; for example a saved 1000 makes the query start at
            // 1001.
            startTime++;
            Calendar calendar = TimeUtill.getCalendar(-100.0F);
            // endTime is converted to seconds to match the startTime unit the server query uses.
            int endTime = TimeUtill.Millis2Second(calendar.getTimeInMillis()) ;
            new DownThread(startTime,endTime,memberId).start();
        }
    }
    public class DownThread extends Thread{

        private int startTime;
        private int endTime;
        private int memberNo;

        public DownThread(int startTime,int endTime,int memberNo){
            this.startTime = startTime;
            this.endTime = endTime;
            this.memberNo = memberNo;
        }
        @Override
        public void run() {
            long start = SystemClock.currentThreadTimeMillis();
            int targetPage = 1;
            while (!stopDownLoad){
                String response = "";
                Map<String, Object> param = new HashMap<>();
                param.put("memberId",String.valueOf(memberNo));
                param.put("startTime",String.valueOf(startTime));
                param.put("endTime",String.valueOf(endTime));
                param.put("page",String.valueOf(targetPage));
                param.put("order",String.valueOf(1));
                try{
                    // If the post throws, response stays empty and parsing it decides whether the
                    // loop ends.
                    response = NetUtils.post(WebUrlConfig.DOWNLOAD_Remark_URL,param);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Gson_downRemarks gsonDownRemarks = Gson_downRemarks.parse(response);
                if(gsonDownRemarks!=null&&gsonDownRemarks.getData()!=null){
                    List<RemarkBean> list = gsonDownRemarks.getData().getRecordList();
                    // A page with data but no record list ends the download, just as a reply with
                    // no data does below.
                    if(list==null){
                        break;
                    }
                    RemarkBeanDao dao = new RemarkBeanDao();
                    RemarkTimePreference timePreference = new RemarkTimePreference(SleepaceApplication.getInstance());
                    for(RemarkBean bean:list){
                        dao.insert(bean,memberNo);
                        // The saved time follows the order of beans in the page, which the request
                        // asks for with order 1, so an interrupted download resumes after the last
                        // record inserted.
                        timePreference.setInt("RemarkTime",bean.getStartTime(),memberNo);
                    }
                    targetPage++;
                }else {
                    break;
                }
                // Stops once the page reached is the last, for example targetPage 3 of totalPages
                // 3; if the whole run took under 2000 ms on this thread's clock, it sleeps the
                // rest, so 500 ms elapsed gives a 1500 ms sleep.
                if(gsonDownRemarks.getData().getTargetPage() >= gsonDownRemarks.getData().getTotalPages()){
                    long end = SystemClock.currentThreadTimeMillis();
                    if(end - start <2000) {
                        try {
                            Thread.sleep(start + 2000 - end);//频率控制
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }
    /**
     * Runs on the caller's thread; returns false for a null list, a failed post or any status
     * other than 0, and the local rows are changed only on success.
     */
    public boolean uploadRemark(List<RemarkBean> list,int memberId){
        if(list==null)return false;
        boolean result = false;
        Gson_UpRemarks upRemarks = new Gson_UpRemarks();
        upRemarks.setRemarkList(list);
        // The remarkList parameter is the JSON array of the beans themselves.
        String data = new Gson().toJson(list);
        Map<String, Object> param = new HashMap<>();
        param.put("memberId", String.valueOf(memberId));
        param.put("remarkList", data);
        String response = "";
        try {
            response = NetUtils.post(WebUrlConfig.UPLOAD_Remark_URL, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpResult httpResult = HttpResult.parse(response);
        if (httpResult != null) {
            if (httpResult.getStatus() == 0) {//成功
                result = true;
                for(int i=0;i<list.size();i++){
                    list.get(i).setState(0);
                    new RemarkBeanDao().insert(list.get(i),memberId);
                }
            }
        }
        return result;
    }
}
