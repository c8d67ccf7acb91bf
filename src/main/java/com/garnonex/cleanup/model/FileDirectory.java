/*
 * Value object pairing a uuid and version with one path on disk; lists of it are written to the
 * JSON audit files.
 */
package com.garnonex.cleanup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class FileDirectory {
    private String uuid;
    private String version;

    private String fileLocation;
}
