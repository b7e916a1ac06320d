/*
 * Gson-mapped friend entry pairing its own "_id" with the friend's User.
 */
package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName
import com.minenor.kotlin.base.data.User

data class Friend(
    @SerializedName("_id") val id: String,
    @SerializedName("friend") val friend: User
)
