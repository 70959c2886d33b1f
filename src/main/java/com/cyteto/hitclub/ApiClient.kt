/*
 * Builds the Retrofit client for the authentication endpoints. Gson gets a Date serializer that
 * writes epoch milliseconds and a deserializer that parses text dates by their length. OkHttp logs
 * each call at BASIC level. Each read of clientAuth creates a new Gson, OkHttp client and
 * Retrofit, so no client is shared between calls.
 */
package com.cyteto.hitclub

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The system property hitclub.baseUrl, when set, points the app at another server, such as the
     * stand-in in stubs/server.
     */
    private var BASE_URL: String = System.getProperty("hitclub.baseUrl", "https://service.example/app")
    /**
     * Computed once, when the object is first set up, so it always ends in "/api/"; clientAuth
     * then adds "auth/" to it, giving endpoint paths such as ".../api/auth/login".
     */
    private var BASE_URL_API: String = BASE_URL + "/api/"

    /**
     * Turns a Date into a JSON number of milliseconds since the epoch; a null Date becomes null.
     */
    var ser: JsonSerializer<Date> = object : JsonSerializer<Date> {
        override fun serialize(
            src: Date?, typeOfSrc: Type, context: JsonSerializationContext
        ): JsonElement? {
            return if (src == null) null else JsonPrimitive(
                src.time
            )
        }
    }

    /**
     * A value of ten characters, such as "yyyy-MM-dd", is read as a date only, and one of sixteen
     * characters is read with hours and minutes; any other length is parsed with seconds.
     */
    var deser: JsonDeserializer<Date> = object : JsonDeserializer<Date> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement?, typeOfT: Type?,
            context: JsonDeserializationContext?
        ): Date? {
            // The date format is chosen by the length of the value
            if (json == null) {
                return null
            } else if (json.getAsString().length == 10) {
                return DateUtil.stringToDate(json.getAsString(), "yyyy-MM-dd")
            } else if (json.getAsString().length == 16) {
                return DateUtil.stringToDate(json.getAsString(), "yyyy-MM-dd HH:mm")
            } else {
                return DateUtil.stringToDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss")
            }
        }
    }


    /**
     * Builds a new client on every access. setLenient lets Gson accept slightly malformed JSON,
     * and BASIC logging prints only the request and response lines.
     */
    val clientAuth: AtiradorInterface
        get() {
            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, ser)
                .registerTypeAdapter(Date::class.java, deser)
                .setLenient()
                .create()

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder().addInterceptor(logging).build()

            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL_API + "auth/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            return retrofit.create(AtiradorInterface::class.java)
        }
}
