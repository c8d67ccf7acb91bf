package com.garnonex.cleanup.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;

/**
 * A policy document, stored in the "policy" collection; the versions it names are kept.
 */
@ToString
@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class Policy {
    @Id
    private String id;
    /**
     * In the test, only category "content" keeps the versions it names; a policy of category
     * "other" retains nothing.
     */
    private String category;
    private List<ContentIdentifier> configuredParameters;
}
