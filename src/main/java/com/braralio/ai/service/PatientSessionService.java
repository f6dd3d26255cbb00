/*
 * Declares the session operations callers use: get-or-create keyed on patient, hospital and
 * workflow type, recording the Dify conversation id on a stored session, ending a session, and
 * lookups by that key or by conversation id.
 */
package com.braralio.ai.service;

import com.braralio.ai.model.PatientSession;

public interface PatientSessionService {
    
    /**
     * 获取或创建患者会话
     * @param patientId 患者ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型，为空时使用general
     */
    PatientSession getOrCreateSession(String patientId, String hospitalId, String workflowType);
    
    /**
     * 更新Dify会话ID
     */
    void updateDifyConversationId(Long sessionId, String difyConversationId);
    
    /**
     * 结束会话
     */
    void endSession(Long sessionId);
    
    /**
     * 查找活跃会话
     */
    PatientSession findActiveSession(String patientId, String hospitalId, String workflowType);
    
    /**
     * 根据Dify会话ID查找会话
     */
    PatientSession findByDifyConversationId(String difyConversationId);
}
