/*
 * Looks up Spring beans by type through BeanUtils.getBean, with one static accessor per service,
 * repository or factory. Code built with new can reach shared services through it without
 * injection. The class has no fields, so each call goes back to BeanUtils and the result is
 * whatever bean the context holds at that moment. The accessors do not depend on one another, and
 * they need no order of calls.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.McObClusterAdapter;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.certificate.CertificateDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

/**
 * The beans subtasks use; subtasks are created with new and hold no injected dependencies.
 */
public class Beans {

    /**
     * Every accessor below has the same shape: a fresh lookup by class on each call, with no
     * caching and no null check. If the context holds no bean of that type, or holds more than
     * one, the outcome is whatever BeanUtils does in that case.
     */
    public static ObproxyDaoManager obproxyDaoManager() {
        return BeanUtils.getBean(ObproxyDaoManager.class);
    }

    /**
     * Present only in multi-cluster mode.
     */
    public static OcpClusterManager ocpClusterManager() {
        // Call this only when multi-cluster mode is on. In other modes no such bean is registered,
        // so the result depends on how BeanUtils handles a missing bean. Callers should check the
        // mode before calling.
        return BeanUtils.getBean(OcpClusterManager.class);
    }

    public static HostOperationService hostOperationService() {
        return BeanUtils.getBean(HostOperationService.class);
    }

    public static SystemOdpOperatorFactory systemOdpOperatorFactory() {
        return BeanUtils.getBean(SystemOdpOperatorFactory.class);
    }

    public static RemoteExecutorFactory remoteExecutorFactory() {
        return BeanUtils.getBean(RemoteExecutorFactory.class);
    }

    public static OcpClusterProperty ocpClusterProperty() {
        return BeanUtils.getBean(OcpClusterProperty.class);
    }

    public static ObproxyService obproxyService() {
        return BeanUtils.getBean(ObproxyService.class);
    }

    public static CredentialService credentialService() {
        return BeanUtils.getBean(CredentialService.class);
    }

    public static PropertyManager propertyManager() {
        return BeanUtils.getBean(PropertyManager.class);
    }

    public static HostServiceManager hostServiceManager() {
        return BeanUtils.getBean(HostServiceManager.class);
    }

    public static ObproxyServerRepository obproxyServerRepository() {
        return BeanUtils.getBean(ObproxyServerRepository.class);
    }

    public static ObproxyParameterService obproxyParameterService() {
        return BeanUtils.getBean(ObproxyParameterService.class);
    }

    public static ObLinkRepository obLinkRepository() {
        return BeanUtils.getBean(ObLinkRepository.class);
    }

    public static MetricService metricService() {
        return BeanUtils.getBean(MetricService.class);
    }

    public static ClusterDaoManager clusterDaoManager() {
        return BeanUtils.getBean(ClusterDaoManager.class);
    }

    public static OdpPasswordOperatorFactory odpPasswordOperatorFactory() {
        return BeanUtils.getBean(OdpPasswordOperatorFactory.class);
    }

    public static McObClusterAdapter mcObClusterAdapter() {
        return BeanUtils.getBean(McObClusterAdapter.class);
    }

    /**
     * Like the other accessors, this returns the manager itself. Callers then read or write
     * certificate rows through it.
     */
    public static CertificateDaoManager certificateDaoManager() {
        return BeanUtils.getBean(CertificateDaoManager.class);
    }
}
