/*
 * Stores JSON history payloads, each tagged with a member id, in the UpHistorysErr table so they
 * can be listed per member and deleted one by one by id. Each operation prints and swallows
 * SQLException; a failed query returns null.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.UpHistorysErr;

import java.sql.SQLException;
import java.util.List;

/**
 * 服务器数据入库出错时调用
 *
 */
public class UpHistoryErrDao {
	
	private Dao<UpHistorysErr, String> dao;
	
	public UpHistoryErrDao() {
		try {
			// Uses the application's shared database helper.
			dao = SleepaceApplication.getInstance().getDBHelper().getDao(UpHistorysErr.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void create(String historyJson, int memberId){
		UpHistorysErr bean = new UpHistorysErr();
		bean.setMemberId(memberId);
		bean.setHistoryJson(historyJson);
		try {
			dao.create(bean);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the row whose id column equals the argument; an unknown id deletes nothing.
	 */
	public void  delete(int id){
		try {
			DeleteBuilder<UpHistorysErr, String> builder = dao.deleteBuilder();
			builder.where().eq("id", id);
			builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns all rows for the member through queryForEq, or null if the query throws.
	 */
	public List<UpHistorysErr> queryDataByMemeberId(int memberId){
		List<UpHistorysErr> list = null;
		try {
			list = dao.queryForEq("memberId", memberId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
