/*
 * Declares the app's HTTP API as a Retrofit interface: each suspend method maps to one path
 * relative to the base URL, with ids in the path and payloads sent as JSON bodies, multipart parts
 * or headers. Every method returns Retrofit's Response, so a non-2xx status does not throw;
 * callers check isSuccessful and treat body() as nullable, while network failures still throw.
 * JSON reads of apiary data and of record status wrap their payload in ApiResponse, while auth,
 * confirmation, upload, payment, version and health calls return bare DTOs. Some routes are shared
 * by several methods that differ only by verb or body type, as with the two updateQueen overloads.
 */
package com.norsavia.network

import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.TaskEntity
import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit-интерфейс для взаимодействия с серверным API.
 * Покрывает основные эндпоинты: авторизация, пасеки, ульи, матки, осмотры, записи,
 * текстовые записи, подписки, партнёрская программа, телеметрия и задачи.
 */
interface ApiaryApiService {

    // --------------------------------------------------------
    // Авторизация и сессии
    // --------------------------------------------------------

    /**
     * Попытка входа пользователя.
     */
    @POST("auth/login")
    suspend fun login(@Body request: AuthRequest): Response<AuthDto>

    /**
     * Регистрация нового пользователя.
     */
    @POST("auth/register")
    suspend fun register(@Body request: AuthRequest): Response<AuthDto>

    /**
     * Обновить токен сессии.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Header("Authorization") bearerToken: String): Response<AuthDto>

    /**
     * Запросить сброс пароля.
     */
    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<SimpleResponse>

    /**
     * Установить новый пароль.
     */
    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<SimpleResponse>

    // --------------------------------------------------------
    // Пасеки
    // --------------------------------------------------------

    /**
     * Выгрузка всех пасек аккаунта.
     */
    @GET("apiaries")
    suspend fun getApiaries(): Response<ApiResponse<List<ApiaryDto>>>

    /**
     * Удаление пасеки на сервере.
     */
    @DELETE("apiaries/{id}")
    suspend fun deleteApiary(@Path("id") apiaryId: String): Response<ConfirmationDto>

    // --------------------------------------------------------
    // Семьи / Ульи для конкретной пасеки
    // --------------------------------------------------------

    /**
     * Выгрузка списка семей (ульев) для указанной пасеки.
     */
    @GET("apiaries/{apiaryId}/hives")
    suspend fun getHives(@Path("apiaryId") apiaryId: String): Response<ApiResponse<List<HiveDto>>>

    // --------------------------------------------------------
    // Матки (Queens) для конкретной пасеки
    // --------------------------------------------------------

    /**
     * Получить список всех маток, принадлежащих конкретной пасеке.
     */
    @GET("apiaries/{apiaryId}/queens")
    suspend fun getQueens(@Path("apiaryId") apiaryId: String): Response<ApiResponse<List<QueenDto>>>

    /**
     * Сохранить новые данные по матке — полный DTO.
     */
    @PUT("apiaries/{apiaryId}/queens/{queenId}")
    suspend fun updateQueen(
        @Path("apiaryId") apiaryId: String,
        @Path("queenId") queenId: String,
        @Body queen: QueenDto
    ): Response<ConfirmationDto>

    /**
     * Частичное обновление полей одной матки.
     */
    @PUT("apiaries/{apiaryId}/queens/{queenId}")
    suspend fun updateQueen(
        @Path("apiaryId") apiaryId: String,
        @Path("queenId") queenId: String,
        @Body updates: Map<String, @JvmSuppressWildcards Any?>
    ): Response<ConfirmationDto>

    // --------------------------------------------------------
    // Семьи / Осмотры для конкретной пасеки
    // --------------------------------------------------------

    /**
     * Получить историю осмотров (inspections) для конкретной пасеки.
     */
    @GET("apiaries/{apiaryId}/inspections")
    suspend fun getInspections(@Path("apiaryId") apiaryId: String): Response<ApiResponse<List<InspectionDto>>>

    /**
     * Точечное обновление осмотра.
     */
    @PATCH("apiaries/{apiaryId}/inspections/{id}")
    suspend fun patchInspection(
        @Path("apiaryId") apiaryId: String,
        @Path("id") inspectionId: String,
        @Body request: InspectionPatchRequest
    ): Response<ConfirmationDto>

    /**
     * Creates an apiary with a POST to the same collection path that getApiaries reads.
     * updateApiary and deleteApiary return only a ConfirmationDto, but this call returns the
     * created apiary inside ApiResponse.data, so the caller can keep the server's copy rather than
     * its own request.
     */
    @POST("apiaries")
    suspend fun createApiary(@Body request: ApiaryCreateRequest): Response<ApiResponse<ApiaryDto>>

