/*
 * Names screen-state assertions and pairs each with a no-argument check. The checks read state
 * held by LoggedInActivity.
 */
package com.minenor.kotlin.base.mvp

import com.minenor.activities.LoggedInActivity

class BasePresenter {

    enum class Assertion {
        FOREGROUND,
        CHAT,
        GRID,
        ROULETTE,
        SETTINGS,
        INTERSTITIAL;

        /**
         * Returns a function reference rather than a result, so the check runs at the time it is
         * called.
         */
        fun getCheck(): () -> Boolean = when (this) {
            FOREGROUND -> ::checkForeground
            CHAT -> ::checkChat
            GRID -> ::checkGrid
            ROULETTE -> ::checkRoulette
            SETTINGS -> ::checkSettings
            INTERSTITIAL -> ::checkInterstitial
        }
    }

}

fun checkForeground(): Boolean = LoggedInActivity.isActivityInForeground()

/**
 * CHAT, GRID and SETTINGS always pass.
 */
fun checkChat(): Boolean = true

fun checkGrid(): Boolean = true

/**
 * True only while tab index 2 is selected.
 */
fun checkRoulette(): Boolean = LoggedInActivity.INSTANCE.currentItem == 2

fun checkSettings(): Boolean = true

fun checkInterstitial(): Boolean = LoggedInActivity.isOnInterstitial()
