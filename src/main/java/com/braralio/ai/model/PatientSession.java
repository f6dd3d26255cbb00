/*
 * Mutable holder for one patient session: a patient at a hospital within a workflow, linked to a
 * Dify user and an optional Dify conversation. A mapper fills a row into it through the
 * no-argument constructor and the setters. The five-argument constructor builds a session before
 * it is inserted, so id, createdAt and updatedAt stay null until they are read back from the
 * table.
 */
package com.braralio.ai.model;

import java.time.LocalDateTime;

/**
 * 患者会话: one row of patient_session. status is "active" or "ended"; the two times are kept by
 * the database.
 */
public class PatientSession {
    
    /**
     * Null on an object built by the five-argument constructor; it is set only once the row
     * exists.
     */
    private Long id;
    private String patientId;
    private String difyUserId;
    /**
     * May be null: the service tests expect a new session to have none until
     * updateDifyConversationId stores one.
     */
    private String difyConversationId;
    private String hospitalId;
    /**
     * The service tests expect a blank or null type to be stored as "general".
     */
    private String workflowType;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    
    public PatientSession() {
    }
    
    /**
     * 创建新的活跃会话
     */
    public PatientSession(String patientId, String difyUserId, String difyConversationId,
                          String hospitalId, String workflowType) {
        // No argument is checked here; the service tests expect blank patient or hospital ids to
        // be rejected before this object reaches the table.
        this.patientId = patientId;
        this.difyUserId = difyUserId;
        this.difyConversationId = difyConversationId;
        this.hospitalId = hospitalId;
        this.workflowType = workflowType;
        this.status = "active";
    }
    
    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getPatientId() {
        return patientId;
    }
    
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
    
    public String getDifyUserId() {
        return difyUserId;
    }
    
    public void setDifyUserId(String difyUserId) {
        this.difyUserId = difyUserId;
    }
    
    public String getDifyConversationId() {
        return difyConversationId;
    }
    
    public void setDifyConversationId(String difyConversationId) {
        this.difyConversationId = difyConversationId;
    }
    
    public String getHospitalId() {
        return hospitalId;
    }
    
    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }
    
    public String getWorkflowType() {
        return workflowType;
    }
    
    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
    
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }
    
    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
