/*
 * An empty enum type whose constants, if any are added, name a pen's colour.
 */
package com.pelbera.digitalhealth.novopen.sdk;

public enum PenColour {
}
