/*
 * Maps the order_transaction table, whose only column is a string primary key that the database
 * does not generate.
 */
package com.eltavel.admin.paizhi.ormlite.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "order_transaction")
public class OrderTransaction {
    @DatabaseField(id = true)
    private String id;
}
