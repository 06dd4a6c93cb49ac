/*
 * Tests the HTTP management API for DQD datamarts. start() boots a host with a listener on port 0
 * and the management component, then builds the base URL from the port the listener was given.
 * Each test posts a JSON datamart descriptor to that URL to create, probe, delete or clear a
 * datamart, or to list and delete its processings. The tests also check that failures return a
 * JSON body with a reason and a message. The fixture, URL, client and mapper are static and shared
 * by all tests, so start() must finish before any call is made.
 */
package com.garnolor.dqd.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnolor.dqd.core.DqdTaskResultCode;
import com.garnolor.dqd.core.IDqdEngine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST management API, served by DqdManagementServerComponent started by the host example on a
 * free local port, called over HTTP against H2 datamarts.
 */
class DqdManagementRestTest {

    @TempDir
    static Path tmp;
    private static ServerFixture fx;
    private static String api;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the listener
        // once the host has started.
        fx = new ServerFixture(tmp, "<listener name=\"default\" port=\"0\"/><DqdManagementServerComponent listener=\"default\"/>");
        fx.host.start();
        // The trailing slash lets each endpoint path, such as "exists" or "processing/list", be
        // appended directly.
        api = "http://127.0.0.1:" + fx.host.getHttpDispatcher().getListener("default").getPort() + "/api/dqd/datamart/";
    }

    @AfterAll
    static void stop() throws Exception {
        fx.stop();
    }

    /**
     * The JSON is built by concatenation, so the URL and driver must not contain quotes or
     * backslashes; the password is always the empty string.
     */
    private static String datamart(String url, String driver) {
        return "{\"jdbcUrl\":\"" + url + "\",\"jdbcDriver\":\"" + driver + "\",\"userName\":\"sa\",\"password\":\"\",\"datamartPrefix\":\"DQD_\"}";
    }

    /**
     * Every method, DELETE included, sends the descriptor as its body, because the endpoints
     * identify the datamart from it.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + path)).header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A 204 reply has an empty body, so this returns null; only 200 replies give a node to read.
     */
    private static JsonNode post(int status, String path, String body) throws Exception {
        HttpResponse<String> response = call("POST", path, body);
        assertEquals(status, response.statusCode(), response.body());
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    private static void assertError(int status, String reason, String message, HttpResponse<String> response) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        // The whole body is compared as a map, so an extra field or a changed message fails the
        // test.
        assertEquals(Map.of("reason", reason, "message", message), JSON.convertValue(JSON.readTree(response.body()), Map.class));
    }

    @Test
    void createExistsAndDeleteADatamart() throws Exception {
        // A file-based H2 database under the temporary directory; backslashes become slashes so
        // that Windows paths stay valid inside the JSON.
        String dm = datamart("jdbc:h2:" + tmp.resolve("dm").toAbsolutePath().toString().replace('\\', '/'), "org.h2.Driver");
        assertFalse(post(200, "exists", dm).get("exists").asBoolean());
        post(204, "create", dm);
        assertTrue(post(200, "exists", dm).get("exists").asBoolean());
        post(204, "delete", dm);
        assertFalse(post(200, "exists", dm).get("exists").asBoolean());
    }

    @Test
    void processingsAreListedDeletedAndCleared() throws Exception {
        IDqdEngine engine = fx.startEngine();
        engine.deployNewConfiguration();
        // The run must end OK so that exactly one processing row exists when the list is read.
        assertEquals(DqdTaskResultCode.OK, engine.run(engine.getCurrentConfiguration().getSystemByCode("CRM"), Map.of("day", "2024-03-31")).waitFor().getResultCode());
        String dm = datamart(fx.url, "org.h2.Driver");

        JsonNode list = post(200, "processing/list", dm);
        assertEquals(1, list.size(), list.toString());
        long id = list.get(0).get("id").asLong();
        assertEquals("CRM", list.get(0).get("systemName").asText());
        // The listed processingTime must be the same instant as the timestamp stored in the
        // processing table.
        assertEquals(((Date) fx.query("SELECT prcsng_tmstp FROM DQD_F_PRCSNG")).toInstant(), Instant.parse(list.get(0).get("processingTime").asText()));

        assertEquals(204, call("DELETE", "processing/" + id, dm).statusCode());
        assertEquals(0, post(200, "processing/list", dm).size());
        // Deleting the same id a second time must now fail with 404 and reason NOT_FOUND.
        HttpResponse<String> unknown = call("DELETE", "processing/" + id, dm);
        assertEquals(404, unknown.statusCode());
        assertEquals("NOT_FOUND", JSON.readTree(unknown.body()).get("reason").asText());

        // A second run refills the table so that clear has rows to remove; its result is not
        // checked.
        engine.run(engine.getCurrentConfiguration().getSystemByCode("CRM"), Map.of("day", "2024-04-30")).waitFor();
        post(204, "clear", dm);
        assertEquals(0L, fx.query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));
        assertEquals("Datamart cleared from management service.", fx.query("SELECT MAX(note) FROM DQD_DATAMART_VERSION"));
        // Clearing removes processings and records a version note, but the datamart itself still
        // exists.
        assertTrue(post(200, "exists", dm).get("exists").asBoolean());
    }

    @Test
    void errorsAnswerWithAReason() throws Exception {
        // A body with only jdbcUrl reports the three missing fields, in this order.
        assertError(400, "VALIDATION", "These fields are invalid: [jdbcDriver, userName, password]", call("POST", "exists", "{\"jdbcUrl\":\"jdbc:h2:mem:x\"}"));
        // nanoTime makes the name unique, and DB_CLOSE_DELAY=-1 keeps the in-memory database alive
        // between connections, so the tables made by create are still there for the update below.
        String url = "jdbc:h2:mem:dqdrest" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        assertError(400, "DATAMART_MISSING", "Datamart is missing. No tables were found.", call("POST", "processing/list", datamart(url, "org.h2.Driver")));
        post(204, "create", datamart(url, "org.h2.Driver"));
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            // Overwriting the stored version makes the service refuse clear with
            // DATAMART_VERSION_INVALID.
            st.executeUpdate("UPDATE DQD_DATAMART_VERSION SET version = '11.0.0'");
        }
        HttpResponse<String> old = call("POST", "clear", datamart(url, "org.h2.Driver"));
        assertEquals("DATAMART_VERSION_INVALID", JSON.readTree(old.body()).get("reason").asText(), old.body());
        assertEquals(400, old.statusCode());
        // An unknown driver class is not a validation case, so it maps to 500 with reason OTHER.
        HttpResponse<String> other = call("POST", "exists", datamart(url, "no.such.Driver"));
        assertEquals(500, other.statusCode(), other.body());
        assertEquals("OTHER", JSON.readTree(other.body()).get("reason").asText());
    }
}
