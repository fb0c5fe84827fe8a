/*
 * ORMLite open helper for the sleep database, at schema version 26. On create, it clears three
 * SharedPreferences stores that hold viewing and download marks. It then creates tables for
 * summaries, details, analyses, remarks, upload-error records and messages, and loads advice from
 * assets. On upgrade, it drops six tables by fixed name and rebuilds through onCreate, so any
 * version change discards all rows and marks. The names dropped have to match the tables the bean
 * classes map to, or createTable finds a table already present.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Message;
import com.renledex.xiangshui.common.bean.RemarkBean;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.UpHistorysErr;

import java.io.File;
import java.sql.SQLException;

public class SleepDBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "SleepDBHelper";
    /**
     * Raising this value makes existing databases run onUpgrade, which deletes all stored data.
     */
    public static final int versoncode = 26;

    public SleepDBHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory) {
        super(context, databaseName, factory, versoncode);
    }

    public SleepDBHelper(final Context context) {
        // The file name is the application's DBName followed by "sleep2.db".
        this(context, SleepaceApplication.getInstance().DBName + "sleep2.db", null);
    }

    public static String getDBPath() {
        // Builds a path to a "medica" folder on external storage that ends with a separator. The
        // constructors here do not use it.
        final String s = Environment.getExternalStorageDirectory().getPath() + File.separator + "medica" + File.separator;
        return s;
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
        // A new database has no rows, so saved marks are cleared first. Otherwise download and
        // viewing marks would describe data that no longer exists.
        new RemarkTimePreference(SleepaceApplication.getInstance()).clearData();
        new SleepDataRemarkDao().clearData();
        new ReportNewUtils(SleepaceApplication.getInstance()).clearData();

        try {
            TableUtils.createTable(connectionSource, Summary.class);
            TableUtils.createTable(connectionSource, Detail.class);
            TableUtils.createTable(connectionSource, Analysis.class);
            TableUtils.createTable(connectionSource, RemarkBean.class);
            TableUtils.createTable(connectionSource, UpHistorysErr.class);
            TableUtils.createTable(connectionSource, Message.class);
            // All steps share one try block, so if one createTable throws, the later tables and
            // the advice load are skipped and the error is only printed.
            ReadAssetAdvice.readAdvice();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int n, final int n2) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS summary");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS detail");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS analysis");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS remark");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS UpHistorysErr");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS message");
        // Rebuilding through onCreate also clears the preference stores again.
        this.onCreate(sqLiteDatabase, connectionSource);
    }
}
