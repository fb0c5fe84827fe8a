/*
 * Singleton Reston variant with its own history layout for devices whose material is 3, which adds
 * environment fields. Any other device, or no device, falls back to RestonManager. getHistoryData
 * describes six fields per record. queryHistoryDetail calls it page by page until maxTags records
 * are filled. environmentDataGet sends an environment query on the executor and reports type
 * 10011.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

public class RestonZ4Manager extends RestonManager
{
    private static RestonZ4Manager sManager;

    private RestonZ4Manager(Context context)
    {
        super(context);
    }

    protected static synchronized RestonZ4Manager getInstance(Context context)
    {
        if (sManager == null)
        {
            sManager = new RestonZ4Manager(context);
        }

        return sManager;
    }

    public void release()
    {
        super.release();

        sManager = null;
    }

    @Override
    protected CallbackData getHistoryData(int fromTime, int minTags, int maxTags)
    {
        if (getDevice() != null && getDevice().material == 3)
        {
            // Asks for field types 0, 1, 2, 3, 16 and 17, each with second byte 1. The switch in
            // queryHistoryDetail maps these same type codes to the breath, heart, status,
            // status-value, temperature and humidity arrays.
            RestonPacket.StructureDesc structure = new RestonPacket.StructureDesc(new RestonPacket.StructureDesc.FieldDesc[]{new RestonPacket.StructureDesc
                    .FieldDesc((byte) 0, (byte) 1), new RestonPacket.StructureDesc.FieldDesc
                    ((byte) 1, (byte) 1), new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 1),
                    new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 1),
                    new RestonPacket.StructureDesc.FieldDesc((byte) 16, (byte) 1),
                    new RestonPacket.StructureDesc.FieldDesc((byte) 17, (byte) 1)});
            // Only the low 16 bits of maxTags are sent in the request.
            return requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_DOWN, new RestonPacket.MsgHistoryDownRequest
                    (fromTime, minTags, (short) (maxTags & 0xFFFF), structure));
        }
        return super.getHistoryData(fromTime, minTags, maxTags);
    }

    @Override
    public Detail queryHistoryDetail(int fromTime, int minTags, int maxTags)
    {
        LogUtil.logTemp(TAG+"   历史数据详细信息查询  设备材质："+(getDevice()==null?"设备空":getDevice().material));
        if (getDevice() != null && getDevice().material == 3)
        {
            // Each array is sized maxTags and written at index i + minTags, so every record lands
            // at its absolute tag position.
            int[] breathRateAry = new int[maxTags];
            int[] heartRateAry = new int[maxTags];
            int[] statusAry = new int[maxTags];
            int[] statusValueAry = new int[maxTags];
            int[] eTempAry = new int[maxTags];
            int[] eHumidityAry = new int[maxTags];
            while (true)
            {
                RestonPacket.MsgHistoryDownResponse res = null;
                // Each page is tried up to five times. If every try fails, or the device returns
                // no records, the whole query returns null and any pages already read are dropped.
                for (int i = 0; i < 5; i++)
                {
                    CallbackData data = getHistoryData(fromTime, minTags, maxTags);
                    if (data.isSuccess())
                    {
                        res = (RestonPacket.MsgHistoryDownResponse) data.getResult();
                        break;
                    }
                }

                if (res == null || res.count <= 0)
                {
                    return null;
                }

                for (int i = 0; i < res.count; i++)
                {
                    int[] values = res.values[i];
                    for (int j = 0; j < values.length; j++)
                    {
                        switch (res.desc.descs[j].type)
                        {
                            case 0:
                                // The cast to byte makes raw values from 128 to 255 negative; for
                                // example 200 becomes -56. The same holds for every field below.
                                breathRateAry[i + minTags] = (byte) (values[j] & 0xFF);
                                break;

                            case 1:
                                heartRateAry[i + minTags] = (byte) (values[j] & 0xFF);
                                break;

                            case 2:
                                statusAry[i + minTags] = (byte) (values[j] & 0xFF);
                                break;

                            case 3:
                                statusValueAry[i + minTags] = (byte) (values[j] & 0xFF);
                                break;

                            case 16:
                                // Temperature is scaled by 100 after the signed conversion: raw 25
                                // gives 2500, and raw 0xF6 gives -10 and so -1000.
                                eTempAry[i + minTags] = (byte) (values[j] & 0xFF) * 100;
                                break;

                            case 17:
                                eHumidityAry[i + minTags] = (byte) (values[j] & 0xFF);
                                break;
                        }
                    }
                }
                // The loop advances by the number of records returned. With maxTags 300 and pages
                // of 100, minTags goes 0, 100, 200, 300, and the loop stops on reaching 300.
                minTags += res.count;
                if (minTags >= maxTags)
                {
                    break;
                }

                // Pauses 50 ms before asking for the next page.
                SystemClock.sleep(50);
            }

            Detail detail = new Detail();
            detail.setBreathRate(breathRateAry);
            detail.setHeartRate(heartRateAry);
            detail.setStatus(statusAry);
            detail.setStatusValue(statusValueAry);
            detail.setStartTime(fromTime);
            detail.seteTemp(eTempAry);
            detail.seteHumidity(eHumidityAry);
            // The Detail carries fromTime as its start time and the current user's id as member
            // id.
            detail.setMemberId(GlobalInfo.user.getUserId());
            return detail;
        }
        else
        {
            return super.queryHistoryDetail(fromTime, minTags, maxTags);
        }
    }

    public void environmentDataGet()
    {
        // Only material 3 uses the Z4 environment message; every other case goes to the parent.
        if (getDevice() != null && getDevice().material == 3)
        {
            sTheadExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_GET_ENVIRONMENT_DATA);

                    data.setType(10011);
                    dataCallback(data);
                }
            });
        }
        else
        {
            super.environmentDataGet();
        }
    }
}
