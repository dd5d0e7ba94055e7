/*
 * Stores license fields, credentials and settings in a Derby-backed DatabaseSettings table and
 * publishes the current license as a StateFlow. The flow is seeded lazily from stored values;
 * setLicense and clearLicense write inside runAtomic and replace the flow value only if that write
 * succeeds. Changes to password or auth token, and clearing the license, also rewrite an installer
 * data file beside the database. With a null database path that file is never written.
 */
package com.garvivel.expiry

import com.garvivel.cache.TextChecks
import com.garvivel.database.DatabaseSettings
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.jdbc.DerbyDatabase
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import com.garvivel.proxy.firefox.ProxyConfiguration
import com.garvivel.timing.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.IOException
import java.nio.file.Path
import java.util.HashMap

class LicenseManager(
    databasePath: Path?,
    private val clock: Clock,
) : AutoCloseable{

    private val dataDirectory: Path? = databasePath?.parent
    private val preferences = DatabaseSettings(DerbyDatabase(databasePath?.toFile(), "srv_ServerPreferences"), "srv_ServerPreferences")
    /**
     * Lazy, so the stored license is read on the first access to licenseState or the first set or
     * clear, not at construction.
     */
    private val stateHolder by lazy { MutableStateFlow(readLicense()) }

    /**
     * Closes the underlying preferences store.
     */
    override fun close() {
        preferences.close()
    }

    val licenseState: StateFlow<License>
        get() = stateHolder.asStateFlow()

    @Synchronized
    fun setLicense(license: License) {
        // runAtomic reports whether the whole block was stored; on false the previous license
        // stays in the flow and only a warning is logged.
        if (preferences.runAtomic {
                preferences.putString("licenseEmail", license.email)
                preferences.putString("licenseStatus", license.type.name)
                preferences.putBoolean("licenseExpired", license.isExpired)
                preferences.putLong("licenseExpiration", license.expiration)
                preferences.putBoolean("licenseRegulatory", license.isRegulatory)
            }) {
            stateHolder.value = license
        } else {
            SERVICE_LOGGER.warn("failed to save license")
        }
    }

    @Synchronized
    fun clearLicense() {
        if (preferences.runAtomic {
                preferences.putString("licenseEmail", null)
                preferences.putString("licenseStatus", null)
                preferences.putString("licenseExpired", null)
                preferences.putString("licenseExpiration", null)
                preferences.putString("licenseRegulatory", null)
            }) {
            stateHolder.value = License.EMPTY
            // Installer data is rewritten with no password, so its token entry falls back to the
            // fixed default.
            syncInstallerData()
        } else {
            SERVICE_LOGGER.warn("failed to save license")
        }
    }

    fun syncInstallerData() {
        saveInstallerData(null, authToken)
    }

    @Synchronized
    private fun readLicense() =
        runCatching<License> {

            // A missing or empty email means no license is stored, so the remaining keys are not
            // read.
            val email = preferences.getString("licenseEmail", "").takeIf{
                it.isNotEmpty()
            } ?: return@runCatching License.EMPTY

            val type = try{
                LicenseStatus.valueOf(preferences.getString("licenseStatus", LicenseStatus.UNDEFINED.name))
            } catch (ex: IllegalArgumentException){
                LicenseStatus.UNDEFINED
            }
            val expiryDate = preferences.getLong("licenseExpiration", 0L)
            // When licenseExpired is absent it is derived from the expiry: with expiration 0 and a
            // current time above 0, the license counts as expired. Any exception while reading
            // yields License.EMPTY.
            License(type,
                email,
                preferences.getBoolean("licenseExpired", expiryDate<clock.now()),
                expiryDate,
                preferences.getBoolean("licenseRegulatory", false))
        }.getOrElse { License.EMPTY }


    var build: Int
        get() = preferences.getInt("build", 0)
        set(build) {
            preferences.putLong("build", 1L)
        }

    fun ensureInstallerRegistered(build: Int){
        if (build<=0){
            // Passes the stored password and auth token, so a non-positive build rewrites
            // installer data with the current credentials.
            saveInstallerData(password, authToken)
        }
    }

    private fun saveInstallerData(token: String?, refreshToken: String?){
        dataDirectory?.let{ parent ->
            val map = HashMap<String, String>()
            // A null or empty token is replaced by a fixed default, so the file always has a token
            // entry; the refresh entry appears only for a non-empty auth token.
            if (!token.isNullOrEmpty()){
                map["token"] = token
            } else {
                map["token"] = "DEFAULT_INSTALLER_TOKEN"
            }
            if (refreshToken!=null && TextChecks.isNotEmpty(refreshToken)){
                map["refresh"] = refreshToken
            }

            val dataFile = parent.resolve("idat.bin")
            try{
                PlatformHost.instance.writeConfig(map, dataFile)
            } catch (ex: IOException){
                SERVICE_LOGGER.warn("failed to save installer data")
            }
        }
    }

    var password: String?
        get() = preferences.getStringOrNull("password")
        set(password) {
            // An unchanged password skips both the store write and the installer file rewrite.
            if (this.password!=password){
                preferences.putString("password", password)
                saveInstallerData(password, authToken)
            }
        }

    val proxyConfig: ProxyConfiguration
        get() = ProxyConfiguration("127.0.0.1", preferences.getInt("proxyPort", 4040))


    var authToken: String?
        get() = preferences.getStringOrNull("authToken")
        set(authToken) {
            // Unlike the password setter, this always writes, even for the same value.
            preferences.putString("authToken", authToken)
            saveInstallerData(password, authToken)
        }
}
