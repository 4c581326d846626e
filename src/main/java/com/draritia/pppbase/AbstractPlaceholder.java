/*
 * Declares an empty, package-private abstract class with no members.
 */
package com.draritia.pppbase;

abstract class AbstractPlaceholder {
}
