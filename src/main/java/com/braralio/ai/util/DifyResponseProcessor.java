/*
 * Shrinks oversized Dify responses. processDifyResponse passes through anything up to 4 KB of
 * UTF-8. Larger input that parses as a JSON object is rebuilt with a fixed set of fields and a
 * capped answer; anything else is cut to 1000 characters inside a text_response envelope. Failures
 * end in a small JSON error object from createErrorResponse rather than an exception. The only
 * shared state is one ObjectMapper.
 */
package com.braralio.ai.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DifyResponseProcessor {
    
    private static final Logger logger = LoggerFactory.getLogger(DifyResponseProcessor.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * The limit is measured in UTF-8 bytes, not characters: 1400 Chinese characters take 4200
     * bytes and exceed it, while 4000 ASCII characters do not.
     */
    private static final int MAX_SAFE_RESPONSE_SIZE = 4 * 1024; // 4KB
    
    /**
     * 简化的Dify响应处理器
     */
    public static String processDifyResponse(String rawData, int messageIndex) {
        try {
            // A null rawData throws here, and the outer catch turns it into the "响应处理失败" error
            // object.
            int dataSize = rawData.getBytes(StandardCharsets.UTF_8).length;
            
            if (dataSize <= MAX_SAFE_RESPONSE_SIZE) {
                // 小响应直接返回
                return rawData;
            }
            
            logger.warn("Dify响应 #{} 过大({}bytes)，开始优化处理", messageIndex, dataSize);
            
            // 尝试解析JSON结构
            try {
                // Input that does not parse as a JSON object falls through to the text path.
                JsonNode jsonNode = objectMapper.readTree(rawData);
                if (!jsonNode.isObject()) {
                    return optimizeTextResponse(rawData, messageIndex);
                }
                return optimizeJsonResponse(jsonNode, messageIndex);
            } catch (Exception e) {
                // 非JSON数据，进行文本优化
                return optimizeTextResponse(rawData, messageIndex);
            }
            
        } catch (Exception e) {
            logger.error("处理Dify响应 #{} 时发生错误", messageIndex, e);
            return createErrorResponse("响应处理失败");
        }
    }
    
    /**
     * 优化JSON响应
     */
    private static String optimizeJsonResponse(JsonNode jsonNode, int messageIndex) {
        try {
            // Because the map starts empty, every field not copied below is dropped; HashMap also
            // gives no fixed key order in the output.
            Map<String, Object> optimized = new HashMap<>();
            
            // 只保留必要字段
            if (jsonNode.has("event")) {
                optimized.put("event", jsonNode.get("event").asText());
            }
            
            if (jsonNode.has("message_id")) {
                optimized.put("message_id", jsonNode.get("message_id").asText());
            }
            
            if (jsonNode.has("conversation_id")) {
                optimized.put("conversation_id", jsonNode.get("conversation_id").asText());
            }
            
            if (jsonNode.has("answer")) {
                String answer = jsonNode.get("answer").asText();
                // Length counts UTF-16 chars. An answer of 2500 chars becomes its first 1000 plus
                // truncated=true and original_length=2500, while one of exactly 1000 is kept whole
                // with no flag.
                if (answer.length() > 1000) {
                    // 答案过长，截断到1000字符
                    optimized.put("answer", answer.substring(0, 1000));
                    optimized.put("truncated", true);
                    optimized.put("original_length", answer.length());
                    logger.info("截断Dify响应 #{} 的answer字段: {}字符 -> 1000字符", messageIndex, answer.length());
                } else {
                    optimized.put("answer", answer);
                }
            }
            
            if (jsonNode.has("metadata")) {
                // The metadata content is discarded; the value is the string "{}", so it
                // serializes as a quoted string, not an empty object.
                optimized.put("metadata", "{}"); // 简化metadata
            }
            
            if (jsonNode.has("created_at")) {
                // asLong converts numeric text and yields 0 for values it cannot convert, such as
                // non-numeric text.
                optimized.put("created_at", jsonNode.get("created_at").asLong());
            }
            
            String result = objectMapper.writeValueAsString(optimized);
            // The original size comes from reserializing the parsed tree, so it can differ from
            // the raw input, for example when the input held whitespace.
            logger.info("JSON响应优化完成 #{}: {}bytes -> {}bytes", 
                    messageIndex, 
                    jsonNode.toString().getBytes(StandardCharsets.UTF_8).length,
                    result.getBytes(StandardCharsets.UTF_8).length);
            
            return result;
            
        } catch (Exception e) {
            logger.error("优化JSON响应失败", e);
            return createErrorResponse("JSON优化失败");
        }
    }
    
    /**
     * 优化文本响应
     */
    private static String optimizeTextResponse(String text, int messageIndex) {
        try {
            if (text.length() <= 1000) {
                return text;
            }
            
            String truncated = text.substring(0, 1000);
            
            // 创建标准响应格式
            Map<String, Object> response = new HashMap<>();
            // A 6000-char text becomes content of its first 1000 chars with original_length 6000
            // and the caller's message index.
            response.put("type", "text_response");
            response.put("content", truncated);
            response.put("truncated", true);
            response.put("original_length", text.length());
            response.put("message_index", messageIndex);
            
            String result = objectMapper.writeValueAsString(response);
            logger.info("文本响应优化完成 #{}: {}字符 -> {}字符", 
                    messageIndex, text.length(), truncated.length());
            
            return result;
            
        } catch (Exception e) {
            logger.error("优化文本响应失败", e);
            return createErrorResponse("文本优化失败");
        }
    }
    
    /**
     * 创建错误响应
     */
    private static String createErrorResponse(String errorMessage) {
        try {
            Map<String, Object> error = new HashMap<>();
            error.put("type", "error");
            error.put("message", errorMessage);
            error.put("timestamp", System.currentTimeMillis());
            
            return objectMapper.writeValueAsString(error);
        } catch (Exception e) {
            // This hand-written fallback is used only if serialization fails, so the method itself
            // does not throw.
            return "{\"type\":\"error\",\"message\":\"处理失败\"}";
        }
    }
    
    /**
     * 检查数据是否需要处理
     */
    public static boolean needsProcessing(String data) {
        // It uses the same byte threshold as processDifyResponse, so true means that method takes
        // its optimizing path; a null argument throws a NullPointerException because nothing here
        // catches it.
        return data.getBytes(StandardCharsets.UTF_8).length > MAX_SAFE_RESPONSE_SIZE;
    }
}
