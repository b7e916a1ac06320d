/*
 * Holds one user profile as read through Gson field names and can be passed between components
 * because it is Serializable. Callers can read selected properties by string key through the opt
 * methods, which map each key to a property or to a fixed fallback. Age comes from the birthdate
 * string. The distance text compares the profile's coordinates with a latitude and longitude saved
 * in PreferencesHelper. Equality and hashing use only the identifier.
 */
package com.minenor.kotlin.base.data

import com.google.gson.annotations.SerializedName
import com.minenor.MyApplication
import com.minenor.managers.UserManager
import com.minenor.util.PreferencesHelper
import java.io.Serializable
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The data class's equals and hashCode are overridden further down, so two instances with the same
 * _id are equal even when every other field differs.
 */
data class User(@SerializedName("_id") val _id: String,
                @SerializedName("id_quickblox")  var id_quickblox: String,
                @SerializedName("provider_id") var provider_id: String,
                @SerializedName("name")val name: String,
                @SerializedName("email") val email: String,
                @SerializedName("description") val description: String,
                @SerializedName("photo") var photo: String,
                @SerializedName("id_push") val push_id: String,
                @SerializedName("status") val status :String,
                @SerializedName("vip")val  vip :Boolean,
                @SerializedName("location") var location: String,
                @SerializedName("continent")val continent: String,
                @SerializedName("weight") var weight: String,
                @SerializedName("height") var height: String,
                @SerializedName("birthdate") var birthdate: String,
                @SerializedName("gender") var gender: String,
                @SerializedName("geospatialLocation") val geospatialLocation: Geolocation,
                @SerializedName("new_user")val new_user: Boolean,
                @SerializedName("adsFree") val  adsFree: Boolean,
                @SerializedName("sexy") val  sexy: Boolean,
                @SerializedName("desiredRegions") val desiredRegions: String,
                @SerializedName("desiredLanguages")val desiredLanguages: List<String>,
                @SerializedName("desiredCountry") val desiredCountry: String,
                @SerializedName("desiredGender") val desiredGender: String,
                @SerializedName("canEditEmail")val canEditEmail: Boolean,
                @SerializedName("isAvatar")val  isAvatar: Boolean,
                @SerializedName("credits")  var credits: Int): Serializable{

    // Returns default only when the key maps to a null property; an unlisted key gets an empty
    // string from the lookup below, not default.
    fun optString(fieldName: String, default: String):String{
        return optString(fieldName) ?: default
    }

    // Both "_id" and "user_id" resolve to the same identifier, and any unlisted key yields an
    // empty string.
    fun optString(fieldName: String): String?{
        return when(fieldName){
            "_id" -> _id
            "user_id" -> _id
            "name" -> name
            "email" -> email
            "description" -> description
            "photo" -> photo
            "id_quickblox" -> id_quickblox
            "provider_id" -> provider_id
            "location" -> location
            "continent" -> continent
            "weight" -> weight
            "height" -> height
            "birthdate" -> birthdate
            "gender" -> gender
            "desiredCountry" -> desiredCountry
            "desiredRegions" -> desiredRegions
            "desiredGender" -> desiredGender
            else -> ""
        }
    }

    // The key "free_ads" reads adsFree, "p_status" always yields true, and any unlisted key yields
    // false.
    fun optBoolean(fieldName: String, default: Boolean):Boolean{
        return when(fieldName){
            "free_ads" -> adsFree
            "vip" -> vip
            "sexy" -> sexy
            "p_status" -> true
            "canEditEmail" -> canEditEmail
            "isAvatar" -> isAvatar
            else -> false
        }
    }

    // Only "credits" is mapped; every other key yields 0.
    fun optInt(fieldName: String, default: Int):Int{
        return when(fieldName){
            "credits" -> credits
            else -> 0
        }
    }
    // This property and accessToken, push and friendshipId are declared in the body, so the
    // generated copy, toString and component functions leave them out.
    var provider:String = ""
    var accessToken:String = ""
    val id: String
        get() = _id

    // Age in whole years, or 0 unless birthdate is exactly 10 characters; the lazy parse runs only
    // after that length check passes.
    val edad: Int
        get() {
            val birthDtt = lazy {  SimpleDateFormat("yyyy-MM-dd").parse(birthdate)}

            if (birthdate.length == 10) {

                return yearsBetween(birthDtt.value,Date())

            }
            return 0
        }

    var push :String = ""

    companion object {
        @JvmStatic
        fun getFake(photo: String): User {
            val geo = ArrayList<Double>()
            geo.add(0.0)
            geo.add(0.0)
            return User("","","", "",
                    "","",photo,
                    "","",false,
                    "","",
                    "","",
                    "","",
                    Geolocation(geo),false,false,
                    false,"",
                    ArrayList(),"","",false,false,0)
        }


    }
    // Passing "fake" to getFake yields an instance for which this is true.
    val isFake: Boolean
        get() = photo == "fake"
    val online: Boolean
        get() = "online".equals(status)

    private var cercania :String = ""
    // Each read builds a new lazy and queries the UserManager singleton again, so the answer is
    // never cached.
    val isFriend: Boolean
        get() = lazy {UserManager.getInstance().isFriend(_id)}.value !!

    val friendIdIfExist: String
        get() = _id

    val friendId: String
        get() = _id

    var friendshipId: String = ""

    // Date.getYear and getMonth share an offset and a base, so differences between them are
    // correct. For example, a year gap of 34 with the same month but a current day of 19 against a
    // birth day of 20 gives 33.
    private fun yearsBetween(birthdate: Date, now: Date): Int {

        val c = Calendar.getInstance()
        c.time = birthdate
        val dayB = c.get(Calendar.DAY_OF_MONTH)
        c.time = now
        val dayN = c.get(Calendar.DAY_OF_MONTH)


        var r = now.getYear() - birthdate.getYear()

        if (now.getMonth() < birthdate.getMonth())
            r--
        else if (now.getMonth() == birthdate.getMonth() && dayN < dayB)
            r--

        return r
    }

    // Haversine distance on a sphere of radius 6371 km; the constant converts degrees to radians,
    // and the result is in meters.
    private fun calcularCercania(lat1:Double,lon1:Double,lat2:Double,lon2:Double):Float{

        val R = 6371 // radius of earth in km
        val latDistance = (lat2 - lat1) * 0.017453292519943295
        val lonDistance = (lon2 - lon1) * 0.017453292519943295
        val a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + (Math.cos(0.017453292519943295 * lat1) * Math.cos(0.017453292519943295 * lat2)
                        * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2))
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        var distance = R * c * 1000 // convert to meters
        return distance.toFloat()

    }

    // Must stay consistent with hashCode, which is why both use only id.
    override fun equals(other: Any?): Boolean {
        return other is User && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun setCercania(cercania: String){
        this.cercania = cercania
    }

    // Recomputes the distance on every call; a preference that is missing falls back to 0.0.
    fun getCercania():String{
        val twoDForm = lazy { DecimalFormat("#.##")}
        val lat = PreferencesHelper.readDouble(MyApplication.getContext(),"lat",0.0)!!
        val lon = PreferencesHelper.readDouble(MyApplication.getContext(),"lon",0.0)!!

        var cercania:Float = 0F

        if (geospatialLocation!= null){

            cercania = calcularCercania(lat,lon,geospatialLocation.latitude,geospatialLocation.longitude)
        }

        // Output uses up to two decimals, so 250.456 m becomes "250.46mts" and 1534.2 m becomes
        // "1.53 Km". The decimal separator follows the default locale.
        return when {
            // A distance of exactly zero, such as identical coordinates, yields an empty string.
            cercania == 0F -> ""
            cercania < 1000 -> twoDForm.value!!.format(cercania) + "mts"
            else -> twoDForm.value!!.format((cercania / 1000)) + " Km"
        }
    }

}
