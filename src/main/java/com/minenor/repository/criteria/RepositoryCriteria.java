/*
 * Declares an empty class with no fields or methods.
 */
package com.minenor.repository.criteria;

public class RepositoryCriteria {
}
