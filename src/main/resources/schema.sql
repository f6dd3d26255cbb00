CREATE TABLE IF NOT EXISTS patient_session (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    patient_id VARCHAR(64) NOT NULL,
    dify_user_id VARCHAR(128),
    dify_conversation_id VARCHAR(128),
    hospital_id VARCHAR(64) NOT NULL,
    workflow_type VARCHAR(64) NOT NULL,
    status VARCHAR(16) NOT NULL DEFAULT 'active' COMMENT 'active or ended',
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);
