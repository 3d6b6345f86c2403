INSERT IGNORE INTO iam_user (id, username) VALUES (1, 'admin');
INSERT IGNORE INTO vpc (id, name) VALUES (1, 'system');
