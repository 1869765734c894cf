/*
 * Robolectric tests for the XP features: achievements unlocked from usage stats, daily tasks that
 * pay on reaching their count, the dictionary's local and online lookups, the world-news switch
 * changing what the background worker posts, and the rewards screen's level line and task marks.
 * DiscoverTestKit sets up and tears down each test and supplies the app, a text collector and a
 * polling wait. The results are read back through UserProgressStore, DailyTaskEngine and
 * NotificationPrefs. The daily-task test expects zero XP before its first award, so it relies on
 * each test starting from an empty store.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    private val ctx get() = DiscoverTestKit.app()

    @Before
    fun setUp() = DiscoverTestKit.setUp()

    @After
    fun tearDown() = DiscoverTestKit.tearDown()

    /**
     * Sums current and banked XP, so the assertions hold whichever of the two an award is credited
     * to.
     */
    private fun totalXp() = UserProgressStore.getXp(ctx) + UserProgressStore.getBankedXp(ctx)

    /**
     * Searches depth-first in child order. A view that matches is returned before its children are
     * visited, and finding no match at all throws IllegalStateException.
     */
    private fun <T : View> find(root: View, type: Class<T>, match: (T) -> Boolean): T {
        fun walk(v: View): T? = when {
            type.isInstance(v) && match(type.cast(v)!!) -> type.cast(v)
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(root) ?: error("no matching ${type.simpleName}")
    }

    @Test
    fun statMeetingAConditionUnlocksItsAchievementOnce() {
        // One build runs create, start and resume. This first open must raise stat open_app_book
        // to 1, unlock stat_open_app_book_1 and leave exactly that achievement's XP as the total.
        Robolectric.buildActivity(AppBookActivity::class.java).setup()
        assertTrue(UserProgressStore.isAchievementUnlocked(ctx, "stat_open_app_book_1"))
        val after = totalXp()
        assertEquals(AchievementEngine.ALL.first { it.id == "stat_open_app_book_1" }.xp.toLong(), after)

        // The second open is counted (stat 2) but pays nothing more, because the achievement is
        // already unlocked.
        Robolectric.buildActivity(AppBookActivity::class.java).setup()
        assertEquals(2L, UserProgressStore.getStat(ctx, "open_app_book"))
        assertEquals(after, totalXp())
    }

    @Test
    fun dailyTaskCompletesAtItsCountAndPaysOnceADay() {
        val task = DailyTaskEngine.TASKS.first { it.progressKey == "full_play" }
        // Stops one call short: with need 3, two calls leave the task undone and no XP paid.
        repeat(task.need - 1) { DailyTaskEngine.onFullPlay(ctx) }
        assertFalse(task.id in UserProgressStore.doneDailyTasks(ctx))
        assertEquals(0L, totalXp())

        DailyTaskEngine.onFullPlay(ctx)
        assertTrue(task.id in UserProgressStore.doneDailyTasks(ctx))
        assertEquals(task.xp.toLong(), totalXp())

        // A call past the count on the same day adds no XP.
        DailyTaskEngine.onFullPlay(ctx)
        assertEquals(task.xp.toLong(), totalXp())
    }

    @Test
    fun dictionaryFindsAWordAndTranslatesAnUnknownOneOnline() {
        val dict = Robolectric.buildActivity(
            DictionaryActivity::class.java,
            Intent(ctx, DictionaryActivity::class.java).putExtra("dict_word", "hello"),
        ).setup().get()
        val root = dict.window.decorView
        DiscoverTestKit.waitFor("hello") { DiscoverTestKit.texts(root).any { it.startsWith("hello = سلام") } }

        // Makes sure the word is not in the local bank, so its result line can only come from the
        // online translation.
        assertTrue(DictBank.WORDS.none { it.en == "lighthouse" })
        find(root, EditText::class.java) { true }.setText("lighthouse")
        find(root, Button::class.java) { it.text == "جستجو" }.performClick()
        DiscoverTestKit.waitFor("lighthouse") {
            DiscoverTestKit.texts(root).any { it.startsWith("lighthouse = فانوس دریایی") }
        }
    }

    @Test
    fun settingSwitchChangesWhatTheWorkerPosts() {
        DiscoverTestKit.runWorker(ctx)
        // Before the switch is turned on, nothing is posted under key 5210.
        assertFalse(5210 in DiscoverTestKit.posted())

        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        // The row is found by its shape: a LinearLayout of exactly two children, the label text
        // and a Switch.
        val row = find(settings.window.decorView, LinearLayout::class.java) { r ->
            r.childCount == 2 && (r.getChildAt(0) as? TextView)?.text == "اخبار جهان" && r.getChildAt(1) is Switch
        }
        (row.getChildAt(1) as Switch).performClick()
        assertTrue(NotificationPrefs.isWorldNews(ctx))

        DiscoverTestKit.runWorker(ctx)
        val digest = DiscoverTestKit.posted()[5210]
        with(DiscoverTestKit) {
            // The two are compared as sets, so neither the order of the digest's lines nor
            // repeated titles matter. The digest must hold exactly the first five stored world
            // titles.
            assertEquals(storedTitles("world").take(5).toSet(), digest!!.text().lines().toSet())
        }
    }

    @Test
    fun rewardsScreenShowsTheLevelAndTheDaysTasks() {
        // Completing the search task first means at least one row must show the done mark.
        DailyTaskEngine.completeByAction(ctx, "search")
        val hub = Robolectric.buildActivity(RewardsHubActivity::class.java).setup().get()

        assertTrue(hub.findViewById<TextView>(R.id.tvXpLine).text.startsWith("سطح ${UserProgressStore.getLevel(ctx)} "))
        val shown = DiscoverTestKit.texts(hub.findViewById(R.id.llRewardsContent))
        val done = UserProgressStore.doneDailyTasks(ctx)
        assertTrue("d_search" in done)
        for (t in DailyTaskEngine.TASKS) {
            val mark = if (t.id in done) "✅" else "⬜"
            // Each task appears as its mark, a space and its Persian title. On failure, the
            // message lists every text shown.
            assertTrue(shown.toString(), "$mark ${t.titleFa}" in shown)
        }
    }
}
