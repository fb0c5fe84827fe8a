/*
 * Copies the advice.txt asset into AdviceCommentDao with version 0. If reading fails, it stores an
 * empty string with version 0 instead, so a later getComment returns "".
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;

import com.renledex.xiangshui.SleepaceApplication;

import java.io.IOException;
import java.io.InputStream;

public class ReadAssetAdvice {
    public static  void readAdvice(){
        AdviceCommentDao dao = new AdviceCommentDao();
            try {
                Context context = SleepaceApplication.getInstance();
                //查找建议字典
                InputStream in = context.getAssets().open("advice.txt");
                // The buffer is sized from available() and filled by one read call. The bytes are
                // then decoded as UTF-8.
                int length = in.available();
                byte [] buffer = new byte[length];
                in.read(buffer);
                in.close();
                String result = new String(buffer,"UTF-8");
                dao.setComment(result,0);
            } catch (IOException e) {
                e.printStackTrace();
                dao.setComment("",0);
            }
    }
}
