/*
 * Wraps an ORMLite Dao for MotorInfo rows, fetched from the shared DatabaseHelper in the
 * constructor. It offers insert-or-update, update, lookup by id, a count of rows whose status is
 * "02", and a full-table read. Each method catches SQLException and logs it, so it never reaches
 * callers. The read methods fall back to 0, an empty list or null instead.
 */
package com.eltavel.admin.paizhi.ormlite.dao;

import android.content.Context;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MotorInfoDao  {
    private Context context;
    private DatabaseHelper helper;
    /**
     * Raw Dao bound to MotorInfo; if getDao throws, this stays null because the constructor only
     * prints the trace.
     */
    private Dao dao;

    public MotorInfoDao(final Context context) {
        super();
        this.context = context;
        try {
            this.helper = DatabaseHelper.getHelper(context);
            dao = helper.getDao(MotorInfo.class);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加
     *
     * @param dto
     */
    public void add(final MotorInfo dto) {

        try {
            LogUtil.d("dto=" + dto.getCommand());
            // createOrUpdate inserts when no row has the dto's id and updates the existing row
            // otherwise.
            dao.createOrUpdate(dto);
        } catch (final SQLException e) {
            LogUtil.e("insert error");

        }
    }

    public void update(final MotorInfo dto) {
        try {

            dao.update(dto);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

    }

    public void query(final String id) {
        if (!TextUtils.isEmpty(id)) {
            try {
                dao.queryForId(id);

            } catch (final SQLException e) {
                e.printStackTrace();
            }

        }
    }

    public long queryAbnormalCount() {
        long abnormalCount = 0;
        try {
            // The count runs in the database without loading rows; on SQLException the initial 0
            // is returned, so an error looks the same as no matching rows.
            abnormalCount = dao.queryBuilder().where().eq("status", "02").countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        LogUtil.d("abnormalCount=" + abnormalCount);
        return abnormalCount;
    }

    public List<MotorInfo> query() {
        List<MotorInfo>dtos = new ArrayList<>();
        try {
            // Rows are copied into a fresh list, so a failed query yields an empty list rather
            // than null.
            dtos.addAll(dao.queryForAll());
        } catch (SQLException e) {
            LogUtil.e("query error");
        }
        return dtos;
    }

    public MotorInfo queryInfo(final String motroCmd) {
        MotorInfo motorInfo = null;
        try {
            // The command string serves as the primary key; the result is null both when no row
            // matches and when the query fails.
            motorInfo = (MotorInfo) dao.queryForId(motroCmd);
        } catch (final SQLException e) {
            LogUtil.e("query motorInfo error");
        }
        return motorInfo;
    }

}
