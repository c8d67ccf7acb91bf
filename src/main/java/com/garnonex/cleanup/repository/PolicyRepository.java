/*
 * MongoDB repository for Policy documents, with a derived query returning every policy of one
 * category.
 */
package com.garnonex.cleanup.repository;

import com.garnonex.cleanup.model.Policy;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PolicyRepository extends MongoRepository<Policy, String> {
    List<Policy> findPoliciesByCategory(String category);
}