    /**
     * Partial update through PATCH on apiaries/{id}, the same route that deleteApiary targets with
     * DELETE. The path placeholder is named id while the Kotlin parameter is apiaryId, so passing
     * "a1" yields apiaries/a1.
     */
    @PATCH("apiaries/{id}")
    suspend fun updateApiary(
        @Path("id") apiaryId: String,
        @Body request: ApiaryPatchRequest
    ): Response<ConfirmationDto>

    /**
     * Deletes one inspection on the route that patchInspection uses with PATCH. Both the apiary id
     * and the inspection id go into the path, so an inspection id alone cannot address it.
     */
    @DELETE("apiaries/{apiaryId}/inspections/{id}")
    suspend fun deleteInspection(
        @Path("apiaryId") apiaryId: String,
        @Path("id") inspectionId: String
    ): Response<ConfirmationDto>

    /**
     * Third method on the queen route. The two updateQueen overloads send PUT with either a full
     * QueenDto or a free-form map, while this one sends PATCH with a typed QueenPatchRequest. All
     * three return only a ConfirmationDto, so a caller that needs the server's state of the queen
     * has to fetch it again with getQueens.
     */
    @PATCH("apiaries/{apiaryId}/queens/{queenId}")
    suspend fun patchQueen(
        @Path("apiaryId") apiaryId: String,
        @Path("queenId") queenId: String,
        @Body request: QueenPatchRequest
    ): Response<ConfirmationDto>

    // --------------------------------------------------------
    // Планы и автоматические вопросы
    // --------------------------------------------------------

    /**
     * Получить план сезона на конкретной пасеке.
     */
    @GET("apiaries/{apiaryId}/planner")
    suspend fun getPlanner(@Path("apiaryId") apiaryId: String): Response<ApiResponse<JsonElement>>

    /**
     * Получить последний вопрос для пасеки.
     */
    @GET("apiaries/{apiaryId}/latest-question")
    suspend fun getLatestQuestion(@Path("apiaryId") apiaryId: String): Response<ApiResponse<QuestionDto>>

    /**
     * Отметить вопрос как прочитанный.
     */
    @POST("apiaries/{apiaryId}/questions/{questionId}/read")
    suspend fun markQuestionAsRead(
        @Path("apiaryId") apiaryId: String,
        @Path("questionId") questionId: String
    ): Response<ConfirmationDto>

    // --------------------------------------------------------
    // Экспорт в Excel
    // --------------------------------------------------------

    /**
     * Скачать выгрузку пасеки в Excel.
     */
    @Streaming
    @GET("apiaries/{apiaryId}/export")
    suspend fun downloadApiaryExcel(@Path("apiaryId") apiaryId: String): Response<ResponseBody>

    @Streaming
    @GET("apiaries/{apiaryId}/hives/{hiveNumber}/export")
    suspend fun downloadHiveExcel(
        @Path("apiaryId") apiaryId: String,
        @Path("hiveNumber") hiveNumber: Int
    ): Response<ResponseBody>

    /**
     * Multipart upload of an audio record. The audio part has no name in its annotation, so the
     * MultipartBody.Part passed in must already carry its own form-data name, as Retrofit
     * requires. mode, apiary_id, local_timestamp and context are named text parts. The local
     * timestamp is sent twice, once as a part and once as the X-Local-Timestamp header. Retrofit
     * leaves out the context part and the X-Client-Record-Id header when they are null.
     */
    @Multipart
    @POST("records")
    suspend fun uploadRecord(
        @Part audio: MultipartBody.Part,
        @Part("mode") mode: RequestBody,
        @Part("apiary_id") apiaryId: RequestBody,
        @Part("local_timestamp") localTimestamp: RequestBody,
        @Part("context") context: RequestBody? = null,
        @Header("X-Local-Timestamp") timestampHeader: String,
        @Header("X-Client-Record-Id") clientRecordId: String? = null
    ): Response<UploadResponse>

    /**
     * Reads one record by its id under the records/ prefix, which uploadRecord and
     * retryRecordProcessing also post to. Those calls return a bare UploadResponse or
     * SimpleResponse, but this status comes wrapped, so callers read it from ApiResponse.data.
     */
    @GET("records/{id}")
    suspend fun getRecordStatus(@Path("id") recordId: String): Response<ApiResponse<RecordStatusDto>>

    // --------------------------------------------------------
    // Текстовые записи
    // --------------------------------------------------------

