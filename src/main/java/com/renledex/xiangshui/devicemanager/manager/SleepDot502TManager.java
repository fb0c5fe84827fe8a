/*
 * Singleton SleepDot variant that reads environment data and detailed sleep history.
 * environmentDataGet queries on the executor and reports type 10011. queryHistoryDetail runs on
 * the caller's thread and requests history in slices of up to 100 records. It fills breath, heart,
 * status, temperature and humidity arrays of length maxTags and returns them in one Detail.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.utils.LogUtil;

public class SleepDot502TManager extends SleepDotManager
{
    private static SleepDot502TManager sManager;

    private SleepDot502TManager(Context context)
    {
        super(context);
    }

    protected static synchronized SleepDot502TManager getInstance(Context context)
    {
        if (sManager == null)
        {
            sManager = new SleepDot502TManager(context);
        }

        return sManager;
    }

    public void release()
    {
        super.release();

        sManager = null;
    }

    /**
     * 获取环境数据
     */
    public void environmentDataGet()
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                CallbackData data = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_ENVIRONMENT_QUERY);

                data.setType(10011);
                dataCallback(data);
            }
        });
    }

    public Detail queryHistoryDetail(int fromTime, int maxTags)
    {
        // Cleared at the start of each query, before flag is called for each record.
        hadGotClockRingFlag = false;

        /**
         * 完整分片数
         */
        int bigBatch=maxTags/100;
        // For maxTags 250, bigBatch is 2 and lastSize is 50, so slices start at 0, 100 and 200,
        // and the last asks for 50. For maxTags 200, lastSize is 0, and the third pass has offset
        // 200 ≥ maxTags, so it breaks.
        int lastSize=maxTags%100;
        /**
         * 每片100条，最后一片取余数
         */
        int SIZE = 100;
        int[] breathRateAry = new int[maxTags];
        int[] heartRateAry = new int[maxTags];
        int[] statusAry = new int[maxTags];
        int[] eTempAry = new int[maxTags];
        int[] eHumidityAry = new int[maxTags];
        for (int batch = 0; batch <= bigBatch; batch++)
        {
            int partPreFix = batch * SIZE;
            if (partPreFix >= maxTags)
            {
                break;
            }
            // SIZE is reduced only for the final slice, and only when there is a remainder.
            if((batch==bigBatch)&&(lastSize!=0))
            {
                SIZE=lastSize;
            }
            // The offset goes out as its low 16 bits and the count as its low 8 bits. A count of
            // 100, or any remainder below it, fits in the byte.
            SleepDotPacket.SleepDotHistoryDetailQueryReq sleepDotHModel = new SleepDotPacket.SleepDotHistoryDetailQueryReq(fromTime,(short)(partPreFix&0x0000ffff) , (byte)(SIZE&0x000000ff));
            CallbackData data = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA, sleepDotHModel);
            LogUtil.logE("收到  SleepDotHistoryDetailQueryRsp,总共："+bigBatch+"   第："+batch);
            if (data != null&&data.getStatus()==0)
            {
                SleepDotPacket.SleepDotHistoryDetailQueryRsp hisDetailMsg = (SleepDotPacket.SleepDotHistoryDetailQueryRsp) data.getResult();
                SleepDotPacket.SleepDot502THistoryDetail[] detailResMsg = (SleepDotPacket.SleepDot502THistoryDetail[]) hisDetailMsg.responseMsg;
                if (detailResMsg!=null)
                {
                    for (int i = 0; i < SIZE; i++)
                    {
                        SleepDotPacket.SleepDot502THistoryDetail hdmsg = detailResMsg[i];
                        breathRateAry[partPreFix+i] = hdmsg.feature1;
                        heartRateAry[partPreFix+i] = hdmsg.feature2;
                        // Temperature is stored scaled by 100.
                        eTempAry[partPreFix+i] = (hdmsg.eTem) * 100;
                        eHumidityAry[partPreFix+i] = hdmsg.eHumidity;
                        // Status comes from flag, using the start time, the absolute index, the
                        // total and the record's statusFlag.
                        statusAry[partPreFix+i] = flag(fromTime, partPreFix + i, maxTags, hdmsg.statusFlag);
                    }
                }
                else
                {
                    // For an empty slice, an entry becomes 0x20 only if its index is above 0 and
                    // statusAry[0] is already nonzero; otherwise it stays 0. If the first slice is
                    // empty, statusAry[0] is still 0, so none of it is filled.
                    for (int i = 0; i < SIZE; i++)
                    {
                        if(partPreFix+i>0)
                        {
                            if( statusAry[0] != 0)
                            {
                                statusAry[partPreFix+i] = 0x20;
                            }
                        }
                    }
                    LogUtil.logTemp("这条数据又给我返回空的内容，内容在下面");
                }
            }
            else
            {
                // A failed or missing reply fills status the same way as an empty slice; the other
                // arrays stay 0 for these records.
                for (int i = 0; i < SIZE; i++)
                {
                    if(partPreFix+i>0)
                    {
                        if( statusAry[0] != 0)
                        {
                            statusAry[partPreFix+i] = 0x20;
                        }
                    }
                }
                LogUtil.logTemp("这条数据返回空的");
            }
        }

        // Only the five arrays are set; no start time or member id is set.
        Detail detail = new Detail();
        detail.setBreathRate(breathRateAry);
        detail.setHeartRate(heartRateAry);
        detail.setStatus(statusAry);
        detail.seteTemp(eTempAry);
        detail.seteHumidity(eHumidityAry);
        return detail;
    }
}
