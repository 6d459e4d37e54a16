// Part of the stand-in for the ActiveAndroid library (not served as a jar): what the @Table and
// @Column annotations of a Model class say, read by reflection: the table name, the kept fields
// and the SQL that makes the table (with an "Id" INTEGER PRIMARY KEY AUTOINCREMENT column).
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sTables = new HashMap<Class<?>, TableInfo>();

    private final String mTableName;
    private final List<Field> mFields = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        // A class without @Table makes this throw a NullPointerException; ActiveAndroid's
        // TableInfo falls back to the class's simple name.
        mTableName = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTables.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return mTableName;
    }

    List<Field> getFields() {
        return mFields;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(mTableName).append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            sql.append(", ").append(getColumnName(field)).append(' ').append(getSqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    private static String getSqlType(Class<?> type) {
        if (type == int.class) {
            return "INTEGER";
        } else if (type == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }
}
