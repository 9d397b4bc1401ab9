/*
 * Gives NoteFloat rows an ORMLite Dao from the shared DatabaseHelper, with insert-or-update,
 * update and lookup by id; each SQLException is caught and its stack trace printed, so none
 * reaches the caller.
 */
package com.eltavel.admin.paizhi.ormlite.dao;

import android.content.Context;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dto.NoteFloat;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class NoteFloatDao {
    private Context context;
    private DatabaseHelper helper;
    private Dao dao;
    public final static int TYPE_GIVECHANGE_NOTE_ADD = 1;
    public final static int TYPE_GIVECHANGE_NOTE_OUT= 2;
    public NoteFloatDao(final Context context) {
	super();
	this.context = context;
	try {
	    this.helper = DatabaseHelper.getHelper(context);
	    dao = helper.getDao(NoteFloat.class);

	} catch (final SQLException e) {
	    e.printStackTrace();
	}

    }

    /**
     * 添加
     * 
     * @param dto
     */
    public void add(final NoteFloat dto) {

	try {
	    // Inserts when the dto's id is absent from the table, otherwise updates that row.
	    dao.createOrUpdate(dto);
	} catch (final SQLException e) {
	    e.printStackTrace();

	}
    }

    public void update(final NoteFloat dto) {
	try {

	    dao.update(dto);

	} catch (final SQLException e) {
	    e.printStackTrace();
	}

    }

    public void query(final String id) {
	// A null or empty id skips the database call entirely.
	if (!TextUtils.isEmpty(id)) {
	    try {
		dao.queryForId(id);

	    } catch (final SQLException e) {
		e.printStackTrace();
	    }

	}
    }

}
