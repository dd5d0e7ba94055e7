package com.garvivel.expiry

import com.garvivel.cache.ByteSearch
import com.garvivel.c.continuation.ProfileStore
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object ProfileMigration {
    @JvmStatic
    suspend fun migrate(
        profileStore: ProfileStore,
        profilePath: Path,
    ) {
        migrateProfile(profileStore, profilePath)
    }

    private suspend fun migrateProfile(
        profileStore: ProfileStore,
        profilePath: Path,
    ) {
        // Nothing to migrate when the old profile file is absent.
        if (!Files.exists(profilePath)) return
        try {
            // readText closes the reader once it has read it.
            val `in` =
                BufferedReader(
                    InputStreamReader(
                        FileInputStream(profilePath.toFile()),
                        StandardCharsets.UTF_8,
                    ),
                )
            val str = ByteSearch.readText(`in`, true)
            profileStore.importProfileFromString(str)
        } catch (e: IOException) {
            // A failed read or import is only logged; the old profile is kept, so the next start
            // tries again.
            ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "Old profile migration failed")
            return
        }
        // Deletion happens only after a successful import; a delete error propagates to the caller.
        Files.delete(profilePath)
    }
}
