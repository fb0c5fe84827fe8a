/* Stand-in for the JPush SDK's local-notification store: not the SDK; a plain local replacement so the app's code
 * runs. It keeps the records of cn.jpush.android.service.NotificationScheduler for real, in a small SQLite table
 * of the app's own database "jpush_local_notification.db".
 *
 * A row: id (the notification id), pending_count (times still to show: 1 when saved, 0 once shown or cancelled),
 * cancelled (1 = cancelled), type (0 for the local notifications the scheduler saves), content (the notification
 * as JSON), broadcast_time and create_time (ms since the epoch). */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationStore
{
	private static final String DB_NAME = "jpush_local_notification.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "local_notification";
	private static final String ID = "id";
	private static final String PENDING_COUNT = "pending_count";
	private static final String CANCELLED = "cancelled";
	private static final String TYPE = "type";
	private static final String CONTENT = "content";
	private static final String BROADCAST_TIME = "broadcast_time";
	private static final String CREATE_TIME = "create_time";

	// One helper and one open database for the whole process: the scheduler's thread and the main thread
	// (its NotificationTasks) open and close the store independently, so the database is closed only
	// when the last of them closes it.
	private static final Object LOCK = new Object();
	private static DbHelper helper;
	private static SQLiteDatabase db;
	private static int openCount;

	public NotificationStore(Context context)
	{
		synchronized (LOCK)
		{
			if (helper == null)
				helper = new DbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
	}

	/** Opens the store (writable, or only for reading); each open is matched by a close(). */
	public void open(boolean writable)
	{
		synchronized (LOCK)
		{
			if (db == null || !db.isOpen())
				db = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
			else if (writable && db.isReadOnly())
				db = helper.getWritableDatabase();
			openCount++;
		}
	}

	public void close()
	{
		synchronized (LOCK)
		{
			if (openCount > 0)
				openCount--;
			if (openCount == 0 && db != null)
			{
				helper.close();
				db = null;
			}
		}
	}

	public long insert(long id, int pendingCount, int cancelled, int type, String content, long broadcastTime, long createTime)
	{
		ContentValues values = values(pendingCount, cancelled, type, content, broadcastTime, createTime);
		values.put(ID, id);
		return database().insert(TABLE, null, values);
	}

	/** Rewrites the row of the given id; returns the number of rows changed (0 if there is no such row). */
	public int update(long id, int pendingCount, int cancelled, int type, String content, long broadcastTime, long createTime)
	{
		ContentValues values = values(pendingCount, cancelled, type, content, broadcastTime, createTime);
		return database().update(TABLE, values, ID + "=?", new String[] { String.valueOf(id) });
	}

	/** The row of the given id and type (at most one). */
	public Cursor queryById(long id, int type)
	{
		return database().query(TABLE, null, ID + "=? AND " + TYPE + "=?",
				new String[] { String.valueOf(id), String.valueOf(type) }, null, null, null);
	}

	/** The rows still to show pendingCount times whose broadcast time has come (at or before the given time). */
	public Cursor queryDue(int pendingCount, long time)
	{
		return database().query(TABLE, null, PENDING_COUNT + "=? AND " + BROADCAST_TIME + "<=?",
				new String[] { String.valueOf(pendingCount), String.valueOf(time) }, null, null, BROADCAST_TIME);
	}

	/** The rows still to show whose broadcast time falls before now + window. */
	public Cursor queryUpcoming(long now, long window)
	{
		return database().query(TABLE, null, PENDING_COUNT + ">0 AND " + BROADCAST_TIME + "<?",
				new String[] { String.valueOf(now + window) }, null, null, BROADCAST_TIME);
	}

	/**
	 * Reads the cursor's current row into the record; a cursor not yet moved is moved to its first row.
	 * With no row to read the record is cleared (its id is then -1, matching no notification).
	 */
	public void readRecord(Cursor cursor, NotificationRecord record)
	{
		record.clear();
		if (cursor == null || cursor.getCount() == 0)
			return;
		if (cursor.isBeforeFirst() && !cursor.moveToFirst())
			return;
		if (cursor.isAfterLast())
			return;
		record.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		record.pendingCount = cursor.getInt(cursor.getColumnIndexOrThrow(PENDING_COUNT));
		record.cancelled = cursor.getInt(cursor.getColumnIndexOrThrow(CANCELLED));
		record.type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE));
		record.content = cursor.getString(cursor.getColumnIndexOrThrow(CONTENT));
		record.broadcastTime = cursor.getLong(cursor.getColumnIndexOrThrow(BROADCAST_TIME));
		record.createTime = cursor.getLong(cursor.getColumnIndexOrThrow(CREATE_TIME));
	}

	/** Deletes the records that are done (nothing left to show); true if any was deleted. */
	public boolean purge()
	{
		return database().delete(TABLE, PENDING_COUNT + "<=0", null) > 0;
	}

	private static ContentValues values(int pendingCount, int cancelled, int type, String content, long broadcastTime, long createTime)
	{
		ContentValues values = new ContentValues();
		values.put(PENDING_COUNT, pendingCount);
		values.put(CANCELLED, cancelled);
		values.put(TYPE, type);
		values.put(CONTENT, content);
		values.put(BROADCAST_TIME, broadcastTime);
		values.put(CREATE_TIME, createTime);
		return values;
	}

	private static SQLiteDatabase database()
	{
		synchronized (LOCK)
		{
			if (db == null)
				throw new IllegalStateException("NotificationStore is not open");
			return db;
		}
	}

	private static final class DbHelper extends SQLiteOpenHelper
	{
		DbHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			database.execSQL("CREATE TABLE " + TABLE + " ("
					+ ID + " INTEGER PRIMARY KEY, "
					+ PENDING_COUNT + " INTEGER NOT NULL DEFAULT 0, "
					+ CANCELLED + " INTEGER NOT NULL DEFAULT 0, "
					+ TYPE + " INTEGER NOT NULL DEFAULT 0, "
					+ CONTENT + " TEXT, "
					+ BROADCAST_TIME + " INTEGER NOT NULL DEFAULT 0, "
					+ CREATE_TIME + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
		}
	}
}
