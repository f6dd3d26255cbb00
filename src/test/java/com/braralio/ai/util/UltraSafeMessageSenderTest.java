/*
 * Unit tests for UltraSafeMessageSender, checked through a Mockito WebSocketSession whose sent
 * TextMessages are captured. A small message must go out as one untouched frame. A large one must
 * be split into JSON chunk frames of at most 2048 UTF-8 bytes each, which carry a shared id, an
 * index, a total and a last flag, and whose pieces join back to the exact text. A null or closed
 * session must give false without sending, and sendError must fall back to a fixed short frame
 * when the text is long.
 */
package com.braralio.ai.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

class UltraSafeMessageSenderTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Mockito's sendMessage does nothing by default, so only isOpen needs stubbing.
     */
    private static WebSocketSession openSession() {
        WebSocketSession session = mock(WebSocketSession.class);
        when(session.isOpen()).thenReturn(true);
        return session;
    }

    /**
     * Returns payloads in send order; verify fails first if nothing was sent at all.
     */
    private static List<String> sentFrames(WebSocketSession session) throws Exception {
        ArgumentCaptor<TextMessage> captor = ArgumentCaptor.forClass(TextMessage.class);
        verify(session, atLeastOnce()).sendMessage(captor.capture());
        return captor.getAllValues().stream().map(TextMessage::getPayload).toList();
    }

    @Test
    void smallMessageGoesOutUnchangedInOneFrame() throws Exception {
        WebSocketSession session = openSession();
        String message = "{\"answer\":\"你好\"}";
        assertTrue(UltraSafeMessageSender.ultraSafeSend(session, message, "answer"));
        assertEquals(List.of(message), sentFrames(session));
    }

    @Test
    void largeMessageGoesOutAsChunksThatJoinToIt() throws Exception {
        WebSocketSession session = openSession();
        // The leading "a" shifts the Chinese text so that chunk cuts fall inside characters.
        String message = "a" + "中文消息".repeat(500) + "end";
        // 1 + 2000×3 + 3 = 6004 UTF-8 bytes, far above one frame.
        assertTrue(UltraSafeMessageSender.ultraSafeSend(session, message, "answer"));

        List<String> frames = sentFrames(session);
        assertTrue(frames.size() >= 2);

        StringBuilder joined = new StringBuilder();
        String id = null;
        for (int i = 0; i < frames.size(); i++) {
            // The 2048-byte limit covers the whole frame, including the chunk wrapper, not just
            // the piece in "d".
            assertTrue(frames.get(i).getBytes(StandardCharsets.UTF_8).length <= 2048);
            JsonNode chunk = objectMapper.readTree(frames.get(i));
            assertEquals("mc", chunk.get("t").asText());
            assertEquals(i, chunk.get("i").asInt());
            assertEquals(frames.size(), chunk.get("n").asInt());
            assertEquals(i == frames.size() - 1, chunk.get("l").asBoolean());
            if (id == null) {
                id = chunk.get("id").asText();
            }
            assertEquals(id, chunk.get("id").asText());
            joined.append(chunk.get("d").asText());
        }
        // Exact rejoining shows that no cut split a character, even though the cuts land inside
        // the Chinese text.
        assertEquals(message, joined.toString());
    }

    @Test
    void nullOrClosedSessionGivesFalse() throws Exception {
        // An unstubbed mock's isOpen returns false, so this session counts as closed.
        WebSocketSession closed = mock(WebSocketSession.class);
        assertFalse(UltraSafeMessageSender.ultraSafeSend(closed, "hello", "answer"));
        assertFalse(UltraSafeMessageSender.ultraSafeSend(null, "hello", "answer"));
        verify(closed, never()).sendMessage(any());
    }

    @Test
    void sendErrorSendsTextOrFixedShortError() throws Exception {
        WebSocketSession session = openSession();
        UltraSafeMessageSender.sendError(session, "出错了");
        UltraSafeMessageSender.sendError(session, "错".repeat(1000));

        List<String> frames = sentFrames(session);
        assertEquals(2, frames.size());
        JsonNode error = objectMapper.readTree(frames.get(0));
        assertEquals("err", error.get("t").asText());
        assertEquals("出错了", error.get("m").asText());
        // 1000×3 = 3000 bytes of error text is replaced by this fixed frame rather than sent.
        assertEquals("{\"t\":\"err\",\"m\":\"Error\"}", frames.get(1));
    }
}
