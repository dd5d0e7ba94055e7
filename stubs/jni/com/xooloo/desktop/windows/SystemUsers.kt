// Stand-in for the Windows host's user table (native code, not in the tree): the login accounts of this
// machine from /etc/passwd (uid 1000 and up), each mapped to its full name, or to its name when none.
package jni.com.xooloo.desktop.windows

import java.io.File

class SystemUsers private constructor() {

    val users: Map<String, String>
        get() {
            val file = File("/etc/passwd")
            if (!file.isFile) return mapOf((System.getProperty("user.name") ?: "") to (System.getProperty("user.name") ?: ""))
            return file.readLines()
                .map { it.split(':') }
                .filter { it.size >= 7 && (it[2].toIntOrNull() ?: 0) in 1000..59999 }
                .associate { it[0] to it[4].substringBefore(',').ifEmpty { it[0] } }
        }

    companion object {
        @JvmStatic
        val instance = SystemUsers()
    }
}
