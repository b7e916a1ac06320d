/*
 * Gson fills this from a page of pending requests whose JSON key "request" maps into friends.
 */
package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName

data class FriendsRequest(
    @SerializedName("moreResults") val more: Boolean,
    @SerializedName("request") val friends: List<Friend>,
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
