/*
 * Integration tests that start the full application on a random port and call
 * PatientSessionService against the patient_session table. JdbcTemplate checks or plants rows
 * directly, and the mapper reads rows back without going through the service. Each test makes its
 * own patient and hospital ids, so row counts taken by patient_id or hospital_id only see that
 * test's rows. Together the tests fix the service contract: one reusable active session per
 * patient, hospital and workflow; blank workflow means "general"; and unknown ids do not throw.
 */
package com.braralio.ai.service;

import static org.junit.jupiter.api.Assertions.*;

import com.braralio.ai.mapper.PatientSessionMapper;
import com.braralio.ai.model.PatientSession;

import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs against the started application on MariaDB. Every test uses ids of its own, so no test
 * depends on rows of another or of an earlier run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PatientSessionServiceTest {

    @Autowired
    private PatientSessionService service;

    @Autowired
    private PatientSessionMapper mapper;

    @Autowired
    private JdbcTemplate jdbc;

    @LocalServerPort
    private int port;

    /**
     * Prefix plus the first 8 characters of a random UUID, e.g. "P" + "3f2a9c1b" gives
     * "P3f2a9c1b", which is unique enough to keep runs apart.
     */
    private static String uniqueId(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The column name is joined into the SQL text, so callers pass only literal column names; the
     * value is bound as a parameter.
     */
    private int countRows(String column, String value) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM patient_session WHERE " + column + " = ?", Integer.class, value);
    }

    @Test
    void applicationStartsWithTableAndServes() throws Exception {
        // A count on a fresh id must be 0, which still proves the table exists; the socket then
        // proves the server is listening on the random port.
        assertEquals(0, countRows("patient_id", uniqueId("P")));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(socket.isConnected());
        }
    }

    @Test
    void getOrCreateSessionCreatesOnceThenReusesIt() {
        String p = uniqueId("P"), h = uniqueId("H");
        PatientSession created = service.getOrCreateSession(p, h, "triage");
        assertNotNull(created.getId());
        // The Dify user id is built from both ids: patient "Pab12cd34" at hospital "H9f8e7d6c"
        // gives "patient_Pab12cd34_H9f8e7d6c".
        assertEquals("patient_" + p + "_" + h, created.getDifyUserId());
        assertNull(created.getDifyConversationId());
        assertEquals("active", created.getStatus());

        // The second call must return the same row and must not insert another, so the count stays
        // at 1.
        assertEquals(created.getId(), service.getOrCreateSession(p, h, "triage").getId());
        assertEquals(1, countRows("patient_id", p));
    }

    @Test
    void blankWorkflowTypeIsStoredAsGeneralAndOnlyFoundAsGeneral() {
        String p = uniqueId("P"), h = uniqueId("H");
        // A whitespace-only type is stored as "general", and a null type on a later call finds
        // that row. findActiveSession does not make the same substitution, so null finds nothing
        // there.
        PatientSession created = service.getOrCreateSession(p, h, " ");
        assertEquals("general", mapper.findById(created.getId()).getWorkflowType());
        assertEquals(created.getId(), service.getOrCreateSession(p, h, null).getId());
        assertEquals(created.getId(), service.findActiveSession(p, h, "general").getId());
        assertNull(service.findActiveSession(p, h, null));
    }

    @Test
    void activeRowWithoutDifyUserIdIsNotReused() {
        String p = uniqueId("P"), h = uniqueId("H");
        // Plants an active row with no dify_user_id; getOrCreateSession must make a new session
        // instead of reusing it, and must then reuse the new one.
        jdbc.update("INSERT INTO patient_session (patient_id, hospital_id, workflow_type, status) VALUES (?, ?, 'general', 'active')", p, h);
        Long incompleteId = jdbc.queryForObject("SELECT id FROM patient_session WHERE patient_id = ?", Long.class, p);

        PatientSession created = service.getOrCreateSession(p, h, "general");
        assertNotEquals(incompleteId, created.getId());
        assertEquals("patient_" + p + "_" + h, created.getDifyUserId());
        assertEquals(created.getId(), service.getOrCreateSession(p, h, "general").getId());
    }

    @Test
    void blankPatientOrHospitalIdThrowsAndInsertsNothing() {
        String p = uniqueId("P"), h = uniqueId("H");
        // A blank hospital id and a null patient id must both throw before any insert, so neither
        // id appears in the table.
        assertThrows(RuntimeException.class, () -> service.getOrCreateSession(p, "  ", "general"));
        assertThrows(RuntimeException.class, () -> service.getOrCreateSession(null, h, "general"));
        assertEquals(0, countRows("patient_id", p));
        assertEquals(0, countRows("hospital_id", h));
    }

    @Test
    void storedConversationIdIsFoundAgain() {
        String p = uniqueId("P"), h = uniqueId("H"), conversationId = uniqueId("conv-");
        PatientSession created = service.getOrCreateSession(p, h, "general");
        service.updateDifyConversationId(created.getId(), conversationId);

        PatientSession found = service.findByDifyConversationId(conversationId);
        assertEquals(created.getId(), found.getId());
        assertEquals("patient_" + p + "_" + h, found.getDifyUserId());
        assertEquals("active", found.getStatus());
        // Reuse returns the stored conversation id, not null.
        assertEquals(conversationId, service.getOrCreateSession(p, h, "general").getDifyConversationId());
    }

    @Test
    void endedSessionIsReplacedAndBothAreListed() {
        String p = uniqueId("P"), h = uniqueId("H");
        PatientSession first = service.getOrCreateSession(p, h, "general");
        // Ending the only session leaves no active one, so the next call must create a new row
        // with a new id.
        service.endSession(first.getId());
        assertNull(service.findActiveSession(p, h, "general"));

        PatientSession second = service.getOrCreateSession(p, h, "general");
        assertNotEquals(first.getId(), second.getId());

        List<PatientSession> all = mapper.findByPatientId(p);
        // findByPatientId lists the newest session first, so the active one comes before the ended
        // one.
        assertEquals(List.of(second.getId(), first.getId()), all.stream().map(PatientSession::getId).toList());
        assertEquals(List.of("active", "ended"), all.stream().map(PatientSession::getStatus).toList());
    }

    @Test
    void unknownSessionIdsAreLoggedNotThrown() {
        // Id -1 matches no row; updating or ending it must not throw, and the conversation id is
        // not stored anywhere.
        assertDoesNotThrow(() -> service.updateDifyConversationId(-1L, "conv-unknown"));
        assertDoesNotThrow(() -> service.endSession(-1L));
        assertNull(service.findByDifyConversationId("conv-unknown"));
    }
}
