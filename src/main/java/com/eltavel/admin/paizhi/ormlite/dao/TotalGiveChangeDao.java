/*
 * Declares an empty class with no fields or methods.
 */
package com.eltavel.admin.paizhi.ormlite.dao;

public class TotalGiveChangeDao {
}
