/*
 * Fetches user lists from the backend through RequestManager, parses them with Gson, and keeps the
 * current user in preferences. mosaicQuery gets the nearby or online grid, and userKindQuery gets
 * one page of friends, friend requests or blocked users by offset. Pages of friends are also
 * merged into the shared friends list. The current user is stored as JSON under "user_data", where
 * an empty value means no user.
 */
package com.minenor.repository

import android.util.Log
import com.android.volley.Request
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.minenor.MyApplication
import com.minenor.kotlin.base.data.User
import com.minenor.managers.MosaicManager
import com.minenor.managers.RequestManager
import com.minenor.managers.UserManager
import com.minenor.repository.entity.Friends
import com.minenor.repository.entity.FriendsBlocked
import com.minenor.repository.entity.FriendsRequest
import com.minenor.repository.entity.GridUsers
import com.minenor.util.PreferencesHelper
import org.json.JSONObject

object UserRepository : Repository<User>{

    /**
     * Builds up every friends page fetched so far, with duplicates removed by User equality.
     */
    var friends : ArrayList<User> = ArrayList()

    override fun mosaicQuery(criteria: Int, specification: JSONObject): List<User> {
        // Criteria 1 selects the nearby grid and 2 selects the online grid. Any other value gives
        // an empty string instead of a request.
        val grid = when(criteria){
            1 -> RequestManager.getInstance().getUsersByNearby(specification)
            2 -> RequestManager.getInstance().getUsersByOnline(specification)
            else -> String()
        }
        val response = Gson().fromJson(grid.toString(), GridUsers::class.java)
        // The grid's vip flag is passed to MosaicManager as a side effect. A null friends list
        // comes back as empty.
        MosaicManager.getInstance().setVipOnRequest(response.vip)
        return response.friends?: emptyList()
    }

    override fun userKindQuery(kind: KIND, offset: Int): List<*> {

        val myID: String? = UserManager.getUser()?._id
        Crashlytics.log(Log.DEBUG, "USERDATA"," offset ---> " + offset)
        val users: ArrayList<User> = ArrayList<User>()
        when (kind) {
            KIND.FRIEND -> {
                val result = RequestManager.getInstance().tokenizedJsonObjectRequest(Request.Method.GET, "https://api.videochat.example/app/users-auth/$myID/friends/$offset", null)
                Crashlytics.log(Log.DEBUG, "USERDATA","FRIENDLIST ---> " + result.toString())
                val response = Gson().fromJson(result.toString(), Friends::class.java)
                // Each entry wraps its user in the friend field.
                response.friends?.forEach { users.add(it.friend) }
                val friendsofAll: ArrayList<User> = ArrayList<User>()
                Crashlytics.log(Log.DEBUG, "USERS","--->$users")
                Crashlytics.log(Log.DEBUG, "USERS","--->$friends")
                // Earlier pages come first, and distinct keeps the first copy of each user. For
                // example, friends [A,B] plus page [B,C] becomes [A,B,C]. The method still returns
                // only this page.
                friendsofAll.addAll(friends)
                friendsofAll.addAll(users)
                friends.clear()
                friends.addAll(friendsofAll.distinct())
            }
            KIND.FRIENDSHIP -> {
                val result = RequestManager.getInstance().tokenizedJsonObjectRequest(Request.Method.GET, "https://api.videochat.example/app/users-auth/$myID/friends/request/to/$offset", null)
                val response = Gson().fromJson(result.toString(), FriendsRequest::class.java)
                // The wrapper's id is copied onto the user's friendshipId, so callers can act on
                // the request from the user alone.
                response.friends?.forEach { it.friend.friendshipId = it.id
                                            users.add(it.friend) }
            }
            KIND.BLOCKED -> {
                val result = RequestManager.getInstance().tokenizedJsonObjectRequest(Request.Method.GET, "https://api.videochat.example/app/users-auth/$myID/blocked/$offset", null)
                val response = Gson().fromJson(result.toString(), FriendsBlocked::class.java)
                users.addAll(response.friends)
            }
        }

        return users
    }

    fun writeUser(user: User){
        val jsonUser = Gson().toJson(user)
        PreferencesHelper.writeString(MyApplication.getContext(), "user_data", jsonUser)
    }

    fun readUser(): User {

        // Any non-empty stored string is parsed as a User. An empty one, as written by removeUser,
        // gives User.getFake("fake") instead.
        if(PreferencesHelper.readString(MyApplication.getContext(), "user_data", "") != "")
            return Gson().fromJson(PreferencesHelper.readString(MyApplication.getContext(), "user_data", ""), User::class.java)
        else
            return User.getFake("fake")
    }

    /**
     * The key is cleared by writing an empty string instead of removing it, which matches the
     * check in readUser.
     */
    fun removeUser(){
        PreferencesHelper.writeString(MyApplication.getContext(), "user_data", "")
    }

    enum class KIND { BLOCKED, FRIEND, FRIENDSHIP }
}
