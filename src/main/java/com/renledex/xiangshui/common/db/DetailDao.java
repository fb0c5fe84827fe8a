/*
 * ORMLite access to Detail rows identified by memberId plus startTime. Each stored row keeps its
 * content as saved JSON, and every read turns it back into a full Detail through Detail2Detail.
 * create stamps the calendar fields and upserts. queryData retries up to three times, pausing
 * between attempts.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.utils.TimeUtill;

import java.sql.SQLException;
import java.util.List;

public class DetailDao {

	private Dao<Detail, String> dao;
	
	public DetailDao() {
		try {
			dao = new SleepDBHelper(SleepaceApplication.getInstance()).getDao(Detail.class);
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

	// Insert or update operation, insert or update detail data
	public void create(Detail detail, float timezone) throws SQLException {
		// The calendar fields are set before the lookup; the order does not matter, because the
		// lookup uses only memberId and startTime.
		short[] timeInfo = TimeUtill.getSleepTimeInfo(detail.getStartTime(),timezone);
		detail.setYear(timeInfo[0]);
		detail.setMonth((byte) timeInfo[1]);
		detail.setWeek((byte) timeInfo[2]);
		detail.setWeekYear(timeInfo[4]);
		Detail dd = queryData(detail.getMemberId(),detail.getStartTime());
		if(dd==null){
			dao.create(detail);
		}else {
			// Keeps the existing id so update replaces that row rather than inserting a duplicate.
			detail.setId(dd.getId());
			dao.update(detail);
		}
	}

    //query one data from detail table
	public Detail queryData(int memberId,int startTime) {
        Detail bean = null;
        List<Detail> list;
        // Up to three attempts, sleeping 200 ms after every miss including the last. A row that is
        // absent therefore blocks the caller for about 600 ms before returning null.
        for (int i = 0; i < 3; i++) {
            try {
                list = dao.queryBuilder().where().eq("memberId", memberId).and().eq("startTime", startTime).query();
                if (list != null && list.size() > 0) {
                    bean = list.get(0);
                    bean = Detail2Detail(bean);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (bean != null)
                break;
            else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return bean;
	}
	/** rebuilds a Detail from its saved JSON and copies over the stored key fields */
	public Detail Detail2Detail(Detail detail){
		// parseJson builds a new Detail from the saved JSON. The id, owner, start and calendar
		// fields are then copied from the stored row, so the result carries the row's values
		// whatever the JSON holds.
		Detail bean = detail.parseJson(detail.getSaveInfo());
		bean.setId(detail.getId());
		bean.setMemberId(detail.getMemberId());
		bean.setMonth(detail.getMonth());
		bean.setWeek(detail.getWeek());
		bean.setStartTime(detail.getStartTime());
		bean.setYear(detail.getYear());
		bean.setWeekYear(detail.getWeekYear());
		return bean;
	}
	//query week data from detail table
	public List<Detail> queryWeekData(int weekYear, int week, int memberId){
		List<Detail> list;
		try {
			list = dao.queryBuilder().where().eq("weekYear",weekYear).and().eq("week",week)
                    .and().eq("memberId",memberId).query();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// Each row is replaced in place by its rebuilt copy, so the list holds only
					// parsed Details.
					list.set(i, Detail2Detail(list.get(i)));
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	// delete the data of all other members
	public void deleteFriendData(int memberId) {
		try {
			DeleteBuilder<Detail, String> bulider = dao.deleteBuilder();
			// Removes every row whose memberId differs from the given one.
			bulider.where().ne("memberId", memberId);
			bulider.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
