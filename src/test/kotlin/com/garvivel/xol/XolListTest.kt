package com.garvivel.xol

import com.garvivel.engine.XOEngine
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XolListTest {

    @Test
    fun `a url looked up in the shipped white and black lists gives its flags`() {
        assertTrue(XOEngine.isJxolEnabled())
        val white = XOEngine.openFile(Paths.get("xols/white.xol"), OpenMode.White)
        val black = XOEngine.openFile(Paths.get("xols/black.xol"), OpenMode.Black)
        assertTrue(white.isValid && black.isValid)
        assertFalse(XOEngine.openFile(Paths.get("xols/white.xol"), OpenMode.Black).isValid)

        assertEquals(OptionSet(XolFlag.Null).getFlags(), white.findUrlEntry("http://www.kids.example/a?b=1")?.getFlags())
        assertEquals(OptionSet(XolFlag.OnlineGame).getFlags(), black.findUrlEntry("https://m.games.example:443/poker/t")?.getFlags())
        assertNull(black.findUrlEntry("http://games.example/chess"))
        assertNull(black.findUrlEntry("http://kids.example/"))
    }
}
