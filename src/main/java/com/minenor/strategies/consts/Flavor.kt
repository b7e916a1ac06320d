/*
 * Lists seven flavors with an isLite flag, true only for XRAY and FUNSIES.
 */
package com.minenor.strategies.consts

enum class Flavor(val isLite: Boolean = false) {
    LOLLIPOP,
    LOLLIPOP_VIP,
    XRAY(isLite = true),
    MEETWO,
    MEETWO_VIP,
    FUNSIES(isLite = true),
    LAMBDA
}
