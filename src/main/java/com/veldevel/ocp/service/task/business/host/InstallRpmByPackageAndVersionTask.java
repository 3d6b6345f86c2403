package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;

/**
 * Installs the rpm of PACKAGE_NAME and PACKAGE_VERSION into INSTALL_PATH on the host of the
 * context (HOST_ID, or this branch's entry of HOST_IDS); rollback uninstalls that package version.
 */
public class InstallRpmByPackageAndVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Install rpm package";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        Long hostId = ContextUtils.getHostId(c);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
        String version = ContextUtils.getContextValue(c, ContextKey.PACKAGE_VERSION);
        String installPath = ContextUtils.getContextValue(c, ContextKey.INSTALL_PATH);
        HostEntity hostEntity = BeanUtils.getBean(HostDaoManager.class).findHostEntity(hostId);
        // Only the id and inner IP are copied, so the hook sees no other host fields.
        Host host = new Host();
        host.setId(hostEntity.getId());
        host.setInnerIpAddress(hostEntity.getInnerIpAddress());
        // Runs before the install, so nothing is installed on a refused host.
        checkInstallDirEmpty(host, c);
        // Installs by host id, not through the Host built above.
        BeanUtils.getBean(HostOperationService.class).installRpm(hostId, packageName, version, installPath);
        return c;
    }

    /**
     * Hook run before the install; a subclass throws here to refuse a host whose directories are in
     * use. Checks nothing here.
     */
    protected void checkInstallDirEmpty(Host host, Context c) {

    }

    @Override
    public Context rollback(Context c) {
        // Reads the same context keys as run, so the context must still hold them. INSTALL_PATH is
        // not needed to uninstall.
        Long hostId = ContextUtils.getHostId(c);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
        String version = ContextUtils.getContextValue(c, ContextKey.PACKAGE_VERSION);
        BeanUtils.getBean(HostOperationService.class).uninstallRpm(hostId, packageName, version);
        return c;
    }
}
