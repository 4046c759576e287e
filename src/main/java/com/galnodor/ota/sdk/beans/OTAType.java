/*
 * Lists the three transfer kinds: OTA, RESOURCE and Security.
 */
package com.galnodor.ota.sdk.beans;

public enum OTAType {
    OTA,
    RESOURCE,
    Security;
}
