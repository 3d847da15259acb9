/*
 * Declares an empty final class with no fields or methods.
 */
package de.ixvivik.deklinationsrechner;

public final class NavigationMath$$ExternalSyntheticBackport0 {
}
