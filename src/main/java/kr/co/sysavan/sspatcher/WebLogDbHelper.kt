package kr.co.sysavan.sspatcher

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The weblog table that WebLog queues its events in until a batch is sent.
 */
internal class WebLogDbHelper(app: Application) : SQLiteOpenHelper(app, "ssweblog.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE weblog ( _status TEXT, _data TEXT );")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS weblog")
        onCreate(db)
    }
}
