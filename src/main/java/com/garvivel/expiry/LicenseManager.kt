package com.garvivel.expiry

import com.garvivel.cache.TextChecks
import com.garvivel.database.DatabaseSettings
import com.garvivel.desktop.session.PLATFORM_HOST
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

/**
 * Persists license, installer credentials and proxy port in a Derby-backed settings table; the
 * current license is exposed as a state flow that is loaded on first access.
 */
class LicenseManager(
    databasePath: Path?,
    private val clock: Clock,
) : AutoCloseable{

    private val dataDirectory: Path? = databasePath?.parent
    private val preferences = DatabaseSettings(DerbyDatabase(databasePath?.toFile(), "srv_ServerPreferences"), "srv_ServerPreferences")
    /**
     * Lazy so the database is read only when the license state is first needed; later updates
     * replace the value only after a successful transaction.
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
        // The in-memory state changes only if all five keys commit together, so a failed write
        // leaves observers on the previous license.
        if (preferences.transaction {
                preferences.put("licenseEmail", license.email)
                preferences.put("licenseStatus", license.type.name)
                preferences.put("licenseExpired", license.expired)
                preferences.put("licenseExpiration", license.expiration)
                preferences.put("licenseRegulatory", license.regulatory)
            }) {
            stateHolder.value = license
        } else {
            SERVICE_LOGGER.warn("failed to save license")
        }
    }

    @Synchronized
    fun clearLicense() {
        // Nulls are written for every key, so the next read finds no email and yields the empty
        // license.
        if (preferences.transaction {
                preferences.put("licenseEmail", null)
                preferences.put("licenseStatus", null)
                preferences.put("licenseExpired", null)
                preferences.put("licenseExpiration", null)
                preferences.put("licenseRegulatory", null)
            }) {
            stateHolder.value = License.EMPTY
            // Rewrites the installer file without a token, which falls back to the default
            // placeholder value.
            syncInstallerData()
        } else {
            SERVICE_LOGGER.warn("failed to save license")
        }
    }

    fun syncInstallerData() {
        saveInstallerData(null, authToken)
    }

    /**
     * Any failure while reading, including a missing store, produces the empty license rather than
     * an exception.
     */
    @Synchronized
    private fun readLicense() =
        runCatching<License> {

            // An empty or absent email means no license is stored; the other keys are not
            // consulted.
            val email = preferences.get("licenseEmail", "").takeIf{
                it.isNotEmpty()
            } ?: return@runCatching License.EMPTY

            // An unknown stored status name maps to the undefined status instead of failing the
            // whole read.
            val type = try{
                LicenseStatus.valueOf(preferences.get("licenseStatus", LicenseStatus.UNDEFINED.name))
            } catch (ex: IllegalArgumentException){
                LicenseStatus.UNDEFINED
            }
            val expiryDate = preferences.get("licenseExpiration", 0L)
            License(type,
                email,
                preferences.get("licenseExpired", expiryDate<clock.now()),
                expiryDate,
                preferences.get("licenseRegulatory", false))
        }.getOrElse { License.EMPTY }


    var build: Int
        get() = preferences.get("build", 0)
        set(build) {
            // The setter ignores its argument and always stores 1.
            preferences.put("build", 1L)
        }

    fun ensureInstallerRegistered(build: Int){
        // Only non-positive build numbers trigger writing the installer file.
        if (build<=0){
            saveInstallerData(password, authToken)
        }
    }

    /**
     * Writes token and refresh token to the installer data file beside the database; nothing is
     * written when the database path has no parent.
     */
    private fun saveInstallerData(token: String?, refreshToken: String?){
        dataDirectory?.let{ parent ->
            val map = HashMap<String, String>()
            // An absent or empty token is replaced by a fixed placeholder, so the file always
            // carries a token entry.
            if (!token.isNullOrEmpty()){
                map["token"] = token
            } else {
                map["token"] = "DEFAULT_INSTALLER_TOKEN"
            }
            // The refresh entry is omitted entirely when the token is null or empty.
            if (refreshToken!=null && TextChecks.isNotEmpty(refreshToken)){
                map["refresh"] = refreshToken
            }

            val dataFile = parent.resolve("idat.bin")
            try{
                PLATFORM_HOST.writeConfig(map, dataFile)
            } catch (ex: IOException){
                SERVICE_LOGGER.warn("failed to save installer data")
            }
        }
    }

    var password: String?
        get() = preferences.getOrNull("password")
        set(password) {
            // Skips both the store write and the file rewrite when the value is unchanged.
            if (this.password!=password){
                preferences.put("password", password)
                saveInstallerData(password, authToken)
            }
        }

    val proxyConfig: ProxyConfiguration
        get() = ProxyConfiguration("127.0.0.1", preferences.get("proxyPort", 4040))


    var authToken: String?
        get() = preferences.getOrNull("authToken")
        set(authToken) {
            // Unlike the password, this always writes and regenerates the file even if the value
            // is unchanged.
            preferences.put("authToken", authToken)
            saveInstallerData(password, authToken)
        }
}
