package com.veldevel.ocp.core.task.common;

import lombok.Getter;

/**
 * Keys of the task context; {@link #getValue()} is the storage key, shared with the String-keyed
 * context methods.
 */
@Getter
public enum ContextKey {
    ADDED_OB_CLUSTER_NAME_AND_IDS("added_ob_cluster_name_and_ids"),
    CERTIFICATE_GROUP_ID("certificate_group_id"),
    CLUSTER_IDS("cluster_ids"),
    CLUSTER_NAME("cluster_name"),
    FORMER_OBPROXY_CLUSTER_STATUS("former_obproxy_cluster_status"),
    HOST_ID("host_id"),
    HOST_IDS("host_ids"),
    INSTALL_PATH("install_path"),
    OBPROXY_ALL_SERVER_IDS("obproxy_all_server_ids"),
    OBPROXY_CLUSTER_ID("obproxy_cluster_id"),
    OBPROXY_CLUSTER_IDS("obproxy_cluster_ids"),
    OBPROXY_EXPORTER_PORT("obproxy_exporter_port"),
    OBPROXY_HOT_UPGRADE_EXIT_TIMEOUT_INFO_LIST("obproxy_hot_upgrade_exit_timeout_info_list"),
    OBPROXY_HOT_UPGRADE_ROLLBACK_TIMEOUT_INFO_LIST("obproxy_hot_upgrade_rollback_timeout_info_list"),
    OBPROXY_LB_INSTANCE_ID("obproxy_lb_instance_id"),
    OBPROXY_LB_RESOURCE_POOL_ID("obproxy_lb_resource_pool_id"),
    OBPROXY_LB_RESOURCE_POOL_IDS("obproxy_lb_resource_pool_ids"),
    OBPROXY_NEED_RESTART("obproxy_need_restart"),
    OBPROXY_OPERATION_SSL_SCENARIO("obproxy_operation_ssl_scenario"),
    OBPROXY_PARAMETER_VERSION("obproxy_parameter_version"),
    OBPROXY_PID_INFO_LIST("obproxy_pid_info_list"),
    OBPROXY_PROXYSYS_JSON_PASSWORD("obproxy_proxysys_json_password"),
    OBPROXY_PROXYSYS_PASSWORD("obproxy_proxysys_password"),
    OBPROXY_RPC_PORT("obproxy_rpc_port"),
    OBPROXY_RUN_PATH("obproxy_run_path"),
    OBPROXY_SERVER_ID("obproxy_server_id"),
    OBPROXY_SERVER_IDS("obproxy_server_ids"),
    OBPROXY_VERSION("obproxy_version"),
    OBRPOXY_NEED_DELETE_CLUSTER("obproxy_need_delete_cluster"),
    OB_CLUSTER_NAMES("ob_cluster_names"),
    OB_CLUSTER_NAME_AND_IDS("ob_cluster_name_and_ids"),
    OLD_PROXYSYS_PASSWORD("old_proxysys_password"),
    PACKAGE_NAME("package_name"),
    PACKAGE_VERSION("package_version"),
    ROOT_PROXY_SYS_PASSWORD("root_proxy_sys_password"),
    SERVICE_NAME("service_name"),
    TARGET_OBPROXY_STATUS("target_obproxy_status"),
    TARGET_OPERATE_STATUS("target_operate_status");

    private final String value;

    ContextKey(String value) {
        this.value = value;
    }
}
