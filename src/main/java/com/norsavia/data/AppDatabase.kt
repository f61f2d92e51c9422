/*
 * A Room database over nine entity tables, opened once per process through a double-checked
 * singleton; getDatabase is the same call under another name.
 */
package com.norsavia.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Raising the version without a migration makes Room drop and recreate every table, because the
 * builder falls back to destructive migration, so stored rows are lost.
 */
@Database(
    entities = [
        ApiaryEntity::class, HiveEntity::class, QueenEntity::class, RecordEntity::class,
        InspectionEntity::class, TaskEntity::class, ReorgOperationEntity::class,
        QueenBatchEntity::class, QueenTemplateEntity::class
    ],
    version = 21
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun apiaryDao(): ApiaryDao
    abstract fun hiveDao(): HiveDao
    abstract fun queenDao(): QueenDao
    abstract fun recordDao(): RecordDao
    abstract fun inspectionDao(): InspectionDao
    abstract fun taskDao(): TaskDao
    abstract fun reorgDao(): ReorgDao
    abstract fun queenBatchDao(): QueenBatchDao
    abstract fun queenTemplateDao(): QueenTemplateDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile field is read first and checked again inside the lock, so threads racing on
         * the first call still build one instance; the application context keeps no activity
         * alive.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "apiary_database")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }

        fun getDatabase(context: Context): AppDatabase = getInstance(context)
    }
}
