/*
 * Gson fills this from a page of users under the JSON key "users", stored in friends.
 */
package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName
import com.minenor.kotlin.base.data.User

/**
 * Besides the paging flag more, the response carries a vip flag and integer skip and limit values.
 */
data class GridUsers(
    @SerializedName("moreResults") val more: Boolean,
    @SerializedName("users") val friends: List<User>,
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("vip") val vip: Boolean,
    @SerializedName("skip") val skip: Int,
    @SerializedName("limit") val limit: Int
)
