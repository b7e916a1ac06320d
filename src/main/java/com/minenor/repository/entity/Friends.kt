/*
 * Gson fills this from one page of friend entries; "moreResults" becomes more, telling whether
 * another page follows.
 */
package com.minenor.repository.entity

import com.google.gson.annotations.SerializedName

data class Friends(
    @SerializedName("moreResults") val more: Boolean,
    @SerializedName("friends") val friends: List<Friend>,
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
