// Stand-in for the ActiveAndroid library's Select query (the library is not served as a jar):
// new Select().from(Type.class).where("column = ?", value).execute() reads the rows of the type's
// table as models. The SQL carries ? placeholders only; the values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }

    /**
     * The rows of one table, optionally narrowed by a where clause.
     */
    public static class From<T extends Model> {
        private final Class<T> mType;
        private String mWhere;
        private Object[] mArguments = new Object[0];

        From(Class<T> type) {
            mType = type;
        }

        public From<T> where(String clause, Object... args) {
            mWhere = clause;
            mArguments = args;
            return this;
        }

        public List<T> execute() {
            return query(false);
        }

        /**
         * The first matching row, or null when none matches.
         */
        public T executeSingle() {
            List<T> result = query(true);
            return result.isEmpty() ? null : result.get(0);
        }

        private List<T> query(boolean single) {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.of(mType).getTableName());
            if (mWhere != null) {
                sql.append(" WHERE ").append(mWhere);
            }
            if (single) {
                sql.append(" LIMIT 1");
            }
            String[] args = new String[mArguments.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(mArguments[i]);
            }
            List<T> result = new ArrayList<T>();
            Cursor cursor = ActiveAndroid.getDatabase(mType).rawQuery(sql.toString(), args);
            try {
                while (cursor.moveToNext()) {
                    T model = mType.getDeclaredConstructor().newInstance();
                    model.loadFromCursor(cursor);
                    result.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
            return result;
        }
    }
}
