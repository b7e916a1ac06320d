/*
 * Declares an empty public class with no fields or methods.
 */
package com.minenor.strategies.fragments;

public class BaseConversationFragmentStrategy {
}
