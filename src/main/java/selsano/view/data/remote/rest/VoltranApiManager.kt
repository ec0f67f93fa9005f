/*
 * Defines the one user-info endpoint of a second backend. It builds that service on the shared
 * client of SelsaNoRestApiManager with its own baseUrl, which must be set before use.
 */
package selsano.view.data.remote.rest

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import selsano.view.data.model.response.BaseResponse
import selsano.view.data.model.response.MessageResponse
import selsano.view.data.model.response.common.DataResponse

interface VoltranApiService {
    /**
     * Version 2 and app x give v2/x/user-info. The Authorization value goes out exactly as passed,
     * so callers add any scheme prefix themselves.
     */
    @GET("v{version}/{app}/user-info")
    fun getUserInfo(
        @Path("version") version: String,
        @Path("app") app: String,
        @Header("Authorization") authorization: String
    ): Call<DataResponse<BaseResponse<MessageResponse>>>
}

/**
 * baseUrl (ending in "/") is read each time a service is built.
 */
object VoltranApiManager {
    
    lateinit var baseUrl: String
    
    fun getVoltranApiService(): VoltranApiService = Retrofit.Builder().baseUrl(baseUrl).client(SelsaNoRestApiManager.client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(VoltranApiService::class.java)
}
