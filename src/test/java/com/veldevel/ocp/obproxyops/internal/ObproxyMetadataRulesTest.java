/*
 * Checks two rules of proxy metadata against the Spring context. First, a server's status and
 * operate status change only when the stored values match the expected ones, and a mismatch
 * throws. Second, the entity-to-model mapper carries cluster fields, links and the certificate
 * group, and maps null to null.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.util.ObproxyMapper;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rules of the obproxy metadata: status compare-and-set and the entity-to-model mapper.
 */
class ObproxyMetadataRulesTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Test
    void statusChangesApplyOnlyFromTheExpectedStatus() {
        // The server starts as UNAVAILABLE, so an update that expects REFRESHING does not match.
        Long id = server(cluster(ObproxyWorkMode.CONFIG_URL), host(), ObproxyServerStatus.UNAVAILABLE).getId();

        // A mismatch is reported as UnexpectedException, not as an update that silently does
        // nothing.
        assertThatThrownBy(() -> obproxyService.updateObproxyServerStatusAndOperateStatus(id,
                ObproxyServerStatus.REFRESHING, ObproxyServerStatus.RUNNING, OperateStatus.OPERATING,
                OperateStatus.NORMAL)).isInstanceOf(UnexpectedException.class);
        obproxyService.updateObproxyServerStatusAndOperateStatus(id, null, null, OperateStatus.OPERATING,
                OperateStatus.NORMAL);
        // The row is read back through the service, and after both calls it must show status
        // RUNNING with operate status OPERATING.
        assertThat(obproxyService.nullSafeGetServer(id))
                .extracting(ObproxyServerEntity::getStatus, ObproxyServerEntity::getOperateStatus)
                .containsExactly(ObproxyServerStatus.RUNNING, OperateStatus.OPERATING);
    }

    @Test
    void mapperCarriesClusterFieldsLinksAndCertificateGroup() {
        ObproxyClusterEntity entity = cluster(ObproxyWorkMode.RS_LIST);
        // The link and the certificate group are set on the entity in memory only. The mapping is
        // checked without saving them.
        ObLinkEntity link = new ObLinkEntity();
        link.setObClusterId(7L);
        link.setUsername("proxyro");
        CertificateGroupEntity group = new CertificateGroupEntity();
        group.setId(3L);
        group.setName("certs");
        entity.setObLinks(Set.of(link));
        entity.setCertificateGroup(group);

        ObproxyCluster model = ObproxyMapper.INSTANCE.entityToObproxyCluster(entity);

        assertThat(model.getId()).isEqualTo(entity.getId());
        assertThat(model.getName()).isEqualTo(entity.getName());
        assertThat(model.getWorkMode()).isEqualTo(ObproxyWorkMode.RS_LIST);
        assertThat(model.getMinVersion()).isEqualTo(VERSION);
        // The set holds one link, so exactly one mapped link must come out, with its OB cluster id
        // and username carried over.
        assertThat(model.getObLinks()).singleElement()
                .satisfies(l -> assertThat(l.getObClusterId()).isEqualTo(7L))
                .satisfies(l -> assertThat(l.getUsername()).isEqualTo("proxyro"));
        assertThat(model.getCertificateGroup().getName()).isEqualTo("certs");
        // A null entity maps to a null model rather than throwing.
        assertThat(ObproxyMapper.INSTANCE.entityToObproxyCluster(null)).isNull();
    }
}
