/*
 * Sends JSON to the quiz server by blocking POST and returns the response text.
 */
package com.talnetor.ketpet.common

import Decoder.BASE64Encoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object HttpUtil {
    private val okHttp= OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build()

    fun getJson(json : String, url : String) : String? {
        val encoder = BASE64Encoder()
        // The body is the Base64 text of the JSON bytes, not raw JSON, although the media type
        // says JSON.
        val encode = encoder.encode(json.toByteArray())
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val request : Request = Request.Builder().url("http://quiz-server.example:8083/answerKet/android/$url")
            .post(RequestBody.create(mediaType, encode)).build()

        // Any exception yields null, while an error status still returns its body text.
        return try {
            okHttp.newCall(request).execute()
                .body()
                ?.string()
        } catch (e : Exception) {
            null
        }
    }

}
