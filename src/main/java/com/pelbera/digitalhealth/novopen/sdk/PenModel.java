package com.pelbera.digitalhealth.novopen.sdk;

public enum PenModel {
    NOVOPEN_6,
    NOVOPEN_ECHO_PLUS
}
