/*
 * OrmLite row for one note moving into or out of the change store. The class has setters only.
 */
package com.eltavel.admin.paizhi.ormlite.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One note booked into (type 1) or paid out of (type 2) the change store.
 */
@DatabaseTable(tableName = "note_float")
public class NoteFloat {
    /**
     * generatedId lets the database assign the id on insert, so callers leave it at 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String time;
    @DatabaseField
    private int givechange_type;
    /**
     * The code here gives no unit or range for channel or amount.
     */
    @DatabaseField
    private int channel;
    @DatabaseField
    private int amount;

    public void setTime(String time) {
        this.time = time;
    }

    public void setGivechange_type(int givechange_type) {
        this.givechange_type = givechange_type;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
