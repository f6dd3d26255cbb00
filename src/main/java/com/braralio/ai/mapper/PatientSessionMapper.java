/*
 * Declares the MyBatis mapper for patient session records: the active-session lookup by patient,
 * hospital and workflow type, lookups by id, by patient and by Dify conversation id, and insert,
 * update and end operations. Each @Param name is the placeholder its mapped statement binds.
 */
package com.braralio.ai.mapper;

import com.braralio.ai.model.PatientSession;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The int results are affected-row counts, and the service treats zero as nothing stored or
 * nothing found.
 */
@Mapper
public interface PatientSessionMapper {
    
    /**
     * 根据患者ID、医院ID和工作流类型查找活跃会话
     */
    PatientSession findActiveSession(
            @Param("patientId") String patientId, 
            @Param("hospitalId") String hospitalId,
            @Param("workflowType") String workflowType
    );
    
    /**
     * 创建新的患者会话
     */
    int insert(PatientSession patientSession);
    
    /**
     * 根据ID查找会话
     */
    PatientSession findById(@Param("id") Long id);
    
    /**
     * 更新会话
     */
    int updateSession(PatientSession patientSession);
    
    /**
     * 查找患者的所有会话
     */
    List<PatientSession> findByPatientId(@Param("patientId") String patientId);
    
    /**
     * 结束会话
     */
    int endSession(@Param("id") Long id);

    /**
     * 根据Dify会话ID查找会话
     */
    PatientSession findByDifyConversationId(@Param("difyConversationId") String difyConversationId);
}
