/*
 * Singleton, built on first access, that exposes one Retrofit ZalranixApi over a shared OkHttp
 * client logging full request and response bodies, with Gson parsing the JSON.
 */
package br.com.zalranix.app.data

import br.com.zalranix.app.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
    private val client = OkHttpClient.Builder().addInterceptor(logging).build()
    /**
     * The base URL ends with a slash, which Retrofit requires so that endpoint paths resolve
     * beneath it.
     */
    val api: ZalranixApi = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ZalranixApi::class.java)
}
