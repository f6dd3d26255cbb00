/*
 * Implements the session service on top of PatientSessionMapper. getOrCreateSession validates the
 * ids and turns a blank workflow type into "general". It reuses an active session only when that
 * session has both an id and a Dify user id. Otherwise it inserts a new row whose Dify user id is
 * built from the patient and hospital ids. The conversation id is attached later through
 * updateDifyConversationId, which writes back the whole fetched row. The write paths wrap failures
 * in RuntimeException, while the two lookups log them and return null.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.PatientSessionMapper;
import com.braralio.ai.model.PatientSession;
import com.braralio.ai.service.PatientSessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PatientSessionServiceImpl implements PatientSessionService {
    private static final Logger logger = LoggerFactory.getLogger(PatientSessionServiceImpl.class);
    
    /**
     * Field injection means an instance created with new, outside Spring, has a null mapper.
     */
    @Autowired
    private PatientSessionMapper patientSessionMapper;
    
    @Override
    public PatientSession getOrCreateSession(String patientId, String hospitalId, String workflowType) {
        try {
            logger.info("获取或创建患者会话: patientId={}, hospitalId={}, workflowType={}", 
                       patientId, hospitalId, workflowType);
            
            // 参数验证
            if (patientId == null || patientId.trim().isEmpty()) {
                // This is thrown inside the try, so the catch below rewraps it, and callers
                // receive a RuntimeException with the message "获取或创建患者会话失败: 患者ID不能为空", not an
                // IllegalArgumentException.
                throw new IllegalArgumentException("患者ID不能为空");
            }
            if (hospitalId == null || hospitalId.trim().isEmpty()) {
                throw new IllegalArgumentException("医院ID不能为空");
            }
            if (workflowType == null || workflowType.trim().isEmpty()) {
                // Defaulting happens before the lookup, so the lookup, the inserted row and the
                // error log all use "general" for a null, empty or blank type.
                workflowType = "general";
            }
            
            // 查找现有活跃会话
            PatientSession existingSession = patientSessionMapper.findActiveSession(patientId, hospitalId, workflowType);
            if (existingSession != null) {
                // A session missing its id or Dify user id is neither returned nor changed; a
                // second row is inserted alongside it.
                if (existingSession.getId() != null && existingSession.getDifyUserId() != null) {
                    logger.info("找到现有活跃会话: sessionId={}, difyUserId={}, difyConversationId={}", 
                               existingSession.getId(), existingSession.getDifyUserId(), existingSession.getDifyConversationId());
                    return existingSession;
                } else {
                    logger.warn("现有会话数据不完整，将创建新会话: sessionId={}, difyUserId={}", 
                               existingSession.getId(), existingSession.getDifyUserId());
                    // 不返回不完整的session，继续创建新会话
                }
            }
            
            // 创建新会话
            String difyUserId = generateDifyUserId(patientId, hospitalId);
            
            // 确保difyUserId不为null
            if (difyUserId == null || difyUserId.trim().isEmpty()) {
                throw new RuntimeException("生成DifyUserId失败");
            }
            
            // The method returns this same instance, so the id check below requires the mapper's
            // insert to write the generated key back into it.
            PatientSession newSession = new PatientSession(patientId, difyUserId, null, hospitalId, workflowType);
            
            // 插入数据库并校验结果
            int insertResult = patientSessionMapper.insert(newSession);
            if (insertResult <= 0) {
                throw new RuntimeException("插入患者会话记录失败");
            }
            
            if (newSession.getId() == null) {
                throw new RuntimeException("插入后未能获取会话ID");
            }
            
            logger.info("创建新的患者会话: sessionId={}, difyUserId={}", 
                       newSession.getId(), newSession.getDifyUserId());
            return newSession;
            
        } catch (Exception e) {
            logger.error("获取或创建患者会话失败: patientId={}, hospitalId={}, workflowType={}", 
                        patientId, hospitalId, workflowType, e);
            throw new RuntimeException("获取或创建患者会话失败: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void updateDifyConversationId(Long sessionId, String difyConversationId) {
        try {
            logger.info("更新Dify会话ID: sessionId={}, difyConversationId={}", sessionId, difyConversationId);
            
            // This is a read-modify-write: the full row is fetched, one field is changed, and the
            // whole object goes to updateSession, so the other fields are written back as they
            // were read.
            PatientSession session = patientSessionMapper.findById(sessionId);
            if (session != null) {
                session.setDifyConversationId(difyConversationId);
                patientSessionMapper.updateSession(session);
                logger.info("Dify会话ID更新成功: sessionId={}", sessionId);
            } else {
                // An unknown session id is only logged, so the caller gets no exception and no
                // sign that nothing changed.
                logger.warn("未找到会话记录: sessionId={}", sessionId);
            }
            
        } catch (Exception e) {
            logger.error("更新Dify会话ID失败: sessionId={}, difyConversationId={}", 
                        sessionId, difyConversationId, e);
            throw new RuntimeException("更新Dify会话ID失败: " + e.getMessage());
        }
    }
    
    @Override
    public void endSession(Long sessionId) {
        try {
            logger.info("结束患者会话: sessionId={}", sessionId);
            
            int updated = patientSessionMapper.endSession(sessionId);
            // Zero rows changed, for an id the end statement does not match, is logged as a
            // warning rather than thrown.
            if (updated > 0) {
                logger.info("患者会话结束成功: sessionId={}", sessionId);
            } else {
                logger.warn("未找到要结束的会话: sessionId={}", sessionId);
            }
            
        } catch (Exception e) {
            logger.error("结束患者会话失败: sessionId={}", sessionId, e);
            throw new RuntimeException("结束患者会话失败: " + e.getMessage());
        }
    }
    
    @Override
    public PatientSession findActiveSession(String patientId, String hospitalId, String workflowType) {
        try {
            // There is no validation or "general" defaulting here, unlike getOrCreateSession, so a
            // blank workflow type reaches the mapper as given.
            return patientSessionMapper.findActiveSession(patientId, hospitalId, workflowType);
        } catch (Exception e) {
            logger.error("查找活跃会话失败: patientId={}, hospitalId={}, workflowType={}", 
                        patientId, hospitalId, workflowType, e);
            // Null therefore means either no matching session or a failed query, and callers
            // cannot tell the two apart; findByDifyConversationId below follows the same rule.
            return null;
        }
    }
    
    @Override
    public PatientSession findByDifyConversationId(String difyConversationId) {
        try {
            return patientSessionMapper.findByDifyConversationId(difyConversationId);
        } catch (Exception e) {
            logger.error("根据Dify会话ID查找会话失败: difyConversationId={}", difyConversationId, e);
            return null;
        }
    }
    
    /**
     * 生成Dify用户ID
     */
    private String generateDifyUserId(String patientId, String hospitalId) {
        // The result is deterministic, so one patient and hospital always map to the same Dify
        // user across sessions; patientId "1001" and hospitalId "H7" give "patient_1001_H7".
        return "patient_" + patientId + "_" + hospitalId;
    }
}
