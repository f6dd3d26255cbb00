/*
 * Unit tests for DifyResponseProcessor's static methods, which pass small responses through and
 * shrink large ones. The checks show the contract: size is measured in UTF-8 bytes, oversized JSON
 * keeps only listed fields with the answer cut to 1000 characters, and oversized non-JSON text is
 * wrapped in a new object. Null input gives an error object.
 */
package com.braralio.ai.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DifyResponseProcessorTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void smallResponseComesBackUnchanged() {
        String raw = "{\"event\":\"message\",\"answer\":\"你好\",\"extra\":1}";
        assertFalse(DifyResponseProcessor.needsProcessing(raw));
        // assertSame requires the very same String instance, not just equal text.
        assertSame(raw, DifyResponseProcessor.processDifyResponse(raw, 1));
    }

    @Test
    void needsProcessingCountsUtf8Bytes() {
        // "问" takes 3 UTF-8 bytes, so 1400 of them make 4200 bytes and need processing. 4096 ASCII
        // bytes do not, so the limit is at least 4096 and below 4200 bytes.
        assertTrue(DifyResponseProcessor.needsProcessing("问".repeat(1400)));
        assertFalse(DifyResponseProcessor.needsProcessing("a".repeat(4096)));
    }

    @Test
    void oversizedJsonKeepsListedFieldsWithAnswerCut() throws Exception {
        String answer = "答".repeat(1500);
        String raw = objectMapper.writeValueAsString(Map.of(
                "event", "message", "message_id", "m1", "conversation_id", "c1", "answer", answer,
                "metadata", Map.of("usage", 42), "created_at", 1700000000, "extra", "x"));

        JsonNode result = objectMapper.readTree(DifyResponseProcessor.processDifyResponse(raw, 2));
        // 1500 characters are cut to the first 1000, and original_length counts characters (1500),
        // not bytes.
        assertEquals(answer.substring(0, 1000), result.get("answer").asText());
        assertTrue(result.get("truncated").asBoolean());
        assertEquals(1500, result.get("original_length").asInt());
        assertEquals("message", result.get("event").asText());
        assertEquals("m1", result.get("message_id").asText());
        assertEquals("c1", result.get("conversation_id").asText());
        // asText gives "{}" only for a string node, so metadata comes back as the string "{}" in
        // place of the original object.
        assertEquals("{}", result.get("metadata").asText());
        assertEquals(1700000000L, result.get("created_at").asLong());
        // Fields outside the kept list, such as "extra", are dropped.
        assertFalse(result.has("extra"));
    }

    @Test
    void oversizedPlainTextIsCutAndWrapped() throws Exception {
        // The second text starts with a number, which a JSON parser reads on its own.
        for (String text : List.of("plain text " + "x".repeat(5000), "3 ways " + "x".repeat(5000))) {
            JsonNode result = objectMapper.readTree(DifyResponseProcessor.processDifyResponse(text, 3));
            assertEquals("text_response", result.get("type").asText());
            assertEquals(text.substring(0, 1000), result.get("content").asText());
            assertTrue(result.get("truncated").asBoolean());
            // original_length is the full character count, and message_index echoes the second
            // argument.
            assertEquals(text.length(), result.get("original_length").asInt());
            assertEquals(3, result.get("message_index").asInt());
        }
    }

    @Test
    void nullGivesErrorJson() throws Exception {
        // Null input does not throw; it gives an error object with a fixed Chinese message.
        JsonNode result = objectMapper.readTree(DifyResponseProcessor.processDifyResponse(null, 4));
        assertEquals("error", result.get("type").asText());
        assertEquals("响应处理失败", result.get("message").asText());
    }
}
