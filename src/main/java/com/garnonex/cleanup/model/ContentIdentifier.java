package com.garnonex.cleanup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Names one version of a content item: in the audit records, and as a policy's configured
 * parameter.
 */
@ToString
@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class ContentIdentifier {
    private String uuid;
    private String version;
    private String name;
    private String type;
    /**
     * The test's policy parameters set only uuid, version and type, so the other fields may be
     * null.
     */
    private String fileLocation;
}
