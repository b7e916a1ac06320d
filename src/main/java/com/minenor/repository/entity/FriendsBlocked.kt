/*
 * Gson fills this from a page of blocked users, read from the JSON key "blackList".
 */
package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName
import com.minenor.kotlin.base.data.User

/**
 * Unlike Friends, the list holds plain User objects, not Friend entries, so no "_id" is kept.
 */
data class FriendsBlocked(
    @SerializedName("moreResults") val more: Boolean,
    @SerializedName("blackList") val friends: List<User>,
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
