/*
 * Holds the server API and the Retrofit instance whose converters read error bodies.
 */
package io.oblatec.internal.network

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class NetworkManager(val oblatecSDKApi: SdkApi, private val retrofit: Retrofit) {

    fun <T> converter(type: Class<T>): Converter<ResponseBody, T> =
        retrofit.responseBodyConverter(type, arrayOfNulls(0))

    companion object {
        /** The server address: the one setting that points the SDK at its ad server. */
        val serverAddress: String = System.getProperty("oblatec.serverAddress", "https://example.com/")
    }
}
