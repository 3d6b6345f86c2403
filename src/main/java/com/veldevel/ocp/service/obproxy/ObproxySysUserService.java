/*
 * Finds an obproxy cluster's system user by cluster id and username, throwing NotFoundException
 * when there is none. Also offers a static formatter that trims obproxy version strings.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxySysUserRepository;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * System users of obproxy clusters.
 */
@Service
public class ObproxySysUserService {

    @Autowired
    private ObproxySysUserRepository obproxySysUserRepository;

    public ObproxySysUserEntity findObproxySysUser(Long obproxyClusterId, String username) {
        return obproxySysUserRepository.findByClusterIdAndUsername(obproxyClusterId, username)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obproxySysUser", username));
    }

    /**
     * The first three numbers of an obproxy version, e.g. 3.2.3.5-abc gives 3.2.3.
     */
    public static String fmtObproxyVersion(String version) {
        // Drops everything from the first hyphen, then splits on literal dots; the escape stops
        // the regex from treating the dot as any character.
        String[] parts = version.split("-")[0].split("\\.");
        // Versions with fewer than three numbers stay whole; for example, 4.2 gives 4.2.
        return String.join(".", Arrays.copyOf(parts, Math.min(3, parts.length)));
    }
}
