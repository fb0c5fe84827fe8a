/*
 * Reads and writes Summary rows through an OrmLite DAO, keyed in practice by member id and start
 * time. Rows are inserted once per member and start time, and calendar fields (year, month, week,
 * day, week-year) are filled only for records that SleepUtil.judgeNight accepts. Most lookups
 * either take the first row in start-time order or walk that order to the first night record. Raw
 * SQL queries encode periods as year*100+week or year*100+month, and the report-building method
 * pairs each night summary with its AnalysisDao row. Every method catches SQLException, prints it
 * and falls back to null, false or an empty or partial list.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SummaryDao {
	
	/**
	 * Stays null if the constructor's getDao call throws, and only getDataBean checks for that.
	 */
	private Dao<Summary, String> dao;
	
	public SummaryDao() {
		try {
			dao = new SleepDBHelper(SleepaceApplication.getInstance()).getDao(Summary.class);			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is passed unchanged as the auto-commit value for the read-write connection, so true
	 * turns auto-commit on.
	 */
	public void setAutoCommit(boolean isOpenTransaction){
		try {
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), isOpenTransaction);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void create(Summary summary) {
		if (summary != null) {
			// An existing row with the same memberId and startTime makes this call a no-op, so
			// repeated inserts of one session keep the first copy.
			Summary s = queryData(summary.getMemberId(), summary.getStartTime());
			if (s != null) {
				return;
			}
			// The record count is multiplied by 60 before the night test; for example, a count of
			// 480 passes 28800. Records that fail keep whatever calendar fields they already had,
			// so period queries on year, month or week can miss them.
			if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {
				short[] time = TimeUtill.getSleepTimeInfo(summary.getStartTime(), summary.getTimezone());
				summary.setYear(time[0]);
				summary.setMonth((byte)time[1]);
				summary.setWeek((byte)time[2]);
				summary.setDay((byte)time[3]);
				summary.setWeekYear(time[4]);
			}	
		}
		try {
			dao.create(summary);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Returns the first row matching both memberId and startTime, or null when none exists or the
	 * query fails.
	 */
	public Summary queryData(int memberId, int startTime){
		try {
			List<Summary> list = dao.queryBuilder().where().eq("memberId", memberId).and().eq("startTime", startTime).query();
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	} 
	
	/**
	 * Finds the latest row strictly before startTime; with queryByNight it walks that descending
	 * list and returns the first night record instead.
	 */
	public Summary queryLastDataByStartTime(int memberId, int startTime, boolean queryByNight){
		try {						
			if (queryByNight) {
				List<Summary> summarys = dao.queryBuilder().orderBy("startTime", false).where()
						.lt("startTime", startTime).and()
						.eq("memberId", memberId).query();
				if (summarys != null) {
					for (Summary summary : summarys) {
						if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {
							return summary;
						}
					}
				}
			} else {
				return dao.queryBuilder().orderBy("startTime", false).where()
						.lt("startTime", startTime).and()
						.eq("memberId", memberId).queryForFirst();
			}						
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rows after startTime are sorted newest first, so this returns the latest night record after
	 * startTime, not the nearest one.
	 */
	public Summary querySummary(int memberId, int startTime) {
		try {
			List<Summary> summarys = dao.queryBuilder().orderBy("startTime", false).where().gt("startTime", startTime).and().eq("memberId", memberId).query();
			if (summarys != null) {
				for (Summary summary : summarys) {
					if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {
						return summary;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Mirror of queryLastDataByStartTime: ascending order after startTime, so it yields the
	 * earliest following row, or the earliest following night record.
	 */
	public Summary queryNextDataByStartTime(int memberId, int startTime, boolean queryByNight){
		try {
			if (queryByNight) {
				List<Summary> summarys = dao.queryBuilder().orderBy("startTime", true).where().gt("startTime", startTime).and().eq("memberId", memberId).query();
				if (summarys != null) {
					for (Summary summary : summarys) {
						if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {
							return summary;
						}
					}
				}
			}else {
				return dao.queryBuilder().orderBy("startTime", true).where().gt("startTime", startTime).and().eq("memberId", memberId).queryForFirst();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询最后一条数据
	 * @param memberId
	 * @param hasCount
	 */
	public Summary queryLastData(int memberId, boolean hasCount){
		try {
			// year > 0 limits the result to rows whose calendar fields were filled, which create
			// does only for night records.
			if(hasCount){
				return dao.queryBuilder()
						.orderBy("startTime", false)					
						.where().eq("memberId", memberId).and().gt("year", 0).queryForFirst();
			}else{
				return dao.queryBuilder().orderBy("startTime", false).where().eq("memberId", memberId).queryForFirst();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<Summary> getSummarysByYearAndWeek(int year, int week, int memberId){
		try {
			QueryBuilder<Summary, String> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("weekYear", year)
			.and().eq("week", week)
			.and().eq("memberId", memberId);
			queryBuilder.orderBy("startTime", true);
			List<Summary> list = queryBuilder.query();
			//数据过滤
			for (int i = 0; i < list.size(); i++) {
				// For each pair of rows on the same day, the one with the smaller record count is
				// set to null; on a tie the earlier row is dropped. Day 3 rows with counts 300 and
				// 500 keep only the 500 row.
				Summary summaryO = list.get(i);
				if(summaryO != null){
					for (int j = i+1; j < list.size(); j++) {
						Summary summaryD = list.get(j);
						if(summaryD != null){
							if(summaryO.getDay() == summaryD.getDay()){
								if(summaryO.getRecordCount() > summaryD.getRecordCount()){
									list.set(j, null);
								}else{
									list.set(i, null);
								}
							}
						}
					}
				}
			}	
			// i is stepped back after each removal because remove shifts the next element into
			// slot i.
			for (int i = 0; i < list.size(); i++) {		
				if(list.get(i) == null){
					list.remove(i);
					i--;
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 获取有数据的周
	 * @param year
	 * @param memberId
	 */
	public List<Integer> getWeekWithData(int year, int memberId){
		List<Integer> list = new ArrayList<Integer>();
		try {
			// Each distinct week becomes year*100+week; year 12 and week 5 give 1205, the same
			// encoding the range queries below compare against.
			GenericRawResults<String[]> rawResults = dao.queryRaw("select distinct week from "+Summary.class.getSimpleName()+" where weekYear = "+year+" and memberId = "+memberId);
			List<String[]> results = rawResults.getResults();
			for (int i = 0; i < results.size(); i++) {
				String[] tmp = results.get(i);
				for (String string : tmp) {
					int week = Integer.parseInt(string);
					list.add(year * 100 + week);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
	}	
	/**
	 * 获取有数据的月
	 * @param year
	 * @param memberId
	 */
	public List<Integer> getMonthWithData(int year, int memberId){
		List<Integer> list = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw("select distinct month from "+Summary.class.getSimpleName()+" where year = "+year+" and memberId = "+memberId);
			List<String[]> results = rawResults.getResults();
			for (int i = 0; i < results.size(); i++) {
				String[] tmp = results.get(i);
				for (String string : tmp) {
					int week = Integer.parseInt(string);
					list.add(year * 100 + week);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
		
	}	
	
	/**
	 * 获取最后日期
	 * @param memberId
	 */
	public List<Integer> getLastMonthData(int memberId){
		List<Integer> list = new ArrayList<Integer>();
		try {
			// Descending order puts the newest year and month first; only that row is read, and
			// non-positive values are skipped, so the list holds zero to two entries.
			GenericRawResults<String[]> rawResults = dao.queryRaw("SELECT distinct year,month FROM summary where memberId = "+memberId + " ORDER BY year DESC, month DESC ");
			List<String[]> results = null;
			if (rawResults != null) {
				results = rawResults.getResults();
			}
			int len = results == null ? 0 : results.size();
			if (len > 0) {
				String[] tmp = results.get(0);
				for (String string : tmp) {
					int data = Integer.valueOf(string);
					if (data > 0) {
						list.add(data);						
					}
				}
			} 
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
	
	}
	
	public List<DataBean> getDataBean(int year, int month, int memberId){
		List<DataBean> list = new ArrayList<DataBean>();
		if (dao != null) {
			try {
				List<Summary> listSumm = dao.queryBuilder().orderBy("startTime", true)
						.where().eq("year", year).and().eq("month", month).and()
						.eq("memberId", memberId).query();
				if (listSumm != null && listSumm.size() > 0) {
					// One AnalysisDao is shared for the whole loop; each night summary is paired
					// with the analysis row that has the same memberId and startTime.
					AnalysisDao analyDao = new AnalysisDao();
					for (Summary summary : listSumm) {
						if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {
							DataBean data = new DataBean();
							// The id field is overwritten with the day of month before the summary
							// is stored in the DataBean.
							summary.setId(summary.getDay());
							data.setSumm(summary);
							data.setAnaly(analyDao.queryData(memberId, summary.getStartTime()));
							list.add(data);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * 获取所有数据
	 * @param memberId
	 * @param isNeedErroData
	 */
	public List<Summary> getAllSummary(int memberId, boolean isNeedErroData){
		List<Summary> summary = null;
		try {
			// Without isNeedErroData, rows whose startTime equals 973955349 are left out. The list
			// is null if the query throws.
			if (!isNeedErroData) {
				summary = dao.queryBuilder().orderBy("startTime", true)
				.where().eq("memberId", memberId).and()
				.ne("startTime", 973955349).query();
			} else {
				summary = dao.queryBuilder().orderBy("startTime", true)
				.where().eq("memberId", memberId).query();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return summary;
	}
	
	/**
	 * 查询数据库是否包含周（查询条件的周）之外的数据
	 * @param startW
	 * @param endW
	 * @param memberId
	 */
	public boolean queryWeekBetweenArgs(int startW, int endW, int memberId) {
		// Both bounds are exclusive: with startW 1205 and endW 1210 only codes 1206 to 1209 are
		// counted. Any count above zero returns true.
		String sql = "select count(*)" +
				" from Summary as a where a.[weekYear]*100+a.[week] > " + startW +
				" and a.[weekYear]*100+a.[week]< " + endW + " and memberId="+memberId;
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(sql);
			List<String[]> results = null;
			if (rawResults != null) {
				results = rawResults.getResults();
			}
			int len = results == null ? 0 : results.size();
			if (len > 0) {
				int count = Integer.parseInt(results.get(0)[0]);
				if (count > 0) {
					return true;
				}
			} 
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 查询数据库是否包含月（查询条件的月）之外的数据
	 * @param startY
	 * @param endY
	 * @param memberId
	 */
	public boolean queryMonthBetweenArgs(int startY, int endY, int memberId) {
		
		// Same exclusive-range test as queryWeekBetweenArgs, on year*100+month codes.
		String sql = "select count(*) from Summary as a where a.[year]*100+a.[month] > " + startY +
				" and a.[year]*100+a.[month]< " + endY + " and a.memberId=" + memberId;
		
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(sql);
			List<String[]> results = null;
			if (rawResults != null) {
				results = rawResults.getResults();
			}
			int len = results == null ? 0 : results.size();
			if (len > 0) {
				int count = Integer.parseInt(results.get(0)[0]);
				if (count > 0) {
					return true;
				}
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds one SQL string choosing the week-year or year-month encoding, then returns the
	 * distinct codes in ascending order.
	 */
	public List<Integer> queryExitDataOfDate(int memberId, boolean isQueryForWeek, boolean isNeedErroData) {
		
		String sql = null;
		if (isQueryForWeek) {
			sql = "select distinct  weekYear*100+week from " + Summary.class.getSimpleName() +" where memberId = "+memberId;
			// Appended before the order clause so the filter stays inside the where condition.
			if(!isNeedErroData){
				sql += " and startTime != 973955349";
			}
			sql += " order by weekYear*100+ week";
		} else {
			sql = "select distinct  year*100+month from " + Summary.class.getSimpleName() +" where memberId = "+memberId;
			if(!isNeedErroData){
				sql += " and startTime != 973955349";
			}
			sql += " order by year*100+ month";
		}
		List<Integer> list  = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(sql);
			List<String[]> results = null;
			if (rawResults != null) {
				results = rawResults.getResults();
			}
			int len = results == null ? 0 : results.size();
			if (len > 0) {
				for (int i=0; i<len; i++) {
					int date = Integer.valueOf(results.get(i)[0]);
					// Zero or negative codes are dropped, so rows with unset calendar fields add
					// no period.
					if (date > 0) {
						list.add(date);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 删除报告表中其他用户的数据
	 * @param memberId
	 */
	public void deleteFriendData(int memberId) {
		try {
			DeleteBuilder<Summary, String> deleteBuilder = dao.deleteBuilder();
			// Removes every row whose memberId differs from the given one, leaving only that
			// member's summaries.
			deleteBuilder.where().ne("memberId", memberId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

}
