/*
 * Holds the ORMLite Dao for OrderTransaction rows and forwards add (insert or update), update and
 * lookup by order number to it. The Dao is fetched once per instance from the shared
 * DatabaseHelper, and SQLExceptions are printed, never rethrown.
 */
package com.eltavel.admin.paizhi.ormlite.dao;

import android.content.Context;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dto.OrderTransaction;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 订单dao
 * 
 *
 */
public class OrderTransactionDao {
    private Context context;
    private DatabaseHelper helper;
    private Dao dao;

    public OrderTransactionDao(final Context context) {
        super();
        this.context = context;
        try {
            this.helper = DatabaseHelper.getHelper(context);
            // A failure here is only printed, which leaves dao null for every later call on this
            // instance.
            dao = helper.getDao(OrderTransaction.class);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加
     * 
     * @param dto
     */
    public void add(final OrderTransaction dto) {

        try {
            // createOrUpdate chooses insert or update by whether the dto's id already exists in
            // the table.
            dao.createOrUpdate(dto);
        } catch (final SQLException e) {
            e.printStackTrace();

        }
    }

    public void update(final OrderTransaction dto) {
        try {

            dao.update(dto);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

    }

    public void query(final String order_no) {
        if (!TextUtils.isEmpty(order_no)) {
            try {
                dao.queryForId(order_no);

            } catch (final SQLException e) {
                e.printStackTrace();
            }

        }
    }

}
