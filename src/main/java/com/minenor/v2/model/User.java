/*
 * Describes a user whose private fields have setters but no getters, so their values leave only
 * through Gson, which writes each one under its @SerializedName key. By default Gson leaves out
 * fields that are still null.
 */
package com.minenor.v2.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user as a sign-in provider describes it. Serialized names follow kotlin.base.data.User, which
 * GoogleInteractor converts it into through Gson.
 */
public class User {

    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("provider_id")
    private String providerId;
    @SerializedName("provider")
    private String provider;
    @SerializedName("photo")
    private String photo;
    /**
     * nameCountry is written as "location", so renaming the field would not change the JSON key.
     */
    @SerializedName("location")
    private String nameCountry;
    @SerializedName("id_push")
    private String idPush;
    /**
     * This key is camelCase, unlike the snake_case keys around it, and Gson matches keys exactly
     * as written.
     */
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("gender")
    private String gender;
    /**
     * birthday is written as "birthdate".
     */
    @SerializedName("birthdate")
    private String birthday;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setNameCountry(String nameCountry) {
        this.nameCountry = nameCountry;
    }

    public void setIdPush(String idPush) {
        this.idPush = idPush;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
