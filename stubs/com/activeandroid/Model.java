// Stand-in for the ActiveAndroid library's Model (the library is not served as a jar): a row of
// the SQLite table its subclass names with @Table. save() inserts the row or updates it by its
// "Id", delete() removes it; the @Column fields (int or String) are the values.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

public abstract class Model {

    private Long mId;

    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : table.getFields()) {
                putValue(values, TableInfo.getColumnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase(getClass()).insertOrThrow(table.getTableName(), null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table.getTableName(), values,
                    TableInfo.ID + " = ?", new String[]{String.valueOf(mId)});
        }
    }

    public final void delete() {
        TableInfo table = TableInfo.of(getClass());
        ActiveAndroid.getDatabase(getClass()).delete(table.getTableName(),
                TableInfo.ID + " = ?", new String[]{String.valueOf(mId)});
        mId = null;
    }

    /**
     * Fills this model from the current row of a cursor over its table.
     */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
        try {
            for (Field field : TableInfo.of(getClass()).getFields()) {
                int index = cursor.getColumnIndexOrThrow(TableInfo.getColumnName(field));
                if (!cursor.isNull(index)) {
                    field.set(this, readValue(cursor, index, field.getType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only int and String fields are handled, and any other value is cast to String;
     * ActiveAndroid's Model also stores other field types, such as long, boolean and references to
     * other models.
     */
    private static void putValue(ContentValues values, String column, Object value) {
        if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, (String) value);
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        return type == int.class ? cursor.getInt(index) : cursor.getString(index);
    }
}
