/*
 * Runs the cleanup program end to end: each test seeds an in-memory MongoDB with content and
 * policy documents and builds matching version directories under a temporary folder, starts the
 * program as a child process pointed at that server, then checks which documents and directories
 * survive and what the JSON audit files record. A fresh server and client are made before each
 * test and closed after it, so nothing carries over between tests. The seeding helpers have to run
 * before runCleanup, because the child sees only what is already stored when it starts.
 */
package com.garnonex.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

/**
 * Runs the program as its own process, in a temporary working folder, against mongo-java-server
 * on 127.0.0.1.
 */
class CleanupApplicationTest {

    /**
     * JUnit gives each test a new folder. It is the child's working directory, where the audit
     * output lands, and also the parent of the "root" tree of version folders.
     */
    @TempDir
    Path dir;

    private MongoServer server;
    private MongoClient client;
    private MongoCollection<Document> contents;
    private MongoCollection<Document> policies;
    private String uri;

    @BeforeEach
    void startServer() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system pick a free port, which the next line reads back.
        server.bind("127.0.0.1", 0);
        // The child gets this same URI, so the collections below must be in the "cleanup"
        // database.
        uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/cleanup";
        client = MongoClients.create(uri);
        contents = client.getDatabase("cleanup").getCollection("content");
        policies = client.getDatabase("cleanup").getCollection("policy");
    }

    @AfterEach
    void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @Test
    void removesOldVersionsFromDiskAndMongoAndWritesAudit() throws Exception {
        content("feed-1", "nw:feed", "1.0", "1.1", "2.0");
        content("geo-1", "nw:geoIp", "1.0", "1.1");
        content("lite-1", "nw:geoIpLite", "3.0", "3.1");
        // This directory has no document and no file, and the test expects it to stay on disk and
        // to be listed among the remaining files.
        Files.createDirectories(dir.resolve("root/lite-1/3.2"));
        content("other-1", "nw:other", "1.0", "2.0");
        policy("content", "feed-1", "1.0", "nw:feed");

        // Exit code 0 marks a finished pass; exitsWithOneWhenThePassFails covers exit code 1.
        assertEquals(0, runCleanup());

        assertEquals(Set.of("1.0", "2.0"), versionsInMongo("feed-1"));
        assertEquals(Set.of("1.1"), versionsInMongo("geo-1"));
        assertEquals(Set.of("3.1"), versionsInMongo("lite-1"));
        assertEquals(Set.of("1.0", "2.0"), versionsInMongo("other-1"));
        assertTrue(onDisk("feed-1", "1.0") && onDisk("feed-1", "2.0") && onDisk("geo-1", "1.1"));
        assertTrue(onDisk("lite-1", "3.1") && onDisk("lite-1", "3.2"));
        assertTrue(onDisk("other-1", "1.0") && onDisk("other-1", "2.0"));
        assertFalse(onDisk("feed-1", "1.1") || onDisk("geo-1", "1.0") || onDisk("lite-1", "3.0"));

        // Records are compared as sets because their order isn't asserted, while the failure files
        // must hold empty arrays.
        List<String> deleted = List.of("feed-1-1.1", "geo-1-1.0", "lite-1-3.0");
        assertEquals(Set.copyOf(deleted), Set.copyOf(audit("mongo-documents-to-be-deleted.json")));
        assertEquals(Set.copyOf(deleted), Set.copyOf(audit("after-mongo-deletion-success.json")));
        assertEquals(List.of(), audit("after-mongo-deletion-failure.json"));
        assertEquals(Set.copyOf(deleted), Set.copyOf(audit("files-to-be-deleted.json")));
        assertEquals(Set.copyOf(deleted), Set.copyOf(audit("after-file-deletion-success.json")));
        assertEquals(List.of(), audit("after-file-deletion-failure.json"));
        // This uses containsAll, not equality, because other surviving versions such as feed-1-2.0
        // may also be listed.
        assertTrue(audit("after-file-deletion-remaining-files.json").containsAll(List.of("lite-1-3.2", "feed-1-1.0")));
    }

    @Test
    void rulesOfWhatIsKept() throws Exception {
        // 1.10 must rank above 1.9, which a plain string sort would get wrong.
        content("rank-1", "nw:feed", "1.9", "1.10");
        Files.createDirectories(dir.resolve("root/rank-1/1.11"));
        content("single-1", "nw:feed", "1.0");
        // Directory 0.5 is lower than the only stored version, yet it must remain.
        Files.createDirectories(dir.resolve("root/single-1/0.5"));
        content("cat-1", "nw:geoIp", "1.0", "2.0");
        // The category is "other", not "content", so this policy retains nothing and only 2.0 of
        // cat-1 survives.
        policy("other", "cat-1", "1.0", "nw:geoIp");
        content("dup-1", "nw:feed", "1.0", "2.0");
        // This second document for dup-1 1.0 gives one successful delete and one failed delete for
        // the same record.
        content("dup-1", "nw:feed", "1.0");

        assertEquals(0, runCleanup());

        assertEquals(Set.of("1.10"), versionsInMongo("rank-1"), "1.10 ranks above 1.9");
        assertTrue(onDisk("rank-1", "1.11") && onDisk("rank-1", "1.10"), "1.11 is the highest directory");
        assertFalse(onDisk("rank-1", "1.9"));
        assertEquals(Set.of("1.0"), versionsInMongo("single-1"), "a single version is left alone");
        assertTrue(onDisk("single-1", "0.5"));
        assertEquals(Set.of("2.0"), versionsInMongo("cat-1"), "a policy of another category retains nothing");
        assertEquals(List.of("dup-1-1.0"), audit("after-mongo-deletion-failure.json"),
                "the second document of dup-1 1.0 is already gone");
        assertEquals(1, audit("after-mongo-deletion-success.json").stream().filter("dup-1-1.0"::equals).count());
    }

    @Test
    void exitsWithOneWhenThePassFails() throws Exception {
        content("gone-1", "nw:feed", "1.0", "2.0");
        // The documents stay but their directories are gone, so file deletion fails and the
        // program must exit 1.
        FileSystemUtils.deleteRecursively(dir.resolve("root/gone-1"));

        assertEquals(1, runCleanup());
    }

    private void content(String uuid, String type, String... versions) throws Exception {
        for (String version : versions) {
            // Each version gets root/uuid/version/uuid.zip, holding the version string as text,
            // and its path goes into fileLocation.
            Path file = Files.createDirectories(dir.resolve("root").resolve(uuid).resolve(version)).resolve(uuid + ".zip");
            Files.writeString(file, version);
            contents.insertOne(new Document("uuid", uuid).append("version", version).append("name", uuid)
                    .append("type", type).append("fileLocation", file.toString()));
        }
    }

    private void policy(String category, String uuid, String version, String type) {
        // Parameters carry only uuid, version and type, with no name or fileLocation.
        policies.insertOne(new Document("category", category).append("configuredParameters",
                List.of(new Document("uuid", uuid).append("version", version).append("type", type))));
    }

    private int runCleanup() throws Exception {
        // Reusing the running JVM and this test's classpath lets the child load the same compiled
        // classes.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CleanupApplication.class.getName(), "--MONGO_URI=" + uri)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("run.log").toFile())
                .start();
        // A hung child fails the test after two minutes, and the assert throws before exitValue
        // can be read from an unfinished process.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the program did not exit");
        return process.exitValue();
    }

    private Set<String> versionsInMongo(String uuid) {
        Set<String> versions = new HashSet<>();
        // A set folds duplicate documents, so two copies of one version count once.
        contents.find(Filters.eq("uuid", uuid)).forEach(document -> versions.add(document.getString("version")));
        return versions;
    }

    private boolean onDisk(String uuid, String version) {
        // Only the version directory is checked, not the zip file inside it.
        return Files.isDirectory(dir.resolve("root").resolve(uuid).resolve(version));
    }

    /**
     * The audit file's records as "uuid-version", one for each record.
     */
    private List<String> audit(String name) throws Exception {
        List<String> records = new ArrayList<>();
        // Each audit file must be a JSON array of objects that all have uuid and version fields; a
        // missing field makes get return null and the call throws.
        for (JsonNode node : new ObjectMapper().readTree(dir.resolve("content-cleanup-script-output").resolve(name).toFile())) {
            records.add(node.get("uuid").asText() + "-" + node.get("version").asText());
        }
        return records;
    }
}
