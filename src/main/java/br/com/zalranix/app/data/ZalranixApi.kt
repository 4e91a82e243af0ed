/*
 * Retrofit suspend endpoints: connect and pair send the API key header, while status, access,
 * renewal and list selection send an Authorization value, and list selection also sends the device
 * fingerprint.
 */
package br.com.zalranix.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ZalranixApi {
    @POST("connect/")
    suspend fun connect(
        @Header("X-Zalranix-Key") apiKey: String,
        @Body body: ConnectRequest
    ): ConnectResponse

    @POST("pair/")
    suspend fun pair(
        @Header("X-Zalranix-Key") apiKey: String,
        @Body body: PairRequest
    ): PairResponse

    /**
     * Callers pass the complete Authorization header value, because no prefix is added here.
     */
    @GET("status/")
    suspend fun status(
        @Header("Authorization") bearer: String
    ): StatusResponse

    @GET("access/")
    suspend fun access(
        @Header("Authorization") bearer: String
    ): AccessResponse

    @GET("renewal/")
    suspend fun renewal(
        @Header("Authorization") bearer: String
    ): RenewalResponse

    @POST("list/select/")
    suspend fun selectList(
        @Header("Authorization") bearer: String,
        @Header("X-Device-Fingerprint") deviceFingerprint: String,
        @Body body: SelectListRequest
    ): SelectListResponse
}
