/*
 * Runs a live chat room that opens only for the owner or for a Premium user with a verified
 * e-mail, and shows a gate screen built in code for everyone else. After the gate, onCreate
 * inflates the chat layout, binds the profile header, replays the bus inbox and starts polling.
 * Every kind of row (own, member, agent, owner desk card) is appended to llChatMessages, and the
 * list is then scrolled to the bottom. Network work runs on background threads and returns to the
 * main thread through the ui Handler, with shownIds and deskIds stopping repeated fetches from
 * drawing a line twice. Presence, status note and the sound switch are kept in the PREF_CHAT
 * preferences file.
 */
package com.telnefen.vpnpro

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class VipChatActivity : AppCompatActivity() {

    // ── Views ──────────────────────────────────────────────────────────
    private lateinit var llChatMessages: LinearLayout
    private lateinit var scrollChat: ScrollView
    private lateinit var etChatMessage: EditText
    private lateinit var btnSendMessage: FrameLayout
    private lateinit var btnSoundToggle: ImageView
    private lateinit var barUserProfile: LinearLayout
    private lateinit var ivHeaderAvatar: ImageView
    private lateinit var tvProfileUsername: TextView
    /**
     * These header widgets are held as nullable and only reached through safe calls, so a layout
     * that lacks one leaves that part of the header blank and does not throw.
     */
    private var chatHonorBadge: IdHonorBadgeView? = null
    private var chatAvatarFrame: BigoAvatarFrameView? = null
    private var chatLevelPlate: BigoLevelPlateView? = null
    private var chatPremiumCrown: PremiumCrownView? = null
    private var rowChatUserId: LinearLayout? = null
    private var chatXpBar: ProgressBar? = null
    private var chatXpLabel: TextView? = null
    private var llChatBigoChips: LinearLayout? = null
    private var bigoEntrance: BigoEntranceFxView? = null
    /**
     * Becomes true only after both gates in onCreate pass. onResume checks it so that the poll and
     * desk ticks never run while the gate screen is showing and the chat views are uninitialised.
     */
    var lodgeOpen = false
    private lateinit var tvProfileStatusTag: TextView
    private lateinit var tvProfileStatusNote: TextView
    private lateinit var viewPresenceDot: View
    /**
     * Shown by sendUserMessage while a message is being sent, and hidden again there when the
     * owner's message has no target.
     */
    lateinit var tvTypingIndicator: TextView

    /**
     * Set by addRemoteMemberMessage from ordinary member lines only. sendUserMessage uses it as
     * the default recipient, so it may still be blank if no member has spoken yet.
     */
    private var replyNick: String = ""   // last member we heard from — Agent "reply" target
    /**
     * Lets only one owner desk fetch run at a time. It is set and cleared on the main thread, and
     * is cleared whether the fetch succeeds or throws.
     */
    private var deskBusy: Boolean = false
    /**
     * SimpleDateFormat is not thread-safe, so it should only be used from the main thread, as the
     * row builders in this activity do.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Main-looper handler: the worker threads post their UI updates through it, and both repeating
     * ticks are scheduled on it.
     */
    val ui = Handler(Looper.getMainLooper())
    /**
     * Ids of bus lines already drawn, filled both by the inbox replay and by every poll. A line
     * whose id is already present is skipped, so replay and polling never draw the same message
     * twice. The set is never cleared while the activity lives.
     */
    private val shownIds = HashSet<String>()
    /**
     * Desk item ids already drawn. HashSet.add returns false for a repeat id, which is how
     * addDeskCard is skipped for duplicates.
     */
    private val deskIds = HashSet<Long>()
    /**
     * Starts a silent pull and then posts itself again 7000 ms later, until onPause removes it.
     * The pull runs on its own thread, so the tick never waits for the network.
     */
    private val pollTick = object : Runnable {
        override fun run() {
            pullRemote(silent = true)
            ui.postDelayed(this, 7000)
        }
    }
    /**
     * Repeats every 30 s. pullDesk itself does nothing while an earlier fetch is still running or
     * when the panel is not allowed on this device.
     */
    private val deskTick = object : Runnable {
        override fun run() {
            pullDesk()
            ui.postDelayed(this, 30_000)
        }
    }
    /**
     * Stays null if construction failed in initSound. Every use goes through ?., so sounds are
     * then silently absent.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Points to the preview image of the most recently opened profile dialog, so that the picker
     * callback, which is registered only once, can update it.
     */
    private var dialogAvatarPreview: ImageView? = null

    // Standard Gallery Picker registration for Android
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            if (UserProfileStore.saveUserAvatar(this, uri)) {
                // Update dialog preview
                val bmp = UserProfileStore.getUserAvatarBitmap(this)
                if (bmp != null) {
                    dialogAvatarPreview?.setImageBitmap(bmp)
                    // Clearing the tint stops the placeholder's tint colour from being painted
                    // over the real photo. The same is done on the header avatar below.
                    dialogAvatarPreview?.imageTintList = null
                    // Also update main header avatar
                    ivHeaderAvatar.setImageBitmap(bmp)
                    ivHeaderAvatar.imageTintList = null
                }
                playTone(ToneGenerator.TONE_PROP_ACK)
                Toast.makeText(this, "عکس آواتار با موفقیت بارگذاری شد! 📷", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The KEY_ constants name entries in the PREF_CHAT file. The STATUS_ values are the stored
     * presence strings that applyPresenceVisuals and the dialog pills match against.
     */
    companion object {
        const val PREF_CHAT = "vpn_pro_chat_profile"
        const val KEY_USERNAME = "chat_username"

        const val KEY_PRESENCE = "chat_presence"
        const val KEY_STATUS_NOTE = "chat_status_note"
        const val KEY_SOUND_ENABLED = "chat_sound_enabled"

        const val STATUS_ONLINE = "ONLINE"
        const val STATUS_BUSY = "BUSY"
        const val STATUS_IDLE = "IDLE"
        const val STATUS_INVIS = "INVIS"

        const val AGENT_PUSH_TOPIC = "nerd_v_agent_bus_v2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The owner skips both gates. Premium is checked first, so a user without Premium sees the
        // Premium gate even if their e-mail is also unverified.
        val isOwnerEarly = AgentChatBus.isOwner(this)
        if (!isOwnerEarly && !LicenseStore.isVip(this)) {
            // Returning here leaves lodgeOpen false and no chat layout inflated, so nothing below
            // may run in that case.
            showLodgeGate(denyPremium = true); return
        }
        if (!isOwnerEarly && !UserProfileStore.isEmailVerified(this)) {
            showLodgeGate(denyPremium = false); return
        }
        lodgeOpen = true
        setContentView(R.layout.activity_vip_chat)

        // initViews must run first, because every later step touches lateinit views. It also sets
        // the sound icon, which reads btnSoundToggle.
        initViews()
        initSound()
        setupListeners()
        applyActiveTheme()
        loadUserProfile()

        findViewById<TextView?>(R.id.tvChatLiveTitle)?.text = "LIVE · Chat  ·  v3.2.59"
        findViewById<TextView?>(R.id.tvOnlineCount)?.text =
            "● LIVE  ·  ${MemberTierGate.label(this, LanguageManager.isEnglish(this))}  ·  b894"
        val titleKind = MemberTierGate.chatHonorKind(this)
        addAgentMessage(
            "LIVE room v3.2.59\nHonor: ${titleKind.name} · @${UserProfileStore.getUserId(this)}\nChat with Agent — support / feedback / bug",
            isInstant = true
        )
        // Agent sees its own id in the header.
        if (AgentChatBus.isOwner(this)) {
            val n = UserProfileStore.getUserId(this)
            findViewById<TextView>(R.id.tvOnlineCount).text = "Agent = @${n}"
        }

        // Replay the app-wide Agent bus inbox.
        val me = AgentChatBus.publicNick(this).lowercase(Locale.ROOT)
        for (line in AgentChatBus.inbox(this)) {
            if (line.id in shownIds) continue
            shownIds.add(line.id)
            val mine = line.fromMember && line.nick.lowercase(Locale.ROOT) == me &&
                !AgentChatBus.isOwner(this)
            // Replayed lines are sorted three ways: own lines become user rows, other member lines
            // become remote rows, and anything else becomes an instant agent row with the host
            // plate and the default OWNER honor.
            when {
                mine -> addUserMessage(line.text)
                line.fromMember -> addRemoteMemberMessage(line)
                else -> addAgentMessage(line.text, true, line.nick)
            }
        }
        AgentChatPollWorker.schedule(this, 15L)

        // Initial pull; pollTick repeats it every 7s while resumed
        pullRemote(silent = true)
        findViewById<BigoEntranceFxView?>(R.id.bigoEntrance)?.play(this)
        // Open the profile dialog for users who have not registered yet
        if (!UserProfileStore.isRegistered(this)) {
            // Posted on the header view with a 400 ms delay, so the first-time profile dialog
            // opens after the room has been shown rather than during onCreate.
            barUserProfile.postDelayed({
                showEditProfileDialog(isFirstTime = true)
            }, 400)
        } else {
            // Registered users get the acknowledgement tone instead of the dialog.
            playTone(ToneGenerator.TONE_PROP_ACK)
        }
    }


    /**
     * Builds the whole gate screen in code and replaces the content view with it. Sizes are given
     * in dp and multiplied by the density, so 22 dp becomes 44 px at density 2.0.
     */
    private fun showLodgeGate(denyPremium: Boolean) {
        // Gate screen shown instead of the chat when Premium or a verified e-mail is missing.
        val d = resources.displayMetrics.density
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF070B14.toInt()) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((22 * d).toInt(), (36 * d).toInt(), (22 * d).toInt(), (22 * d).toInt())
        }
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            BigoLiveKit.paintChips(
                this,
                BigoLiveKit.chipsForHonor(IdHonorBadgeView.Kind.PREMIUM, true, true)
            )
        })
        col.addView(TextView(this).apply {
            text = "LODGE"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 28f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, (16 * d).toInt(), 0, (8 * d).toInt())
        })
        // The message and the buttons depend on denyPremium. The Premium case offers the
        // subscription screen, and the e-mail case offers an e-mail app plus a re-check.
        col.addView(TextView(this).apply {
            text = if (denyPremium)
                "Lodge فقط برای Premium است. یک ساعت رایگان این اتاق را باز نمی‌کند."
            else
                "ایمیل هنوز تأیید نشده. لینک تأیید را از ایمیلت باز کن، بعد دوباره بیا. کد ۶ رقمی محلی حذف شد."
            setTextColor(0xFFE8D48A.toInt())
            textSize = 15f
        })
        if (!denyPremium) {
            col.addView(Button(this).apply {
                text = "باز کردن ایمیل"
                setOnClickListener {
                    // ACTION_MAIN with CATEGORY_APP_EMAIL opens the device's e-mail app. When no
                    // app handles it, the thrown ActivityNotFoundException is caught and a toast
                    // is shown instead.
                    try { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL)) }
                    catch (_: Exception) { Toast.makeText(this@VipChatActivity, "اپ ایمیل پیدا نشد", Toast.LENGTH_SHORT).show() }
                }
            })
            col.addView(Button(this).apply {
                text = "بررسی دوباره"
                setOnClickListener {
                    // The account is read again from the server off the main thread; the room
                    // then reopens, so both gates are evaluated again.
                    thread(name = "lodge-verify") { LodgeGateAction(this@VipChatActivity)() }
                }
            })
        } else {
            col.addView(Button(this).apply {
                text = "اشتراک Premium"
                setOnClickListener { startActivity(Intent(this@VipChatActivity, LicenseActivity::class.java)) }
            })
        }
        col.addView(Button(this).apply {
            text = "برگشت"
            setOnClickListener { finish() }
        })
        root.addView(col, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // The entrance effect is added after the column, so it is drawn on top of the first 180 dp
        // of the gate. It is played only after setContentView has attached it.
        val fx = BigoEntranceFxView(this)
        root.addView(
            fx,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (180 * d).toInt(),
                Gravity.TOP
            )
        )
        setContentView(root)
        fx.play(this)
    }

    /**
     * The earlier returns in onCreate leave lodgeOpen false, so the gate screen never starts
     * polling.
     */
    override fun onResume() {
        super.onResume()
        if (!lodgeOpen) return
        // Removing before posting means a repeated onResume cannot leave two copies of the same
        // Runnable rescheduling themselves. Posting without delay makes a pull happen at once on
        // every resume.
        ui.removeCallbacks(pollTick)
        ui.post(pollTick)
        ui.removeCallbacks(deskTick)
        // The desk tick is started only on a device that may open the owner panel. It is removed
        // first for the same reason as the poll tick.
        if (OwnerDeviceLock.canOpenPanel(this)) ui.post(deskTick)
    }

    /**
     * Stops both ticks while the room is not in front. A pull thread that is already running still
     * posts its result when it finishes.
     */
    override fun onPause() {
        ui.removeCallbacks(pollTick)
        ui.removeCallbacks(deskTick)
        super.onPause()
    }

    /**
     * Binds every view field. Any lateinit view read before this call throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        llChatMessages = findViewById(R.id.llChatMessages)
        scrollChat = findViewById(R.id.scrollChat)
        etChatMessage = findViewById(R.id.etChatMessage)
        btnSendMessage = findViewById(R.id.btnSendMessage)
        btnSoundToggle = findViewById(R.id.btnSoundToggle)

        barUserProfile = findViewById(R.id.barUserProfile)
        ivHeaderAvatar = findViewById(R.id.ivHeaderAvatar)
        tvProfileUsername = findViewById(R.id.tvProfileUsername)
        chatHonorBadge = findViewById(R.id.chatHonorBadge)
        chatAvatarFrame = findViewById(R.id.chatAvatarFrame)
        chatLevelPlate = findViewById(R.id.chatLevelPlate)
        chatPremiumCrown = findViewById(R.id.chatPremiumCrown)
        rowChatUserId = findViewById(R.id.rowChatUserId)
        chatXpBar = findViewById(R.id.chatXpBar)
        chatXpLabel = findViewById(R.id.chatXpLabel)
        llChatBigoChips = findViewById(R.id.llChatBigoChips)
        bigoEntrance = findViewById(R.id.bigoEntrance)
        tvProfileStatusTag = findViewById(R.id.tvProfileStatusTag)
        tvProfileStatusNote = findViewById(R.id.tvProfileStatusNote)
        viewPresenceDot = findViewById(R.id.viewPresenceDot)
        tvTypingIndicator = findViewById(R.id.tvTypingIndicator)

        updateSoundToggleIcon()
    }



    /**
     * Paints the window content and the scroll area with the theme background, draws the header as
     * a theme card, and tints the send button with the primary colour.
     */
    private fun applyActiveTheme() {
        val t = ThemeManager.getActiveTheme(this)
        val root = findViewById<View>(android.R.id.content)
        root?.setBackgroundColor(t.bgColor)
        scrollChat.setBackgroundColor(t.bgColor)
        barUserProfile.background = ThemeManager.createCardDrawable(t, 0f)
        btnSendMessage.backgroundTintList = android.content.res.ColorStateList.valueOf(t.primaryColor)
    }

    /**
     * ToneGenerator can throw at construction when the audio system refuses it. The exception is
     * swallowed and toneGenerator stays null, so playTone becomes a no-op.
     */
    private fun initSound() {
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        } catch (e: Exception) {}
    }

    /**
     * The preference is read on every call, so the sound switch takes effect immediately, and
     * sound is on when nothing is stored. Each tone lasts 120 ms, and playback errors are ignored.
     */
    fun playTone(toneType: Int) {
        val prefs = getSharedPreferences(PREF_CHAT, Context.MODE_PRIVATE)
        val soundEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        if (!soundEnabled) return
        try {
            toneGenerator?.startTone(toneType, 120)
        } catch (e: Exception) {}
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.chatBack).setOnClickListener {
            finish()
        }

        // isEnabled holds the old value, so !isEnabled means sound has just been turned on.
        // apply() updates the in-memory preferences at once, so the beep below already sees the
        // new true value.
        btnSoundToggle.setOnClickListener {
            val prefs = getSharedPreferences(PREF_CHAT, Context.MODE_PRIVATE)
            val isEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, true)
            prefs.edit().putBoolean(KEY_SOUND_ENABLED, !isEnabled).apply()
            updateSoundToggleIcon()
            Toast.makeText(this, if (!isEnabled) "صدا فعال شد 🔊" else "صدا بی‌صدا شد 🔇", Toast.LENGTH_SHORT).show()
            if (!isEnabled) playTone(ToneGenerator.TONE_PROP_BEEP)
        }

        // Opens an external chat with a prefilled greeting that includes the user's id.
        findViewById<TextView>(R.id.btnWhatsAppFromChat).setOnClickListener {
            val uid = UserProfileStore.getUserId(this)
            LicenseStore.openWhatsApp(
                this,
                "سلام آقای نوا، من کاربر VIP با شناسه @$uid هستم و پیام می‌دهم."
            )
        }

        barUserProfile.setOnClickListener {
            showEditProfileDialog(isFirstTime = false)
        }

        // Input is trimmed and blank input is ignored. The field is cleared before sending so the
        // text cannot be sent twice.
        btnSendMessage.setOnClickListener {
            val text = etChatMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                etChatMessage.setText("")
                sendUserMessage(text)
            }
        }

        // Only prefills the input and puts the cursor at its end; nothing is sent until the user
        // taps send.
        findViewById<TextView>(R.id.chipReportToAgent).setOnClickListener {
            etChatMessage.setText("Report a bug / Feedback: …")
            etChatMessage.setSelection(etChatMessage.text.length)
            etChatMessage.requestFocus()
        }
        // The quick chips send fixed questions through the same path as typed messages.
        findViewById<TextView>(R.id.chipIrancell).setOnClickListener { sendUserMessage("بهترین سرور برای ایرانسل چیه؟") }
        findViewById<TextView>(R.id.chipHamrah).setOnClickListener { sendUserMessage("تنظیمات مناسب همراه اول چیه؟") }
        findViewById<TextView>(R.id.chipGaming).setOnClickListener { sendUserMessage("کمترین پینگ وارزون و پابجی روی کدوم مسیره؟") }
        findViewById<TextView>(R.id.chipEmergency).setOnClickListener { sendUserMessage("سیستم اضطراری شیرو خورشید چطوری کار می‌کنه؟") }
    }

    /**
     * The icon and its tint follow the stored switch: primary colour when on, sub-text colour when
     * off.
     */
    private fun updateSoundToggleIcon() {
        val prefs = getSharedPreferences(PREF_CHAT, Context.MODE_PRIVATE)
        val soundEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        val t = ThemeManager.getActiveTheme(this)
        if (soundEnabled) {
            btnSoundToggle.setImageResource(R.drawable.ic_volume_up)
            btnSoundToggle.imageTintList = android.content.res.ColorStateList.valueOf(t.primaryColor)
        } else {
            btnSoundToggle.setImageResource(R.drawable.ic_volume_off)
            btnSoundToggle.imageTintList = android.content.res.ColorStateList.valueOf(t.subTextColor)
        }
    }

    /**
     * Rebuilds the whole header from the stores every time it is called. onCreate, savePresence
     * and the avatar reset call it, so any profile change is shown at once.
     */
    private fun loadUserProfile() {
        val userId = UserProfileStore.getUserId(this)
        UserProfileStore.getUserEmail(this)
        val prefs = getSharedPreferences(PREF_CHAT, Context.MODE_PRIVATE)
        // When nothing is stored, the presence defaults to ONLINE and the note defaults to "Online
        // & ready".
        val pres = prefs.getString(KEY_PRESENCE, STATUS_ONLINE) ?: STATUS_ONLINE
        val note = prefs.getString(KEY_STATUS_NOTE, "Online & ready") ?: "Online & ready"

        val verified = UserProfileStore.isEmailVerified(this)
        tvProfileUsername.text =
            if (verified) "@" + userId + " \u2713" else "@" + userId
        tvProfileUsername.setTextColor(IdAccent.color(this))
        tvProfileUsername.setTypeface(null, android.graphics.Typeface.BOLD)
        val kind = MemberTierGate.chatHonorKind(this)
        val tier = MemberTierGate.resolve(this)
        // Each widget bind is wrapped on its own, so if one fails the rest of the header is still
        // drawn.
        try { chatHonorBadge?.bindKind(kind) } catch (_: Exception) {}
        try { chatAvatarFrame?.bindKind(kind, tier) } catch (_: Exception) {}
        try { chatLevelPlate?.bind(UserProgressStore.getLevel(this), IdAccent.color(this)) } catch (_: Exception) {}
        // The crown is shown and animated only when showCrown allows it for this honor and tier;
        // otherwise it is removed from layout with GONE.
        val crown = BigoLiveKit.showCrown(kind, tier)
        chatPremiumCrown?.visibility = if (crown) android.view.View.VISIBLE else android.view.View.GONE
        if (crown) {
            chatPremiumCrown?.setTierTone(BigoLiveKit.crownTone(kind, tier))
            chatPremiumCrown?.startLoop()
        }
        rowChatUserId?.let { row ->
            val padStart = BigoLiveKit.honorPadStartPx(this, kind != IdHonorBadgeView.Kind.NONE)
            row.setPadding(padStart, row.paddingTop, row.paddingEnd, row.paddingBottom)
        }
        try {
            llChatBigoChips?.let { strip ->
                BigoLiveKit.paintChips(strip, BigoLiveKit.chipsFor(this, AgentChatBus.isOwner(this), kind))
            }
        } catch (_: Exception) {}
        val xp = UserProgressStore.getXp(this)
        val (into, need) = UserProgressStore.xpForNextLevel(this)
        // The label reads total XP, then progress into the current level over the amount needed,
        // for example "350 · 50/200".
        chatXpLabel?.text = "$xp · $into/$need"
        var realPct = UserProgressStore.progressPercent(this)
        // With some XP but a zero percent, show at least a sliver.
        if (xp > 0L && realPct <= 0) realPct = 4
        chatXpBar?.max = 100
        chatXpBar?.progress = realPct.coerceIn(0, 100)

        tvProfileStatusNote.text = note

        // Avatar custom bitmap retrieval
        val customAvatar = UserProfileStore.getUserAvatarBitmap(this)
        // Without a custom photo, the default person icon is tinted with the theme's primary
        // colour.
        if (customAvatar != null) {
            ivHeaderAvatar.setImageBitmap(customAvatar)
            ivHeaderAvatar.imageTintList = null
        } else {
            ivHeaderAvatar.setImageResource(R.drawable.ic_person)
            val t = ThemeManager.getActiveTheme(this)
            ivHeaderAvatar.imageTintList = android.content.res.ColorStateList.valueOf(t.primaryColor)
        }

        // Dot Presence styling
        applyPresenceVisuals(pres)
    }

    /**
     * Maps a stored presence string to the dot drawable and the tag text and colour. INVIS is
     * labelled "GHOST". Any unknown string matches no branch, and the dot and tag keep what they
     * showed before.
     */
    private fun applyPresenceVisuals(presence: String) {
        when (presence) {
            STATUS_ONLINE -> {
                viewPresenceDot.setBackgroundResource(R.drawable.bg_status_dot_online)
                tvProfileStatusTag.text = "ONLINE"
                tvProfileStatusTag.setTextColor(0xFF00FF88.toInt())
            }
            STATUS_BUSY -> {
                viewPresenceDot.setBackgroundResource(R.drawable.bg_status_dot_busy)
                tvProfileStatusTag.text = "BUSY"
                tvProfileStatusTag.setTextColor(0xFFFF3366.toInt())
            }
            STATUS_IDLE -> {
                viewPresenceDot.setBackgroundResource(R.drawable.bg_status_dot_idle)
                tvProfileStatusTag.text = "IDLE"
                tvProfileStatusTag.setTextColor(0xFFFFB300.toInt())
            }
            STATUS_INVIS -> {
                viewPresenceDot.setBackgroundResource(R.drawable.bg_status_dot_invis)
                tvProfileStatusTag.text = "GHOST"
                tvProfileStatusTag.setTextColor(0xFF8899A6.toInt())
            }
        }
    }

    /**
     * Builds a new dialog on every call. Its window background is made transparent so the layout's
     * own shapes show at their edges.
     */
    private fun showEditProfileDialog(isFirstTime: Boolean) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_edit_profile)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val containerAvatarUpload = dialog.findViewById<FrameLayout>(R.id.containerAvatarUpload)
        val ivAvatarPreview = dialog.findViewById<ImageView>(R.id.ivProfileAvatarPreview)
        val btnResetAvatar = dialog.findViewById<TextView>(R.id.btnResetAvatar)

        val viewProfileUserId = dialog.findViewById<View?>(R.id.boxProfileUserId)
        val editProfileUserId = dialog.findViewById<EditText?>(R.id.etProfileUserId)
        val editStatusNote = dialog.findViewById<EditText>(R.id.etProfileStatusNote)
        val tvCounter = dialog.findViewById<TextView>(R.id.tvStatusCharCounter)

        val optOnline = dialog.findViewById<LinearLayout>(R.id.statusOptOnline)
        val optBusy = dialog.findViewById<LinearLayout>(R.id.statusOptBusy)
        val optIdle = dialog.findViewById<LinearLayout>(R.id.statusOptIdle)
        val optInvis = dialog.findViewById<LinearLayout>(R.id.statusOptInvis)
        val btnSave = dialog.findViewById<TextView>(R.id.btnSaveProfile)
        val btnClose = dialog.findViewById<TextView>(R.id.btnProfileDialogClose)

        // Lets the picker callback update this dialog's preview. It is replaced each time a dialog
        // is opened.
        dialogAvatarPreview = ivAvatarPreview

        // Load current avatar image into preview
        val currentAvatarBmp = UserProfileStore.getUserAvatarBitmap(this)
        if (currentAvatarBmp != null) {
            ivAvatarPreview.setImageBitmap(currentAvatarBmp)
            ivAvatarPreview.imageTintList = null
        } else {
            ivAvatarPreview.setImageResource(R.drawable.ic_person)
            ivAvatarPreview.imageTintList = android.content.res.ColorStateList.valueOf(0xFF00E5FF.toInt())
        }

        // Launch photo picker
        containerAvatarUpload.setOnClickListener {
            // The result arrives in pickImageLauncher's callback, which saves the image and
            // refreshes both the preview and the header.
            pickImageLauncher.launch("image/*")
        }

        // Reset Avatar to default
        btnResetAvatar.setOnClickListener {
            // Clears the stored photo, resets the preview to the tinted placeholder, and reloads
            // the header so it drops the photo too.
            UserProfileStore.clearCustomAvatar(this)
            ivAvatarPreview.setImageResource(R.drawable.ic_person)
            ivAvatarPreview.imageTintList = android.content.res.ColorStateList.valueOf(0xFF00E5FF.toInt())
            loadUserProfile() // Refresh parent header UI
            Toast.makeText(this, "آواتار به حالت پیش‌فرض بازگشت", Toast.LENGTH_SHORT).show()
        }

        val prefs = getSharedPreferences(PREF_CHAT, Context.MODE_PRIVATE)
        val currentUserId = UserProfileStore.getUserId(this)
        // A var captured by the pill listeners, so Save reads whichever pill was tapped last.
        var currentPresence = prefs.getString(KEY_PRESENCE, STATUS_ONLINE) ?: STATUS_ONLINE
        // Unlike the header, the dialog shows an empty note when none is stored.
        val currentNote = prefs.getString(KEY_STATUS_NOTE, "") ?: ""

        // Pre-fill inputs (gated rename)
        val canRename = AgentChatBus.isOwner(this) || UserProfileStore.idUnlocked(this)
        viewProfileUserId?.visibility = if (canRename) View.VISIBLE else View.GONE
        editProfileUserId?.isEnabled = canRename
        editProfileUserId?.setText(currentUserId)
        editStatusNote.setText(currentNote)
        // Shows the note length against 100, for example "12/100". The watcher added below keeps
        // it updated while typing.
        tvCounter.text = "${currentNote.length}/100"

        // Highlight initial selection pills
        updateOptHighlights(optOnline, optBusy, optIdle, optInvis, currentPresence)

        // Bind click listeners for pills
        optOnline.setOnClickListener {
            currentPresence = STATUS_ONLINE
            updateOptHighlights(optOnline, optBusy, optIdle, optInvis, currentPresence)
        }
        optBusy.setOnClickListener {
            currentPresence = STATUS_BUSY
            updateOptHighlights(optOnline, optBusy, optIdle, optInvis, currentPresence)
        }
        optIdle.setOnClickListener {
            currentPresence = STATUS_IDLE
            updateOptHighlights(optOnline, optBusy, optIdle, optInvis, currentPresence)
        }
        optInvis.setOnClickListener {
            currentPresence = STATUS_INVIS
            updateOptHighlights(optOnline, optBusy, optIdle, optInvis, currentPresence)
        }

        // Bind dynamic counter
        editStatusNote.addTextChangedListener(CounterTextWatcher(tvCounter))

        btnClose.setOnClickListener { dialog.dismiss() }

        btnSave.setOnClickListener {
            val newNote = editStatusNote.text.toString().trim()
            val typedId = editProfileUserId?.text?.toString()?.trim().orEmpty()
            // Ids are compared without a leading @, so "@nova" against "nova" is not a rename.
            // Only a real change goes to the server.
            val renaming = canRename && typedId.removePrefix("@") != currentUserId.removePrefix("@")

            // Without a rename, the profile is saved locally at once, confirmed with a tone and a
            // toast, and the dialog is closed.
            if (!renaming) {
                savePresence(prefs, currentPresence, newNote, currentUserId)
                playTone(ToneGenerator.TONE_PROP_ACK)
                Toast.makeText(this, "پروفایل به‌روزرسانی شد", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return@setOnClickListener
            }

            // The button is disabled before the background save, so repeated taps cannot start a
            // second rename. The id is sent without its leading @.
            btnSave.isEnabled = false
            Toast.makeText(this, "در حال ذخیره…", Toast.LENGTH_SHORT).show()
            thread(name = "rename-id") {
                SaveProfileAction(this, typedId.removePrefix("@"), btnSave, dialog, prefs, currentPresence, newNote, currentUserId)()
            }
        }

        dialog.show()
    }

    /**
     * Gives the pill matching p its coloured background and all the others the default one. If p
     * matches no pill, all four look unselected.
     */
    private fun updateOptHighlights(optOnline: LinearLayout, optBusy: LinearLayout, optIdle: LinearLayout, optInvis: LinearLayout, p: String) {
        optOnline.setBackgroundResource(if (p == STATUS_ONLINE) R.drawable.bg_mode_pill_green else R.drawable.bg_mode_pill_default)
        optBusy.setBackgroundResource(if (p == STATUS_BUSY) R.drawable.bg_mode_pill_purple else R.drawable.bg_mode_pill_default)
        optIdle.setBackgroundResource(if (p == STATUS_IDLE) R.drawable.bg_mode_pill_blue else R.drawable.bg_mode_pill_default)
        optInvis.setBackgroundResource(if (p == STATUS_INVIS) R.drawable.bg_mode_pill_rainbow else R.drawable.bg_mode_pill_default)
    }

    /**
     * Stores the id held by UserProfileStore, or the passed id when that is blank, along with the
     * presence and note. It then reloads the header, which already sees the new values because
     * apply() updates the in-memory preferences before writing to disk.
     */
    fun savePresence(prefs: SharedPreferences, selectedPresence: String, noteText: String, currentUserId: String) {
        prefs.edit()
            .putString(KEY_USERNAME, UserProfileStore.getUserId(this).ifBlank { currentUserId })
            .putString(KEY_PRESENCE, selectedPresence)
            .putString(KEY_STATUS_NOTE, noteText)
            .apply()
        loadUserProfile()
    }

    /**
     * Draws the message locally first, then sends it on a worker thread.
     */
    private fun sendUserMessage(msg: String) {
        addUserMessage(msg)
        playTone(ToneGenerator.TONE_PROP_PROMPT)
        tvTypingIndicator.visibility = View.VISIBLE
        tvTypingIndicator.text = if (AgentChatBus.isOwner(this)) "Sending to members…" else "Sending to Agent…"

        val isOwner = AgentChatBus.isOwner(this)
        // Owner can address a member with "@nick message"; otherwise the target is replyNick.
        var text = msg
        var target = replyNick
        // Example: "@ali hello there" gives sp = 4, target "ali" and text "hello there". "@ali"
        // with no space (sp = -1), or "@ hi" (sp = 1), fails sp > 1, so the whole message goes to
        // replyNick.
        if (isOwner && msg.startsWith("@")) {
            val sp = msg.indexOf(' ')
            if (sp > 1) {
                target = msg.substring(1, sp).trim()
                text = msg.substring(sp + 1).trim()
            }
        }
        // The owner needs a recipient, so a blank target or an empty body shows a hint row instead
        // of sending. Members are not checked here, and their message is sent even when replyNick
        // is blank.
        if (isOwner && (target.isBlank() || text.isBlank())) {
            tvTypingIndicator.visibility = View.GONE
            addAgentMessage(
                "اول پیام ممبر بیاید، یا اول خط @nick بنویس.",
                isInstant = false
            )
            return
        }
        // Both the parsed text and target and the raw message are passed on.
        thread(name = "agent-chat-send") { SendUserMessageAction(isOwner, this, text, target, msg)() }
    }

    /**
     * The bus is polled on a worker thread, and shownIds and the row views are changed only inside
     * the posted main-thread block. One beep is played per batch that contains new lines, however
     * many there are.
     */
    private fun pullRemote(silent: Boolean) {
        thread(name = "agent-chat-poll") {
            val lines = AgentChatBus.pollIncoming(this)
            ui.post {
                var fresh = 0
                for (line in lines) {
                    if (line.id in shownIds) continue
                    shownIds.add(line.id)
                    fresh++
                    when {
                        // Agent lines from polling are drawn without the host plate and with the
                        // honor parsed from the line, unlike the inbox replay in onCreate, which
                        // uses the host defaults.
                        line.fromMember -> addRemoteMemberMessage(line)
                        else -> addAgentMessage(
                            line.text,
                            isInstant = false,
                            handle = line.nick,
                            honor = AgentChatBus.parseHonor(line.honor),
                            hostPlate = false,
                        )
                    }
                }
                if (fresh > 0) {
                    playTone(ToneGenerator.TONE_PROP_BEEP)
                    // The count toast is shown only for the owner on a non-silent pull. Both
                    // callers here pass silent = true, so they never show it.
                    if (!silent && AgentChatBus.isOwner(this)) {
                        Toast.makeText(this, "$fresh پیام جدید", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Matches a lowercased, trimmed query against keyword groups, and the first matching branch
     * wins. A query containing both "game" and "split" gets the split-tunnelling answer because
     * that branch is checked earlier. It returns an empty string when no group matches.
     */
    fun generateSmartAnswer(query: String): String {
        val q = query.lowercase(Locale.ROOT).trim()

        // Commands starting with "exclude" or "/exclude" in any letter case are passed on with the
        // leading slash removed, keeping the original letter case.
        if (q.startsWith("exclude") || q.startsWith("/exclude")) {
            val cleanCmd = query.removePrefix("/")
            val responseMsg = SplitTunnelManager.handleCommand(this, cleanCmd)
            return "🖥️ دستور ترمینال Split Tunneling اجرا شد:\n$responseMsg"
        }

        if (q.contains("اسنپ") || q.contains("بانک") || q.contains("split") || q.contains("bypass") || q.contains("دور زدن")) {
            return "قابلیت Split Tunneling (اپ‌های بدون VPN):\n" +
                   "• در صفحه اصلی روی بخش 'SPLIT TUNNELING' کلیک کنید.\n" +
                   "• تمام برنامه‌های گوشی لود می‌شوند و می‌توانید اسنپ، بانک‌ها و برنامه‌های ایرانی را تیک بزنید تا بدون فیلترشکن مستقیم کار کنند.\n" +
                   "• با زدن دکمه 'انتخاب خودکار اپ‌های ایرانی' تمام بانک‌ها و برنامه‌های داخلی یکجا مستثنی می‌شوند.\n" +
                   "• همچنین می‌توانید با دستور 'exclude iranian' یا 'exclude list' از طریق چت کنترل کنید."
        } else if (q.contains("irancell") || q.contains("ایرانسل")) {
            return "برای ایرانسل:\n" +
                   "• حالت 'Gaming VIP' سرور ترکیه (Istanbul) پینگ ۴۲ms دارد.\n" +
                   "• در صورت قطعی یا اختلال شدید، از حالت 'Emergency VIP' با CDN Fronting استفاده کنید."
        } else if (q.contains("hamrah") || q.contains("همراه")) {
            return "برای همراه اول:\n" +
                   "• سرورهای هلند (Netherlands) و امارات (Dubai) سریع‌ترین پورت‌های SOCKS5 را دارند.\n" +
                   "• حالت 'Download VIP' مسیر Hetzner نیز تا ۷۰ مگابایت بر ثانیه سرعت می‌دهد."
        } else if (q.contains("game") || q.contains("gaming") || q.contains("گیم") || q.contains("پینگ") || q.contains("warzone") || q.contains("pubg")) {
            return "برای گیمینگ و کمترین پینگ:\n" +
                   "• دکمه حالت را روی 'Gaming VIP' (آبی الکتریک) بگذارید.\n" +
                   "• سرور ترکیه پینگ ۴۲ تا ۵۰ میلی‌ثانیه با Jitter زیر ۲ms و پکت‌لاس صفر ارائه می‌دهد.\n" +
                   "• پروتکل SOCKS5 تمام پورت‌های UDP بازی را باز نگه می‌دارد."
        } else if (q.contains("اضطرار") || q.contains("emergency") || q.contains("قطع") || q.contains("فیلتر") || q.contains("سپر")) {
            return "سیستم اضطراری ضد فیلتر (Emergency Shield VIP):\n" +
                   "• این سیستم مجهز به مسیرهای ایزوله و تونل‌های چندلایه رمزنگاری‌شده است.\n" +
                   "• در زمان اختلالات شدید یا ملی شدن شبکه، ترافیک را از طریق درگاه‌های امن ابری عبور داده و اتصال پایدار را برقرار نگه می‌دارد."
        } else if (q.contains("mrnova") || q.contains("کد") || q.contains("آرش") || q.contains("پیام") || q.contains("فیدبک") || q.contains("گزارش")) {
            return "برای فیدبک/باگ همین چت کافیه. واتساپ هم هست: +44 7700900123"
        } else if (q.contains("kharid") || q.contains("خرید") || q.contains("اشتراک") || q.contains("قیمت") || q.contains("لایسنس")) {
            return "برای تهیه اشتراک VIP در واتساپ پیام بدهید:\n+44 7700900123"
        }

        return "" // No topic matched.
    }

    /**
     * Builds the user's own row with their id, avatar, honor, level, accent, chips and verified
     * flag. The row fades in while sliding up 18 px over 220 ms.
     */
    private fun addUserMessage(text: String) {
        val uid = UserProfileStore.getUserId(this)
        val customAvatar = UserProfileStore.getUserAvatarBitmap(this)
        val kind = MemberTierGate.chatHonorKind(this)
        val row = BigoLiveKit.liveComment(
            this,
            "@$uid",
            text,
            timeFormat.format(Date()) + " · ✓✓ LIVE",
            true,
            AgentChatBus.isOwner(this),
            customAvatar,
            kind,
            UserProgressStore.getLevel(this),
            IdAccent.color(this),
            BigoLiveKit.chipsFor(this, AgentChatBus.isOwner(this), kind),
            UserProfileStore.isEmailVerified(this),
        )
        llChatMessages.addView(row)

        // Animate micro-entry
        row.alpha = 0f
        row.translationY = 18f
        row.animate().alpha(1f).translationY(0f).setDuration(220).start()

        // The scroll is posted so it runs after the new row has been laid out; otherwise it would
        // stop short of the new row.
        scrollChat.post { scrollChat.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    // ── Agent owner desk (admin panel inside VIP chat) ──────────────────────
    private data class DeskRow(val id: Long, val at: Long, val who: String, val action: String, val kind: String)

    /**
     * Fetches owner desk events newer than the cursor stored as last_id, which starts at 0, with
     * at most 80 per request.
     */
    private fun pullDesk() {
        if (!OwnerDeviceLock.canOpenPanel(this)) return
        if (deskBusy) return
        deskBusy = true
        thread(name = "owner-desk") {
            try {
                val sp = getSharedPreferences("nerd_v_owner_desk_v1", MODE_PRIVATE)
                val since = sp.getLong("last_id", 0L)
                val j = SiteAccount.get(this, "/api/owner/desk?since=$since&limit=80")
                val items = j?.optJSONArray("items")
                val rows = ArrayList<DeskRow>()
                // The new cursor starts at the server's last_id, or at the old cursor when absent,
                // and is raised to the largest item id seen. Example: since 40, items 41 and 43,
                // server last_id 42 gives a new cursor of 43. Items whose id is 0 or less are
                // skipped.
                var newLast = j?.optLong("last_id", since) ?: since
                if (items != null) for (i in 0 until items.length()) {
                    val o = items.optJSONObject(i) ?: continue
                    val id = o.optLong("id"); if (id <= 0L) continue
                    newLast = maxOf(newLast, id)
                    rows.add(DeskRow(id, o.optLong("at"), o.optString("who"), o.optString("action"), o.optString("kind")))
                }
                // Back on the main thread, panel access is checked again before drawing. The
                // cursor is saved only when a response arrived, so a failed request asks again
                // from the same point next time.
                ui.post {
                    deskBusy = false
                    if (!OwnerDeviceLock.canOpenPanel(this)) return@post
                    for (r in rows) if (deskIds.add(r.id)) addDeskCard(r)
                    if (j != null) sp.edit().putLong("last_id", newLast).apply()
                }
            } catch (_: Exception) { ui.post { deskBusy = false } }
        }
    }

    /**
     * Draws one desk event as a rounded dark card: a line with time, who and action, plus a
     * smaller line with the kind when it is not blank. A zero timestamp shows "--:--".
     */
    private fun addDeskCard(row: DeskRow) {
        val d = resources.displayMetrics.density
        val time = if (row.at > 0) SimpleDateFormat("HH:mm", Locale.US).format(Date(row.at * 1000)) else "--:--"
        val card = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPaddingRelative((10 * d).toInt(), (8 * d).toInt(), (10 * d).toInt(), (8 * d).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 10f * d
                setColor(0xFF2A2E36.toInt())
            }
            val lp = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (6 * d).toInt() }
            layoutParams = lp
        }
        card.addView(TextView(this).apply {
            text = "$time · @${row.who} · ${row.action}"
            setTextColor(0xFFB0B8C4.toInt()); textSize = 12f
        })
        if (row.kind.isNotBlank()) card.addView(TextView(this).apply {
            text = row.kind; setTextColor(0xFF8D96A3.toInt()); textSize = 10f
            setPaddingRelative(0, (2 * d).toInt(), 0, 0)
        })
        llChatMessages.addView(card)
        scrollChat.post { scrollChat.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    // Member messages from the bus, drawn with the sender's honor and level.
    private fun addRemoteMemberMessage(line: AgentChatLine) {
        val nick = line.nick.trim()
        val text = line.text
        // Lines starting with these control words are still drawn, but they never become the reply
        // target. Nicks that are blank, "member" or "Agent" (any case) are also ignored for that.
        val isNoise = text.startsWith("WATCH") || text.startsWith("INVITE") ||
            text.startsWith("ROLE") || text.startsWith("BAN") || text.startsWith("HONOR")
        if (!isNoise && nick.isNotBlank() && !nick.equals("member", true) && !nick.equals("Agent", true)) {
            replyNick = nick
        }
        val kind = AgentChatBus.parseHonor(line.honor)
        // Levels are clamped to 1..999, so 0 shows as Lv.1.
        val lvl = line.level.coerceIn(1, 999)
        // This when has no else branch, so adding a new honor kind will not compile until it is
        // given an accent colour here.
        val accent = when (kind) {
            IdHonorBadgeView.Kind.OWNER -> 0xFFFF1744.toInt()
            IdHonorBadgeView.Kind.HVIP -> 0xFF00E5FF.toInt()
            IdHonorBadgeView.Kind.MVIP -> 0xFFFF2BD6.toInt()
            IdHonorBadgeView.Kind.XVIP -> 0xFFFFD700.toInt()
            IdHonorBadgeView.Kind.UVIP -> 0xFFFFEA00.toInt()
            IdHonorBadgeView.Kind.SVIP5 -> 0xFFFFD700.toInt()
            IdHonorBadgeView.Kind.SVIP4 -> 0xFFFF8A80.toInt()
            IdHonorBadgeView.Kind.SVIP3 -> 0xFFE040FB.toInt()
            IdHonorBadgeView.Kind.SVIP2 -> 0xFF82B1FF.toInt()
            IdHonorBadgeView.Kind.SVIP1 -> 0xFF69F0AE.toInt()
            IdHonorBadgeView.Kind.VIP -> 0xFFFFD54A.toInt()
            IdHonorBadgeView.Kind.PREMIUM -> 0xFFB26BFF.toInt()
            IdHonorBadgeView.Kind.ADMIN -> 0xFFFF1744.toInt()
            IdHonorBadgeView.Kind.AGENT -> 0xFF69F0AE.toInt()
            IdHonorBadgeView.Kind.ELDER -> 0xFFFFB74D.toInt()
            IdHonorBadgeView.Kind.OFFICER -> 0xFF82B1FF.toInt()
            IdHonorBadgeView.Kind.RESPECTIVE -> 0xFF00E5FF.toInt()
            IdHonorBadgeView.Kind.SUPPORTER -> 0xFF00FF88.toInt()
            IdHonorBadgeView.Kind.LIVE -> 0xFFFF3D5A.toInt()
            IdHonorBadgeView.Kind.NONE -> 0xFFCFD8DC.toInt()
        }
        // The row carries no avatar bitmap. Its chips are the honor chips followed by a level
        // chip.
        val row = BigoLiveKit.liveComment(
            this,
            "@${line.nick}",
            line.text,
            timeFormat.format(Date()) + " · member",
            false,
            false,
            null,
            kind,
            lvl,
            accent,
            BigoLiveKit.chipsForHonor(kind, false, true) +
                BigoLiveKit.Chip("Lv.$lvl", 0xFFFFF8E1.toInt(), 0xAA3E2723.toInt()),
        )
        llChatMessages.addView(row)
        scrollChat.post { scrollChat.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    fun addAgentMessage(
        text: String,
        isInstant: Boolean = false,
        handle: String = "",
        honor: IdHonorBadgeView.Kind = IdHonorBadgeView.Kind.OWNER,
        hostPlate: Boolean = true,
    ) {
        // The handle is trimmed and its leading @ removed: "  @ops " becomes "@ops", and a blank
        // handle becomes "@Agent".
        val who = handle.trim().removePrefix("@").ifBlank { "Agent" }
        val h = "@$who"
        val tl = timeFormat.format(Date()) + if (hostPlate) " · HOST" else ""
        // Non-host rows drop the OWNER honor.
        val kind = if (!hostPlate && honor == IdHonorBadgeView.Kind.OWNER) {
            IdHonorBadgeView.Kind.NONE
        } else honor
        // Host rows get the HOST and SUPPORT chips, the " · HOST" time suffix and level 100. Other
        // rows get no chips and level 1.
        val chips = if (hostPlate) {
            listOf(
                BigoLiveKit.Chip("HOST", 0xFF05121D.toInt(), 0xFF00E5FF.toInt()),
                BigoLiveKit.Chip("SUPPORT", 0xFFFFFFFF.toInt(), 0xFFFF1744.toInt()),
            )
        } else emptyList()
        val row = BigoLiveKit.liveComment(
            this, h, text, tl,
            false,
            hostPlate,
            null,
            kind,
            if (hostPlate) 100 else 1,
            0xFF00E5FF.toInt(),
            chips,
        )
        llChatMessages.addView(row)

        // Instant rows, used by the welcome line and the inbox replay, appear without the 180 ms
        // fade, so replayed history shows up at once.
        if (!isInstant) {
            row.alpha = 0f
            row.animate().alpha(1f).setDuration(180).start()
        }
        scrollChat.post { scrollChat.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Releases the tone generator's native resources. Setting it to null makes any later playTone
     * call a no-op through its safe call.
     */
    override fun onDestroy() {
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }
}
