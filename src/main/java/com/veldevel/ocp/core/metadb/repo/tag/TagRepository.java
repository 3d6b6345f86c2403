package com.veldevel.ocp.core.metadb.repo.tag;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Tags.
 */
public interface TagRepository extends JpaRepository<TagEntity, Long> {
}
