/*
 * Follows the same pattern for Order rows: the constructor fetches the Dao from the shared
 * DatabaseHelper, and add, update and query pass straight to it, printing any SQLException instead
 * of throwing it.
 */
package com.eltavel.admin.paizhi.ormlite.dao;

import android.content.Context;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dto.Order;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 订单dao
 * 
 *
 */
public class OrderDao {
    private Context context;
    private DatabaseHelper helper;
    private Dao dao;

    public OrderDao(final Context context) {
	super();
	this.context = context;
	try {
	    this.helper = DatabaseHelper.getHelper(context);
	    dao = helper.getDao(Order.class);

	} catch (final SQLException e) {
	    e.printStackTrace();
	}

    }

    /**
     * 添加
     * 
     * @param dto
     */
    public void add(final Order dto) {

	try {
	    dao.createOrUpdate(dto);
	} catch (final SQLException e) {
	    e.printStackTrace();

	}
    }

    public void update(final Order dto) {
	try {

	    // update changes an existing row matched by id; unlike add, it does not insert a missing
	    // one.
	    dao.update(dto);

	} catch (final SQLException e) {
	    e.printStackTrace();
	}

    }

    public void query(final String order_no) {
	// A null or empty order number returns without touching the database.
	if (!TextUtils.isEmpty(order_no)) {
	    try {
		dao.queryForId(order_no);

	    } catch (final SQLException e) {
		e.printStackTrace();
	    }

	}
    }

}
