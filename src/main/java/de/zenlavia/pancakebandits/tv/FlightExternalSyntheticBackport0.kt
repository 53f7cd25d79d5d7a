/*
 * Declares an empty class with no fields, methods or behavior.
 */
package de.zenlavia.pancakebandits.tv

class FlightExternalSyntheticBackport0
