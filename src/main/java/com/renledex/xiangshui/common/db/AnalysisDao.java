/*
 * ORMLite access to Analysis rows identified by memberId plus startTime. create upserts a row
 * after stamping its calendar fields from TimeUtill.getSleepTimeInfo, and the week and month
 * queries rely on those fields. Each instance opens its own SleepDBHelper. SQL errors are printed,
 * and reads then return null.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.utils.TimeUtill;

import java.sql.SQLException;
import java.util.List;

public class AnalysisDao{

    private Dao<Analysis,String> dao;

    public AnalysisDao() {
        try {
            dao = new SleepDBHelper(SleepaceApplication.getInstance()).getDao(Analysis.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches auto-commit on the connection source's read-write connection. Writes made while it
     * is off are not committed automatically.
     */
    public void setAutoCommit(boolean autoCommit){
        try {
            dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(),autoCommit);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void create(Analysis analysis, float timezone) throws SQLException {
        Analysis ana = queryData(analysis.getMemberId(),analysis.getStartTime());
        // From the returned array, index 0 is year, 1 is month, 2 is week and 4 is week-year.
        // Month and week are narrowed to byte. Index 3 and the day are not used.
        short[] timeInfo = TimeUtill.getSleepTimeInfo(analysis.getStartTime(),timezone);
        analysis.setYear(timeInfo[0]);
        analysis.setMonth((byte) timeInfo[1]);
        analysis.setWeek((byte) timeInfo[2]);
        analysis.setWeekYear(timeInfo[4]);
        if(ana==null){
            dao.create(analysis);
        }else{
            // Reusing the existing row's id makes update overwrite that row instead of adding a
            // second one for the same member and start. A failed lookup counts as no row, so the
            // record is inserted.
            analysis.setId(ana.getId());
            dao.update(analysis);
        }
    }

	//query one data from analysis table
	public Analysis queryData(int memberId,int startTime) {
		List<Analysis> list = null;
		try {
			list = dao.queryBuilder().where().eq("memberId",memberId).and().eq("startTime",startTime).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If several rows match, only the first returned is used.
		if(list!=null && list.size()>0)
			return list.get(0);
		return null;
	}

	//query week data from analysis table
	public List<Analysis> queryWeekData(int weekYear, int week, int memberId){
		List<Analysis> list;
		try {
			list = dao.queryBuilder().where().eq("memberId",memberId).and().eq("weekYear",weekYear)
					.and().eq("week",week).query();
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			// Returns null on a SQL error but an empty list when nothing matches, so callers must
			// handle both.
			return null;
		}
	}

	//query month data from analysis table
	public List<Analysis> queryMonthData(int year, int month, int memberId){
		List<Analysis> list;
		try {
			list = dao.queryBuilder().where().eq("memberId",memberId).and().eq("year",year)
					.and().eq("month",month).query();
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} 
	}

	// delete the data of all other members
	public void deleteFriendData(int memberId) {
		try {
			DeleteBuilder<Analysis, String> bulider = dao.deleteBuilder();
			// The ne condition deletes every row whose memberId differs, keeping only the given
			// member's rows.
			bulider.where().ne("memberId", memberId);
			bulider.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
