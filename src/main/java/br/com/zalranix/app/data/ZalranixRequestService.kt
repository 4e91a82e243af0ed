/*
 * Sends and lists user requests over HTTP. Each call turns the stored session token into a Bearer
 * header and goes through a Retrofit client that is built lazily. It returns the parsed payload
 * only when the HTTP status succeeds and the JSON success flag is true. Any other outcome throws
 * an IllegalStateException with the best message found in the responses.
 */
package br.com.zalranix.app.data

import android.content.Context
import br.com.zalranix.app.BuildConfig
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ZalranixRequestService(context: Context, private val baseUrl: String = BuildConfig.API_BASE_URL) {
    private val sessions = SessionStore(context.applicationContext)
    private val gson = Gson()

    /**
     * Built on first use, so creating the service does no network setup; BASIC logging records
     * only request and response lines.
     */
    private val api: ZalranixRequestsApi by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ZalranixRequestsApi::class.java)
    }

    /**
     * Fails with an IllegalStateException before any request is sent if the token is null or
     * blank.
     */
    private suspend fun bearer(): String {
        val token = sessions.readToken().takeUnless { it.isNullOrBlank() }
            ?: error("Sessão não encontrada.")
        return "Bearer $token"
    }

    suspend fun submit(
        type: String,
        title: String,
        details: String
    ): ZalranixRequestResponse {
        // For example, " series " becomes "SERIES"; a value outside the set makes require throw an
        // IllegalArgumentException.
        val cleanType = type.trim().uppercase()
        require(cleanType in setOf("MOVIE", "SERIES", "LIVE", "PROBLEM")) { "Tipo de solicitação inválido." }
        val cleanTitle = title.trim()
        require(cleanTitle.isNotBlank()) { "Informe o nome ou assunto da solicitação." }

        // Details that are blank after trimming go out as null, not as an empty string.
        val response = api.submit(
            bearer = bearer(),
            body = ZalranixRequestBody(
                type = cleanType,
                title = cleanTitle,
                details = details.trim().takeIf { it.isNotBlank() }
            )
        )
        val body = response.body()
        // A 2xx reply whose body is missing or has success false still counts as a failure.
        if (response.isSuccessful && body?.success == true) {
            return body
        }
        // A failure to read or parse the error body is swallowed, so the message fallbacks below
        // still apply.
        val errorBody = runCatching {
            response.errorBody()
                ?.string()
                ?.takeIf { it.isNotBlank() }
                ?.let { gson.fromJson(it, ZalranixRequestResponse::class.java) }
        }.getOrNull()
        // Error-body message comes first, then the success-body message, then either error field,
        // then fixed text.
        throw IllegalStateException(
            errorBody?.message ?: body?.message ?: errorBody?.error ?: body?.error
            ?: "Não foi possível enviar a solicitação."
        )
    }

    suspend fun list(): List<ZalranixRequestItemDto> {
        val response = api.list(bearer())
        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            return body.requests
        }
        // Mirrors submit, but parses the error body as a list response.
        val errorBody = runCatching {
            response.errorBody()
                ?.string()
                ?.takeIf { it.isNotBlank() }
                ?.let { gson.fromJson(it, ZalranixRequestListResponse::class.java) }
        }.getOrNull()
        throw IllegalStateException(
            errorBody?.message ?: body?.message ?: errorBody?.error ?: body?.error
            ?: "Não foi possível carregar seus chamados."
        )
    }
}
