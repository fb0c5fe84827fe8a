/*
 * Stores sleep remarks in the database through an ORMLite DAO taken from the application's helper.
 * insert looks up a remark with the same start time and either creates a row or updates the found
 * one by reusing its id. queryByStartTime never returns null: it hands back a fresh bean holding
 * only the start time when nothing matches or the query throws. queryByState returns every row
 * with a given state, or null if the query fails.
 */
package com.renledex.xiangshui.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.RemarkBean;

import java.sql.SQLException;
import java.util.List;

public class RemarkBeanDao {
    private Dao<RemarkBean, String> dao = null;

    public RemarkBeanDao() {
        try {
            this.dao = SleepaceApplication.getInstance().getDBHelper().getDao(RemarkBean.class);
        } catch (SQLException e) {
            dao = null;
        }
    }

    public void insert(RemarkBean remarkBean, int memberId) {
        remarkBean.setMemberId(memberId);
        try {
            // The lookup filters on the current user's member id, not the memberId argument. A
            // null remark on the result is taken to mean no stored row, so the bean is created.
            // Otherwise the stored row's id is copied onto the bean so that update overwrites that
            // row.
            RemarkBean temp = queryByStartTime(remarkBean.getStartTime());
            if (temp.getRemark() == null) {
                this.dao.create(remarkBean);
            } else {
                remarkBean.setId(temp.getId());
                dao.update(remarkBean);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<RemarkBean> queryByState(byte state) {
        List<RemarkBean> list = null;
        try {
            QueryBuilder<RemarkBean, String> queryBuilder = dao.queryBuilder();
            Where<RemarkBean, String> where = queryBuilder.where();
            where.eq("state", state);
            // Returns the list from the query, which may be empty. The method returns null only
            // when a SQLException was caught.
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public RemarkBean queryByStartTime(int startTime) {
        try {
            QueryBuilder queryBuilder = this.dao.queryBuilder();
            // Matches both startTime and the member id of the current user. If several rows match,
            // only the first is used.
            queryBuilder.where().eq("startTime", Integer.valueOf(startTime)).and().eq("memberId", Integer.valueOf(SleepaceApplication.getInstance().getCurrentUserMemberID()));
            List<RemarkBean> query = queryBuilder.query();
            if (query != null && query.size() > 0) {
                return query.get(0);
            }
            RemarkBean t = new RemarkBean();
            t.setStartTime(startTime);
            return t;
        } catch (SQLException e) {
            RemarkBean t = new RemarkBean();
            t.setStartTime(startTime);
            return t;
        }
    }
}
