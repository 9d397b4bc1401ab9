/*
 * Maps one row of the ORMLite "orders" table; each field becomes a column named after it and is
 * filled through plain setters.
 */
package com.eltavel.admin.paizhi.ormlite.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An order the machine has seen, keyed by its order number.
 */
@DatabaseTable(tableName = "orders")
public class Order {
    /**
     * id = true makes the order number the table's primary key, so each order number identifies at
     * most one row.
     */
    @DatabaseField(id = true)
    private String order_no;
    @DatabaseField
    private int status;
    @DatabaseField
    private String col;
    @DatabaseField
    private String dev_no;

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public void setDev_no(String dev_no) {
        this.dev_no = dev_no;
    }
}
