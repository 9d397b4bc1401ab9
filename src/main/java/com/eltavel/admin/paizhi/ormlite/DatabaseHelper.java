/*
 * Opens the SQLite file through OrmLite and manages the four entity tables. getHelper hands out
 * one lazily built instance made from the application context, so no activity is held. onCreate
 * creates each table only if it is absent and logs any SQLException. onUpgrade drops all four
 * tables, ignoring any that are missing, then recreates them, so no rows survive a version change.
 */
package com.eltavel.admin.paizhi.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.eltavel.admin.paizhi.ormlite.dto.NoteFloat;
import com.eltavel.admin.paizhi.ormlite.dto.Order;
import com.eltavel.admin.paizhi.ormlite.dto.OrderTransaction;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one helper per process, shared by every DAO.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "paizhi.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which empties every table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created and dropped in this order. A new entity gets a table only if it is added
     * here.
     */
    private static final Class<?>[] TABLES = {MotorInfo.class, NoteFloat.class, Order.class, OrderTransaction.class};

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at the same time on first use do not build two
     * helpers.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            LogUtil.e("create tables failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            LogUtil.e("drop tables failed", e);
        }
        onCreate(database, connectionSource);
    }
}
