/*
 * Builds one shared Retrofit ApiService whose OkHttp client adds a JSON Accept header to every
 * request and, when the session holds a token, a Bearer Authorization header. init must run before
 * the first request, because the interceptor reads the lateinit session each time a request is
 * made.
 */
package lt.fenritro.quick.api

import lt.fenritro.quick.SessionManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    private lateinit var session: SessionManager

    fun init(sessionManager: SessionManager) {
        session = sessionManager
    }

    private fun createService(): ApiService {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .addHeader("Accept", "application/json")
                .apply {
                    // The token is read per request, so a new or cleared token applies without
                    // rebuilding the client.
                    session.getToken()?.let { addHeader("Authorization", "Bearer $it") }
                }
                .build()
            chain.proceed(request)
        }

        val logging = HttpLoggingInterceptor().apply {
            // NONE keeps the logger in the chain but writes nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val okHttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            // The system property points the app at another server, such as the stand-in in stubs/.
            .baseUrl(System.getProperty("quick.api.url", "https://backend.example/api/"))
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Created on first access and reused for every later call.
     */
    val service: ApiService by lazy { createService() }
}
