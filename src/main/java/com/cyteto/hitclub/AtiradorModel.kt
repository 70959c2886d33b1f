/*
 * Holds the user record that is sent to and returned from the auth calls. Every field is optional
 * and has a default, so a request can fill in only the fields that call needs. Each Kotlin field
 * is mapped to its JSON key through SerializedName.
 */
package com.cyteto.hitclub

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * password and senha go out as separate JSON keys. matricula is sent as "matriculaInterna". The
 * two Date fields pass through ApiClient's date adapters.
 */
data class AtiradorModel(
    @field:SerializedName("id")
    var id: Int = 0,
    @field:SerializedName("email")
    var email: String? = null,
    @field:SerializedName("password")
    var password: String? = null,
    @field:SerializedName("senha")
    var senha: String? = null,
    @field:SerializedName("nomeCompleto")
    var nomeCompleto: String? = null,
    @field:SerializedName("cpf")
    var cpf: String? = null,
    @field:SerializedName("rg")
    var rg: String? = null,
    @field:SerializedName("rgEmissor")
    var rgEmissor: String? = null,
    @field:SerializedName("matriculaInterna")
    var matricula: String? = null,
    @field:SerializedName("cr")
    var cr: String? = null,
    @field:SerializedName("validadeCR")
    var validadeCR: Date? = null,
    @field:SerializedName("dataUltAcesso")
    var dataUltAcesso: Date? = null,
    @field:SerializedName("status")
    var status: String? = null,
    @field:SerializedName("idFacebook")
    var idFacebook: String? = null,
    @field:SerializedName("idGoogle")
    var idGoogle: String? = null,
    @field:SerializedName("tokenFacebook")
    var tokenFacebook: String? = null,
    @field:SerializedName("tokenGoogle")
    var tokenGoogle: String? = null,
    @field:SerializedName("tokenJWT")
    var tokenJWT: String? = null,
    @field:SerializedName("foto")
    var foto: String? = null,
    @field:SerializedName("qrCode")
    var qrCode: String? = null
)
