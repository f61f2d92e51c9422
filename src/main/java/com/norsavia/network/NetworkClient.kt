/*
 * Builds one Retrofit API service whose OkHttp client logs headers, adds the internal secret
 * header to every request, and adds a bearer token read from SessionManager. On a 401, it asks a
 * separate client to refresh the token, then retries the request with the new one. init must run
 * first: sessionManager starts null, and until then no token is sent or refreshed. The client and
 * api are created lazily on the first access of api.
 */
package com.norsavia.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    // Базовый URL API
    private val BASE_URL get() = System.getProperty("norsavia.api.url", "https://api.apiary-voice.example/api/")

    // Секрет для X-Internal-Secret: задаётся настройкой, а не строкой в коде
    private val INTERNAL_SECRET get() = System.getProperty("norsavia.internal.secret", "YOUR_INTERNAL_SECRET")

    // Ссылка на SessionManager для доступа к токену
    private var sessionManager: SessionManager? = null

    /**
     * Инициализировать с контекстом для доступа к SessionManager.
     */
    fun init(context: Context) {
        // While this has not run, AuthInterceptor adds no Authorization header and
        // TokenAuthenticator returns null for every 401.
        sessionManager = SessionManager.getInstance(context)
    }

    /**
     * Ничего не делает — AuthInterceptor читает токен из SessionManager.
     */
    fun setToken(token: String?) {
    }

    /**
     * Logs headers only, never bodies, and masks the two credential headers in the log output.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
        redactHeader("X-Internal-Secret")
    }

    /**
     * Interceptor, добавляющий заголовок X-Internal-Secret ко всем запросам
     * и заголовок Authorization, если есть токен
     */
    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val builder = original.newBuilder()
                .header("X-Internal-Secret", INTERNAL_SECRET)

            // Читаем токен из SessionManager
            val token = sessionManager?.getToken()
            // A null or blank token sends the request with only the secret header.
            if (!token.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $token")
            }
            return chain.proceed(builder.build())
        }
    }

    /**
     * Authenticator — перехватывает 401 и пытается обновить токен,
     * затем повторяет оригинальный запрос с новым токеном.
     */
    private class TokenAuthenticator : Authenticator {
        /**
         * Returning null makes OkHttp hand the 401 to the caller, while returning a request makes
         * OkHttp retry with that request.
         */
        override fun authenticate(route: Route?, response: Response): Request? {
            val path = response.request.url.encodedPath
            // A 401 from a refresh endpoint called through the main client is passed back
            // unchanged, not refreshed again.
            if (path.contains("/auth/refresh")) return null
            val sm = sessionManager ?: return null
            // The stored token is what authorizes the refresh, so without one there is nothing to
            // try.
            val currentToken = sm.getToken() ?: return null

            Log.w("NetworkClient", "401 received, attempting token refresh...")

            return try {
                // A fresh client is built on each 401, with no interceptors or authenticator and
                // 15-second timeouts, so a 401 from the refresh call cannot re-enter this method.
                val refreshClient = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                val refreshRequest = Request.Builder()
                    .url("${BASE_URL}auth/refresh")
                    .post("".toRequestBody(null))
                    .header("Authorization", "Bearer $currentToken")
                    .header("X-Internal-Secret", INTERNAL_SECRET)
                    .build()

                val refreshResponse = refreshClient.newCall(refreshRequest).execute()
                if (!refreshResponse.isSuccessful) {
                    Log.e("NetworkClient", "Token refresh failed: ${refreshResponse.code}")
                    refreshResponse.close()
                    return null
                }

                // A missing body or a missing token field in the parsed AuthDto ends the attempt
                // with null, so the caller sees the original 401.
                val body = refreshResponse.body?.string() ?: return null
                val authResult = Gson().fromJson(body, AuthDto::class.java)
                val newToken = authResult?.token ?: return null

                Log.i("NetworkClient", "Token refreshed successfully")
                // Later requests pick up the saved token through AuthInterceptor. This retry sets
                // both headers itself because OkHttp follow-ups do not pass through application
                // interceptors again.
                sm.saveToken(newToken)

                // Повторяем оригинальный запрос с новым токеном
                response.request.newBuilder()
                    .header("Authorization", "Bearer $newToken")
                    .header("X-Internal-Secret", INTERNAL_SECRET)
                    .build()
            } catch (e: Exception) {
                // Network failures and malformed JSON during the refresh also end in null rather
                // than propagating.
                Log.e("NetworkClient", "Token refresh exception: ${e.message}")
                null
            }
        }
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(AuthInterceptor())
            .authenticator(TokenAuthenticator())
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    val api: ApiaryApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiaryApiService::class.java)
    }
}
