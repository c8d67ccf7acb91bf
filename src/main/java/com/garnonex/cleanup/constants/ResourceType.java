package com.garnonex.cleanup.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Content types the cleanup reads; the value is the type string stored in MongoDB.
 */
@Getter
@AllArgsConstructor
public enum ResourceType {
    /**
     * Must equal the stored type string; "nw:other" content in the test stays untouched.
     */
    FEED("nw:feed"),
    GEOIP("nw:geoIp"),
    GEOIP_LITE("nw:geoIpLite");

    private final String value;
}
