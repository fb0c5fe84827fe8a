/*
 * Downloads a user's sleep-report history from the server in pages, turns each page's JSON into
 * summary, detail and analysis rows stored through the DAOs, and reports progress to a Handler
 * with what 100 for progress and 101 for failure. downHistory learns the page and record counts
 * from page 1, fetches every page on its own thread and hands each response to a pool task that
 * waits on the shared poolStatus before calling parseAndInsert. hasLoadCount counts stored records
 * and hasPages counts parsed pages, and downHistory polls both to decide when it is finished.
 * downHistoryCount stores pages inline one after another, and downHistoryLost re-requests single
 * start times.
 */
package com.renledex.xiangshui.common.server;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.HistoryDwon;
import com.renledex.xiangshui.common.bean.HistoryDwon_Data_bean;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataServer {
    private static final String TAG = HistoryDataServer.class.getSimpleName();
    private static final String URL_DOWNLOAD_HISTORY = "/pro/data/history/download";
    /**
     * Written by the downloading thread and read by every queued MyTask, which sleeps while it is
     * 1, parses on 2 and gives up on 3.
     */
    int poolStatus = 1;//1为请求网络中，2为请求成功，3为请求失败
    /**
     * Ignores userId and leaves executor null, so downHistory and downHistoryDataWithBegin need an
     * instance made with the no-argument constructor.
     */
    public HistoryDataServer(int userId) {
    }

    public HistoryDataServer() {
        // Ten fixed threads over an unbounded queue, so page tasks beyond ten wait in the queue
        // instead of being rejected.
        executor = new ThreadPoolExecutor(10, 10, 200, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Returns the total page count, 0 when there is nothing to fetch, or -1 when the first request
     * fails; the Handler may be null.
     */
    public int downHistory(Handler handler, int userId) {
        int endtime = 0;int stime = 0;
        // The window starts one second past the value the remark DAO holds for the user, which
        // saveSleepData updates with each stored record's start time, and ends at the current
        // epoch second.
        int start = new SleepDataRemarkDao().getSleepData(userId) + 1;
        stime = start;
        endtime = (int) (new Date().getTime() / 1000);
        // The counters are instance fields shared with pool threads, so they are reset before
        // every run.
        totalPages = 0;
        hasPages = 0;
        poolStatus = 1;

        // Also sets recordCount and zeroes hasLoadCount; this page-1 response is only used for its
        // counts, and page 1 is requested again in the loop below.
        totalPages = downHistoryDataWithBeginGetPageSize(stime, endtime, 1, 1, userId);
        LogUtil.log(TAG + " downHistory stime:" + stime + ",etime:" + endtime + ",pages:" + totalPages);
        if (totalPages == -1) {
            if (handler != null) {
                handler.sendEmptyMessage(101);
            }
            return totalPages;
        } else if (totalPages == 0) {
            if (handler != null) {
                handler.obtainMessage(100, hasPages, totalPages).sendToTarget();
            }
            return totalPages;
        }

        // Pages are fetched one at a time on this thread; only parsing and storing run in the
        // pool.
        for (int i = 1; i <= totalPages; i++) {
            downHistoryDataWithBegin(stime, endtime, 1, i, userId);
            if (poolStatus == 2) {
                if (handler != null) {
                    // arg1 is records stored so far and arg2 is the server's record total, for
                    // example 7 and 25.
                    handler.obtainMessage(100, hasLoadCount, recordCount).sendToTarget();
                }
            }
            if (poolStatus == 3) {
                // Setting poolStatus to 3 makes tasks that have not yet started parsing leave
                // without storing anything.
                executor.shutdown();
                if (handler != null) {
                    handler.sendEmptyMessage(101);
                }
                return totalPages;
            }
        }
        // No more tasks can be added after this, while queued tasks still run to completion.
        executor.shutdown();

        // Polls every 100 ms until the stored count reaches the server total or every page task
        // has finished.
        while (true) {
            if (handler != null && poolStatus == 2) {
                handler.obtainMessage(100, hasLoadCount, recordCount).sendToTarget();
                // parseAndInsert skips some records, so hasLoadCount can stay below recordCount;
                // in that case the hasPages check below is what ends the loop.
                if (hasLoadCount == recordCount) {
                    break;
                }
            }
            if (poolStatus == 3) {
                if (handler != null) {
                    handler.sendEmptyMessage(101);
                }
                return totalPages;
            }
            if (hasPages != totalPages) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (handler != null) {
                    // Final message with 0 and 0 once every page has been parsed.
                    handler.obtainMessage(100, 0, 0).sendToTarget();
                }
                break;
            }
        }
        return totalPages;
    }

    /**
     * 在子线程中下载历史数据，主线程中不能访问网络
     */
    public void downHistoryWithThread(final Handler handler, int userId) {
        new Thread() {
            @Override
            public void run() {
                downHistory(handler, userId);
            }
        }.start();

    }

    /**
     *发现没有历史数据，手动下载demo数据
     */
    public void downloadDemoDataAsync(final int memeberId) {
        new Thread() {
            @Override
            public void run() {
                downloadDemoDataSync(memeberId);
            }
        }.start();
    }

    /**
     *发现没有历史数据，手动下载demo数据(同步)
     */
    public void downloadDemoDataSync(final int memeberId) {
        // Demo data is only considered for the member who is currently logged in.
        if(memeberId != GlobalInfo.user.getUserId() ){
            return;
        }
        //已有demo时段的数据则不下载demo数据
        if(new SummaryDao().queryData(memeberId, 973955349)!= null){
            return;
        }
        parseAndInsert(null, memeberId);
    }

    /**
     * Returns the server's total page count for the window, or -1 for an empty or unparsable
     * response; as side effects it stores recordCount and zeroes hasLoadCount.
     */
    public int downHistoryDataWithBeginGetPageSize(int stime, int endtime,
                                                   int order, int page, int userId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", String.valueOf(userId));
        map.put("startTime", String.valueOf(stime));
        map.put("endTime", String.valueOf(endtime));
        map.put("order", String.valueOf(order));
        map.put("page", String.valueOf(page));
        String info = downloadPage(map);
        hasLoadCount = 0;
        {
            if (!info.equals("")) {
                // The motion arrays are rewritten into strings before HistoryDwon.parse sees the
                // text.
                HistoryDwon data = HistoryDwon.parse(replaceArrayWithString(info));
                if (data != null && data.getData() != null) {
                    recordCount = data.getData().getRecordCount();
                    return data.getData().getTotalPages();
                }
            }
        }
        return -1;
    }

    /** 历史数据下载（分页），失败时为空串 */
    private static String downloadPage(Map<String, String> map) {
        // A null result becomes an empty string, so callers only have to test for "".
        String info = NetUtils.post(URL_DOWNLOAD_HISTORY, map, false);
        return info == null ? "" : info;
    }

    int totalPages;
    int recordCount;

    /**
     * Incremented under the instance lock in parseAndInsert and read by the polling loop in
     * downHistory.
     */
    volatile int hasLoadCount;
    /**
     * Incremented under the instance lock in MyTask and without a lock in
     * downHistoryDataWithBeginLost.
     */
    volatile int hasPages;

    public ThreadPoolExecutor executor;

    /**
     * Fetches one page. A response sets poolStatus to 2 and queues a MyTask holding the raw text,
     * and an empty one sets it to 3. Always returns null.
     */
    public int[] downHistoryDataWithBegin(int stime, int endtime, int order,
                                          int page, int userId) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("userId", String.valueOf(userId));
        map.put("startTime", String.valueOf(stime));
        map.put("endTime", String.valueOf(endtime));
        map.put("order", String.valueOf(order));
        map.put("page", String.valueOf(page));
        String info = downloadPage(map);
        {
            if (!info.equals("")) {
                poolStatus = 2;
                if (page == totalPages) {
                    poolStatus = 2;
                }
                MyTask task = new MyTask(info, userId);
                // Throws if executor is null or already shut down, which happens with the userId
                // constructor or after downHistory has returned.
                executor.execute(task);
            }else{
                poolStatus = 3;
            }
        }
        return null;
    }

    /**
     * Posts the count as arg1 with the caller's what code; handler must not be null.
     */
    public void getHistroySizeByThread(final Handler handler, final int what, final int userId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int count = getHistorySize(userId);
                Log.e(TAG, "getHistroySizeByThread================= count = "  + count);
                handler.obtainMessage(what, count, 0).sendToTarget();
            }
        }.start();
    }

    public int getHistorySize(int userId) {
        SleepDataRemarkDao sdDao = new SleepDataRemarkDao();
        // Uses the same window as downHistory: from one past the stored value up to now.
        return getHistorySize(userId,sdDao.getSleepData(userId) + 1, (int) (new Date().getTime() / 1000));
    }
    /**
     * Reads data.count from the response; an empty response or any exception, such as a missing
     * key, gives 0.
     */
    public int getHistorySize(int userId,int startTime, int endTime) {
        int count = 0;
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", String.valueOf( userId));
        map.put("startTime", String.valueOf(startTime));
        map.put("endTime", String.valueOf(endTime));
        try {
            String res = NetUtils.post(WebUrlConfig.DOWNLOAD_HISTORYCOUNT,map,false);
            // Multiplying by 1000L keeps the millisecond value a long: 1,700,000,000 seconds times
            // 1000 is far above int's 2,147,483,647.
            LogUtil.log(TAG+" getHistorySize params:"+map+",sDate:"+StringUtil.DATE_FORMAT.format(new Date(startTime*1000L))+",res:"+res);
            if (!TextUtils.isEmpty(res)) {
              count =   new JSONObject(res).getJSONObject("data").getInt("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Holds one page's raw response until poolStatus shows whether the download run succeeded.
     */
    class MyTask implements Runnable {
        String result;
        int memberId;

        public MyTask(String result, int memberId) {
            this.result=result;
            this.memberId=memberId;
        }

        @Override
        public void run() {
            boolean b = true;
            while (b) {
                // Status 1 rechecks every 2 seconds; 2 stores the page and counts it; 3 exits
                // without storing.
                switch (poolStatus) {

                    case 1:
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        parseAndInsert( result, memberId);
                        // The lock is the outer instance, the same one parseAndInsert takes,
                        // because ++ on a volatile field is not atomic.
                        synchronized (HistoryDataServer.this) {
                            hasPages++;
                        }
                        b = false;
                        break;
                    case 3:

                        b = false;
                        break;

                }

            }

        }
    }

    /**
     * 解析历史睡眠数据插入数据库
     *@param jsonString
     */
    public void parseAndInsert(String jsonString, int memeberId) {
        if (TextUtils.isEmpty(jsonString)){
            return;
        }
        HistoryDwon data = HistoryDwon.parse(replaceArrayWithString(jsonString));
        if (data == null || data.getData() == null) return;
        SleepDataRemarkDao sdDao = new SleepDataRemarkDao();
        List<HistoryDwon_Data_bean> recordlist = data.getData().getRecordList();
        if (recordlist==null){
            return;
        }
        SummaryDao sDao = new SummaryDao();
        DetailDao dDao = new DetailDao();
        AnalysisDao newAnalysisDao = new AnalysisDao();
        for (HistoryDwon_Data_bean bean: recordlist) {
            Detail detail = bean.getDetail();
            // The server gives the offset in seconds, stored here in hours, for example 28800
            // becomes 8.0.
            bean.getSummary().setTimezone(bean.getSummary().getTimezone() / 3600f);
            bean.getSummary().setMemberId(memeberId);
            // Mode 2 is applied to every record before the filters, mode 1 only to records that
            // reach storage, and downHistoryLost reads back mode 3's result as a list of start
            // times.
            sdDao.SleepDataLost(2,bean.getSummary().getStartTime(),memeberId);
            // Records with no detail or analysis, or with a record count under 10, are not stored.
            if (detail == null || bean.getAnalysis()==null ||bean.getSummary().getRecordCount()<10 ) continue;
            detail.setMemberId(memeberId);
            // checkArray runs before the analysis arrays are copied onto the detail and the detail
            // is serialized.
            detail.checkArray();
            if(bean.getAnalysis()!=null) {
                bean.getDetail().setSleepState(bean.getAnalysis().getSleepState());
                bean.getDetail().setSleep_Curve(bean.getAnalysis().getSleepCurveArray());
                bean.getDetail().setSleep_Event(bean.getAnalysis().getSleepEventArray());
                try {
                    bean.getAnalysis().setMemberId(memeberId);
                    bean.getSummary().setScore(bean.getAnalysis().getScale());

                    String saveInfo = detail.toJson(bean.getDetail());
                    sdDao.SleepDataLost(1,bean.getSummary().getStartTime(),memeberId);

                    // Writes analysis, summary and detail in that order. A SQLException skips the
                    // rest of that record, and the loop goes on to the next one.
                    newAnalysisDao.create(bean.getAnalysis(), bean.getSummary().getTimezone());
                    sDao.create(bean.getSummary());
                    bean.getDetail().setSaveInfo(saveInfo);
                    dDao.create(bean.getDetail(), bean.getSummary().getTimezone());

                    sdDao.saveSleepData(bean.getSummary().getStartTime(), memeberId);
                    // Here this is the server instance, the same lock MyTask uses.
                    synchronized (this) {
                        hasLoadCount++;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void downHistoryLost(final int memberid) {
        new Thread(){
            public void run() {
                SleepDataRemarkDao sdDao = new SleepDataRemarkDao();
                String Lostc_String = sdDao.SleepDataLost(3,0,memberid);
                // The DAO string is split on a literal plus sign, so "100+200" gives 100 and 200,
                // and empty pieces are skipped; a non-numeric piece makes parseInt throw and ends
                // the thread.
                String []Lostc_array = Lostc_String.split("[+]");
                for(String c :Lostc_array)
                {
                    if (c.equals("")) continue;
                    int Lostcount = Integer.parseInt(c);

                    // Start and end are the same second, so only a record starting exactly then is
                    // requested.
                    int pages = downHistoryDataWithBeginGetPageSize(Lostcount,Lostcount, 1, 1, memberid);
                    if (pages > 0) {
                        for (int i = 1; i <= pages; i++) {
                            // Pages are parsed inline on this thread, so the executor is not
                            // involved.
                            downHistoryDataWithBeginLost(Lostcount,Lostcount, 1, i, memberid);
                        }
                    }

                }



            }
        }.start();

    }

    /**
     * Rewrites each record's analysis motionDensityArray and motionIntensityArray from a JSON
     * array into the string produced by JsonParser.replaceArrayWithString, using plain text
     * replacement. For [1, 2, 3] the search text is "motionDensityArray":[1,2,3] with the spaces
     * removed, so it matches only compact server text. Any exception, such as a missing data or
     * recordList, returns the input as it stands.
     */
    private String replaceArrayWithString(String a) {
        List<String> arr2s = new ArrayList<>();
        List<String> arr2s2 = new ArrayList<>();
        List<String> arr3s = new ArrayList<>();
        List<String> arr3s2 = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(a);
            JSONArray recordList=jsonObject.optJSONObject("data").optJSONArray("recordList");
            for (int s=0;s<recordList.length();s++){
                JSONObject jsonObjectx=recordList.getJSONObject(s);
                JSONObject jsonObject1=jsonObjectx.optJSONObject("analysis");
                if (jsonObject1 !=null) {
                    JSONArray motionDensityArray=jsonObject1.optJSONArray("motionDensityArray");
                    arr2s.add("\"" + "motionDensityArray" + "\"" + ":" + Arrays.toString(getArrayFromJSONArray(motionDensityArray)).replace(" ", ""));
                    arr2s2.add(JsonParser.replaceArrayWithString(getArrayFromJSONArray(motionDensityArray)));

                    JSONArray motionIntensityArray=jsonObject1.optJSONArray("motionIntensityArray");
                    arr3s.add("\"" + "motionIntensityArray" + "\"" + ":" + Arrays.toString(getArrayFromJSONArray(motionIntensityArray)).replace(" ", ""));
                    arr3s2.add(JsonParser.replaceArrayWithString(getArrayFromJSONArray(motionIntensityArray)));
                }
            }
            for (int m = 0; m < arr2s.size(); m++) {
                // String.replace changes every occurrence, so an array repeated in a later record
                // has already been rewritten when its own turn comes.
                a = a.replace(arr2s.get(m), "\"" + "motionDensityArray" + "\"" + ":" + "\"" + arr2s2.get(m) + "\"");
            }
            for (int m = 0; m < arr3s.size(); m++) {
                a = a.replace(arr3s.get(m), "\"" + "motionIntensityArray" + "\"" + ":" + "\"" + arr3s2.get(m) + "\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return a;
    }

    /**
     * A null array gives an empty array; an element that is not an int stays 0.
     */
    private int[] getArrayFromJSONArray(JSONArray jsonArray){
        if (jsonArray == null) return new int[0];
        int[] oArray = new int[jsonArray.length()];
        for (int i = 0 ; i < jsonArray.length();i++){
            try {
                oArray[i] = jsonArray.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return oArray;
    }
    /**
     * Fetches one page and stores it on the calling thread; an empty response leaves hasPages
     * unchanged. Always returns null.
     */
    public int[] downHistoryDataWithBeginLost(int stime, int endtime,
                                              int order, int page, int userId) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("userId", String.valueOf(userId));
        map.put("startTime", String.valueOf(stime));
        map.put("endTime", String.valueOf(endtime));
        map.put("order", String.valueOf(order));
        map.put("page", String.valueOf(page));
        String info = downloadPage(map);
        {
            if (!info.equals("")) {
                parseAndInsert(info, userId);
                hasPages++;
            }
        }
        return null;
    }

    /**
     * Uses the current member from the application and returns only the first record's detail, or
     * null when there is none or when logging or the rewrite throws.
     */
    public Detail downHistoryEnvrionmentData(int stime, int endtime, int order, int page) {
        Map<String, String> map = new HashMap<String, String>();

        int memberId = SleepaceApplication.getInstance().getCurrentUserMemberID();
        map.put("userId", String.valueOf(memberId));
        map.put("startTime", String.valueOf(stime));
        map.put("endTime", String.valueOf(endtime));
        map.put("order", String.valueOf(order));
        map.put("page", String.valueOf(page));
        String info = downloadPage(map);

        try {
            // Epoch seconds are turned into milliseconds as longs for the date formatter.
            String request = "userId:" + memberId + ",startTime:" + StringUtil.DATE_FORMAT.format(new Date(stime * 1000L));
            request = request + ",endTime:" + StringUtil.DATE_FORMAT.format(new Date(endtime * 1000L)) + ",data:";
            LogUtil.log(request + info);
            info = replaceArrayWithString(info);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (!TextUtils.isEmpty(info)) {
            HistoryDwon obj = HistoryDwon.parse(info);
            if (obj != null && obj.getData() != null) {
                List<HistoryDwon_Data_bean> recordList = obj.getData().getRecordList();
                if (recordList != null) {
                    for (HistoryDwon_Data_bean bean : recordList) {
                        return bean.getDetail();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores page after page on the calling thread until the running stored count reaches the
     * total. Returns the number of records stored.
     */
    public int downHistoryCount(Handler handler) {
        SleepDataRemarkDao sdDao = new SleepDataRemarkDao();
        int start = sdDao.getSleepData(SleepaceApplication.getInstance().getCurrentUserMemberID()) + 1;
        int stime = start, endtime = (int) (new Date().getTime() / 1000), page = 1;
        int [] a ;
        int count = 0,allCount = 0;

        while (true) {
            // Post-increment, so the first request is page 1.
            a = downHistoryDataWithBeginCount(stime, endtime, 1, page++);
            LogUtil.log(TAG+" downHistoryCount handler:"+(handler==null)+",a:"+Arrays.toString(a)+",count:"+count+",allCount:"+allCount+",page:"+page);
            if (a == null) {//同步出错
                LogUtil.logTemp("获取条目数失败，同步出错");
                if (handler != null) {
                    handler.sendEmptyMessage(101);
                }
                break;
            }
            // The total comes only from the first page's a[1], which is the server count minus
            // that page's skipped records. For pages storing 10, 10 and 5 against a total of 25,
            // the loop stops after the third page. A page that stores nothing sets the total to 0,
            // which also ends the loop.
            if (allCount == 0) {
                allCount = a[1];
            }
            count += a[0];
            if (a[0]==0) {
                allCount=0;
            }
            LogUtil.logTemp("  下载数据:序号：" + count + "   总数：" + allCount );
            if (handler != null) {
                handler.obtainMessage(100, count, allCount).sendToTarget();
            }
            if (count >= allCount) {//全部同步完成了
                break;
            }
        }
        return count;
    }

    /**
     * Returns {records stored, server record count minus skipped records} for one page of the
     * current member's data.
     */
    public int[] downHistoryDataWithBeginCount(int stime, int endtime,
                                               int order, int page) {
        int recordCount = 0;
        int count = 0;
        Map<String, String> map = new HashMap<String, String>();
        int memberId = SleepaceApplication.getInstance().getCurrentUserMemberID();
        map.put("userId", String.valueOf(memberId));
        map.put("startTime", String.valueOf(stime));
        map.put("endTime", String.valueOf(endtime));
        map.put("order", String.valueOf(order));
        map.put("page", String.valueOf(page));
        String info = downloadPage(map);
        if (!info.equals("")) {
            info = replaceArrayWithString(info);
            HistoryDwon data = HistoryDwon.parse(info);
            if (data != null && data.getData() != null) {
                recordCount = data.getData().getRecordCount();

                SleepDataRemarkDao sdDao = new SleepDataRemarkDao();
                List<HistoryDwon_Data_bean> recordlist = data.getData().getRecordList();
                if (recordlist==null){
                    LogUtil.logTemp("同步数据，报告列表是空的");
                    // A missing record list returns {0, recordCount}.
                    return new int[]{count, recordCount};
                }
                SummaryDao sDao = new SummaryDao();
                DetailDao dDao = new DetailDao();
                AnalysisDao newAnalysisDao = new AnalysisDao();
                for (HistoryDwon_Data_bean bean: recordlist) {

                    Detail detail = bean.getDetail();
                    bean.getSummary().setTimezone(bean.getSummary().getTimezone() / 3600f);
                    bean.getSummary().setMemberId(memberId);
                    if (detail == null || bean.getAnalysis()==null ) {
                        // Skipped records are taken off the total so the caller can reach it. This
                        // path has no record-count filter and makes no SleepDataLost calls.
                        recordCount--;
                        continue;
                    }
                    detail.setMemberId(memberId);
                    detail.checkArray();
                    if(bean.getAnalysis()!=null) {
                        bean.getDetail().setSleepState(bean.getAnalysis().getSleepState());
                        bean.getDetail().setSleep_Curve(bean.getAnalysis().getSleepCurveArray());
                        bean.getDetail().setSleep_Event(bean.getAnalysis().getSleepEventArray());
                        try {
                            bean.getAnalysis().setMemberId(memberId);
                            bean.getSummary().setScore(bean.getAnalysis().getScale());

                            String saveInfo = detail.toJson(bean.getDetail());
                            newAnalysisDao.create(bean.getAnalysis(), bean.getSummary().getTimezone());
                            sDao.create(bean.getSummary());
                            bean.getDetail().setSaveInfo(saveInfo);
                            dDao.create(bean.getDetail(), bean.getSummary().getTimezone());

                            sdDao.saveSleepData(bean.getSummary().getStartTime(), memberId);
                            count++;
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // A database error ends the page early with partial counts, and the
                            // success statistic is not logged.
                            return new int[]{count, recordCount};
                        }
                    }
                }
                // Logged only after every record in the page has been handled.
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1, StatisticsLog.getCurrentPlayTime(),
                        10,StatisticsLog.getSleepHelpDeviceType(),SleepaceApplication.getInstance().getString(R.string.synchronize_report_success));
                LogUtil.logTemp("同步数据完成");
            }else{
                LogUtil.logTemp("同步数据解析出错或者空数据："+info);
            }
        }else{
            StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),
                    10,StatisticsLog.getSleepHelpDeviceType(),SleepaceApplication.getInstance().getString(R.string.no_report6));
            LogUtil.logTemp("同步数据,服务器回复空");
        }
        return new int[]{count, recordCount};
    }


}
