/*
 * Copies an ObproxyClusterEntity into an ObproxyCluster through its builder, converting the nested
 * link set and certificate group with the protected helpers. Each helper returns null for null
 * input, so a missing part of the entity stays null in the model instead of causing a failure.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.ob.CertificateGroup;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ObproxyMapperImpl implements ObproxyMapper {

    /**
     * Fields are copied one to one. The id is set only when it is non-null, so a null id leaves
     * the builder's own value in place.
     */
    @Override
    public ObproxyCluster entityToObproxyCluster(ObproxyClusterEntity entity) {
        if (entity == null) {
            return null;
        } else {
            ObproxyCluster.ObproxyClusterBuilder obproxyCluster = ObproxyCluster.builder();
            if (entity.getId() != null) {
                obproxyCluster.id(entity.getId());
            }

            obproxyCluster.name(entity.getName());
            obproxyCluster.parameterVersion(entity.getParameterVersion());
            obproxyCluster.creatorId(entity.getCreatorId());
            obproxyCluster.createTime(entity.getCreateTime());
            obproxyCluster.updateTime(entity.getUpdateTime());
            obproxyCluster.address(entity.getAddress());
            obproxyCluster.port(entity.getPort());
            obproxyCluster.workMode(entity.getWorkMode());
            // The entity's link set becomes a list in the set's iteration order.
            obproxyCluster.obLinks(this.obLinkEntitySetToObLinkList(entity.getObLinks()));
            obproxyCluster.maxVersion(entity.getMaxVersion());
            obproxyCluster.minVersion(entity.getMinVersion());
            obproxyCluster.packageOperatingSystem(entity.getPackageOperatingSystem());
            obproxyCluster.certificateGroup(this.certificateGroupEntityToCertificateGroup(entity.getCertificateGroup()));
            return obproxyCluster.build();
        }
    }

    /**
     * Only username and obClusterId are carried over to the model link.
     */
    protected ObLink obLinkEntityToObLink(ObLinkEntity obLinkEntity) {
        if (obLinkEntity == null) {
            return null;
        } else {
            com.veldevel.ocp.core.model.obproxy.ObLink.ObLinkBuilder obLink = ObLink
                    .builder();
            obLink.username(obLinkEntity.getUsername());
            obLink.obClusterId(obLinkEntity.getObClusterId());
            return obLink.build();
        }
    }

    /**
     * Every element is converted, including a null one, so a null entry stays null in the list;
     * the list is sized to the set up front.
     */
    protected List<ObLink> obLinkEntitySetToObLinkList(Set<ObLinkEntity> set) {
        if (set == null) {
            return null;
        } else {
            List<ObLink> list = new ArrayList<>(set.size());

            for (ObLinkEntity obLinkEntity : set) {
                list.add(this.obLinkEntityToObLink(obLinkEntity));
            }

            return list;
        }
    }

    /**
     * Only id, name and description are copied from the certificate group.
     */
    protected CertificateGroup certificateGroupEntityToCertificateGroup(CertificateGroupEntity certificateGroupEntity) {
        if (certificateGroupEntity == null) {
            return null;
        } else {
            com.veldevel.ocp.core.model.ob.CertificateGroup.CertificateGroupBuilder certificateGroup = CertificateGroup.builder();
            certificateGroup.id(certificateGroupEntity.getId());
            certificateGroup.name(certificateGroupEntity.getName());
            certificateGroup.description(certificateGroupEntity.getDescription());
            return certificateGroup.build();
        }
    }
}
