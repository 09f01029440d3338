/*
 * Robolectric tests of IconPackCache and IdResolver against the app's real drawables and pack
 * resources, with an IconRepository kept in the app's files dir. They check that drawable names
 * resolve to resource ids, that a fresh load fills the repository and stores a cache key and
 * counts, and that a cached load returns the same groups. They also check how stored category
 * counts fall back to counting rows.
 */
package unnamed

import com.italiano.iglass.R
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IconPackTest {
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.getPackageInfo(app.packageName, 0)
    val repo = IconRepository(IconDatabaseHelper(app), app.filesDir, ReentrantLock())

    @After
    fun close() = repo.database.close()

    /**
     * A new cache for each call, all sharing repo, so each one reads what earlier ones stored.
     */
    fun cache() = IconPackCache(app, info, StorageHolder(repo), IdResolver())

    @Test
    fun drawableNamesResolve() {
        val resolver = IdResolver()
        val drawables = R.drawable::class.java.fields
        // Pinned to the drawables in R, so adding or removing one fails this assertion.
        assertEquals(203, drawables.size)
        drawables.forEach { assertEquals(it.name, it.getInt(null), resolver.iconForAppName(it.name)) }
        assertEquals(0, resolver.iconForAppName("no_such_icon"))
        // Names are matched as written: "Accolade" gives 0 although the drawable accolade exists.
        assertEquals(0, resolver.iconForAppName("Accolade"))
        assertThrows(NullPointerException::class.java) { resolver.lookup.invoke(null) }
    }

    @Test
    fun loadPackFreshThenCached() = runBlocking {
        val fresh = cache().loadPack(false)
        assertEquals(listOf("New Icons", "All Icons"), fresh.groups.map { it.title })
        assertEquals(209, fresh.total)
        assertEquals(209, repo.countAllIcons())
        assertEquals(5, repo.appFilters().size)
        assertEquals(6, cache().countFor("New Icons"))
        // The key joins the package name and lastUpdateTime, so an app update changes it.
        assertEquals("${app.packageName}:${info.lastUpdateTime}", repo.getString("icon-pack-cache-key"))
        val stats = JSONObject(repo.getString("icon-pack-metadata")!!)
        assertEquals(listOf(209, 2, 5), listOf(stats.getInt("iconCount"), stats.getInt("categoryCount"), stats.getInt("coveredComponentCount")))
        val cached = cache().loadPack(true)
        assertEquals(fresh.groups.map { g -> g.icons }, cached.groups.map { g -> g.icons })
        assertEquals(IconEntry("accolade", "Accolade", "New Icons", R.drawable.accolade, app.packageName, 0), cached.groups[0].icons[0])
        cache().load()
        assertEquals(2, repo.iconVersion.value)
    }

    @Test
    fun storedCountElseFallback() = runBlocking {
        // X holds 7; A holds -1, which countFor treats as missing; B holds the string "2", which
        // is ignored.
        repo.putString("icon-pack-metadata", """{"counts":{"X":7,"A":-1,"B":"2"}}""")
        repo.saveIconPack(emptySequence(), sequenceOf(RawIconEntry("b", "B", "B", 0, 0)), emptySequence())
        val cache = cache()
        assertEquals(7, cache.resolveCount("X"))
        assertNull(cache.countFor("A"))
        assertEquals(0, cache.resolveCount("A"))
        // B has no usable stored count, so its one row is counted instead.
        assertEquals(1, cache.resolveCount("B"))
        // writeCache replaces the stored counts, so X now reports its single entry.
        cache.writeCache(arrayListOf(IconGroup("X", arrayListOf(cache.entryFrom(RawIconEntry("b", "B", "X", 0, 0))), 0)), IconPackData(arrayListOf(), arrayListOf(), MaskConfig()), arrayListOf(), "k")
        assertEquals(1, cache.countFor("X"))
    }

    @Test
    fun idsEntriesAndXml() {
        val cache = cache()
        assertEquals(R.drawable.fithub, cache.idFor("fithub"))
        // The stored id 999 is ignored; the id comes from the drawable name fithub.
        val entry = cache.entryFrom(RawIconEntry("fithub", "Fithub", "All Icons", 999, 3))
        assertEquals(IconEntry("fithub", "Fithub", "All Icons", R.drawable.fithub, app.packageName, 3), entry)
        // withPackId restores the id and package from the name, undoing the changed id and
        // packageName.
        assertEquals(entry, with(cache) { entry.copy(id = 1, packageName = "x").withPackId() })
        // A missing resource gives null and logs the file name with .xml under the tag
        // IconPackCache.
        assertNull(cache.xmlParser("missing"))
        assertTrue(ShadowLog.getLogsForTag("IconPackCache").any { it.msg.contains("missing.xml") })
    }
}
