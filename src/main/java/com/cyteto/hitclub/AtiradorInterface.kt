/*
 * Declares the calls under the "auth/" base. register and login post an AtiradorModel and read one
 * back; the firebase call puts the token in the path, sends an Authorization header and reads no
 * body.
 */
package com.cyteto.hitclub

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AtiradorInterface {

    @POST("register")
    fun cadastrarSenha(@Body atiradorModel: AtiradorModel): Call<AtiradorModel>

    @POST("login")
    fun login(@Body auth: AtiradorModel): Call<AtiradorModel>

    @POST("firebase/{token}")
    fun setTokenFireBase(@Header("Authorization") authorizaton: String, @Path("token") token: String): Call<Void>

}
