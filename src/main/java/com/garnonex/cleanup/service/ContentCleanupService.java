/*
 * Removes superseded versions of feed and GeoIP content, both as version directories on disk and
 * as MongoDB documents, and writes JSON audit lists of each step. cleanupOldVersions drives
 * everything. It groups content documents by uuid and keeps, per uuid, the highest version plus
 * any version referenced by a content-category policy. For each uuid it lists, deletes and then
 * re-lists the version directories on disk, and only afterwards removes the queued documents from
 * MongoDB. Results accumulate in instance lists shared by the helpers and never cleared, so a
 * second call on the same bean would also report the earlier run's entries.
 */
package com.garnonex.cleanup.service;

import com.garnonex.cleanup.constants.ResourceType;
import com.garnonex.cleanup.exceptions.ContentDeletionException;
import com.garnonex.cleanup.model.Content;
import com.garnonex.cleanup.model.ContentIdentifier;
import com.garnonex.cleanup.model.FileDirectory;
import com.garnonex.cleanup.model.Policy;
import com.garnonex.cleanup.repository.ContentRepository;
import com.garnonex.cleanup.repository.PolicyRepository;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.result.DeleteResult;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ContentCleanupService {
    private static final Logger LOG = LoggerFactory.getLogger(ContentCleanupService.class);

    @Autowired
    private ContentRepository contentRepository;

    @Autowired
    private PolicyRepository policyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Defaults to an empty string when the property is absent, so validateMongoUri sees empty
     * rather than null in that case.
     */
    @Value("${spring.data.mongodb.uri:}")
    private String mongoUri;

    /**
     * Runs once after injection, so a missing URI aborts context startup before CleanupTask can
     * start any deletion.
     */
    @PostConstruct
    public void validateMongoUri() {
        if (mongoUri == null || mongoUri.isEmpty()) {
            throw new IllegalStateException("MongoDB URI is not set. Please run with --MONGO_URI=...");
        }
    }

    public static final String CONTENT = "content";
    /**
     * Documents queued for MongoDB removal while versions are chosen; the next two lists split
     * these by outcome after deleteFromMongo runs.
     */
    private final List<ContentIdentifier> entriesToBeDeletedFromMongo = new ArrayList<>();
    private final List<ContentIdentifier> successfullyDeletedEntriesFromMongo = new ArrayList<>();
    private final List<ContentIdentifier> failedToDeleteEntriesFromMongo = new ArrayList<>();

    /**
     * Paths found under deletable version directories during the listing pass, before anything on
     * disk is removed.
     */
    private final List<FileDirectory> filesToBeDeleted = new ArrayList<>();

    /**
     * Every path still under each uuid's version directories after deletion, whether kept or left
     * behind by a failed delete.
     */
    private final List<FileDirectory> remainingFiles = new ArrayList<>();
    private final List<FileDirectory> successfullyDeletedFiles = new ArrayList<>();

    /**
     * Holds at most one path per version directory, since deleteRecursively stops at its first
     * failure.
     */
    private final List<FileDirectory> failedDeletionFiles = new ArrayList<>();

    /**
     * Disk work for every uuid finishes and its audit files are written before any MongoDB
     * document is removed. A throw in the disk phase, such as a missing uuid directory, therefore
     * leaves this method with no documents deleted, though earlier uuids' directories may already
     * be gone. The output directory is resolved relative to the working directory.
     */
    public void cleanupOldVersions() throws ContentDeletionException, IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        String rootDirectoryPath = "content-cleanup-script-output";
        File directory = new File(rootDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Fetch all feeds and GeoIP-related content
        List<String> feedsAndGeoIPContentTypes = List.of(ResourceType.FEED.getValue(), ResourceType.GEOIP.getValue(),ResourceType.GEOIP_LITE.getValue());

        // Only uuids with at least one document of the three types become keys; each list keeps
        // the repository's order until it is sorted below.
        Map<String, List<Content>> groupedContents = contentRepository.findByTypeIn(feedsAndGeoIPContentTypes)
                .stream().collect(Collectors.groupingBy(Content::getUuid));

        // Fetch content from policy and filter by type
        List<Policy> policies = policyRepository.findPoliciesByCategory(CONTENT);
        // Keys have the form uuid-version, for example abc-1.2, matching contentKey below; only
        // policy parameters of the same three types count.
        Set<String> filteredContentsFromPolicy = policies.stream()
                .flatMap(policy -> policy.getConfiguredParameters().stream())
                .filter(contentDetails -> feedsAndGeoIPContentTypes.contains(contentDetails.getType()))
                .map(content -> content.getUuid() + "-" + content.getVersion())
                .collect(Collectors.toSet());

        // For each uuid the disk work runs in a fixed order: a listing pass fills
        // filesToBeDeleted, a deleting pass removes the same directories, and a final walk records
        // what remains. All three find the uuid directory two levels above the latest document's
        // fileLocation.
        for (Map.Entry<String, List<Content>> entry : groupedContents.entrySet()) {
            String uuid = entry.getKey();
            Set<String> retainedVersions = new HashSet<>();
            List<Content> contents = entry.getValue();

            // A uuid with a single document is left alone entirely, including any extra version
            // directories on its disk.
            if (contents.size() < 2) continue; // No duplicates, skip deletion

            // sort contents by semantic version in descending order
            contents.sort((a, b) -> compareSemanticVersions(b.getVersion(), a.getVersion()));//desc

            // keep the latest version
            Content latest = contents.get(0);

            // After the descending sort, element 0 is the latest. Example: versions 1.2, 1.10 and
            // 1.9 sort to 1.10, 1.9, 1.2. 1.10 is kept, and 1.9 and 1.2 are queued unless the
            // policy set holds abc-1.9 or abc-1.2.
            for (Content contentToDelete : contents) {
                String contentKey = contentToDelete.getUuid() + "-" + contentToDelete.getVersion();

                // skip deleting if it's the latest or if it exists in the policy preset
                if (!contentToDelete.equals(latest) && !filteredContentsFromPolicy.contains(contentKey)) {
                    ContentIdentifier identifier = ContentIdentifier
                            .builder()
                            .uuid(uuid)
                            .version(contentToDelete.getVersion())
                            .name(contentToDelete.getName())
                            .type(contentToDelete.getType())
                            .fileLocation(contentToDelete.getFileLocation())
                            .build();
                    entriesToBeDeletedFromMongo.add(identifier);
                } else {
                    // retainedVersions holds Mongo version strings, and the disk passes compare
                    // them to directory names as exact text, so 1.0 and 1.00 do not match.
                    retainedVersions.add(contentToDelete.getVersion());
                }
            }

            // file location is expected as <uuid dir>/<version dir>/<file>
            String filePath = latest.getFileLocation();

            //find files to be removed from the file system
            processFilesFromFileSystemRecursively(uuid, filePath, retainedVersions,false);
            //remove from file system
            processFilesFromFileSystemRecursively(uuid, filePath, retainedVersions,true);

            // find remaining files on file system
            processRemainingFiles(uuid, filePath);

        }

        //these lists are used to audit the cleanup process
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "files-to-be-deleted.json").toString()), filesToBeDeleted);

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "after-file-deletion-success.json").toString()), successfullyDeletedFiles);

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "after-file-deletion-failure.json").toString()), failedDeletionFiles);

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "after-file-deletion-remaining-files.json").toString()), remainingFiles);

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "mongo-documents-to-be-deleted.json").toString()), entriesToBeDeletedFromMongo);

        LOG.info("\n\n\n");
        LOG.info("Summary: File Deletion Operations \n------------------------- ");
        LOG.info("Counts Before Deletion from File System:\n------------ ");
        logZipFileVersionCounts(filesToBeDeleted);
        LOG.info(" ");
        LOG.info("Counts After Deletion from File System:\n------------");
        logZipFileVersionCounts(remainingFiles);

        LOG.info("\n\n\n");
        LOG.info("Content deletion from file system completed! ");
        LOG.info("Deleting documents from MongoDB:");
        // Each document is removed on its own; a zero delete count or an exception marks only that
        // entry as failed, and the loop continues.
        if (!entriesToBeDeletedFromMongo.isEmpty()) {
            for (ContentIdentifier entry : entriesToBeDeletedFromMongo) {
                try {
                    LOG.info("Deleting document from MongoDB: {}", entry.getUuid() + "-" + entry.getVersion());
                    boolean deleted = deleteFromMongo(entry);
                    if (deleted) {
                        successfullyDeletedEntriesFromMongo.add(entry);
                    } else {
                        LOG.error("Failed to delete document with ID: {}, version: {} because it was not found or could not be deleted", entry.getUuid(), entry.getVersion());
                        failedToDeleteEntriesFromMongo.add(entry);
                    }
                } catch (Exception e) {
                    LOG.error("Failed to delete document with ID: {}, version: {}",
                            entry.getUuid(), entry.getVersion(), e);
                    failedToDeleteEntriesFromMongo.add(entry);
                }
            }
        } else {
            LOG.info("Nothing to delete!");
        }

        // Written after the loop, so these files cover every queued document, split into success
        // and failure.
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "after-mongo-deletion-success.json").toString()), successfullyDeletedEntriesFromMongo);

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(Paths.get(rootDirectoryPath, "after-mongo-deletion-failure.json").toString()), failedToDeleteEntriesFromMongo);

        printSummaryOfMongoOperation();
    }

    /**
     * Records every path beneath every subdirectory of the uuid directory after deletion,
     * including kept versions and anything a failed delete left behind.
     */
    private void processRemainingFiles(String uuid, String filePath) {
        Path zipPath = Paths.get(filePath);
        // For /data/abc/1.2/feed.zip this is /data/abc; a location with fewer than two parent
        // levels yields a null parent and a NullPointerException.
        Path uuidDir = zipPath.getParent().getParent();

        if (!Files.exists(uuidDir) || !Files.isDirectory(uuidDir)) {
            throw new IllegalArgumentException("UUID directory does not exist: " + uuidDir);
        }

        File[] versionDirs = uuidDir.toFile().listFiles(File::isDirectory);
        if (versionDirs == null || versionDirs.length == 0) return;

        for (File dir : versionDirs) {
            String versionDir = dir.getName();
            processFilePaths(uuid, versionDir, dir.toPath());
        }
    }

    private void processFilePaths(String uuid, String version, Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse ordering lists children ahead of their parent, the same order used when
            // deleting.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : paths) {
                String filePathString = p.toString();
                remainingFiles.add(FileDirectory.builder().uuid(uuid).version(version).fileLocation(filePathString).build());

            }
        } catch (IOException e) {
            LOG.error("Exception while reading file: {}", e.getMessage(), e);
        }
    }


    /**
     * Only the three type strings logged below are reported; counts for any other type are
     * computed but not printed. groupingBy throws NullPointerException if an entry's type is null.
     */
    private void printSummaryOfMongoOperation() {
        Map<String, Long> typeCounts = Optional.ofNullable(entriesToBeDeletedFromMongo)
                .orElse(Collections.emptyList())
                .stream().collect(Collectors.groupingBy(ContentIdentifier::getType, Collectors.counting()));

        Map<String, Long> typeCountsFromSuccess = Optional.ofNullable(successfullyDeletedEntriesFromMongo)
                .orElse(Collections.emptyList())
                .stream().collect(Collectors.groupingBy(ContentIdentifier::getType, Collectors.counting()));

        Map<String, Long> typeCountsFromFailure = Optional.ofNullable(failedToDeleteEntriesFromMongo)
                .orElse(Collections.emptyList())
                .stream().collect(Collectors.groupingBy(ContentIdentifier::getType, Collectors.counting()));

        LOG.info("\n\n\n");
        LOG.info("Summary: Mongo Deletion Operations \n------------------------------------------------------- ");

        LOG.info("Count of documents to be deleted of type -> nw:feed: {}",
                typeCounts.getOrDefault("nw:feed", 0L));
        LOG.info("Successfully deleted: {}", typeCountsFromSuccess.getOrDefault("nw:feed", 0L));
        LOG.info("Failed deletion: {}", typeCountsFromFailure.getOrDefault("nw:feed", 0L));

        LOG.info(" "); // Empty line

        LOG.info("Count of documents to be deleted of type -> nw:geoIpLite: {}",
                typeCounts.getOrDefault("nw:geoIpLite", 0L));
        LOG.info("Successfully deleted: {}", typeCountsFromSuccess.getOrDefault("nw:geoIpLite", 0L));
        LOG.info("Failed deletion: {}", typeCountsFromFailure.getOrDefault("nw:geoIpLite", 0L));

        LOG.info(" "); // Empty line

        LOG.info("Count of documents to be deleted of type -> nw:geoIp: {}",
                typeCounts.getOrDefault("nw:geoIp", 0L));
        LOG.info("Successfully deleted: {}", typeCountsFromSuccess.getOrDefault("nw:geoIp", 0L));
        LOG.info("Failed deletion: {}", typeCountsFromFailure.getOrDefault("nw:geoIp", 0L));

        LOG.info("\n\n\n");
    }


    /**
     * Summarises a file list as zip file name mapped to the number of distinct versions seen in
     * its paths. An exception inside the stream is logged rather than thrown.
     */
    public static void logZipFileVersionCounts(List<FileDirectory> entries) {
        if (entries == null || entries.isEmpty()) {
            LOG.warn("No entries found to process.");
            return;
        }

        try {
            Map<String, Set<String>> fileToVersionsMap = entries.stream()
                    .filter(e -> {
                        if (e == null || e.getFileLocation() == null) {
                            LOG.warn("Skipping null or malformed entry: {}", e);
                            return false;
                        }
                        // Directories and non-zip files are dropped here, so only archives are
                        // counted.
                        return e.getFileLocation().endsWith(".zip");
                    })
                    .map(e -> {
                        // Example: /data/abc/1.2/feed.zip gives feed.zip and 1.2. The same name
                        // under 1.2 and 1.3 counts as 2 versions, whatever its uuid.
                        String fileName = safeGetFileName(e.getFileLocation());
                        String version = safeExtractVersion(e.getFileLocation());

                        if (fileName == null || version == null) {
                            LOG.warn("Skipping entry due to null fileName or version: {}", e.getFileLocation());
                            return null;
                        }

                        return new AbstractMap.SimpleEntry<>(fileName, version);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.mapping(Map.Entry::getValue, Collectors.toSet())
                    ));

            fileToVersionsMap.forEach((fileName, versions) -> {
                LOG.info("File: {} :: ->  {} version(s)", fileName, versions.size());
            });

        } catch (Exception ex) {
            LOG.error("Unexpected error occurred during processing zip file entries", ex);
        }
    }

    /**
     * Returns the first path segment made of exactly two dot-separated digit groups, such as 1.2.
     * A segment like 1.2.3 does not match, and a path with no match gives null. Splitting is on
     * forward slash only.
     */
    private static String safeExtractVersion(String path) {
        try {
            String[] parts = path.split("/");
            for (String part : parts) {
                if (part.matches("\\d+\\.\\d+")) {
                    return part;
                }
            }
        } catch (Exception ex) {
            LOG.error("Error extracting version from path: {}", path, ex);
        }
        return null;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none, since
     * lastIndexOf then returns -1.
     */
    private static String safeGetFileName(String path) {
        try {
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception ex) {
            LOG.error("Error extracting file name from path: {}", path, ex);
            return null;
        }
    }

    /**
     * Removes every document matching both uuid and version, so duplicates of the same pair all
     * go. Returns true when at least one was removed and false when none matched.
     */
    private boolean deleteFromMongo(ContentIdentifier entry) {
        // Build query based on both ID and version
        Query query = new Query(
                Criteria.where("uuid").is(entry.getUuid())
                        .and("version").is(entry.getVersion())
        );

        // Execute deletion
        DeleteResult result = mongoTemplate.remove(query, Content.class);

        return result.getDeletedCount() > 0;
    }

    /**
     * Serves both the listing and the deleting pass: with deleteDirectory false it only records
     * paths, and with true it removes them. Both apply the same keep rule, so they select the same
     * directories as long as the disk is unchanged in between.
     */
    private void processFilesFromFileSystemRecursively(
            String uuid,
            String filePath,
            Set<String> retainedVersions,
            boolean deleteDirectory) {

        Path zipPath = Paths.get(filePath);
        Path uuidDir = zipPath.getParent().getParent();

        if (!Files.exists(uuidDir) || !Files.isDirectory(uuidDir)) {
            throw new IllegalArgumentException("UUID directory does not exist: " + uuidDir);
        }

        // Example: directories 1.0, 1.5, 2.0 and tmp, with retainedVersions {1.5}. 2.0 is highest
        // and 1.5 is retained, so 1.0 and tmp are processed. A name need not be numeric to be
        // removed; the numeric test applies only when picking the highest.
        File[] versionDirs = uuidDir.toFile().listFiles(File::isDirectory);
        if (versionDirs == null || versionDirs.length == 0) return;

        // The highest directory on disk, in semantic order, is kept even when no Mongo document
        // names that version.
        Optional<File> highestVersionDirOpt = Arrays.stream(versionDirs)
                .filter(f -> isNumericVersion(f.getName()))
                .max((a, b) -> compareSemanticVersions(a.getName(), b.getName()));

        // With no numeric directory name there is no highest version to keep, so the method
        // returns without touching any directory.
        if (highestVersionDirOpt.isEmpty()) return;

        String highestVersion = highestVersionDirOpt.get().getName();

        for (File dir : versionDirs) {
            String versionDir = dir.getName();
            if (!versionDir.equals(highestVersion) && !retainedVersions.contains(versionDir)) {
                if (deleteDirectory) {
                    deleteRecursively(uuid, versionDir, dir.toPath());
                } else {
                    findFilePathsRecursively(uuid, versionDir, dir.toPath());

                }
            } else {
                LOG.info("Skipping: {}", versionDir);
            }
        }
    }


    /**
     * Accepts any name Double can parse, such as 2 or 2.10. Three-part names like 1.2.3 fail, so
     * they are never chosen as the highest directory.
     */
    private static boolean isNumericVersion(String name) {
        try {
            Double.parseDouble(name);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void findFilePathsRecursively(String uuid, String version, Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : paths) {
                String filePathString = p.toString();
                filesToBeDeleted.add(FileDirectory.builder().uuid(uuid).version(version).fileLocation(filePathString).build());
            }
        } catch (IOException e) {
            LOG.error("Exception while reading file: {}", e.getMessage(), e);
        }
    }

    private void deleteRecursively(String uuid, String version, Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order lists /d/1.0/a.zip before /d/1.0, so files go before the directory
            // holding them; File.delete cannot remove a non-empty directory.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : paths) {

                boolean deleted = p.toFile().delete();
                if (!deleted) {
                    LOG.info("Failed to delete:: {}", p);
                    failedDeletionFiles.add(FileDirectory.builder().uuid(uuid).version(version).fileLocation(p.toString()).build());
                    // Stops at the first failure: the remaining paths in this directory are
                    // neither deleted nor recorded, and the directory stays on disk.
                    return;
                }
                LOG.info("Deleted: {}", p);
                successfullyDeletedFiles.add(FileDirectory.builder().uuid(uuid).version(version).fileLocation(p.toString()).build());
            }
        } catch (IOException e) {
            LOG.error("Exception while deleting file: {}", e.getMessage());
        }
    }

    /**
     * Compares dot-separated integer parts from left to right, treating missing parts as 0. So 1.2
     * equals 1.2.0, and 1.10 is greater than 1.9 because 10 > 9. A non-integer part such as
     * 1.0-beta throws NumberFormatException out of the calling sort or max.
     */
    private int compareSemanticVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
        }
        return 0;
    }
}
