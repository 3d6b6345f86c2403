package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.iam.OrganizationResourceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The resources organizations own.
 */
@Service
public class OrganizationService {

    @Autowired
    private OrganizationResourceRepository organizationResourceRepository;

    /**
     * Removes the resource from every organization that owns it.
     */
    public void deleteResource(ResourceType resourceType, Long resourceId) {
        organizationResourceRepository.deleteByResourceTypeAndResourceId(resourceType, resourceId);
    }
}
