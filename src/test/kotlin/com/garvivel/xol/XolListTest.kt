package com.garvivel.xol

import com.garvivel.engine.XOEngine
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import webservice.WebService

class XolListTest {

    @Test
    fun `a url looked up in the shipped white and black lists gives its flags`() {
        assertTrue(XOEngine.isJxolEnabled())
        val white = XOEngine.openFile(Paths.get("xols/white.xol"), OpenMode.White)
        val black = XOEngine.openFile(Paths.get("xols/black.xol"), OpenMode.Black)
        assertTrue(white.isValid && black.isValid)
        // The same file opened in the other mode is not valid.
        assertFalse(XOEngine.openFile(Paths.get("xols/white.xol"), OpenMode.Black).isValid)

        // A subdomain, a path and a query still match the white entry.
        assertEquals(OptionSet(XolFlag.Null).getFlags(), white.findUrlEntry("http://www.kids.example/a?b=1")?.getFlags())
        // An https url with an explicit port and a path matches the black entry.
        assertEquals(OptionSet(XolFlag.OnlineGame).getFlags(), black.findUrlEntry("https://m.games.example:443/poker/t")?.getFlags())
        assertNull(black.findUrlEntry("http://games.example/chess"))
        assertNull(black.findUrlEntry("http://kids.example/"))
    }

    @Test
    fun `the list updater replaces a list with the one the update server sends`(@TempDir dir: Path) {
        // The local list holds an entry the served list lacks, so its absence afterwards shows the
        // list was replaced.
        val list = Files.writeString(dir.resolve("white.xol"), "xol 1 white\nold.example 0x100\n")
        val server = WebService(0, File("xols")).start()
        try {
            val white = XOEngine.openFile(list, OpenMode.White)
            // With no update url the storage gives no updater: nothing runs, and the list stays free for the next one.
            assertNull(white.createUpdater().start().get())
            // The web service was started on port 0, so the bound port is read back.
            System.setProperty("garvivel.xol.update.url", "http://127.0.0.1:${server.server.address.port}/lists/update")
            assertEquals(true, white.createUpdater().start().get())
            assertNotNull(white.findUrlEntry("http://kids.example/"))
            assertNull(white.findUrlEntry("http://old.example/"))
        } finally {
            // Cleared in finally so that later tests see no update url.
            System.clearProperty("garvivel.xol.update.url")
            server.stop()
        }
    }
}
