/*
 * Finds and opens per-profile Derby stores on disk. getTableNames treats a direct child directory
 * as a profile only when it holds settings.db. openDatabase creates the profile directory on
 * demand and maps each StoreKind to a file and schema name, so metadata and settings share one
 * file and report and requests share another.
 */
package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileDataSource
import com.garvivel.c.continuation.StoreKind
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.SqlDriver
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.jdbc.DerbyDatabase
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * [ProfileDataSource] backed by the plain filesystem: each profile is a
 * directory under [root] holding a `settings.db` (metadata + settings) and
 * a `data.db` (report + requests).
 */
class FileProfileStore(private val root: Path) : ProfileDataSource {

    override fun getTableNames(): Set<String> {
        val tables = HashSet<String>()
        // Creating a missing root first keeps Files.walk from throwing on the first run, so an
        // empty root yields an empty set.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(root)
        }
        // Depth 1 limits the walk to direct children; nested directories are never seen.
        Files.walk(root, 1).forEach {
            // The walk also yields the root itself, which is never a profile
            if (it !== root && Files.isDirectory(it) && Files.exists(it.resolve("settings.db"))) {
                // The profile name is the directory's own name, so root/alice gives "alice".
                tables.add(it.fileName.toString())
            } else if (SERVICE_LOGGER.isDebugEnabled()) {
                SERVICE_LOGGER.debugWithArgs("Skipping non profile directory: {}", it.toAbsolutePath())
            }
        }
        return tables
    }

    /**
     * An unknown name gets a fresh directory, but it is not listed by getTableNames until
     * settings.db exists in it.
     */
    override fun openDatabase(table: String, kind: StoreKind): DatabaseWrapper {
        val profileDir = root.resolve(table)
        if (!Files.exists(profileDir, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(profileDir)
        }
        // The when is used as a value, so it must cover every StoreKind.
        val driver: SqlDriver = when (kind) {
            StoreKind.METADATA -> DerbyDatabase(profileDir.resolve("settings.db").toFile(), "metadata")
            StoreKind.SETTINGS -> DerbyDatabase(profileDir.resolve("settings.db").toFile(), "settings")
            StoreKind.REPORT -> DerbyDatabase(profileDir.resolve("data.db").toFile(), "report")
            StoreKind.REQUEST -> DerbyDatabase(profileDir.resolve("data.db").toFile(), "requests")
        }
        // Each call builds a new DerbyDatabase; nothing is cached or shared between calls.
        return DatabaseWrapper(driver)
    }
}
