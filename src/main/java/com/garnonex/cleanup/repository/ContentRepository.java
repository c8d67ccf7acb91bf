/*
 * MongoDB repository for Content; Spring Data derives queries from the method names: delete by
 * uuid and version, and find by any listed type.
 */
package com.garnonex.cleanup.repository;

import com.garnonex.cleanup.model.Content;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContentRepository extends MongoRepository<Content, String> {
    void deleteByUuidAndVersion(String uuid, String version);

    List<Content> findByTypeIn(List<String> type);


}
