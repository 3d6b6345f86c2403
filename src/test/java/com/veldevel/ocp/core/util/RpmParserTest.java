package com.veldevel.ocp.core.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;

import org.junit.jupiter.api.Test;

class RpmParserTest {

    @Test
    void parsesNameVersionAndReleaseOfRpmFileNames() {
        RpmPackageInfo info = RpmParser.parseOptional("obproxy-ce-4.2.1.0-11.el7.x86_64.rpm").orElseThrow();
        assertThat(info.getType()).isEqualTo(FileType.OBPROXY_INSTALL_PACKAGE);
        assertThat(info.getVersion()).isEqualTo("4.2.1.0");
        assertThat(info.getFullVersion()).isEqualTo("4.2.1.0-11.el7");

        assertThat(RpmParser.parseOptional("oceanbase-4.2.1.0-100.el7.aarch64.rpm").orElseThrow().getType())
                .isEqualTo(FileType.OTHER_INSTALL_PACKAGE);
        assertThat(RpmParser.parseOptional("obproxy.tar.gz")).isEmpty();
    }
}
