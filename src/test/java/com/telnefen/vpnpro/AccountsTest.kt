/*
 * Exercises the licence screen, the register and login dialogs, renaming, the wallet's lookup and
 * gift rows, and the owner unlock. Each test runs under Robolectric against the local server that
 * StubServer.ensure starts, and checks both the UI and the stores the flow leaves behind. Dialog
 * flows are driven by walking the view tree (all, field, row, answer). Server replies arrive on
 * worker threads, so waitUntil pumps the main looper while the test thread sleeps. IDs built from
 * tag keep repeated runs against a long-lived server from colliding.
 */
package com.telnefen.vpnpro

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Licence, plan and accounts against the stand-in account and plan servers
 * (stubs/server/handlers_accounts.py, seeded from data/accounts/members.json).
 */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Base 36 of the nanosecond clock modulo 10^9, so it is at most six characters. Example:
     * 123456789 gives "21i3v9".
     */
    private val tag = java.lang.Long.toString(System.nanoTime() % 1_000_000_000L, 36)

    @Before
    fun setUp() {
        // The server must be listening before any activity built below starts its network calls.
        StubServer.ensure()
        // Inert: the owner unlock and the main screen schedule workers; none need to run here.
        if (!WorkManager.isInitialized()) {
            // This executor drops every Runnable, so scheduled work is accepted but never run. The
            // isInitialized guard is needed because WorkManager can be initialized only once per
            // process.
            val inert = java.util.concurrent.Executor { }
            WorkManager.initialize(ctx, Configuration.Builder().setExecutor(inert).setTaskExecutor(inert).build())
        }
        // English must be active so the English hints and labels that field() and row() match
        // against are the ones shown.
        LanguageManager.set(ctx, AppLang.EN)
    }

    @Test
    fun licenceRefusesEveryTokenAndForgeriesBan() {
        val act = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        // JWT iat and exp are in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        // Unpadded base64url is the encoding JWT segments use.
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        // Right MID and an exact 30-day span: only the signature (there is no key) can fail it.
        val token = b64("""{"alg":"EdDSA","typ":"JWT"}""") + "." +
            b64("""{"mid":"${LicenseStore.machineId(act)}","iat":$now,"exp":${now + 2_592_000},"tier":"pro"}""") +
            ".fake" + "A".repeat(82)
        val key = act.findViewById<EditText>(R.id.key)
        // Seven refusals of the same token must leave the device unbanned and the tier at normal.
        // The eighth submission below is the one that must trigger the ban.
        repeat(7) {
            key.setText(token)
            act.findViewById<Button>(R.id.btnActivate).performClick()
            assertTrue(key.error.toString().startsWith("سریال قبول نشد"))
        }
        assertFalse(LicenseStore.isDeviceBanned(act))
        assertEquals("normal", LicenseStore.tier(act))
        key.setText(token)
        act.findViewById<Button>(R.id.btnActivate).performClick()
        assertTrue(LicenseStore.isDeviceBanned(act))
        assertFalse(LicenseStore.hasActiveSubscription(act))
    }

    @Test
    fun planStaysInactiveForASignedInMember() {
        // loginPhone returns a pair whose first value is the HTTP status.
        assertEquals(200, ServerPlan.loginPhone(ctx, "sara@mail.example", "sara-pass-31").first)
        ServerPlan.refresh(ctx)
        assertEquals("sara_k", UserProfileStore.getUserId(ctx))
        assertFalse(ServerPlan.active(ctx))
        assertFalse(LicenseStore.hasActiveSubscription(ctx))
        // Without an active plan, fetchV2ray fails, and v2rayNote must then carry an explanation.
        assertFalse(ServerPlan.fetchV2ray(ctx))
        assertTrue(ServerPlan.v2rayNote(ctx).isNotBlank())
    }

    @Test
    fun signUpThenSignInThroughRegisterWizard() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = "acc_$tag"
        val email = "$id@mail.example"
        act.findViewById<View>(R.id.btnHeaderRegister).performClick()
        var dlg = ShadowDialog.getLatestDialog()
        // The dialog's content frame holds the form as its first child, and every field lookup
        // below starts from it.
        var root = (dlg.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
        field(root, "Choose an ID (4-32)").setText(id)
        // Child 4 of the form is the ID availability hint. It gains a leading check mark only
        // after the server's ID check replies, which is why the test waits for it.
        val idHint = root.getChildAt(4) as TextView
        waitUntil { idHint.text.startsWith("✓") }
        field(root, "Email").setText(email)
        field(root, "Password (min 8)").setText("pass-$tag")
        field(root, "Repeat password").setText("pass-$tag")
        // The form's last child acts as the submit button.
        root.getChildAt(root.childCount - 1).performClick()
        // This keeps a fixed reference to the sign-up dialog for the wait condition, since dlg is
        // reassigned for the sign-in step.
        val signUp = dlg
        waitUntil { !signUp.isShowing }
        assertEquals(id, UserProfileStore.getUserId(act))

        // Another phone: no session, no profile.
        ctx.getSharedPreferences("slashnerd_site_v1", Context.MODE_PRIVATE).edit().clear().commit()
        ctx.getSharedPreferences(VipChatActivity.PREF_CHAT, Context.MODE_PRIVATE).edit().clear().commit()
        act.findViewById<View>(R.id.btnLoginAccount).performClick()
        dlg = ShadowDialog.getLatestDialog()
        root = (dlg.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
        field(root, "Email or ID").setText(email)
        field(root, "Password (min 8)").setText("pass-$tag")
        root.getChildAt(root.childCount - 1).performClick()
        val signIn = dlg
        waitUntil { !signIn.isShowing }
        assertEquals(id, UserProfileStore.getUserId(act))
        // The header title shows the ID prefixed with @.
        assertEquals("@$id", act.findViewById<TextView>(R.id.tvMainAccountTitle).text.toString())
        // fetchMe goes to the server with the stored session, so this proves that sign-in left a
        // working session and not just a local ID.
        assertEquals(id, SiteAccount.fetchMe(act)?.optString("username"))
    }

    @Test
    fun renameOnServerKeepsTheNewId() {
        // Registration must leave the new account signed in, because renameOnServer below acts on
        // that session.
        assertEquals(200, ServerPlan.registerPhone(ctx, "old_$tag", "old_$tag@mail.example", "pass-$tag").first)
        val (ok, _) = UserProfileStore.renameOnServer(ctx, "new_$tag")
        assertTrue(ok)
        assertEquals("new_$tag", UserProfileStore.getUserId(ctx))
        assertEquals("new_$tag", SiteAccount.fetchMe(ctx)?.optString("username"))
        // The old name is free again, the new one is taken.
        assertEquals(true, ServerPlan.checkId(ctx, "old_$tag").second?.optBoolean("available"))
        // checkId returns its JSON in the second value. Its available flag is how the server
        // reports a name as free or taken.
        assertEquals(false, ServerPlan.checkId(ctx, "new_$tag").second?.optBoolean("available"))
    }

    @Test
    fun staffLookupAndCoinGiftThroughTheWallet() {
        assertEquals(200, ServerPlan.loginPhone(ctx, "support", "helper-pass-5").first)
        // The bronze balance is read before the gift so the final check can expect exactly one
        // less.
        val before = SiteAccount.fetchMe(ctx)!!.getJSONObject("coins").getLong("bronze")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnAccount).performClick()
        val wallet = ShadowAlertDialog.getLatestAlertDialog()
        // Wallet rows are filled in after a server reply, so the test waits for the lookup row to
        // exist before clicking it.
        waitUntil { row(wallet, "Lookup user / connection status") != null }

        row(wallet, "Lookup user / connection status")!!.performClick()
        answer(ShadowAlertDialog.getLatestAlertDialog(), "sara_k")
        // The lookup result dialog is replaced after the reply arrives. Its message starts with @
        // and the looked-up ID.
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.startsWith("@sara_k") == true }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Rank: vip"))

        row(wallet, "Gift coins")!!.performClick()
        answer(ShadowAlertDialog.getLatestAlertDialog(), "sara_k")
        // Item 0 of the coin list is picked. The toast checked below expects that item to be
        // bronze.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Idling lets the amount prompt that follows the pick become the latest dialog before
        // answer() looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        answer(ShadowAlertDialog.getLatestAlertDialog(), "1")
        // The amount prompt leads to one more dialog, and its positive button is what sends the
        // gift.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Sent 1 bronze to @sara_k" }
        assertEquals(before - 1, SiteAccount.fetchMe(ctx)!!.getJSONObject("coins").getLong("bronze"))

        // Give it back, so a long-running stand-in keeps the seed balance.
        ServerPlan.loginPhone(ctx, "sara_k", "sara-pass-31")
        SiteAccount.post(ctx, "/api/coins/gift", JSONObject().put("to", "support").put("coin", "bronze").put("amount", 1))
    }

    @Test
    fun ownerUnlockStoresTheOwnerTier() {
        val act = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        // The master pass plus both security answers are entered. Pressing activate then opens a
        // confirmation dialog, and the tier becomes OWNER only after it is accepted and the work
        // it starts completes.
        act.findViewById<EditText>(R.id.key).setText(LicenseStore.MASTER_PASS)
        act.findViewById<EditText>(R.id.etOwnerSchool).setText("Alborz")
        act.findViewById<EditText>(R.id.etOwnerPet).setText("Pishi")
        act.findViewById<Button>(R.id.btnActivate).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { MemberTierGate.resolve(act) == AppTier.OWNER }
        assertTrue(AgentChatBus.isOwner(act))
        assertTrue(OwnerDeviceLock.canOpenPanel(act))
    }

    @Test
    fun ownerLockRefusesAnotherPassOrOtherAnswers() {
        // A different pass is refused even with the right answers, and canOpenPanel stays false.
        assertFalse(OwnerDeviceLock.allows(ctx, "OWNER_PASS_PLACEHOLDER", "Alborz", "Pishi", false).first)
        assertFalse(OwnerDeviceLock.canOpenPanel(ctx))
        assertTrue(OwnerDeviceLock.allows(ctx, LicenseStore.MASTER_PASS, "Alborz", "Pishi", false).first)
        // The right pass with one wrong answer is refused, so both answers must match.
        assertFalse(OwnerDeviceLock.allows(ctx, LicenseStore.MASTER_PASS, "Alborz", "Rex", false).first)
        // The owner tier can't be set through setExtraTier with this pass, so the resolved tier
        // stays FREE.
        assertFalse(MemberTierGate.setExtraTier(ctx, "owner", "MRCODE_VIP_PASS_2026").first)
        assertEquals(AppTier.FREE, MemberTierGate.resolve(ctx))
    }

    /**
     * Returns the first EditText whose hint equals the text. first() throws NoSuchElementException
     * when none matches, which fails the test.
     */
    private fun field(root: ViewGroup, hint: String): EditText =
        all(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /**
     * Returns null instead of throwing, so waitUntil can poll for a row that appears later.
     */
    private fun row(dialog: Dialog, label: String): TextView? =
        all(dialog.window!!.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }

    /** Types into the dialog's field and presses its positive button. */
    private fun answer(dialog: AlertDialog, text: String) {
        // Only the first EditText in the dialog is filled, so dialogs with several fields get just
        // that one.
        all(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the dialog opened by the positive button show before the caller reads the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the tree depth-first, listing each parent before its children and including the root
     * itself.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    /**
     * Polls for up to 20 seconds of wall-clock time and throws IllegalStateException ("timed out")
     * after that. Each pass moves the looper clock on by 100 ms, running tasks that are due, then
     * sleeps 30 ms so worker threads get real time.
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
    }
}
