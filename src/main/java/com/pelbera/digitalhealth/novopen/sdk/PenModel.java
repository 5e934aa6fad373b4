/*
 * An empty enum type whose constants, if any are added, name a pen model.
 */
package com.pelbera.digitalhealth.novopen.sdk;

public enum PenModel {
}
