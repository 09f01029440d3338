/*
 * Robolectric test that starts the main activity and polls its icons view model until the pack has
 * loaded, then checks the catalogue and the icons screen. Loading finishes asynchronously, so the
 * loop idles the main looper and sleeps 10 ms up to 1000 times, at least ten seconds. If loading
 * never completes, the loop simply ends and the assertions fail on the last state read.
 */
package unnamed

import android.os.Looper
import com.italiano.iglass.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: the host starts MainActivity and reads what it loaded. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startReadsThePackIntoTheCatalogueAndFillsTheIconsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var state = activity.iconsViewModel.uiState.value as UiState
        for (i in 0 until 1000) {
            if (state.loadResult.icons > 0 && state.newIcons.isNotEmpty()) break
            // Idling runs the work posted to the main thread so state updates land, and the sleep
            // gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            state = activity.iconsViewModel.uiState.value as UiState
        }
        println("Started ${activity.packageName}: ${activity.repository.countAllIcons()} icon rows in " +
            "${activity.repository.categories().size} categories, ${activity.repository.appFilters().size} app filters; " +
            "icons screen: ${state.allIcons.size} of ${state.allIconsCount} all icons, " +
            "${state.newIcons.size} of ${state.newIconsCount} new icons, load result ${state.loadResult}")
        assertEquals(listOf("New Icons", "All Icons"), activity.repository.categories().map { it.title })
        assertEquals(activity.repository.countIcons("category = ?", arrayOf("All Icons")), state.allIconsCount)
        assertEquals(IconLoadResult(state.allIconsCount, state.allIconsCount, 0), state.loadResult)
        assertEquals(listOf(8, 4), listOf(state.allIcons.size, state.newIcons.size))
    }
}
