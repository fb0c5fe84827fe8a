/*
 * ORMLite access to Message rows by id. It offers an upsert, a single lookup retried up to three
 * times with 200 ms pauses, and paged reads using offset and limit.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageDao {

	private Dao<Message, String> dao;
	
	public MessageDao() {
		try {
			dao = new SleepDBHelper(SleepaceApplication.getInstance()).getDao(Message.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void setAutoCommit(boolean autoCommit){
		try {
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(),autoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Insert or update operation
	public void create(Message message) throws SQLException {
		// The lookup uses the message's own id, so setId only reassigns the same value before
		// update. A new id goes through all of queryData's retries, about 600 ms, before the
		// insert.
		Message detail = queryData(message.getId());
		if(detail==null){
			dao.create(message);
		}else {
			message.setId(detail.getId());
			dao.update(message);
		}
	}

	//query one data
	public Message queryData(int id) {
        Message message = null;
        List<Message> list;
        // A miss or SQL error sleeps 200 ms and tries again. After three misses it returns null.
        for (int i = 0; i < 3; i++) {
            try {
                list = dao.queryBuilder().where().eq("id", id).query();
                if (list != null && list.size() > 0)
                    message = list.get(0);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (message != null)
                break;
            else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return message;
	}
    //query list data
	public List<Message> queryData(long start, long length) {
        // list starts as a non-null empty list and is replaced only by a successful query. A
        // SQLException therefore leaves it non-null, the loop stops after the first pass, and an
        // empty list is returned.
        List<Message> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            try {
                // Skips start rows and returns at most length rows. For example, start 20 with
                // length 10 gives the 21st to 30th rows in whatever order the database returns,
                // since no ordering is set.
                list = dao.queryBuilder().offset(start).limit(length).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (list != null)
                break;
            else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
	}

}
