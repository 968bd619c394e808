/*
 * Cursor over in-memory rows: AbstractCursor keeps the position, and each getter reads the value
 * at the current row and the given column, then converts it. Numbers convert through Number's
 * methods, other values by parsing their string form, and null reads as 0 for numbers and null for
 * strings and blobs.
 */
package com.zenmevia.android.lib.util;

import android.database.AbstractCursor;

import java.util.ArrayList;

/**
 * Read-only cursor over rows held in memory; each row lists its values (numbers, strings, byte
 * arrays or null) in the order of the column names.
 */
public class ArrayListCursor extends AbstractCursor {

    private String[] columnNames;

    /**
     * Rows are kept as given, not copied, so changing the list later changes what the cursor
     * returns.
     */
    private ArrayList<ArrayList<Object>> rows;

    public ArrayListCursor(String[] columnNames, ArrayList<ArrayList<Object>> rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    private Object getValue(int column) {
        // No bounds check of its own: a column past the row's size throws
        // IndexOutOfBoundsException from the list.
        return rows.get(getPosition()).get(column);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        Object value = getValue(column);
        return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
        // A narrowing cast; for example, 70000 read as a short becomes 4464.
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A string such as "42" parses to 42, a string that is not a whole number throws
        // NumberFormatException, and null gives 0.
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Same rules as getLong; for example, "2.5" gives 2.5 and null gives 0.
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    @Override
    public byte[] getBlob(int column) {
        // An unchecked cast: a value that is not a byte array throws ClassCastException, and null
        // returns null.
        return (byte[]) getValue(column);
    }

    @Override
    public boolean isNull(int column) {
        return getValue(column) == null;
    }
}
