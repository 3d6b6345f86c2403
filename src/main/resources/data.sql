INSERT IGNORE INTO iam_user (id, username) VALUES (1, 'admin');
INSERT IGNORE INTO vpc (id, name) VALUES (1, 'system');
INSERT IGNORE INTO obproxy_parameter_info (name, version, type, need_restart, description, readonly)
VALUES ('obproxy_config_server_url', '1.0.0', 'STRING', FALSE, 'URL of the config server the proxy reads its OB clusters from', FALSE);
