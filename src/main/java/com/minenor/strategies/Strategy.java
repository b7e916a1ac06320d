/*
 * Marker interface with no members, implemented by LoggedInActivityStrategy.
 */
package com.minenor.strategies;

public interface Strategy {

}
