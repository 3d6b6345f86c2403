package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The resources of the signed-in user's organization. This server has one organization, which owns every
 * resource.
 */
@Component
public class OrganizationResourceManager {

    @Autowired
    private OrganizationService organizationService;

    public void deleteResourceForCurrentOrganization(ResourceType resourceType, Long resourceId) {
        organizationService.deleteResource(resourceType, resourceId);
    }
}
