package com.minenor.strategies.consts;

/**
 * Enumeration for the Flavors which interact (communicate with each other)
 *
 * @see Flavor
 */
public enum FlavorInteractions {
    /**
     * Plain constants with no fields, so only their names tell them apart.
     */
    LOLLIPOP_PRIVATECALL,
    MEETWO_ROULETTE_GENDER,
    MEETWO_PRIVATECALL
}
