/*
 * Opens the app's SQLite file sspatcher.db at schema version 2, holding one event table of three
 * text columns; any version upgrade drops that table and rebuilds it empty.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
    public EventDatabaseHelper(Context context) {
        super(context, "sspatcher.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String format = "CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );";
        String sql = String.format(format, "event");
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored events are discarded on every version change, because no rows are copied over
        // before the drop.
        db.execSQL("DROP TABLE IF EXISTS event");
        this.onCreate(db);
    }
}
