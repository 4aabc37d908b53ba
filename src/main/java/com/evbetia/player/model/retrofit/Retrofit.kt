package com.evbetia.player.model.retrofit

import com.evbetia.player.app.conf.AppContext
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the one Api instance. Its calls take full URLs; the base is the devices server.
 */
object Retrofit {

    val apiInterface: Api by lazy {
        retrofit2.Retrofit.Builder()
            .baseUrl(AppContext.getInstance().getDeviceEndpointUrl("/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }

    @JvmName("api")
    fun getApiInterface(): Api = apiInterface
}
