/*
 * Drives the app's main screen from one activity. Each tab's views are wired once in onCreate, and
 * onResume refreshes what other screens can change. VPN state lives in isConnected and
 * isConnecting: startVpn and reconnectWithMode raise it, and status messages from VpnProVpnService
 * correct it. This activity reaches the service only through connect and disconnect intents.
 * Console lines go into a capped log, and the downloads list follows DownloadManagerEngine through
 * a listener added on create and removed on destroy.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

/**
 * The start: four in-place tabs (VPN with the console, Search, Downloads, VIP) under the header,
 * with the bottom nav below.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult matches in order to store a picked download folder;
     * unlike REQ_VPN_PREPARE it is not private.
     */
    val REQ_PICK_DOWNLOAD_DIR = 4242
    /**
     * Request code for the system VPN consent screen; on RESULT_OK, onActivityResult calls
     * startVpn again.
     */
    private val REQ_VPN_PREPARE = 4243

    /**
     * Console history, oldest first; append keeps at most 400 entries and rebuilds the log text
     * from it.
     */
    val lines = mutableListOf<String>()
    lateinit var log: TextView
    lateinit var tvSearchStatus: TextView
    lateinit var mediaAdapter: MediaAdapter
    lateinit var switchHardConnection: CompoundButton
    private lateinit var downloadAdapter: DownloadTaskAdapter

    /**
     * onVpnStatus sets this to true on a CONNECTED or ROTATE OK message and to false on FAILED or
     * a disconnect message.
     */
    var isConnected = false
    /**
     * startVpn and reconnectWithMode raise this before any reply arrives; only a connected, failed
     * or disconnected status clears it.
     */
    var isConnecting = false
    var currentMode = GateBank.MODE_FREE
    /**
     * Empty until a server is chosen and sent as the country extra, so a connect before any choice
     * carries an empty country.
     */
    private var selectedCountry = ""

    private val modeTabs = listOf(
        R.id.tabModeFree to GateBank.MODE_FREE,
        R.id.tabModeGaming to GateBank.MODE_GAMING,
        R.id.tabModeDownload to GateBank.MODE_DOWNLOAD,
        R.id.tabModeEmergency to GateBank.MODE_EMERGENCY,
    )
    /**
     * A layout's position in this list is the tab number applyNavTab takes, so the order must stay
     * VPN, Search, Downloads, VIP.
     */
    private val tabLayouts = listOf(R.id.layoutTabVpn, R.id.layoutTabSearch, R.id.layoutTabDownloads, R.id.layoutTabVip)

    /**
     * Registered in onCreate for the service's status and telemetry actions, and unregistered in
     * onDestroy.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                VpnProVpnService.BROADCAST -> onVpnStatus(intent.getStringExtra("msg").orEmpty())
                VpnProVpnService.BROADCAST_TELEMETRY -> {
                    // Each telemetry value is shown exactly as sent; a missing extra gives null,
                    // which TextView shows as empty text.
                    findViewById<TextView>(R.id.tvTelemetryPing).text = intent.getStringExtra(VpnProVpnService.EXTRA_PING)
                    findViewById<TextView>(R.id.tvTelemetryJitter).text = intent.getStringExtra(VpnProVpnService.EXTRA_JITTER)
                    findViewById<TextView>(R.id.tvTelemetrySpeed).text = intent.getStringExtra(VpnProVpnService.EXTRA_SPEED)
                    findViewById<TextView>(R.id.tvTelemetryUpload).text = intent.getStringExtra(VpnProVpnService.EXTRA_UPLOAD)
                    findViewById<TextView>(R.id.tvTelemetryDownload).text = intent.getStringExtra(VpnProVpnService.EXTRA_DOWNLOAD)
                    findViewById<TextView>(R.id.tvTelemetrySend).text = intent.getStringExtra(VpnProVpnService.EXTRA_SEND)
                    findViewById<TextView>(R.id.tvTelemetryRecv).text = intent.getStringExtra(VpnProVpnService.EXTRA_RECV)
                }
            }
        }
    }

    /**
     * Kept in a field so onDestroy can remove this same instance. runOnUiThread lets the engine
     * report from any thread. The empty hint shows only when there are no tasks.
     */
    private val downloadListener: (List<DownloadTask>) -> Unit = { tasks ->
        runOnUiThread {
            downloadAdapter.updateTasks(tasks)
            findViewById<TextView>(R.id.tvDownloadsEmptyHint).visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private val en get() = LanguageManager.isEnglish(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // When the integrity check fails the method returns here, so nothing below runs: no tab
        // wiring, no receiver and no download listener.
        if (!AppIntegrity.verifyOrRemember(this)) {
            AppIntegrity.showTamperAndExit(this)
            return
        }
        AppLegalTexts.showFirstRunIfNeeded(this) { NotifOnboarding.show(this, false) }
        BrandPaintTitle.apply(findViewById(R.id.appTitle))
        AdReserve.apply(findViewById(R.id.adReserveMain))
        // log is assigned before the tab setups because setupVpnTab can replay a status through
        // onVpnStatus, which appends to the log.
        log = findViewById(R.id.log)
        tvSearchStatus = findViewById(R.id.tvSearchStatus)
        switchHardConnection = findViewById(R.id.switchHardConnection)

        setupHeader()
        setupConsole()
        setupVpnTab()
        setupSearchTab()
        setupDownloadsTab()
        setupVipTab()
        paintPage(ThemeManager.getActiveTheme(this))

        BottomNavHelper.bind(this, BottomNavHelper.TAB_VPN)
        applyNavTab(intent.getIntExtra(BottomNavHelper.EXTRA_OPEN_TAB, BottomNavHelper.TAB_VPN))

        val filter = IntentFilter().apply {
            addAction(VpnProVpnService.BROADCAST)
            addAction(VpnProVpnService.BROADCAST_TELEMETRY)
        }
        // From API 33 the not-exported flag stops other apps from delivering these actions; older
        // versions register without a flag.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(statusReceiver, filter)

        NotificationPrefs.schedulePolling(this)
        UserProgressStore.touchDailyLogin(this)
        append("NERD_V Console · type help")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent)
        // Only an intent that carries a tab switches tabs; a bare relaunch leaves the visible tab
        // as it was.
        if (intent.hasExtra(BottomNavHelper.EXTRA_OPEN_TAB)) {
            applyNavTab(intent.getIntExtra(BottomNavHelper.EXTRA_OPEN_TAB, BottomNavHelper.TAB_VPN))
        }
    }

    override fun onResume() {
        // Sign-in, owner access, engine mode, split tunnel and playback can all change while
        // another screen is on top, so each return re-reads them.
        super.onResume()
        updateAccountCard()
        refreshHeaderUserPresence()
        refreshOwnerButton()
        refreshEngineModeChip()
        updateSplitTunnelBadge()
        NowPlayingMiniBar.refresh(this)
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, as after an early return
        // from onCreate; that exception is ignored.
        try { unregisterReceiver(statusReceiver) } catch (_: Exception) {}
        DownloadManagerEngine.removeListener(downloadListener)
        super.onDestroy()
    }

    fun applyNavTab(tab: Int) {
        // Out-of-range numbers are clamped rather than rejected: 7 opens tab 3, and -1 opens tab
        // 0.
        val index = tab.coerceIn(0, tabLayouts.size - 1)
        tabLayouts.forEachIndexed { i, id ->
            findViewById<View>(id).visibility = if (i == index) View.VISIBLE else View.GONE
        }
        BottomNavHelper.highlight(this, index)
    }

    // ---- Header ----

    private fun setupHeader() {
        findViewById<View>(R.id.btnLangToggle).setOnClickListener {
            // The choice is saved first, then recreate rebuilds the screen so every text is picked
            // again in the new language.
            LanguageManager.set(this, if (en) AppLang.FA else AppLang.EN)
            recreate()
        }
        findViewById<View>(R.id.btnHeaderSearch).setOnClickListener {
            startActivity(Intent(this, AppSearchActivity::class.java))
        }
        findViewById<View>(R.id.btnAbout).setOnClickListener {
            startActivity(Intent(this, AboutMeActivity::class.java))
        }
        findViewById<View>(R.id.btnTutorial).setOnClickListener { showTutorialDialog() }
        findViewById<View>(R.id.btnThemeStudio).setOnClickListener { showThemePicker() }
        findViewById<View>(R.id.btnHeaderRegister).setOnClickListener { RegisterWizard.show(this) }
        findViewById<View>(R.id.btnOwnerPanel).setOnClickListener {
            RunUserCmdCallback(this).onAction("open_owner_panel", "")
        }
        val bubble = findViewById<TextView>(R.id.tvAssistBubble)
        bubble.text = NerdoLines.next(this, en)
        findViewById<View>(R.id.btnAssist).apply {
            setOnClickListener { bubble.text = NerdoLines.next(this@MainActivity, en) }
            // A long press hides the assistant dock. Nothing is saved here, and returning true
            // consumes the press so no click follows.
            setOnLongClickListener {
                this@MainActivity.findViewById<View>(R.id.assistDock).visibility = View.GONE
                true
            }
        }
    }

    fun updateAccountCard() {
        val id = UserProfileStore.getUserId(this)
        val title = findViewById<TextView>(R.id.tvMainAccountTitle)
        val sub = findViewById<TextView>(R.id.tvMainAccountSubtitle)
        if (id.isBlank()) {
            title.text = if (en) "Guest" else "مهمان"
            sub.text = if (en) "Sign up or sign in" else "ثبت‌نام یا ورود"
        } else {
            title.text = "@$id"
            // The subtitle is the email, or the license tier when no email is set, plus a check
            // mark when verified: no email, tier T and verified give "T ✓".
            sub.text = UserProfileStore.getUserEmail(this).ifBlank { LicenseStore.tier(this) } +
                if (UserProfileStore.isEmailVerified(this)) " ✓" else ""
        }
        // A null avatar leaves the thumbnail as it was instead of clearing it.
        UserProfileStore.getUserAvatarBitmap(this)?.let {
            findViewById<ImageView>(R.id.ivMainAvatarThumb).setImageBitmap(it)
        }
    }

    fun refreshHeaderUserPresence() {
        val id = UserProfileStore.getUserId(this)
        findViewById<TextView>(R.id.tvHeaderPresence).text =
            if (id.isBlank()) (if (en) "offline" else "آفلاین") else "● @$id"
    }

    fun refreshOwnerButton() {
        findViewById<View>(R.id.btnOwnerPanel).visibility =
            if (OwnerDeviceLock.canOpenPanel(this)) View.VISIBLE else View.GONE
    }

    /**
     * Runs the same three header refreshes as onResume, for callers that change sign-in state
     * while this screen stays resumed.
     */
    fun afterAuthUiRefresh() {
        updateAccountCard()
        refreshHeaderUserPresence()
        refreshOwnerButton()
    }

    private fun showTutorialDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_app_tutorial, null)
        val container = view.findViewById<LinearLayout>(R.id.llTutorialContainer)
        // The dialog's language flag starts from the app setting; its toggle refills only the
        // tutorial and saves nothing.
        var english = en
        TutorialManager.populateTutorial(container, english)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btnTutorialLangToggle).setOnClickListener {
            english = !english
            TutorialManager.populateTutorial(container, english)
        }
        view.findViewById<View>(R.id.btnTutorialClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showThemePicker() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_theme_picker, null)
        val rv = view.findViewById<RecyclerView>(R.id.rvThemes)
        rv.layoutManager = LinearLayoutManager(this)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Rebuilds the adapter for one theme group; the Night and Day tabs call it again to swap
        // lists.
        fun show(themes: List<VpnTheme>) {
            rv.adapter = rowsAdapter(R.layout.item_theme, themes) { v, t ->
                v.findViewById<View>(R.id.viewThemeColor).background = ThemeManager.createCircularRingDrawable(t)
                v.findViewById<View>(R.id.viewThemeGlow).setBackgroundColor(t.glowColor)
                v.findViewById<TextView>(R.id.tvThemeName).text = t.name
                v.findViewById<TextView>(R.id.tvThemeCategory).text = if (t.isNight) "Night" else "Day"
                v.findViewById<View>(R.id.tvThemeActiveBadge).visibility =
                    if (ThemeManager.getActiveTheme(this@MainActivity).id == t.id) View.VISIBLE else View.GONE
                v.setOnClickListener {
                    // Picking a theme saves it, closes the dialog and recreates the activity, so
                    // onCreate paints the page with the new theme.
                    ThemeManager.setActiveTheme(this@MainActivity, t.id)
                    dialog.dismiss()
                    recreate()
                }
            }
        }
        show(ThemeManager.NIGHT_THEMES)
        view.findViewById<View>(R.id.tabNightThemes).setOnClickListener { show(ThemeManager.NIGHT_THEMES) }
        view.findViewById<View>(R.id.tabDayThemes).setOnClickListener { show(ThemeManager.DAY_THEMES) }
        view.findViewById<View>(R.id.dialogThemeClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** A list of [items], each row inflated from [layout] and filled by [bind]. */
    private fun <T> rowsAdapter(layout: Int, items: List<T>, bind: (View, T) -> Unit) =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Holders cache no views, so bind calls findViewById on every bind. Because rows are
            // reused, bind must set every field and listener it touches.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
        }

    fun showEmailVerifyDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_email_register, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val etUser = view.findViewById<EditText>(R.id.etRegUsername)
        etUser.setText(UserProfileStore.getUserId(this))
        val email = UserProfileStore.getUserEmail(this)
        view.findViewById<View>(R.id.rowRegEmail).visibility = if (email.isBlank()) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.tvCurrentRegEmail).text = email
        view.findViewById<View>(R.id.tvEmailVerifiedBadge).visibility =
            if (UserProfileStore.isEmailVerified(this)) View.VISIBLE else View.GONE
        val btnSubmit = view.findViewById<Button>(R.id.btnSubmitRegister)
        btnSubmit.setOnClickListener {
            val name = etUser.text.toString().trim()
            // A blank name does nothing. Otherwise the button is disabled before the background
            // call, so a second tap cannot send another rename.
            if (name.isBlank()) return@setOnClickListener
            btnSubmit.isEnabled = false
            thread { RenameOnServerAction(this, name, btnSubmit)() }
        }
        view.findViewById<View>(R.id.btnVerifyEmailStep).setOnClickListener {
            // Verifying the email closes this dialog and opens the register wizard on its login
            // step.
            dialog.dismiss()
            RegisterWizard.show(this, startOnLogin = true)
        }
        view.findViewById<View>(R.id.btnRegWhatsApp).setOnClickListener { LicenseStore.openWhatsApp(this) }
        view.findViewById<View>(R.id.btnRegDialogClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ---- Console ----

    private fun setupConsole() {
        val et = findViewById<EditText>(R.id.etTerminalCmd)
        // The run button and the keyboard action share this: it trims the input, ignores empty
        // text, and clears the field before running.
        val run = {
            val cmd = et.text.toString().trim()
            if (cmd.isNotEmpty()) {
                et.setText("")
                runUserCmd(cmd)
            }
        }
        findViewById<View>(R.id.btnRunTerminalCmd).setOnClickListener { run() }
        // Done and Send run the command and consume the action; other actions return false so the
        // keyboard's default handling goes ahead.
        et.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) { run(); true } else false
        }
        // Each chip runs its fixed command exactly as if it had been typed, echo line included.
        listOf(
            R.id.chipCmdCharts to "charts", R.id.chipCmdDict to "dict", R.id.chipCmdDiscover to "discover",
            R.id.chipCmdDyk to "dyk", R.id.chipCmdHelp to "help", R.id.chipCmdIp to "my ip",
            R.id.chipCmdPing to "ping all", R.id.chipCmdPlayer to "play", R.id.chipCmdPodcast to "podcast list",
            R.id.chipCmdRefer to "refer code", R.id.chipCmdRewards to "rewards", R.id.chipCmdRotate to "rotate",
            R.id.chipCmdScan to "scan auto", R.id.chipCmdSeries to "series", R.id.chipCmdSpeed to "speed test",
            R.id.chipCmdTv to "tv list", R.id.chipCmdVerify to "verify",
        ).forEach { (id, cmd) -> findViewById<View>(id).setOnClickListener { runUserCmd(cmd) } }
    }

    private fun runUserCmd(cmd: String) {
        // The echo goes in first, so any output lines from TerminalEngine follow it.
        append("> $cmd")
        TerminalEngine.execute(this, cmd, RunUserCmdCallback(this))
    }

    fun append(line: String) {
        lines.add(line)
        // Trimming from the front keeps the newest 400 lines, so the 401st append drops the first
        // line. The whole text is rebuilt on every call.
        while (lines.size > 400) lines.removeAt(0)
        log.text = lines.joinToString("\n")
    }

    // ---- VPN ----

    private fun setupVpnTab() {
        findViewById<View>(R.id.containerConnect).setOnClickListener {
            // A tap while still connecting also stops, so the circle acts as cancel during a
            // connect.
            if (isConnected || isConnecting) stopVpn() else startVpn()
        }
        modeTabs.forEach { (id, mode) ->
            findViewById<View>(id).setOnClickListener {
                currentMode = mode
                paintModeTabs()
                // Switching mode during a live or pending session reconnects at once; otherwise
                // the new mode waits for the next connect.
                if (isConnected || isConnecting) reconnectWithMode(mode)
            }
        }
        paintModeTabs()
        switchHardConnection.isChecked = VpnStateTracker.hardConnectionEnabled
        switchHardConnection.setOnCheckedChangeListener { _, on -> VpnStateTracker.hardConnectionEnabled = on }
        findViewById<View>(R.id.cardServerSelector).setOnClickListener { showServerPicker() }
        findViewById<View>(R.id.btnBestVipServer).setOnClickListener { pickBestVipServer() }
        findViewById<View>(R.id.cardSplitTunnel).setOnClickListener { showSplitTunnelDialog() }
        findViewById<View>(R.id.tvEngineModeChip).setOnClickListener {
            // Toggles between the proxy and VPN engines, then reports the change through the
            // console callback's engine_mode action.
            ConnectEnginePrefs.set(this, if (ConnectEnginePrefs.isProxy(this)) ConnectEnginePrefs.ENGINE_VPN else ConnectEnginePrefs.ENGINE_PROXY)
            RunUserCmdCallback(this).onAction("engine_mode", "")
        }
        findViewById<TextView>(R.id.tvConnectState).text = "DISCONNECTED"
        // A session the service is already running (screen reopened) shows as it stands.
        isConnected = VpnStateTracker.state == VpnStateTracker.STATE_CONNECTED
        isConnecting = VpnStateTracker.state == VpnStateTracker.STATE_CONNECTING
        // Replaying the last status also appends it to the console, and its prefix can adjust the
        // flags just copied from the tracker.
        if (VpnStateTracker.state != VpnStateTracker.STATE_DISCONNECTED) onVpnStatus(VpnStateTracker.lastStatus)
    }

    private fun paintModeTabs() {
        val theme = ThemeManager.getActiveTheme(this)
        modeTabs.forEach { (id, mode) ->
            findViewById<TextView>(id).apply {
                background = ThemeManager.createPillDrawable(theme, mode == currentMode)
                setTextColor(theme.textColor)
            }
        }
        findViewById<View>(R.id.containerConnect).background = ThemeManager.createCircularRingDrawable(theme)
        findViewById<TextView>(R.id.tvConnectState).setTextColor(theme.textColor)
    }

    /** The theme on the page: its background, the cards, and the texts that sit on them; other surfaces keep theirs. */
    private fun paintPage(theme: VpnTheme) {
        // The first child of the content frame is the inflated layout root; it must be a ViewGroup
        // or this cast throws.
        val page = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        page.setBackgroundColor(theme.bgColor)
        // The glass-card drawable's constant state is the marker paintSurface uses to recognise
        // card backgrounds.
        paintSurface(page, theme, getDrawable(R.drawable.bg_glass_card)?.constantState)
    }

    private fun paintSurface(group: ViewGroup, theme: VpnTheme, card: Drawable.ConstantState?) {
        for (v in (0 until group.childCount).map(group::getChildAt)) {
            // Drawables loaded from the same resource normally share one ConstantState, so
            // equality marks backgrounds that came from bg_glass_card. isCard is taken before the
            // next line replaces that background.
            val isCard = v.background?.constantState == card
            if (isCard) v.background = ThemeManager.createCardDrawable(theme)
            // Buttons, and text views with their own background, keep their colours; EditText
            // fields are recoloured even with a background.
            if (v is TextView && v !is Button && (v.background == null || v is EditText)) {
                // White text counts as primary and takes textColor; any other colour becomes
                // subTextColor, so a grey caption ends up in the theme's secondary colour.
                v.setTextColor(if (v.currentTextColor == Color.WHITE) theme.textColor else theme.subTextColor)
                v.setHintTextColor(theme.subTextColor)
            }
            // Recursion enters only cards and transparent groups; a group with any other
            // background keeps its whole subtree as it is.
            if (v is ViewGroup && (isCard || v.background == null)) paintSurface(v, theme, card)
        }
    }

    private fun onVpnStatus(msg: String) {
        // Blank messages, such as an empty lastStatus, change nothing and add no log line.
        if (msg.isBlank()) return
        append(msg)
        // Only these prefixes move the flags; other messages are logged and shown without changing
        // state. "CONNECTING…" does not start with "CONNECTED", so it leaves both flags alone.
        when {
            msg.startsWith("CONNECTED") || msg.startsWith("ROTATE OK") -> { isConnected = true; isConnecting = false }
            msg.startsWith("FAILED") || msg.startsWith("SESSION — Disconnected") -> { isConnected = false; isConnecting = false }
        }
        findViewById<TextView>(R.id.tvConnectState).text = when {
            isConnected -> "CONNECTED"
            isConnecting -> "CONNECTING…"
            else -> "DISCONNECTED"
        }
        findViewById<TextView>(R.id.tvStatusSubtext).text = msg
    }

    fun startVpn() {
        // A license block reason stops the connect before any consent or service call, and it is
        // only logged.
        LicenseStore.connectBlockReason(this)?.let { reason ->
            append("⛔ $reason")
            return
        }
        val prepare = VpnService.prepare(this)
        // While the system still needs VPN consent, its screen is launched and nothing else
        // happens. On approval, onActivityResult calls startVpn again, which checks the license
        // again.
        if (prepare != null) {
            startActivityForResult(prepare, REQ_VPN_PREPARE)
            return
        }
        // The flag and headline are set before the service replies; onVpnStatus corrects them when
        // the service reports.
        isConnecting = true
        findViewById<TextView>(R.id.tvConnectState).text = "CONNECTING…"
        sendConnect(currentMode)
    }

    private fun sendConnect(mode: String) {
        // Each connect carries the given mode and the current selectedCountry, which may be empty.
        startService(Intent(this, VpnProVpnService::class.java).apply {
            action = VpnProVpnService.ACTION_CONNECT
            putExtra(VpnProVpnService.EXTRA_MODE, mode)
            putExtra(VpnProVpnService.EXTRA_COUNTRY, selectedCountry)
        })
    }

    fun reconnectWithMode(mode: String) {
        // Sends a new connect straight away without startVpn's license and consent steps. The
        // headline text stays unchanged until a status arrives.
        currentMode = mode
        isConnecting = true
        sendConnect(mode)
    }

    private fun stopVpn() {
        // This only asks the service to disconnect; the flags stay as they are until a FAILED or
        // disconnect status arrives.
        startService(Intent(this, VpnProVpnService::class.java).apply { action = VpnProVpnService.ACTION_DISCONNECT })
    }

    fun bindGreenRotate() {
        // Each rotation tick logs the next green proxy, or "no greens", then reconnects a live
        // session or starts a new one through the full startVpn path.
        RotateScheduler.bind {
            runOnUiThread {
                append("↻ proxy rotate → ${GreenProxyEngine.next(this)?.ipPort ?: "no greens"}")
                if (isConnected || isConnecting) reconnectWithMode(currentMode) else startVpn()
            }
        }
    }

    fun pickBestVipServer() {
        append(if (en) "Probing VIP servers…" else "در حال بررسی سرورهای VIP…")
        VipBestServer.find { s, ms ->
            if (s == null) {
                append(if (en) "No VIP server answered" else "هیچ سرور VIP پاسخ نداد")
                return@find
            }
            // The winning server is saved, selected and logged with its measured latency; a
            // running session reconnects in that server's mode.
            VipBestServer.persist(this, s)
            selectServer(s)
            append("✔ ${s.flag} ${s.name} — $ms ms")
            if (isConnected || isConnecting) reconnectWithMode(s.mode)
        }
    }

    private fun selectServer(s: ServerItem) {
        // A server sets both the country and the mode, so the mode tabs are repainted to follow
        // it.
        selectedCountry = s.country
        currentMode = s.mode
        paintModeTabs()
        findViewById<TextView>(R.id.tvSelectedCountry).text = "${s.flag} ${s.name}"
    }

    private fun showServerPicker() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_server_picker, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val rv = view.findViewById<RecyclerView>(R.id.rvServers)
        rv.layoutManager = LinearLayoutManager(this)
        val servers = GateBank.CURATED_SERVERS
        rv.adapter = rowsAdapter(R.layout.item_server, servers) { v, s ->
            v.findViewById<TextView>(R.id.tvServerFlag).text = s.flag
            v.findViewById<TextView>(R.id.tvServerName).text = s.name
            v.findViewById<TextView>(R.id.tvServerDesc).text = s.description
            // The ping shown is the server's fixed estimate, not a measurement.
            v.findViewById<TextView>(R.id.tvServerPing).text = "~${s.pingEstimated} ms"
            v.findViewById<TextView>(R.id.tvServerBadge).text = if (s.isVip) "VIP" else "FREE"
            v.setOnClickListener {
                selectServer(s)
                dialog.dismiss()
                // Choosing a server during a session reconnects in its mode; otherwise the choice
                // waits for the next connect.
                if (isConnected || isConnecting) reconnectWithMode(s.mode)
            }
        }
        view.findViewById<View>(R.id.dialogClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showSplitTunnelDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_split_tunnel, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val rv = view.findViewById<RecyclerView>(R.id.rvAppsList)
        rv.layoutManager = LinearLayoutManager(this)
        val pb = view.findViewById<View>(R.id.pbLoadingApps)
        // excluded is a working copy: toggles change only this set, Save writes it back, and Close
        // discards it.
        val excluded = SplitTunnelManager.getExcludedPackages(this).toMutableSet()
        // Stays empty until the background load finishes, so a search before then shows no rows.
        var all = emptyList<AppInfoItem>()
        fun showApps(q: String) {
            // Matches the app name or the package name, ignoring case; a blank query shows every
            // app.
            val apps = all.filter { q.isBlank() || it.appName.contains(q, true) || it.packageName.contains(q, true) }
            rv.adapter = rowsAdapter(R.layout.item_app_split, apps) { v, app ->
                v.findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(app.icon)
                v.findViewById<TextView>(R.id.tvAppName).text = app.appName
                v.findViewById<TextView>(R.id.tvPackageName).text = app.packageName
                val sw = v.findViewById<CompoundButton>(R.id.switchExcludeApp)
                // The old listener is removed before the checked state is set, so a reused row
                // cannot add or remove the previous app's package.
                sw.setOnCheckedChangeListener(null)
                sw.isChecked = app.packageName in excluded
                sw.setOnCheckedChangeListener { _, on -> if (on) excluded.add(app.packageName) else excluded.remove(app.packageName) }
            }
        }
        // Installed apps are read off the main thread; once they arrive, the spinner hides and the
        // full list shows.
        thread {
            val items = SplitTunnelManager.getInstalledAppItems(this)
            runOnUiThread { all = items; pb.visibility = View.GONE; showApps("") }
        }
        view.findViewById<EditText>(R.id.etSearchApp).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) = showApps(s?.toString().orEmpty())
        })
        view.findViewById<View>(R.id.btnPresetIranianApps).setOnClickListener {
            // Unlike single toggles, the preset is written to the store at once, and the working
            // set is reloaded from the store so the rows show it.
            SplitTunnelManager.applyIranianPreset(this)
            excluded.clear(); excluded.addAll(SplitTunnelManager.getExcludedPackages(this))
            rv.adapter?.notifyDataSetChanged()
        }
        view.findViewById<View>(R.id.btnClearAllExcluded).setOnClickListener {
            excluded.clear()
            rv.adapter?.notifyDataSetChanged()
        }
        view.findViewById<View>(R.id.btnSaveSplitTunnel).setOnClickListener {
            SplitTunnelManager.setExcludedPackages(this, excluded)
            updateSplitTunnelBadge()
            dialog.dismiss()
            // Only a connected session reconnects to apply the new exclusions; a connect still in
            // progress is not restarted.
            if (isConnected) reconnectWithMode(currentMode)
        }
        view.findViewById<View>(R.id.btnSplitClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun updateSplitTunnelBadge() {
        val n = SplitTunnelManager.getExcludedPackages(this).size
        findViewById<TextView>(R.id.tvSplitTunnelBadge).text = if (n == 0) "OFF" else "$n"
    }

    fun refreshEngineModeChip() {
        findViewById<TextView>(R.id.tvEngineModeChip).text = ConnectEnginePrefs.label(this, en)
    }

    // ---- Search ----

    private fun setupSearchTab() {
        // The chosen source filter is local to this setup: the chip listeners change it, and the
        // search button reads it at tap time.
        var filter = MediaSourceFilter.ALL
        val chips = listOf(
            R.id.chipFilterAll to MediaSourceFilter.ALL,
            R.id.chipFilterIranian to MediaSourceFilter.IRANIAN_SITES,
            R.id.chipFilterYouTube to MediaSourceFilter.YOUTUBE,
            R.id.chipFilterVipCustom to MediaSourceFilter.VIP_CUSTOM,
        )
        fun paintChips() = chips.forEach { (id, f) -> findViewById<View>(id).isSelected = f == filter }
        chips.forEach { (id, f) -> findViewById<View>(id).setOnClickListener { filter = f; paintChips() } }
        paintChips()

        // The callbacks are passed by position, in this order: play, 128 download, 320 download,
        // video download, share. For locked items the 320 and video actions show the VIP prompt to
        // non-VIP users. The 320 download falls back to the 128 URL when its own is blank, and the
        // video download sends an empty URL when there is none.
        mediaAdapter = MediaAdapter(
            emptyList(),
            { item -> playOnline(item) },
            { item -> download(item, "128", item.downloadUrl128) },
            { item ->
                if (item.isVipFor320 && !LicenseStore.isVip(this)) showVipPrompt()
                else download(item, "320", item.downloadUrl320.ifBlank { item.downloadUrl128 })
            },
            { item ->
                if (item.isVipForVideo && !LicenseStore.isVip(this)) showVipPrompt()
                else download(item, "video", item.videoUrl.orEmpty())
            },
            { item -> TrackShare.send(this, item.title, item.artist, false) },
        )
        findViewById<RecyclerView>(R.id.rvMediaResults).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = mediaAdapter
        }
        val et = findViewById<EditText>(R.id.etMediaSearch)
        // An empty query is not blocked; it goes to searchAsync as it is, together with the
        // current filter.
        findViewById<View>(R.id.btnDoMediaSearch).setOnClickListener {
            val q = et.text.toString().trim()
            tvSearchStatus.text = if (en) "Searching…" else "در حال جستجو…"
            MediaSearchEngine.searchAsync(this, q, filter, SearchResultsCallback(this, q))
        }
        findViewById<View>(R.id.cardAddCustomSource).setOnClickListener { showAddCustomSource() }
    }

    fun expandMediaResultsHeight(count: Int) {
        val rv = findViewById<RecyclerView>(R.id.rvMediaResults)
        // Gives the list a fixed height of 140 dp per row so every result is laid out. At density
        // 2.0, five results make 1400 px; zero results go back to wrap_content.
        val rowPx = (140 * resources.displayMetrics.density).toInt()
        rv.layoutParams = rv.layoutParams.apply { height = if (count == 0) ViewGroup.LayoutParams.WRAP_CONTENT else count * rowPx }
    }

    private fun playOnline(item: MediaItem) {
        val intent = Intent(this, UniversalPlayerActivity::class.java)
            .putExtra("EXTRA_STREAM_TITLE", "${item.artist} - ${item.title}")
            .putExtra("EXTRA_IS_VIDEO", false)
            .putExtra("EXTRA_FILTER", 4)
        if (MediaSearchEngine.needsStreamResolve(item)) {
            intent.putExtra("EXTRA_STREAM_URL", "resolve://" + MediaSearchEngine.resolveQueryFor(item))
        } else {
            intent.putExtra("EXTRA_STREAM_URL", item.downloadUrl320.ifBlank { item.downloadUrl128 })
        }
        startActivity(intent)
    }

    private fun download(item: MediaItem, quality: String, url: String) {
        // The task is created and started at once by its id; the toast shows whatever happens to
        // the download afterwards.
        val task = DownloadManagerEngine.enqueue(this, item, quality, url, item.youtubeVideoId)
        DownloadManagerEngine.startDownload(this, task.id)
        Toast.makeText(this, if (en) "Added to downloads" else "به دانلودها اضافه شد", Toast.LENGTH_SHORT).show()
    }

    private fun showVipPrompt() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_vip_prompt, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btnVipPromptWhatsApp).setOnClickListener { LicenseStore.openWhatsApp(this) }
        view.findViewById<View>(R.id.btnVipPromptActivate).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, LicenseActivity::class.java))
        }
        view.findViewById<View>(R.id.btnVipPromptClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showAddCustomSource() {
        // Custom sources are VIP-only; other users get the VIP prompt instead of the form.
        if (!LicenseStore.isVip(this)) { showVipPrompt(); return }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_custom_source, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btnAddCustomSourceSubmit).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.etCustomSourceName).text.toString().trim()
            val url = view.findViewById<EditText>(R.id.etCustomSourceUrl).text.toString().trim()
            // Both name and URL are required; with either one blank, the dialog stays open and
            // nothing is saved.
            if (name.isNotBlank() && url.isNotBlank()) {
                CustomMediaSourceStore.addCustomSource(this, name, url)
                dialog.dismiss()
            }
        }
        view.findViewById<View>(R.id.btnCustomSourceClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ---- Downloads ----

    private fun setupDownloadsTab() {
        // The engine is attached before its task list is read for the adapter; the listener added
        // below then keeps the list current.
        DownloadManagerEngine.attach(this)
        // Tapping a downloading task pauses it, and any other status starts it again.
        // DownloadTaskRemover handles removal, and the last callback shares the track.
        downloadAdapter = DownloadTaskAdapter(
            DownloadManagerEngine.getTasks(),
            { task ->
                if (task.status == DownloadStatus.DOWNLOADING) DownloadManagerEngine.pauseDownload(task.id)
                else DownloadManagerEngine.startDownload(this, task.id)
            },
            DownloadTaskRemover,
            { task -> TrackShare.send(this, task.title, task.artist, false) },
        )
        findViewById<RecyclerView>(R.id.rvDownloadTasks).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = downloadAdapter
        }
        DownloadManagerEngine.addListener(downloadListener)
        findViewById<View>(R.id.btnPickDownloadFolder).setOnClickListener(fun(_: View) = DownloadDirPicker(this)())
        findViewById<View>(R.id.btnResetDownloadFolder).setOnClickListener {
            DownloadPathStore.clearCustom(this)
            showStoragePath()
        }
        findViewById<View>(R.id.btnStartAllQueue).setOnClickListener { DownloadManagerEngine.startQueue(this) }
        findViewById<View>(R.id.btnClearIdmHistory).setOnClickListener { DownloadManagerEngine.clearHistory() }
        showStoragePath()
    }

    private fun showStoragePath() {
        findViewById<TextView>(R.id.tvStoragePath).text = DownloadPathStore.displayPath(this)
    }

    /**
     * A picked folder is stored only when the result carries a URI, but the path label refreshes
     * on any OK result. A declined VPN consent does nothing, because isConnecting was never
     * raised.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_PICK_DOWNLOAD_DIR -> if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { DownloadPathStore.rememberTree(this, it) }
                showStoragePath()
            }
            REQ_VPN_PREPARE -> if (resultCode == Activity.RESULT_OK) startVpn()
        }
    }

    // ---- VIP ----

    private fun setupVipTab() {
        findViewById<TextView>(R.id.tvCurrentVipStatus).text = LicenseStore.pathLine(this, en)
        findViewById<TextView>(R.id.tvVipTabMachineId).text = LicenseStore.machineId(this)
        findViewById<View>(R.id.btnActivateVip).setOnClickListener { startActivity(Intent(this, LicenseActivity::class.java)) }
        findViewById<View>(R.id.btnVipTabWhatsApp).setOnClickListener { LicenseStore.openWhatsApp(this) }
        findViewById<View>(R.id.btnVipTabRegister).setOnClickListener { RegisterWizard.show(this) }
        findViewById<View>(R.id.btnLoginAccount).setOnClickListener { RegisterWizard.show(this, startOnLogin = true) }
        findViewById<View>(R.id.btnAccount).setOnClickListener { CoinWalletHub.show(this) }
        findViewById<View>(R.id.btnVipTabManual).setOnClickListener { AppManual.showDialog(this) }
        findViewById<View>(R.id.btnVipCopyFaManual).setOnClickListener { AppManual.copyFull(this, false) }
        findViewById<View>(R.id.btnVipChat).setOnClickListener { startActivity(Intent(this, VipChatActivity::class.java)) }
        findViewById<View>(R.id.btnVipTabFriends).setOnClickListener { startActivity(Intent(this, MemberChatActivity::class.java)) }
        findViewById<View>(R.id.btnRewardsHub).setOnClickListener { startActivity(Intent(this, RewardsHubActivity::class.java)) }
        findViewById<View>(R.id.btnAppSettings).setOnClickListener { startActivity(Intent(this, AppSettingsActivity::class.java)) }
        findViewById<View>(R.id.btnFeaturesHub).setOnClickListener { startActivity(Intent(this, FeaturesHubActivity::class.java)) }
    }
}
