package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.model.ob.CertificateGroup;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.tag.model.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An obproxy cluster as the API shows it; the id is a primitive, so clusters compare ids with ==.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyCluster {

    private long id;
    private String name;
    private Long parameterVersion;
    private Long creatorId;
    private String creatorName;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private Long vpcId;
    private String vpcName;
    private String address;
    private Integer port;
    private String maxVersion;
    private String minVersion;
    private ObproxyWorkMode workMode;
    private String packageOperatingSystem;
    private String configUrl;
    private List<ObproxyServer> obproxies;
    private List<IdcStatInfo> topo;
    private List<ObLink> obLinks;
    private CertificateGroup certificateGroup;
    private OcpClusterView ocpCluster;
    private ObproxyClusterStatus clusterStatus;
    private StatusAnalysis statusAnalysis;
    private Long operatingTaskInstanceId;
    private List<Tag> tags;
}
