package com.garvivel.jdbc

import com.google.common.collect.ConcurrentHashMultiset
import com.garvivel.database.DatabaseLogger
import com.garvivel.database.SchemaManager
import java.io.File
import java.io.IOException
import java.io.Writer
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID
import kotlin.jvm.JvmField
import proguard.annotation.Keep

/**
 * A persistent or in-memory database based on Apache Derby.
 */
class DerbyDatabase private constructor(private val path: String, val schemaName: String) :
        JdbcDatabase(connect(path)) {

    /**
     * Create a new connection to a database.
     *
     * @param file the file holding the database, or null for an in-memory database.
     * @see java.sql.DriverManager.getConnection
     */
    constructor(file: File?, schemaName: String) : this(resolvePath(file), schemaName)

    override fun getSchema(): SchemaManager = DerbySchema(this)

    override fun close() {
        // The JDBC connection is closed before the per-path count is released, so a shutdown or
        // drop never runs while this connection is still open.
        super.close()
        disconnect(path)
    }

    companion object {
        /**
         * The property must be set before Derby starts, so it is set when this companion is first
         * loaded.
         */
        init {
            // Derby writes its error log to the field named by this property.
            System.setProperty("derby.stream.error.field", DerbyDatabase::class.java.name + ".DEV_NULL")
        }

        /* Sink that discards Derby's error log. */
        @Keep
        @JvmField
        val DEV_NULL: Writer = Writer.nullWriter()

        // Open connections, counted per database path
        private val openConnections: ConcurrentHashMultiset<String> = ConcurrentHashMultiset.create<String>()

        @Throws(IOException::class)
        private fun connect(path: String): Connection {
            try {
                // create=true opens an existing database or creates it, so a new file path or a
                // fresh in-memory name needs no separate setup step.
                return DriverManager.getConnection("jdbc:derby:$path;create=true").also {
                    DatabaseLogger.schema.trace("Connect database: {}", path)
                    // The count rises only after a connection succeeds; a failed connect leaves
                    // nothing for disconnect to release.
                    openConnections.add(path)
                }
            } catch (e: SQLException) {
                throw IOException("database connection failed", e)
            }
        }

        @Throws(IOException::class)
        private fun resolvePath(file: File?) = file?.canonicalPath ?: ("memory:" + UUID.randomUUID())

        @Throws(IOException::class)
        private fun disconnect(path: String) {
            // Derby is only shut down (or the in-memory database dropped) when the
            // last connection to the path is closed.
            DatabaseLogger.schema.trace("Disconnect database: {}", path)
            // Only the call that removes the last counted connection for this path shuts Derby
            // down; earlier closes just decrement the count, so shared paths stay open.
            if (openConnections.remove(path, 1) == 1) try {
                DatabaseLogger.schema.debug("Closing database {}", path)
                when {
                    // In-memory databases are dropped rather than shut down, which discards their
                    // contents.
                    path.startsWith("memory:") ->
                        DriverManager.getConnection("jdbc:derby:$path;drop=true")
                    else ->
                        DriverManager.getConnection("jdbc:derby:$path;shutdown=true")
                }
            } catch (e: SQLException) {
                // Derby reports a successful shutdown as error 45000 with state 08006
                when {
                    // Any other SQLException from the shutdown or drop is logged, not thrown, so
                    // close still completes.
                    e.errorCode == 45000 && "08006" == e.sqlState ->
                        DatabaseLogger.schema.debug("database closed successfully")
                    else ->
                        DatabaseLogger.schema.warnWithCause(e, "derby database shutdown error.")
                }
            }
        }
    }

}
