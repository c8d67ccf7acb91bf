package com.garnonex.cleanup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;

/**
 * One version of a content item, stored in the "content" collection.
 */
@ToString
@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class Content {
    /**
     * Maps to MongoDB's _id; one uuid and version may appear in several documents.
     */
    @Id
    private String id;
    private String uuid;
    /**
     * Stored as text, yet the test expects 1.10 to rank above 1.9.
     */
    private String version;
    private String name;
    private String type;

    /**
     * Path of the version's file, laid out as <uuid dir>/<version dir>/<file>.
     */
    private String fileLocation;
}
