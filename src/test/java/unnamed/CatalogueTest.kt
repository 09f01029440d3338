/*
 * Robolectric tests of IconRepository on a real IconDatabaseHelper, with a catalogue directory
 * under the app's files dir. fill loads two categories, four icon rows and one app filter, which
 * most tests then query. Other tests check that metadata and wallpapers reach a fresh repository
 * built on the same helper and directory, and that a version bump makes observe reload.
 */
package unnamed

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    val app = RuntimeEnvironment.getApplication()
    val helper = IconDatabaseHelper(app)
    val dir = File(app.filesDir, "catalogue")
    val repo = IconRepository(helper, dir, ReentrantLock())

    @After
    fun close() = helper.close()

    /**
     * The title defaults to the drawable name; fill passes rows with an empty drawable as its
     * category list.
     */
    fun row(drawable: String, category: String, index: Int, title: String = drawable) =
        RawIconEntry(drawable, title, category, 0, index)

    fun names(rows: List<RawIconEntry>?) = rows?.map { it.drawableName }

    // Icons: b, a_x (A, sorted b first), c in B, and b again in "All Icons".
    fun fill() = runBlocking {
        // The first sequence gives categories, the second icons and the third app filters;
        // row("b", "com.b/.Main", 0) comes back as AppFilterEntity("com.b/.Main", "b").
        repo.replaceIcons(
            sequenceOf(row("", "A", 0), row("", "B", 1)),
            sequenceOf(row("b", "A", 0, "Beta"), row("a_x", "A", 1, "100%"), row("c", "B", 2, "100x"), row("b", "All Icons", 3)),
            sequenceOf(row("b", "com.b/.Main", 0)),
        )
    }

    @Test
    fun rowsReplaceTablesLaterDuplicatesWin() = runBlocking {
        repo.replaceIcons(
            sequenceOf(row("", "A", 0), row("", "B", 1), row("", "A", 2)),
            sequenceOf(row("x", "A", 0, "Old"), row("y", "B", 1), row("x", "A", 2, "New")),
            sequenceOf(row("x", "c1", 0), row("y", "c1", 0)),
        )
        // Category A is given at index 0 and again at 2; the later one wins and sorts after B at
        // 1.
        assertEquals(listOf(CategoryEntity("B", 1), CategoryEntity("A", 2)), repo.categories())
        // Component c1 is mapped to x and then y; only the later y remains.
        assertEquals(listOf(AppFilterEntity("c1", "y")), repo.appFilters())
        // The two x rows in A collapse into the later one, index 2 titled New.
        assertEquals(listOf(row("x", "A", 2, "New")), repo.queryCategory("A", 10, 0, false))
        // saveIconPack replaces everything written before; after these two writes each of the
        // three version counters reads 2.
        repo.saveIconPack(sequenceOf(CategoryEntity("C", 0)), sequenceOf(row("z", "C", 0)), emptySequence())
        assertEquals(listOf(CategoryEntity("C", 0)), repo.categories())
        assertEquals(listOf("z"), names(repo.queryCategory("C", 10, 0, false)))
        assertEquals(listOf(2, 2, 2), listOf(repo.iconVersion.value, repo.categoryVersion.value, repo.filterVersion.value))
    }

    @Test
    fun resetClearsTablesAndKeepsKey() = runBlocking {
        fill()
        repo.addMetadata("keep", "1")
        repo.addMetadata("other", "2")
        // Empties the three tables and all metadata but "keep", which a fresh repository still
        // reads from the file.
        repo.resetIcons("keep")
        assertEquals(listOf(0, 0, 0), listOf(repo.countAllIcons(), repo.categories().size, repo.appFilters().size))
        assertEquals(listOf(MetadataEntity("keep", "1")), IconRepository(helper, dir, ReentrantLock()).metadataFlow().value)
        assertEquals(2, repo.filterVersion.value)
    }

    @Test
    fun categoryPages() = runBlocking {
        fill()
        // In A the row order is b (index 0), then a_x (index 1), so the call with 1 in fifth place
        // gives a_x, and the query "bet" matches b's title Beta.
        assertEquals(listOf("a_x"), names(repo.queryIcons(1, "A", emptySet(), "", 1, 5)))
        assertEquals(listOf("b"), names(repo.queryIcons(1, "A", emptySet(), "bet", 0, 5)))
        // A first argument of 0 gives null rather than a list.
        assertNull(repo.queryIcons(0, "A", emptySet(), "", 0, 5))
        // With true, a_x comes before b; with false the index order puts b first.
        assertEquals(listOf("a_x", "b"), names(repo.queryCategory("A", 5, 0, true)))
        assertEquals(listOf("b"), names(repo.queryCategory("A", 1, 0, false)))
        // For "Favorites" the given set picks the rows instead of a category.
        assertEquals(listOf("b"), names(repo.queryCategoryIcons("Favorites", setOf("b"), "", 0, 5)))
    }

    @Test
    fun searchLiteralWildcardsAndRouting() = runBlocking {
        fill()
        // % and _ are taken as text: "0%" matches only the title 100%, not 100x, and "_x" matches
        // a_x but not c, whose title 100x contains "0x".
        assertEquals(listOf("a_x"), names(repo.searchIcons(10, 0, "0%", null)))
        assertEquals(listOf("a_x"), names(repo.searchIcons(10, 0, "_x", null)))
        // Scoped to category B, "100" finds c but not a_x in A.
        assertEquals(listOf("c"), names(repo.searchIcons(10, 0, "100", "B")))
        assertEquals(listOf("b"), names(repo.queryIconsFiltered(1, "Favorites", setOf("b"), "bet", 0, 5, false)))
        // A query of a single space filters nothing and keeps index order.
        assertEquals(listOf("b", "a_x"), names(repo.queryIconsFiltered(1, "A", emptySet(), " ", 0, 5, false)))
        assertEquals(listOf("a_x"), names(repo.queryIconsFiltered(1, "A", emptySet(), "100", 0, 5, false)))
    }

    @Test
    fun favoritesFirstRowPerDrawableInBatches() = runBlocking {
        fill()
        // 952 ids, of which only b and c exist; b is in A and in All Icons, and the expected row
        // for it is the All Icons one.
        val favorites = (1..950).map { "n$it" }.toSet() + setOf("b", "c")
        assertEquals(listOf(row("b", "All Icons", 3), row("c", "B", 2, "100x")), repo.queryFavorites(favorites, "", 5, 0))
        // Offset 1 skips b.
        assertEquals(listOf("c"), names(repo.queryFavorites(favorites, "", 5, 1)))
        // "100" matches c's title 100x; a_x's 100% is not among the favorites.
        assertEquals(listOf("c"), names(repo.queryFavorites(favorites, "100", 5, 0)))
    }

    @Test
    fun countsAndLists() = runBlocking {
        fill()
        assertEquals(2, repo.countIcons("category = ?", arrayOf("A")))
        // Counts rows, so b in both A and All Icons counts twice: 4.
        assertEquals(4, repo.countAllIcons())
        assertEquals(listOf("A", "B"), repo.categories().map { it.title })
        assertEquals(listOf(AppFilterEntity("com.b/.Main", "b")), repo.appFilters())
    }

    @Test
    fun metadataKeptInFile() = runBlocking {
        repo.addMetadata("a", "1")
        repo.addMetadata("b", "2")
        // Re-adding "a" moves it after "b"; the removed "c" is gone from memory and from the file.
        repo.addMetadata("a", "3")
        repo.addMetadata("c", "4")
        repo.removeMetadata("c")
        assertEquals("3", repo.iconForAppName("a"))
        val expected = listOf(MetadataEntity("b", "2"), MetadataEntity("a", "3"))
        assertEquals(expected, repo.metadataFlow().value)
        assertEquals(expected, IconRepository(helper, dir, ReentrantLock()).metadataFlow().value)
    }

    @Test
    fun wallpapersKeptInFile() = runBlocking {
        val items = arrayListOf(WallpaperEntity("u1", "n", "a", "t", null), WallpaperEntity("u2", "n", "a", "t", 0L))
        repo.updateWallpapers(items)
        assertEquals(items, IconRepository(helper, dir, ReentrantLock()).wallpapers.value.value)
        // Replacing the in-memory list is not stored until saveWallpapers runs.
        repo.wallpapers.value.value = items.take(1)
        repo.saveWallpapers()
        assertEquals(items.take(1), IconRepository(helper, dir, ReentrantLock()).wallpapers.value.value)
    }

    @Test
    fun versionBumpReloads() = runBlocking {
        val counts = Channel<Int>(Channel.UNLIMITED)
        // observe emits the current count at once (0 on empty tables) and again after fill bumps
        // iconVersion; the unlimited channel never blocks send.
        val job = launch { repo.observe(repo.iconVersion) { repo.countAllIcons() }.collect { counts.send(it) } }
        assertEquals(0, counts.receive())
        fill()
        assertEquals(4, counts.receive())
        job.cancel()
    }
}
