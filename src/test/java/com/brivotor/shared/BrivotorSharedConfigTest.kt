package com.brivotor.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class BrivotorSharedConfigTest {
    /** A server-relative path with a leading slash resolves as the same path without it, its folder not doubled. */
    @Test
    fun framePathsWithALeadingSlash() {
        val base = BrivotorSharedConfig.BASE_URL
        assertEquals("$base/memberframe/altin.png", BrivotorSharedConfig.resolveFrameUrl("/memberframe/altin.png"))
        assertEquals("$base/memberframe/altin.png", BrivotorSharedConfig.resolveFrameUrl("/altin.png"))
        assertEquals("$base/uploads/a.png", BrivotorSharedConfig.resolveMediaUrl("/uploads/a.png"))
    }
}
