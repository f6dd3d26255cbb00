/*
 * Sends strings over a Spring WebSocket session so that no single frame exceeds 2 KB of UTF-8.
 * ultraSafeSend sends a small message as one TextMessage. It splits a larger one into compact JSON
 * chunk envelopes that share one id and go out in order with a 100 ms pause between them.
 * sendError emits a compact error object. Failures are reported by returning false or by logging,
 * and a chunked send blocks the calling thread until it finishes.
 */
package com.braralio.ai.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class UltraSafeMessageSender {
    
    private static final Logger logger = LoggerFactory.getLogger(UltraSafeMessageSender.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    // 单条WebSocket消息的安全大小上限
    private static final int ULTRA_SAFE_SIZE = 2 * 1024; // 2KB
    
    /**
     * 超安全发送消息，确保不超过限制
     */
    public static boolean ultraSafeSend(WebSocketSession session, String message, String messageType) {
        // A null or closed session returns false before the message is read; a null message on an
        // open session fails inside the try and also yields false.
        if (session == null || !session.isOpen()) {
            logger.warn("WebSocket会话无效或已关闭");
            return false;
        }
        
        try {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int messageSize = messageBytes.length;
            
            logger.debug("准备超安全发送{}消息: 大小={}bytes", messageType, messageSize);
            
            // 如果消息小于安全限制，直接发送
            if (messageSize <= ULTRA_SAFE_SIZE) {
                return directSend(session, message);
            }
            
            // 使用极小分片发送
            return microChunkSend(session, message, messageType);
            
        } catch (Exception e) {
            logger.error("超安全发送{}消息失败", messageType, e);
            return false;
        }
    }
    
    /**
     * 直接发送 (消息足够小)
     */
    private static boolean directSend(WebSocketSession session, String message) {
        try {
            // The session can close between the caller's check and this send, so it is checked
            // again here.
            if (!session.isOpen()) {
                return false;
            }
            session.sendMessage(new TextMessage(message));
            logger.debug("直接发送消息成功: {}bytes", message.getBytes(StandardCharsets.UTF_8).length);
            return true;
        } catch (Exception e) {
            logger.error("直接发送消息失败", e);
            return false;
        }
    }
    
    /**
     * 极小分片发送
     */
    private static boolean microChunkSend(WebSocketSession session, String message, String messageType) {
        try {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            // This caps each chunk's escaped data at 1 KB, leaving the rest of the 2 KB frame for
            // the keys, the id and the message type.
            int microChunkSize = 1024; // 1KB原始数据
            
            // 按UTF-8字符边界切分，避免多字节字符被拆到两个分片中
            List<Integer> chunkEnds = new ArrayList<>();
            // chunkEnds holds exclusive end offsets, and chunk i runs from the previous end (or 0)
            // to its own end; a 2500-byte ASCII message with nothing to escape gets ends 1024,
            // 2048 and 2500.
            int position = 0;
            while (position < messageBytes.length) {
                // The loop below only moves this end backward; the 2 it subtracts removes the two
                // quotes Jackson writes around a serialized string.
                int chunkEnd = Math.min(position + microChunkSize, messageBytes.length);
                // UTF-8 continuation bytes match 10xxxxxx. Stepping back puts each cut at the
                // start of a character. For example, a 3-byte character starting at byte 1023
                // makes the first chunk end at 1023. It also steps back while the chunk's data,
                // once JSON-escaped, exceeds 1KB, so that each envelope stays within 2KB.
                while (chunkEnd < messageBytes.length && (messageBytes[chunkEnd] & 0xC0) == 0x80
                        || objectMapper.writeValueAsBytes(new String(messageBytes, position,
                                chunkEnd - position, StandardCharsets.UTF_8)).length - 2 > microChunkSize) {
                    chunkEnd--;
                }
                chunkEnds.add(chunkEnd);
                position = chunkEnd;
            }
            int totalMicroChunks = chunkEnds.size();
            
            // The id is the current time in milliseconds plus "_micro_" and the message type, and
            // every chunk of one message carries it.
            String microChunkId = System.currentTimeMillis() + "_micro_" + messageType;
            
            logger.info("开始微分片发送{}消息: 总大小={}bytes, 微分片数={}", 
                    messageType, messageBytes.length, totalMicroChunks);
            
            for (int i = 0; i < totalMicroChunks; i++) {
                // This check runs before every chunk, so a close partway through returns false
                // after some chunks have already gone out.
                if (!session.isOpen()) {
                    logger.warn("连接已关闭，停止微分片发送 {}/{}", i + 1, totalMicroChunks);
                    return false;
                }
                
                // 计算当前微分片的数据
                int start = i == 0 ? 0 : chunkEnds.get(i - 1);
                int end = chunkEnds.get(i);
                
                byte[] microChunkBytes = new byte[end - start];
                System.arraycopy(messageBytes, start, microChunkBytes, 0, end - start);
                
                String microChunkData = new String(microChunkBytes, StandardCharsets.UTF_8);
                
                // 构建极简的微分片消息结构
                Map<String, Object> microChunk = new HashMap<>();
                // In the envelope, i is zero-based, n is the chunk count, and l is true only on
                // the final chunk.
                microChunk.put("t", "mc");                  // type: micro chunk
                microChunk.put("mt", messageType);          // messageType
                microChunk.put("id", microChunkId);         // microChunkId
                microChunk.put("i", i);                     // index
                microChunk.put("n", totalMicroChunks);      // total
                microChunk.put("d", microChunkData);        // data
                microChunk.put("l", i == totalMicroChunks - 1); // last
                
                String microChunkJson = objectMapper.writeValueAsString(microChunk);
                
                // 检查最终JSON大小
                int chunkJsonSize = microChunkJson.getBytes(StandardCharsets.UTF_8).length;
                // Only a very long message type gets here. Returning leaves earlier chunks
                // already sent, so the receiver gets an incomplete set.
                if (chunkJsonSize > ULTRA_SAFE_SIZE) {
                    logger.error("微分片 {}/{} 仍然过大: {}bytes，无法发送", 
                            i + 1, totalMicroChunks, chunkJsonSize);
                    return false;
                }
                
                // 发送微分片
                session.sendMessage(new TextMessage(microChunkJson));
                
                // The thread sleeps 100 ms after every send, the last one included, so a
                // five-chunk message holds the caller for at least half a second.
                logger.debug("发送微分片 {}/{}: 大小={}bytes", i + 1, totalMicroChunks, chunkJsonSize);
                
                // 短暂延迟，避免发送过快
                Thread.sleep(100);
            }
            
            logger.info("微分片发送完成: microChunkId={}, 总微分片数={}", microChunkId, totalMicroChunks);
            return true;
            
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // This restores the interrupt flag that the throwing sleep cleared, so callers
                // further up the stack can still see it.
                Thread.currentThread().interrupt();
            }
            logger.error("微分片发送{}消息失败", messageType, e);
            return false;
        }
    }
    
    /**
     * 发送结构化错误消息
     */
    public static void sendError(WebSocketSession session, String errorMessage) {
        try {
            if (session == null || !session.isOpen()) {
                return;
            }
            
            Map<String, Object> error = new HashMap<>();
            // The short keys follow the chunk envelope style, and ts is the current time in
            // milliseconds.
            error.put("t", "err");
            error.put("m", errorMessage);
            error.put("ts", System.currentTimeMillis());
            
            String errorJson = objectMapper.writeValueAsString(error);
            
            // An error text long enough to push the object past 2 KB is replaced by the fixed
            // message "Error", so the frame limit holds here too.
            if (errorJson.getBytes(StandardCharsets.UTF_8).length <= ULTRA_SAFE_SIZE) {
                session.sendMessage(new TextMessage(errorJson));
            } else {
                // 错误消息太长，发送简化版本
                session.sendMessage(new TextMessage("{\"t\":\"err\",\"m\":\"Error\"}"));
            }
            
        } catch (Exception e) {
            // A failed send is only logged, and the caller receives no signal.
            logger.error("发送错误消息失败", e);
        }
    }
}
