// Stand-in for the ActiveAndroid library's entry point (the library is not served as a jar): a
// small store over the platform's SQLite. initialize opens the database "vtalkie.db" on the
// application context; the table of a Model class is made, from its annotations, the first time
// the class is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    /**
     * A fixed name and version; ActiveAndroid reads both from the manifest meta-data AA_DB_NAME
     * and AA_DB_VERSION.
     */
    private static final String DATABASE_NAME = "vtalkie.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTablesMade = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        dispose();
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are made on first use of their Model class.
            }

            // Empty here; ActiveAndroid runs the SQL scripts in assets/migrations on an upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
        sTablesMade.clear();
    }

    /**
     * The database, with the table of type made if it is not there yet.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sTablesMade.add(type)) {
            db.execSQL(TableInfo.of(type).getCreateSql());
        }
        return db;
    }
}
