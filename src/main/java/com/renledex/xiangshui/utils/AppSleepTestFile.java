/*
 * Records sleep data to a raw binary file. beginSleep picks a file named with the current time and
 * user nickname under external storage, begin opens an appending stream to it, sleeping writes
 * each float, and endSleep flushes and closes. Calls are meant to run in that order, because begin
 * needs the file chosen by beginSleep and sleeping and endSleep do nothing until begin has opened
 * the stream.
 */
package com.renledex.xiangshui.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 写sleep数据到文件
 */
public class AppSleepTestFile {

    private File file;
    private FileOutputStream fos;

    // <外部存储>/SleepaceTest/And_yyyyMMdd_HHmmss_<nickname>.act
    public void beginSleep() {
        // The timestamp only goes down to seconds, so two calls in the same second with the same
        // nickname produce the same name.
        String fileName = "And_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + GlobalInfo.user.nickname + ".act";
        file = FileUtil.createFile(Environment.getExternalStorageDirectory() + "/SleepaceTest/", fileName);
    }

    public void begin() {
        try {
            fos = new FileOutputStream(file, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sleeping(float... datas) {
        if (fos == null) return;
        try {
            for (int i = 0; i < datas.length; i++) {
                // Each value becomes four bytes in reverse of big-endian order, which is
                // little-endian. For example, 1.0f is 3F 80 00 00 big-endian and is written as 00
                // 00 80 3F.
                fos.write(float2byteArray(datas[i]));
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endSleep() {
        if (fos == null) return;
        try {
            fos.flush();
            fos.close();
            // Clearing the stream makes later sleeping and endSleep calls return at once until
            // begin opens a new one.
            fos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] float2byteArray(float data) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putFloat(data);
        byte[] array = buffer.array();
        return dataValueRollback(array);
    }

    /**
     * 将 数据的 数组反转
     */

    private static byte[] dataValueRollback(byte[] buffer) {
        // The bytes are copied from last to first, so index 0 of the result holds the input's
        // final byte.
        List<Byte> myList = new ArrayList<>(buffer.length);
        for (int i = buffer.length - 1; i >= 0; --i) {
            myList.add(buffer[i]);
        }
        byte[] result = new byte[myList.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = myList.get(i);
        }
        return result;
    }
}
