/*
 * A Hilt singleton graph: the database is built once, and each DAO provider asks it for its DAO.
 * OfflineRepository then combines those DAOs with the backend API. The backend service comes from
 * NetworkClient rather than being built here, while the weather service gets its own Retrofit.
 */
package com.norsavia.di

import android.content.Context
import com.norsavia.data.ApiaryDao
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveDao
import com.norsavia.data.InspectionDao
import com.norsavia.data.QueenBatchDao
import com.norsavia.data.QueenDao
import com.norsavia.data.RecordDao
import com.norsavia.data.ReorgDao
import com.norsavia.data.TaskDao
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.MeteoApiService
import com.norsavia.network.NetworkClient
import com.norsavia.repository.OfflineRepository
import com.norsavia.ui.AudioRecorder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * What the view models are built from: the one database and its DAOs, the backend and weather
 * services, the repository over them, and the recorder.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Delegates to AppDatabase's own singleton, so injected code and direct getInstance callers
     * share one database.
     */
    @Provides @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase = AppDatabase.getInstance(context)

    /**
     * These providers are unscoped: each injection calls the database's DAO getter again.
     */
    @Provides fun apiaryDao(db: AppDatabase): ApiaryDao = db.apiaryDao()
    @Provides fun hiveDao(db: AppDatabase): HiveDao = db.hiveDao()
    @Provides fun queenDao(db: AppDatabase): QueenDao = db.queenDao()
    @Provides fun recordDao(db: AppDatabase): RecordDao = db.recordDao()
    @Provides fun inspectionDao(db: AppDatabase): InspectionDao = db.inspectionDao()
    @Provides fun taskDao(db: AppDatabase): TaskDao = db.taskDao()
    @Provides fun reorgDao(db: AppDatabase): ReorgDao = db.reorgDao()
    @Provides fun queenBatchDao(db: AppDatabase): QueenBatchDao = db.queenBatchDao()

    /**
     * Hands over the service that NetworkClient holds instead of building another Retrofit
     * instance.
     */
    @Provides @Singleton
    fun api(): ApiaryApiService = NetworkClient.api

    /**
     * Weather uses its own Retrofit instance because it talks to a different base URL than
     * NetworkClient.
     */
    @Provides @Singleton
    fun meteoApi(): MeteoApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("norsavia.weather.url", "https://api.open-meteo.com/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MeteoApiService::class.java)

    /**
     * Maps the graph's names onto the repository's parameters: reorgDao goes in as
     * reorganizationDao and the API goes in as apiService. No QueenTemplateDao is passed.
     */
    @Provides @Singleton
    fun offlineRepository(
        apiaryDao: ApiaryDao, hiveDao: HiveDao, recordDao: RecordDao, inspectionDao: InspectionDao,
        queenDao: QueenDao, taskDao: TaskDao, reorgDao: ReorgDao, queenBatchDao: QueenBatchDao,
        api: ApiaryApiService
    ): OfflineRepository = OfflineRepository(
        apiaryDao = apiaryDao, hiveDao = hiveDao, recordDao = recordDao, inspectionDao = inspectionDao,
        queenDao = queenDao, taskDao = taskDao, reorganizationDao = reorgDao,
        queenBatchDao = queenBatchDao, apiService = api
    )

    /**
     * There is one recorder for the whole app, built on the application context so it outlives any
     * screen.
     */
    @Provides @Singleton
    fun audioRecorder(@ApplicationContext context: Context): AudioRecorder = AudioRecorder(context)
}
