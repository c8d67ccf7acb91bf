/*
 * Runs the content cleanup once at application startup and then ends the JVM. Success exits with
 * code 0 and any exception with code 1. SpringApplication.exit closes the application context
 * before System.exit is called, so the process never stays up after the cleanup finishes or fails.
 */
package com.garnonex.cleanup.component;

import com.garnonex.cleanup.service.ContentCleanupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CleanupTask implements CommandLineRunner {

    private static final Logger LOG = LoggerFactory.getLogger(CleanupTask.class);

    private final ContentCleanupService contentCleanupService;

    private final ApplicationContext context;

    public CleanupTask(ContentCleanupService contentCleanupService, ApplicationContext context) {
        this.contentCleanupService = contentCleanupService;
        this.context = context;
    }

    @Override
    public void run(String... args) {
        try {
            contentCleanupService.cleanupOldVersions();
            LOG.info("Cleanup completed!");
            System.exit(SpringApplication.exit(context, () -> 0)); // exit code 0 for successful deletion
        } catch (Exception e) {
            LOG.error("Cleanup failed! {}", e.getMessage(), e);
            System.exit(SpringApplication.exit(context, () -> 1));
        }
    }
}
