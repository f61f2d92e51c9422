package com.norsavia.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** The Java facade names that AppDatabase_Impl calls, reachable from Kotlin. */
internal object SQLite {
    fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

internal object DBUtil {
    fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection)
}
