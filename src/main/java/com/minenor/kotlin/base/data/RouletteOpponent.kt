/*
 * Holds one opponent record mapped from JSON by field name, where photo also accepts an avatarURL
 * key. Derived flags compare its fields against shared state: the id against the empty-opponent id
 * and the current user's id, and the friendship text against "IS_FRIEND". Equality and hashing
 * both use the id alone.
 */
package com.minenor.kotlin.base.data

import com.google.gson.annotations.SerializedName
import com.minenor.MyApplication
import com.minenor.R
import com.minenor.managers.RouletteManager
import com.minenor.managers.UserManager

data class RouletteOpponent(
        @field:SerializedName("_id")
        val id: String,
        @field:SerializedName("qb_id")
        val qb: String,
        @field:SerializedName("name")
        var name: String = MyApplication.getContext().resources.getString(R.string.peer),
        @field:SerializedName(value = "photo", alternate = ["avatarURL"])
        var photo: String = "",
        @field:SerializedName("email")
        var email: String,
        @field:SerializedName("enabledChat")
        val chat: Boolean,
        @field:SerializedName("is_first_in_room")
        val first: Boolean,
        @field:SerializedName("friendship_status")
        val friendship: String,
        @field:SerializedName("uuid")
        val room: String,
        @field:SerializedName("location")
        val location: String,
        @field:SerializedName("vip")
        val vip: Boolean
) {
    /**
     * isCallStarter and prevTab sit outside the constructor, so they start at false and 0 and are
     * not part of equals.
     */
    var isCallStarter: Boolean = false
    var prevTab: Int = 0
    @field:SerializedName("private")
    var isPrivate: Boolean = false

    /**
     * Returns an empty string when photo holds null rather than passing null on.
     */
    fun getAvatarURL(): String {
        return if (photo == null) "" else photo!!
    }

    fun setAvatarURL(avatarURL: String) {
        this.photo = avatarURL
    }

    /**
     * @return [Boolean] if the current opponent is empty or else not.
     */
    val IS_EMPTY: Boolean
        get() = RouletteManager.EMPTY_OPPONENT_ID == id

    val private: Boolean
        get() = isPrivate

    /**
     * @return [Boolean] if the current opponent is me.
     */
    val isMe: Boolean
        get() = UserManager.getUser().id == id

    /**
     * @return [Boolean] if the current opponent is friend with me  or else not.
     */
    val friend: Boolean
        get() = "IS_FRIEND" == friendship

    /**
     * Compares the ids only, so two opponents with id "a" but different names are equal, and any
     * other type yields false because id is compared with null.
     */
    override fun equals(other: Any?): Boolean {
        return id?.equals(if (other is RouletteOpponent) other.id else null)!!
    }

    /**
     * Hashes the id alone, as equals compares it alone.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    /**
     * For qb "7" and name "Ann", this gives "7::Ann".
     */
    override fun toString(): String {
        return "$qb::$name"
    }
}
