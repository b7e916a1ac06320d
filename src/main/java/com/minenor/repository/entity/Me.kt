package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName
import com.minenor.kotlin.base.data.User

/**
 * Holds the user and session token; isLoginFail is true only when "login_fail" is non-empty.
 */
data class Me(
        @SerializedName("user")
        val user: User,
        @SerializedName("session_token")
        val token: String,
        @SerializedName("login_fail")
        private val loginFail: String) {

    // Gson may leave loginFail null, so the getter checks for that
    var isLoginFail = false
        get() = !loginFail.isNullOrEmpty()
}
