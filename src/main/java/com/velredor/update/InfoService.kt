package com.velredor.update

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * This is for fill request url path in runtime.
 */
interface InfoService {

    @GET("")
    fun getInfo(@Url url: String): Call<UpdateInfo>
}
