/*
 * Reads the proxy server id and certificate group id from the task context, loads both records,
 * decrypts the group's CA certificate, server certificate and server private key, and sends all
 * three through the agent on the proxy's host. The agent writes them under the server's run path
 * as its run user. Rollback and cancel do nothing, so uploaded files stay in place if a later
 * subtask fails.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.certificate.FileType;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.CryptoUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.CertificateFiles;
import com.veldevel.ocp.executor.model.obproxy.request.UploadObProxySSLCertificateRequest;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UploadSSLFileToObProxyServerTask implements Subtask {
    @Override
    public String getName() {
        return "Upload ssl files to obproxy server";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        String serverIdStr = ContextUtils.get(ctx, ContextKey.OBPROXY_SERVER_ID, ContextKey.OBPROXY_SERVER_IDS);
        Long certificateGroupId = ContextUtils.getContextLongValue(ctx, ContextKey.CERTIFICATE_GROUP_ID);
        CertificateGroupEntity certificateGroup = Beans.certificateDaoManager().nullSafeGet(certificateGroupId);

        // The id arrives as a string; a non-numeric value stops the task here with
        // NumberFormatException.
        Long serverId = Long.parseLong(serverIdStr);
        ObproxyDaoManager obproxyDaoManager = Beans.obproxyDaoManager();
        ObproxyServerEntity server = obproxyDaoManager.nullSafeGetServer(serverId);
        log.info("Upload certificate group {}'s files to obproxy server:{}",
                certificateGroup.getName(), server.getAddress());
        // Collectors.toMap throws IllegalStateException on a repeated key, so a group holding two
        // files of the same type aborts before anything is uploaded.
        Map<FileType, CertificateFileEntity> type2Files = certificateGroup.getCertificateFiles().stream()
                .collect(Collectors.toMap(CertificateFileEntity::getFileType, f -> f));
        String encryptSecretKey = Beans.propertyManager().getCertificateEncryptSecretKey();
        // The configured key is stored encrypted and must be decrypted before it can decrypt the
        // file contents.
        String secretKey = Encryptors.caesarBase64().decrypt(encryptSecretKey);
        // The group must hold all three file types; a missing type makes get return null, and the
        // getContent call then throws NullPointerException.
        String caCert = CryptoUtils.decryptToString(type2Files.get(FileType.CA_CERTIFICATE).getContent(), secretKey);
        String serverCert = CryptoUtils.decryptToString(type2Files.get(FileType.SERVER_CERTIFICATE).getContent(), secretKey);
        String privateKey = CryptoUtils.decryptToString(type2Files.get(FileType.SERVER_PRIVATE_KEY).getContent(), secretKey);

        // The executor is bound to the host of this proxy server, so the files land on that
        // machine.
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(server.getHostId());
        CertificateFiles files = CertificateFiles.builder().caCertificate(caCert)
                .serverCertificate(serverCert)
                .serverPrivateKey(privateKey).build();
        UploadObProxySSLCertificateRequest request = UploadObProxySSLCertificateRequest.builder()
                .runPath(server.getRunPath())
                .runUser(server.getRunUser())
                .certificateFiles(files).build();
        agentExecutor.uploadObProxySSLCertificate(request);
        log.info("Success to Upload certificate files to obproxy server");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
