package com.cyteto.hitclub

/**
 * Distinct request codes let Google sign-in and registration results be told apart.
 */
private const val RC_REGISTER_GOOGLE: Int = 9002
val RC_SIGN_IN_GOOGLE: Int = 9001
