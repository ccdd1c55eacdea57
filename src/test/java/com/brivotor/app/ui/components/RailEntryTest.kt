/*
 * Tests for how the server rail is built and changed. Rail entries are built from the joined
 * servers, the folders and a saved key order. Keys are "s:" plus a server id or "f:" plus a folder
 * id. RailState rewrites that order in place when servers are grouped, added to a folder or
 * removed from one. A separate check turns a drag offset into either a server to group with or a
 * new index.
 */
package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rail's rules: folders over the joined servers, the saved order, and folder changes. */
class RailEntryTest {
    /**
     * Servers with ids 1 to 5, so servers[n] has id n + 1.
     */
    private val servers = (1..5).map { ServerModel(id = it, name = "S$it") }
    private fun keys(entries: List<RailEntry>) = entries.map { it.key }

    @Test
    fun savedOrderComesFirstAndTheRestFollowWithEachFolderAtItsFirstServer() {
        val folder = ServerFolderModel("x", "Klasör", listOf(4, 2))
        // Trace: s:5 comes first from the saved order. s:9 matches no joined server and is
        // dropped. The rest follow in joined order: 1, then folder x where server 2 would stand,
        // then 3. Server 4 sits inside the folder.
        assertEquals(listOf("s:5", "s:1", "f:x", "s:3"), keys(buildRailEntries(servers, listOf(folder), listOf("s:5", "s:9"))))
        val inRail = buildRailEntries(servers, listOf(folder), emptyList()).filterIsInstance<RailEntry.Folder>().single()
        // Inside the folder, servers keep the folder's own listed order, 4 then 2, not the joined
        // order.
        assertEquals(listOf(4, 2), inRail.servers.map { it.id })
    }

    @Test
    fun aFolderKeepsOnlyJoinedServersNotInAnEarlierFolderAndNeedsTwo() {
        val folders = listOf(
            ServerFolderModel("a", "Klasör", listOf(1, 2)),
            ServerFolderModel("b", "Klasör", listOf(2, 3, 3, 99)),
            ServerFolderModel("c", "Klasör", listOf(3, 4, 5)),
        )
        // b keeps only 3 (2 is in a, 99 is not joined), so it goes and 3 falls to c.
        val entries = buildRailEntries(servers, folders, emptyList())
        // Folder c takes 3 because b was dropped, so c's servers are 3, 4, 5.
        assertEquals(listOf("f:a", "f:c"), keys(entries))
        assertEquals(listOf(3, 4, 5), (entries[1] as RailEntry.Folder).servers.map { it.id })
    }

    @Test
    fun groupingLeavingAndDissolvingRewriteTheOrderInPlace() {
        // Grouping server 3 onto server 1 makes folder n where s:1 stood, with the target's id
        // listed first.
        val grouped = RailState(emptyList(), listOf("s:1", "s:2", "s:3")).group(servers[2], servers[0], "n")
        assertEquals(listOf("f:n", "s:2"), grouped.order)
        assertEquals(listOf(1, 3), grouped.folders.single().serverIds)

        // Adding server 2 removes its own key, so only the folder is left in the order.
        val withThird = grouped.addToFolder(servers[1], grouped.folders.single())
        assertEquals(listOf("f:n"), withThird.order)
        val left = withThird.removeFromFolder(servers[0])
        // The server that left is placed just after its folder.
        assertEquals(listOf("f:n", "s:1"), left.order)
        // A folder left with one server is dissolved; both stand where it stood.
        val dissolved = left.removeFromFolder(servers[2])
        assertEquals(emptyList<ServerFolderModel>(), dissolved.folders)
        assertEquals(listOf("s:2", "s:3", "s:1"), dissolved.order)
    }

    @Test
    fun aDragGroupsInTheBandAndMovesPastIt() {
        val entries = buildRailEntries(servers.take(3), emptyList(), emptyList())
        // With these arguments, an offset of 5 is too small to group. An offset of 30 either way
        // groups with the neighbour, and 55 is past the band, so nothing groups.
        assertEquals(null, computeRailGroupTarget("s:2", 5f, entries, 10f, 60f))
        assertEquals("s:3", computeRailGroupTarget("s:2", 30f, entries, 10f, 60f))
        assertEquals("s:1", computeRailGroupTarget("s:2", -30f, entries, 10f, 60f))
        assertEquals(null, computeRailGroupTarget("s:2", 55f, entries, 10f, 60f))
        // The index changes only at 55. A large negative offset clamps to 0.
        assertEquals(1, computeRailDropTargetIndex("s:2", 50f, entries, 60f))
        assertEquals(2, computeRailDropTargetIndex("s:2", 55f, entries, 60f))
        assertEquals(0, computeRailDropTargetIndex("s:2", -200f, entries, 60f))
    }
}