    @POST("records/text")
    suspend fun uploadTextRecord(
        @Body request: TextRecordRequest
    ): Response<UploadResponse>

    @POST("records/{id}/retry")
    suspend fun retryRecordProcessing(@Path("id") recordId: String): Response<SimpleResponse>

    // --------------------------------------------------------
    // Подписки
    // --------------------------------------------------------

    /**
     * Получить текущий уровень подписки пользователя.
     */
    @GET("payments/subscription-status")
    suspend fun getSubscriptionStatus(): Response<SubscriptionStatusResponse>

    /**
     * Starts a payment. Both the request and the reply are dedicated DTOs with no ApiResponse
     * wrapper, so callers read fields straight from body() after checking isSuccessful.
     */
    @POST("payments/create")
    suspend fun createPayment(
        @Body request: PaymentCreateRequest
    ): Response<PaymentCreateResponse>

    /**
     * Validates a promo code with a POST that is separate from createPayment. Like createPayment
     * and getSubscriptionStatus, its PromoValidateResponse comes back bare, so the result is read
     * from the HTTP status together with the body() fields.
     */
    @POST("payments/validate-promo")
    suspend fun validatePromo(
        @Body request: PromoValidateRequest
    ): Response<PromoValidateResponse>

    // --------------------------------------------------------
    // Partner Program
    // --------------------------------------------------------

    @GET("payments/partner-info")
    suspend fun getPartnerInfo(): Response<PartnerInfoResponse>

    @POST("payments/partner/request-withdrawal")
    suspend fun requestWithdrawal(
        @Body request: Map<String, @JvmSuppressWildcards Any>
    ): Response<SimpleResponse>

    // --------------------------------------------------------
    // Телеметрия и аналитика
    // --------------------------------------------------------

    /**
     * Отправить отчёт об ошибке.
     */
    @POST("telemetry/crash-report")
    suspend fun sendCrashReport(
        @Body request: CrashReportRequest
    ): Response<SimpleResponse>

    /**
     * Отправить отзыв.
     */
    @POST("feedback/submit")
    suspend fun sendFeedback(
        @Body request: FeedbackSubmitRequest
    ): Response<SimpleResponse>

    // --------------------------------------------------------
    // Версионирование и Health
    // --------------------------------------------------------

    /**
     * Проверка доступности сервера.
     */
    @GET("health")
    suspend fun checkHealth(): Response<HealthCheckResponse>

    /**
     * Запрос для проверки наличия обновлений приложения.
     */
    @GET("version/check")
    suspend fun checkVersion(@Query("versionCode") versionCode: Int = 200): Response<VersionCheckResponse>

    // --------------------------------------------------------
    // Задачи планировщика
    // --------------------------------------------------------

    /**
     * Получить список задач планировщика.
     */
    @GET("apiaries/{apiaryId}/tasks")
    suspend fun getTasks(@Path("apiaryId") apiaryId: String): Response<ApiResponse<List<TaskEntity>>>

    // --------------------------------------------------------
    // Партии маток
    // --------------------------------------------------------

    /**
     * Получаем список партий маток для конкретной пасеки.
     */
    @GET("apiaries/{apiaryId}/batches")
    suspend fun getQueenBatches(
        @Path("apiaryId") apiaryId: String
    ): Response<ApiResponse<List<QueenBatchDto>>>

    /**
     * Создаем новую партию.
     */
    @POST("apiaries/{apiaryId}/batches")
    suspend fun createQueenBatch(
        @Path("apiaryId") apiaryId: String,
        @Body batch: QueenBatchEntity
    ): Response<ApiResponse<Unit>>

    /**
     * Обновляем существующую партию.
     */
    @PUT("apiaries/{apiaryId}/batches/{batchId}")
    suspend fun updateQueenBatch(
        @Path("apiaryId") apiaryId: String,
        @Path("batchId") batchId: String,
        @Body batch: QueenBatchEntity
    ): Response<ApiResponse<Unit>>

    /**
     * Удаляем партию.
     */
    @DELETE("apiaries/{apiaryId}/batches/{batchId}")
    suspend fun deleteQueenBatch(
        @Path("apiaryId") apiaryId: String,
        @Path("batchId") batchId: String
    ): Response<ApiResponse<Unit>>

    // --------------------------------------------------------
    // Master Chat
    // --------------------------------------------------------

    /**
     * Выполнение списка команд Master Chat на сервере.
     */
    @POST("master/execute")
    suspend fun executeMasterCommands(
        @Body request: MasterExecuteRequest
    ): Response<ConfirmationDto>
}
