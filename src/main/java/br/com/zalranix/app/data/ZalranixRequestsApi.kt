/*
 * Retrofit endpoints for the requests collection: GET lists and POST submits, both taking the full
 * Authorization header value.
 */
package br.com.zalranix.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ZalranixRequestsApi {
    @GET("requests/")
    suspend fun list(
        @Header("Authorization") bearer: String
    ): Response<ZalranixRequestListResponse>

    /**
     * The converter set on the Retrofit instance serializes the body.
     */
    @POST("requests/")
    suspend fun submit(
        @Header("Authorization") bearer: String,
        @Body body: ZalranixRequestBody
    ): Response<ZalranixRequestResponse>
}
