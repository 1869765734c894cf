/*
 * Checks the agent room, the poll worker, friend threads, the honor badge and the premium gate
 * against the local server. Identity is switched between tests by writing the owner flag straight
 * into the chat preferences, by applying an account locally, or by logging in on the server. Work
 * that ends on worker threads is awaited through waitFor, which pumps the main looper and then
 * asserts the condition, so a timeout fails the test.
 */
package com.telnefen.vpnpro

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensure()
        // Inert: the room schedules the poll worker; the tests run it themselves.
        if (!WorkManager.isInitialized()) {
            val inert = java.util.concurrent.Executor { }
            WorkManager.initialize(app, Configuration.Builder().setExecutor(inert).setTaskExecutor(inert).build())
        }
    }

    /**
     * commit() writes synchronously, so the flag is in place before the next activity reads it.
     */
    private fun setOwner(on: Boolean) =
        app.getSharedPreferences("nerd_v_agent_chat_v1", Context.MODE_PRIVATE).edit().putBoolean("is_owner", on).commit()

    /**
     * Collects the text of leaf TextViews only, depth-first. A TextView nested inside a ViewGroup
     * is reached through its parent.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /** Runs the main looper until [done] holds (worker threads post their results to it). */
    private fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        // The loop ends on success or timeout. The assertTrue that follows turns a timeout into a
        // failure.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    @Test
    fun aLineAMemberSendsIsPolledAndShownInTheAgentsRoom() {
        // The random suffix makes this line unique among any earlier messages the server holds.
        val text = "hello from mina " + UUID.randomUUID().toString().take(8)
        UserProfileStore.applyServerAccount(app, "mina", "mina@mail.example", true)
        assertTrue(AgentChatBus.sendToAgent(app, text))

        // The owner flag is set only after sending, so the line goes out as a member and is then
        // read in the agents' room.
        setOwner(true)
        val room = Robolectric.buildActivity(VipChatActivity::class.java).setup().get()
        val list = room.findViewById<ViewGroup>(R.id.llChatMessages)
        waitFor { text in texts(list) }
        assertTrue("@mina" in texts(list))
        room.finish()
    }

    @Test
    fun theAgentsPollWorkerNotifiesTheNewLine() {
        val text = "need help " + UUID.randomUUID().toString().take(8)
        UserProfileStore.applyServerAccount(app, "dara", "dara@mail.example", true)
        assertTrue(AgentChatBus.sendToAgent(app, text))
        setOwner(true)

        val exec = Executors.newSingleThreadExecutor()
        // WorkerParameters is built by hand with no tags or input, attempt and generation 0, and
        // the single-thread executor. The progress and foreground updaters return futures that are
        // never set.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, exec,
            WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
        )
        // doWork is called directly and runs on the test thread, so its notification exists when
        // it returns.
        AgentChatPollWorker(app, params).doWork()
        exec.shutdown()

        val nm = app.getSystemService(NotificationManager::class.java)
        // Reads back the notification under the id the worker posts with.
        val n = shadowOf(nm).getNotification(7701)
        assertNotNull(n)
        assertEquals("nerd_v_agent_chat", n.channelId)
        assertNotNull(nm.getNotificationChannel("nerd_v_agent_chat"))
        // The worker must also have stored the member's line in the inbox, flagged as coming from
        // a member.
        assertTrue(AgentChatBus.inbox(app).any { it.text == text && it.nick == "dara" && it.fromMember })
    }

    @Test
    fun aFriendMessageGoesBothWaysInTheThread() {
        val tag = UUID.randomUUID().toString().take(6)
        val bob = "bob_$tag"
        val alice = "alice_$tag"
        // Both accounts are registered, the recipient first. The second registration leaves the
        // sender's session active, and the thread below is written under it.
        assertEquals(200, ServerPlan.registerPhone(app, alice, "$alice@mail.example", "secret-pass").first)
        assertEquals(200, ServerPlan.registerPhone(app, bob, "$bob@mail.example", "secret-pass").first)

        // Bob writes to Alice from the thread screen.
        val toAlice = Robolectric.buildActivity(
            FriendThreadActivity::class.java, Intent(app, FriendThreadActivity::class.java).putExtra("username", alice)
        ).setup().get()
        toAlice.box.setText("hi alice $tag")
        (toAlice.box.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        waitFor { "hi alice $tag" in texts(toAlice.window.decorView) }
        toAlice.finish()

        // Alice's Chat tab lists Bob with one unread line; a tap opens her thread with him, where
        // the line is shown and marked read.
        assertEquals(200, ServerPlan.loginPhone(app, alice, "secret-pass").first)
        val tab = Robolectric.buildActivity(MemberChatActivity::class.java).setup().get()
        val root = tab.window.decorView
        waitFor { "@$bob" in texts(root) }
        // Finds the first clickable group, depth-first, whose texts include the sender's @name.
        // That group is the conversation row.
        fun rowOf(v: View): View? =
            if (v is ViewGroup && v.isClickable && texts(v).contains("@$bob")) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rowOf(g.getChildAt(it)) } }
        val row = rowOf(root)!!
        // A lone "1" among the row's texts is the unread count.
        assertTrue("1" in texts(row))
        row.performClick()
        // nextStartedActivity removes the intent it returns, and the same intent is used to build
        // the thread screen.
        val open = shadowOf(tab).nextStartedActivity
        assertEquals(bob, open.getStringExtra("username"))
        val toBob = Robolectric.buildActivity(FriendThreadActivity::class.java, open).setup().get()
        waitFor { "hi alice $tag" in texts(toBob.window.decorView) }
        // Waits until the loaded thread no longer has incoming unread lines, which means the read
        // mark was applied.
        waitFor { !toBob.incomingUnread(toBob.book) }
        toBob.finish()

        // Back as Bob, the line shows as read.
        assertEquals(200, ServerPlan.loginPhone(app, bob, "secret-pass").first)
        val (code, book) = ServerPlan.friends(app, "list", org.json.JSONObject())
        assertEquals(200, code)
        val line = (0 until book!!.getJSONArray("msgs").length()).map { book.getJSONArray("msgs").getJSONObject(it) }
            .single { it.getString("text") == "hi alice $tag" }
        // A positive read value shows the server recorded the read.
        assertTrue(line.getLong("read") > 0)
    }

    @Test
    fun theBadgeShowsTheKindOfTheTier() {
        setOwner(true)
        UserProfileStore.applyServerAccount(app, "nava", "nava@mail.example", true)
        // An owner with an applied account shows the LIVE kind before any signed honor is set.
        assertEquals(IdHonorBadgeView.Kind.LIVE, MemberTierGate.chatHonorKind(app))

        // After a signed honor is applied, the badge in the room shows that kind, and the crown
        // becomes visible.
        MemberTierGate.applySignedHonor(app, "svip3")
        val room = Robolectric.buildActivity(VipChatActivity::class.java).setup().get()
        val badge = room.findViewById<IdHonorBadgeView>(R.id.chatHonorBadge)
        assertEquals(IdHonorBadgeView.Kind.SVIP3, badge.kind)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.chatPremiumCrown).visibility)
        room.finish()
    }

    @Test
    fun theLiveRoomIsGatedForMembersWithoutPremium() {
        UserProfileStore.applyServerAccount(app, "mina", "mina@mail.example", true)
        val gate = Robolectric.buildActivity(VipChatActivity::class.java).setup().get()
        // Without premium or owner status the room shows a gate instead, so the message list is
        // absent.
        assertNull(gate.findViewById<View>(R.id.llChatMessages))
        val root = gate.window.decorView
        assertTrue("LODGE" in texts(root))
        fun find(v: View, label: String): View? =
            if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), label) } }
        // Finds the gate's subscribe button by its exact label. Clicking it must start
        // LicenseActivity.
        find(root, "اشتراک Premium")!!.performClick()
        assertEquals(LicenseActivity::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)

        // The owner flag alone is enough to get past the gate.
        setOwner(true)
        val room = Robolectric.buildActivity(VipChatActivity::class.java).setup().get()
        assertNotNull(room.findViewById<View>(R.id.llChatMessages))
        room.finish()
    }
}
