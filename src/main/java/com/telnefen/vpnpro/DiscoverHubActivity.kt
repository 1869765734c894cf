/*
 * Runs a single screen that switches between content sections through a horizontal row of chips.
 * Each section fills one shared vertical list of cards. onCreate reads the language and VIP flags
 * once, builds the chips, then picks a starting section from the launch intent. Every chip tap or
 * intent goes through selectSection, which records the active section and calls one render method.
 * Render methods clear the list and add cards through addCard. Curated banks are drawn at once,
 * while RSS, hashtag and rates data arrive in callbacks. Each callback drops its result if the
 * active section has changed since the request started.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Hub of sections switched by chips: curated packs plus RSS headlines.
 * Free tier shows a small slice; full packs are VIP via Agent chat.
 */
class DiscoverHubActivity : AppCompatActivity() {

    /**
     * Read once in onCreate and never refreshed, so a language change only shows after the
     * activity is recreated.
     */
    private var isEn = false
    /**
     * True when either store reports VIP. It controls item counts and whether lock and pitch cards
     * appear, and it stays fixed for the activity's lifetime.
     */
    private var isVip = false
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private lateinit var chipsRow: LinearLayout
    /**
     * Holds the id of the section last passed to selectSection. Async callbacks compare their
     * captured section against it to discard stale results.
     */
    private var active: String = "iran"
    /**
     * Maps each section id to its chip view so selectSection can recolor the chips. It is filled
     * only by buildChips.
     */
    private val chipViews = mutableMapOf<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_hub)
        isEn = LanguageManager.isEnglish(this)
        isVip = LicenseStore.isVip(this) || UserProfileStore.isVipApproved(this)

        // The close control simply finishes the activity; no result is returned.
        findViewById<TextView>(R.id.btnDiscoverClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvDiscoverTitle).text = if (isEn) "Discover Hub" else "کشف · Discover"
        findViewById<TextView>(R.id.tvDiscoverSub).text =
            if (isEn) "Did You Know · News · Apps · Games · Gold & FX"
            else "آیا می‌دانید · اخبار · اپ · گیم · طلا و ارز"

        list = findViewById(R.id.llDiscoverList)
        status = findViewById(R.id.tvDiscoverStatus)
        chipsRow = findViewById(R.id.llDiscoverChips)
        // Chips must exist before applyDiscoverIntent runs, because selectSection recolors them
        // through chipViews.
        buildChips()
        // Runs last, because selectSection writes to list and status, which are assigned just
        // above.
        applyDiscoverIntent(intent, openDetail = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest extras rather than
        // the launch intent.
        setIntent(intent)
        // Guards against touching the lateinit views before onCreate has assigned them.
        if (::list.isInitialized) {
            applyDiscoverIntent(intent, openDetail = true)
        }
    }

    /**
     * Resolves the section extra, shows that section, and for the DYK and records sections can
     * also pop today's item in a detail dialog.
     */
    private fun applyDiscoverIntent(intent: Intent?, openDetail: Boolean) {
        val sec = normalizeSection(intent?.getStringExtra(EXTRA_SECTION))
        selectSection(sec)
        if (!openDetail) return
        if (sec == SEC_DYK) {
            // Takes the first of today's single-item DYK pick; if the bank returns nothing, no
            // dialog opens.
            DidYouKnowBank.dailyPick(1).firstOrNull()?.let { fact ->
                list.post { showDykDetail(fact) }
            }
        } else if (sec == SEC_GUINNESS) {
            val rec = GuinnessBank.daily()
            // The dialog is posted to the list so it opens on a later UI-thread turn, after the
            // section has already been rendered.
            list.post { showGuinnessDetail(rec) }
        }
    }

    /**
     * Maps loose section names from intents to section ids. Input is trimmed and lowercased first,
     * so " PS5 " becomes "ps5" and resolves to the console section.
     */
    private fun normalizeSection(raw: String?): String {
        val s = raw?.trim()?.lowercase().orEmpty()
        // A missing or empty extra yields "" and opens the headlines section.
        return when (s) {
            "dyk" -> SEC_DYK
            "arz", "gold", "rates", "tala", "hava", "weather" -> SEC_RATES
            "guinness", "record", "records" -> SEC_GUINNESS
            "hashtags", "tag", "tags", "hashtag", "follow" -> SEC_HASHTAGS
            "iran", "news", "headlines", "paper" -> SEC_IRAN
            "world" -> SEC_WORLD
            "tech" -> SEC_TECH
            "ai" -> SEC_AI
            "game", "gamenews", "game_news" -> SEC_GAME_NEWS
            "console", "ps5", "xbox", "nintendo", "release" -> SEC_CONSOLE
            "guides", "guide", "tutorial", "amozesh" -> SEC_GUIDES
            "hack", "tip" -> SEC_HACK
            "games" -> SEC_GAMES
            "apps" -> SEC_APPS
            "security", "cyber" -> SEC_SECURITY
            "science", "space" -> SEC_SCIENCE
            "life", "daily" -> SEC_LIFE
            "" -> SEC_IRAN
            else -> when {
                // Substring checks run in this order, so the first match wins. A value containing
                // both the guides word and the games word resolves to guides.
                s.contains("کنسول") -> SEC_CONSOLE
                s.contains("آموزش") -> SEC_GUIDES
                s.contains("گیم") -> SEC_GAMES
                s.contains("هک") -> SEC_HACK
                s.contains("تک") -> SEC_TECH
                s.contains("ایران") -> SEC_IRAN
                s.contains("جهان") -> SEC_WORLD
                // Any other non-blank value is returned unchanged; selectSection then renders DYK
                // for it and no chip is highlighted.
                s.contains("اپ") -> SEC_APPS
                else -> if (s.isNotBlank()) s else SEC_DYK
            }
        }
    }

    /**
     * Rebuilds the chip row from scratch, so calling it again does not duplicate chips. List order
     * here is the on-screen chip order.
     */
    private fun buildChips() {
        chipsRow.removeAllViews()
        chipViews.clear()
        val defs = listOf(
            SEC_IRAN to if (isEn) "📰 Headlines" else "📰 تیتر روز",
            SEC_DYK to if (isEn) "💡 DYK" else "💡 آیا می‌دانید",
            SEC_WORLD to if (isEn) "🌍 World" else "🌍 جهان",
            SEC_TECH to if (isEn) "💻 Tech" else "💻 تک",
            SEC_AI to if (isEn) "🤖 AI/Science" else "🤖 هوش/علمی",
            SEC_GAME_NEWS to if (isEn) "🕹️ Game News" else "🕹️ اخبار بازی",
            SEC_CONSOLE to if (isEn) "🎮 Console / releases" else "🎮 کنسول / انتشار",
            SEC_GUIDES to if (isEn) "📘 Game guides" else "📘 آموزش بازی",
            SEC_HACK to if (isEn) "💡 Daily Hack" else "💡 نکته هک",
            SEC_LIFE to if (isEn) "🏠 Daily life" else "🏠 زندگی",
            SEC_SECURITY to if (isEn) "🛡️ Security" else "🛡️ امنیت",
            SEC_SCIENCE to if (isEn) "🔬 Science" else "🔬 علم",
            SEC_GUINNESS to if (isEn) "🏆 Records" else "🏆 رکورد",
            SEC_HASHTAGS to if (isEn) "# Follow" else "# هشتگ",
            SEC_GAMES to if (isEn) "🎮 Games" else "🎮 گیم",
            SEC_APPS to if (isEn) "📱 Best Apps" else "📱 بهترین اپ",
            SEC_RATES to if (isEn) "💱 Gold/FX" else "💱 طلا و ارز",
        )
        // Each chip starts grey; selectSection later colors the active one.
        for ((id, label) in defs) {
            val tv = TextView(this).apply {
                text = label
                setTextColor(0xFF7A8E9F.toInt())
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                background = getDrawable(R.drawable.bg_mode_pill_default)
                // Padding and margins are raw pixel values, so chip spacing varies with screen
                // density.
                setPadding(28, 16, 28, 16)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.marginEnd = 12
                layoutParams = lp
                // Tapping a chip re-renders its section even when it is already active, which lets
                // the user retry a failed fetch.
                setOnClickListener { selectSection(id) }
            }
            chipViews[id] = tv
            chipsRow.addView(tv)
        }
    }

    /**
     * Sets active before rendering so that any fetch started by the render method captures the new
     * section id.
     */
    private fun selectSection(id: String) {
        active = id
        // Only the chip whose key equals id turns cyan; an unknown id leaves every chip grey.
        chipViews.forEach { (k, v) ->
            v.setTextColor(if (k == id) 0xFF00E5FF.toInt() else 0xFF7A8E9F.toInt())
        }
        when (id) {
            SEC_DYK -> renderDyk()
            SEC_GUINNESS -> renderGuinness()
            SEC_HASHTAGS -> renderHashtags()
            SEC_IRAN -> renderFeed("iran")
            SEC_WORLD -> renderFeed("world")
            SEC_TECH -> renderTechNews()
            SEC_AI -> renderFeed("ai")
            SEC_GAME_NEWS -> renderGameNews()
            SEC_CONSOLE -> renderFeed("console")
            SEC_GUIDES -> renderGuides()
            SEC_HACK -> renderHackTip()
            SEC_GAMES -> renderGames()
            SEC_APPS -> renderApps()
            SEC_SECURITY -> renderFeed("security")
            SEC_SCIENCE -> renderFeed("science")
            SEC_LIFE -> renderFeed("life")
            SEC_RATES -> renderRates()
            else -> renderDyk()
        }
    }

    /**
     * Draws curated tech items immediately, then appends RSS items below them when the fetch
     * finishes, without clearing the curated cards.
     */
    private fun renderTechNews() {
        clearList()
        status.text = if (isEn) "Tech news · curated + RSS" else "اخبار فناوری · curated + RSS"
        for (n in NewsHubEngine.techNews()) {
            addCard(
                "${n.icon} ${if (isEn) n.titleEn else n.titleFa}",
                if (isEn) n.summaryEn else n.summaryFa,
                n.category,
                onClick = { openNewsOrDetail(n) }
            )
        }
        // The category string passed here is the same value as the tech section id.
        renderFeedAppend("tech")
    }

    private fun renderGameNews() {
        clearList()
        status.text = if (isEn) "Game news · curated + RSS" else "اخبار بازی · curated + RSS"
        for (n in NewsHubEngine.gameNews()) {
            addCard(
                "${n.icon} ${if (isEn) n.titleEn else n.titleFa}",
                if (isEn) n.summaryEn else n.summaryFa,
                n.category,
                onClick = { openNewsOrDetail(n) }
            )
        }
        renderFeedAppend("game")
    }

    /**
     * Shows today's single tip with the other language as a secondary line, then an informational
     * card, then two independent RSS appends.
     */
    private fun renderHackTip() {
        clearList()
        val tip = NewsHubEngine.dailyHackTip()
        status.text = if (isEn) "Daily ethical hack / security tip" else "نکته روزانه هک اخلاقی / امنیت"
        addCard(
            "${tip.icon} ${if (isEn) tip.titleEn else tip.titleFa}",
            if (isEn) tip.summaryEn else tip.summaryFa,
            if (isEn) tip.summaryFa else tip.summaryEn,
            onClick = { openNewsOrDetail(tip) }
        )
        addCard(
            if (isEn) "ℹ️ Ethical only" else "ℹ️ فقط اخلاقی",
            if (isEn) "These tips are defensive hygiene — not illegal hacking."
            else "این نکات بهداشت دفاعی‌اند — نفوذ غیرقانونی نیست.",
            muted = true
        )
        // These two fetches finish on their own schedules. Each one adds its own cards and pitch,
        // so the hack and security batches can appear in either order.
        renderFeedAppend("hack")
        renderFeedAppend("security")
    }

    /**
     * Appends RSS cards under whatever is already in the list. It never clears the list, so it is
     * only used after curated cards are drawn.
     */
    private fun renderFeedAppend(category: String) {
        val limit = newsLimit()
        // Captured now so the callback can tell whether the user has switched sections while the
        // fetch was running.
        val section = active
        DiscoverFeedEngine.fetchCategory(this, category, limit) { items ->
            if (active != section) return@fetchCategory
            // With no items, the curated cards stay, an offline note is added, and the status line
            // is left as the render method set it.
            if (items.isEmpty()) {
                addCard(
                    if (isEn) "RSS offline" else "RSS آفلاین",
                    if (isEn) "Curated cards above still apply. Connect VPN & retry chip."
                    else "کارت‌های بالا هنوز هست. VPN بزن و چیپ را دوباره بزن.",
                    muted = true
                )
                addPitch()
                return@fetchCategory
            }
            // For example, 7 items in English shows "Curated + 7 RSS · FA".
            status.text = if (isEn) "Curated + ${items.size} RSS · FA" else "Curated + ${items.size} RSS · فارسی"
            for (item in items) {
                addCard(
                    "📰 ${item.title}",
                    item.source + if (item.published.isBlank()) "" else " · ${item.published}",
                    onClick = FeedAppendItemOpener(item, this)
                )
            }
            addPitch()
        }
    }

    private fun clearList() {
        list.removeAllViews()
    }

    /**
     * Appends the upsell card for non-VIP users only; its tap opens the VIP chat screen.
     */
    private fun addPitch() {
        if (isVip) return
        addCard(
            if (isEn) "💎 Premium stays fresh" else "💎 با Premium همیشه به‌روز",
            if (isEn) "Unlock full news, game/app picks & live refresh. Chat with Agent for VIP."
            else "اخبار کامل، بهترین اپ/گیم و رفرش زنده با اشتراک. برای VIP با ایجنت چت کنید.",
            muted = true,
            onClick = { startActivity(Intent(this, VipChatActivity::class.java)) }
        )
    }

    /**
     * Returns 20 for both tiers, so the free-limit label in renderFeed shows 20 even though VIP
     * users get the same count.
     */
    private fun newsLimit(): Int {
        return 20
    }

    /**
     * Gates the full game and app lists; it has the same value as isVip.
     */
    private fun picksVipOk(): Boolean {
        // Game + app finder stay Premium; a small tease stays free
        return isVip
    }

    private fun renderDyk() {
        clearList()
        status.text = if (isEn) "Did You Know — curated FA/EN facts" else "آیا می‌دانید — نکات دوزبانه"
        // VIP users see 12 facts from today's pick and free users see 8.
        val picks = if (isVip) {
            DidYouKnowBank.dailyPick(12)
        } else {
            DidYouKnowBank.dailyPick(8)
        }
        for (f in picks) {
            addCard(
                "${f.icon} ${if (isEn) f.categoryEn else f.categoryFa}",
                if (isEn) f.bodyEn else f.bodyFa,
                if (isEn) f.bodyFa else f.bodyEn,
                onClick = { showDykDetail(f) }
            )
        }
        addPitch()
    }

    private fun renderGuinness() {
        clearList()
        status.text = if (isEn) "World records · daily rotation" else "رکوردهای جهان · چرخش روزانه"
        // Today's record list has 10 entries for VIP and 6 for free users.
        for (r in GuinnessBank.dailyList(if (isVip) 10 else 6)) {
            addCard(
                "${r.icon} ${if (isEn) r.titleEn else r.titleFa}",
                if (isEn) r.bodyEn else r.bodyFa,
                if (isEn) r.bodyFa else r.bodyEn,
                onClick = { showGuinnessDetail(r) }
            )
        }
        addPitch()
    }

    /**
     * Lists followed tags, with an add/manage card always first so the dialog stays reachable even
     * when no tags exist.
     */
    internal fun renderHashtags() {
        clearList()
        val tags = HashtagNewsFollow.listTags(this)
        status.text = if (isEn) "Hashtag follow · ${tags.size} tag(s) · tap Add"
        else "دنبال هشتگ · ${tags.size} تا · افزودن بزن"

        addCard(
            if (isEn) "➕ Add / manage tags" else "➕ افزودن / مدیریت هشتگ",
            if (isEn) "Example: #football · AI · زلزله — Google News RSS, notify on new hits"
            else "مثال: #فوتبال · هوش مصنوعی · زلزله — RSS گوگل نیوز + اعلان خبر جدید",
            onClick = { promptAddHashtag() }
        )

        // With no tags, the screen ends with a hint and the pitch.
        if (tags.isEmpty()) {
            addCard(
                if (isEn) "No tags yet" else "هنوز هشتگی نیست",
                if (isEn) "Add a tag above — Settings → Hashtag news also toggles notify."
                else "از بالا هشتگ بزن — تنظیمات اعلان هم تیک «هشتگ» دارد."
            )
            addPitch()
            return
        }

        for (tag in tags) {
            addCard(
                "#$tag",
                if (isEn) "Tap to refresh headlines · long-press remove in dialog"
                else "بزن برای تیتر تازه · حذف از دیالوگ افزودن",
                onClick = { loadHashtagNews(tag) }
            )
        }
        addPitch()
    }

    /**
     * Opens a dialog to follow a new tag or remove an existing one.
     */
    private fun promptAddHashtag() {
        val input = EditText(this).apply {
            hint = if (isEn) "#tag or keyword" else "#هشتگ یا کلمه"
            setTextColor(0xFFE8FFEF.toInt())
            setHintTextColor(0xFF5A7188.toInt())
        }
        // This snapshot is taken when the dialog opens, and the Remove list indexes into it.
        val tags = HashtagNewsFollow.listTags(this)
        AlertDialog.Builder(this)
            .setTitle(if (isEn) "Follow hashtag" else "دنبال کردن هشتگ")
            .setView(input)
            .setPositiveButton(if (isEn) "Add" else "افزودن") { _, _ ->
                val ok = HashtagNewsFollow.addTag(this, input.text?.toString().orEmpty())
                // addTag returns false for input it rejects, such as a duplicate, and then only a
                // toast is shown.
                if (ok) {
                    // Following a tag also turns on hashtag notifications and schedules polling,
                    // so new hits can be notified.
                    NotificationPrefs.setHashtagNews(this, true)
                    NotificationPrefs.schedulePolling(this)
                    Toast.makeText(this, if (isEn) "Following" else "دنبال شد", Toast.LENGTH_SHORT).show()
                    renderHashtags()
                } else {
                    Toast.makeText(this, if (isEn) "Bad / duplicate" else "نامعتبر / تکراری", Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton(if (isEn) "Remove…" else "حذف…") { _, _ ->
                if (tags.isEmpty()) return@setNeutralButton
                AlertDialog.Builder(this)
                    .setItems(tags.map { "#$it" }.toTypedArray()) { _, which ->
                        HashtagNewsFollow.removeTag(this, tags[which])
                        renderHashtags()
                    }
                    .show()
            }
            .setNegativeButton(if (isEn) "Cancel" else "لغو", null)
            .show()
    }

    /**
     * Replaces the list with a loading card and fetches the tag's headlines on a plain background
     * thread: 12 items for VIP, 8 otherwise.
     */
    private fun loadHashtagNews(tag: String) {
        clearList()
        status.text = if (isEn) "Loading #$tag…" else "بارگذاری #$tag…"
        addCard(if (isEn) "⏳ Fetching…" else "⏳ صبر…", "Google News RSS")
        Thread {
            val items = try {
                HashtagNewsFollow.fetchForTag(tag, if (isVip) 12 else 8)
            } catch (e: Exception) {
                // Any fetch failure is treated as an empty result, so the user sees the "No hits"
                // card instead of an error.
                emptyList<FeedItem>()
            }
            // View updates must run on the UI thread, so the result is handed back through
            // runOnUiThread.
            runOnUiThread {
                // Only the section is checked, not the tag. If the user taps another tag before
                // this one finishes, both results can be drawn in turn.
                if (active != SEC_HASHTAGS) return@runOnUiThread
                clearList()
                if (items.isEmpty()) {
                    status.text = if (isEn) "No hits / blocked" else "خبری نیامد / فیلتر"
                    addCard(
                        if (isEn) "Empty" else "خالی",
                        if (isEn) "Try VPN then refresh" else "VPN بزن و دوباره امتحان کن"
                    )
                } else {
                    status.text = if (isEn) "${items.size} · #$tag" else "${items.size} خبر · #$tag"
                    for (item in items) {
                        addCard(
                            "📰 ${item.title}",
                            item.source,
                            onClick = HashtagItemOpener(item, this)
                        )
                    }
                }
                // The empty body means addCard draws only the title line.
                addCard(if (isEn) "← Back to tags" else "← برگشت به هشتگ‌ها", "", onClick = HashtagRenderCallback(this))
            }
        }.start()
    }

    /**
     * Shows a loading card, fetches up to newsLimit items for the category, and then replaces the
     * whole list with the result.
     */
    private fun renderFeed(category: String) {
        clearList()
        status.text = if (isEn) "Loading Farsi RSS…" else "در حال بارگذاری خبر فارسی…"
        addCard(
            if (isEn) "⏳ Fetching…" else "⏳ لطفاً صبر کنید…",
            if (isEn) "Persian sources · no auto-translate" else "منابع فارسی · بدون ترجمه خودکار"
        )
        val limit = newsLimit()
        val section = active
        DiscoverFeedEngine.fetchCategory(this, category, limit) { items ->
            if (active != section) return@fetchCategory
            clearList()
            if (items.isEmpty()) {
                status.text = if (isEn) "Offline / blocked — try VPN then refresh chip" else "آفلاین یا فیلتر — VPN بزن و دوباره چیپ را بزن"
                addCard(
                    if (isEn) "No headlines" else "خبری نیامد",
                    if (isEn) "RSS blocked from this network. Connect VPN and retry."
                    else "RSS از این شبکه نرسید. VPN وصل کن و دوباره امتحان کن."
                )
            } else {
                // For example, 15 items for a free English user gives "15 headlines · FA source ·
                // free limit 20".
                status.text = if (isEn) "${items.size} headlines · FA source" +
                    (if (!isVip) " · free limit $limit" else "") else
                    "${items.size} عنوان · منبع فارسی" +
                    (if (!isVip) " · سقف رایگان $limit" else "")
                // English users get a note because headlines are shown in Farsi without
                // translation.
                if (isEn) {
                    addCard(
                        "Persian source",
                        "Headlines stay in Farsi (no auto-translate).",
                        muted = true
                    )
                }
                for (item in items) {
                    addCard(
                        "📰 ${item.title}",
                        item.source + if (item.published.isBlank()) "" else " · ${item.published}",
                        onClick = FeedItemOpener(item, this)
                    )
                }
            }
            addPitch()
        }
    }

    /**
     * Shows every guide in the bank with its steps numbered. This section has no VIP gate and no
     * pitch card.
     */
    private fun renderGuides() {
        clearList()
        status.text = if (isEn) "Step-by-step game bank · search from header 🔎"
            else "بانک آموزش گام‌به‌گام · جستجو از 🔎 هدر"
        addCard(
            if (isEn) "🔎 Search this bank" else "🔎 جستجوی این بانک",
            if (isEn) "Header search or CMD: search pubg"
                else "جستجوی هدر یا دستور: search pubg",
            muted = true,
            onClick = {
                startActivity(Intent(this, AppSearchActivity::class.java).putExtra("q", "guide"))
            }
        )
        for (g in GameGuideBank.GUIDES) {
            val steps = if (isEn) g.stepsEn else g.stepsFa
            addCard(
                "🎮 ${if (isEn) g.titleEn else g.titleFa}",
                steps.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n"),
                g.platform,
                onClick = {
                    AlertDialog.Builder(this)
                        .setTitle(if (isEn) g.titleEn else g.titleFa)
                        .setMessage(steps.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n\n"))
                        .setPositiveButton(if (isEn) "OK" else "باشه", null)
                        .show()
                }
            )
        }
    }

    private fun renderGames() {
        clearList()
        // Free users get a lock card, the first two picks as a tease, and the pitch.
        if (!picksVipOk()) {
            status.text = if (isEn) "Games picks · VIP" else "بهترین بازی‌ها · ویژه VIP"
            addCard(
                if (isEn) "🔒 VIP — Best games" else "🔒 VIP — بهترین بازی‌ها",
                if (isEn) "Week / month / free / paid lists unlock with Premium."
                    else "لیست هفته، ماه، رایگان و پولی با اشتراک باز می‌شود.",
                onClick = { startActivity(Intent(this, VipChatActivity::class.java)) }
            )
            for (g in GamePicksEngine.PICKS.take(2)) {
                addCard(
                    "${g.icon} ${if (isEn) g.nameEn else g.nameFa}",
                    if (isEn) g.whyEn else g.whyFa,
                    g.tierFa,
                    onClick = { openUrl(g.playUrl) }
                )
            }
            addPitch()
            return
        }
        status.text = if (isEn) "Curated game picks · Play Store" else "انتخاب‌های گیم · پلی‌استور"
        // VIP view: for each tier pair, a muted header card, then the picks for that tier. Picks
        // are looked up by the Farsi tier name in both languages.
        for ((tierFa, tierEn) in GamePicksEngine.tiers()) {
            addCard(
                if (isEn) "—— $tierEn —— " else "—— $tierFa ——",
                "",
                muted = true
            )
            for (g in GamePicksEngine.byTier(tierFa)) {
                addCard(
                    "${g.icon} ${if (isEn) g.nameEn else g.nameFa}",
                    if (isEn) g.whyEn else g.whyFa,
                    if (isEn) g.nameFa else g.nameEn,
                    onClick = { openUrl(g.playUrl) }
                )
            }
        }
    }

    private fun renderApps() {
        clearList()
        // Free users see a lock card and the first three picks as muted cards. These cards have no
        // click handler, so no store link opens.
        if (!picksVipOk()) {
            status.text = if (isEn) "App Finder · VIP" else "یابنده اپ · VIP"
            addCard(
                if (isEn) "🔒 App Finder (official links)" else "🔒 یابنده اپ (لینک رسمی)",
                if (isEn) "Best apps by category — Play Store / F-Droid only. No pirate APKs."
                    else "بهترین اپ‌ها بر اساس موضوع — فقط پلی‌استور / اف‌دروید. بدون APK غیررسمی.",
                onClick = { startActivity(Intent(this, VipChatActivity::class.java)) }
            )
            for (a in AppPicksEngine.PICKS.take(3)) {
                addCard(
                    "${a.icon} ${if (isEn) a.nameEn else a.nameFa}",
                    if (isEn) a.whyEn else a.whyFa,
                    muted = true
                )
            }
            addPitch()
            return
        }
        status.text = if (isEn) "App Finder · official stores only" else "یابنده اپ · فقط فروشگاه رسمی"
        // Categories are grouped the same way as game tiers, with the Farsi name used as the
        // lookup key.
        for ((catFa, catEn) in AppPicksEngine.categories()) {
            addCard(
                if (isEn) "—— $catEn —— " else "—— $catFa ——",
                "",
                muted = true
            )
            for (a in AppPicksEngine.byCategory(catFa)) {
                addCard(
                    "${a.icon} ${if (isEn) a.nameEn else a.nameFa}",
                    if (isEn) a.whyEn else a.whyFa,
                    if (isEn) a.nameFa else a.nameEn,
                    onClick = { openUrl(a.playUrl) }
                )
            }
        }
    }

    /**
     * Shows a placeholder card, then rebuilds the list when the rates callback arrives. The live
     * flag chooses between the live and cached status texts.
     */
    private fun renderRates() {
        clearList()
        status.text = if (isEn) "Loading rates…" else "بارگذاری نرخ…"
        addCard("⏳ …", "")
        val section = active
        MarketRatesEngine.fetch(this) { rates, live ->
            if (active != section) return@fetch
            clearList()
            status.text = if (isEn)
                if (live) "Live FX/gold (approx IRR labels)" else "Cached / sample rates"
            else
                if (live) "نرخ زنده (برچسب ریال تقریبی)" else "کش / نمونه — آنلاین نشد"
            addCard(
                if (isEn) "ℹ️ Indicative only" else "ℹ️ تقریبی — مرجع بانکی نیست",
                if (isEn) "Numbers from public FX/gold APIs. Free market IRR is approximate."
                    else "اعداد از API عمومی ارز/طلا. ریال آزاد تقریبی است، نرخ صرافی رسمی نیست.",
                muted = true
            )
            // Free users see only the first three rates, followed by a lock card.
            val show = if (isVip) rates else rates.take(3)
            for (r in show) {
                // The numeric value is formatted by the engine, then the unit is appended in the
                // current language.
                val v = MarketRatesEngine.formatValue(r.value)
                addCard(
                    "${r.icon} ${if (isEn) r.labelEn else r.labelFa}",
                    v + " " + (if (isEn) r.unitEn else r.unitFa),
                    r.code
                )
            }
            if (!isVip) {
                addCard(
                    if (isEn) "🔒 Full board = VIP" else "🔒 جدول کامل = VIP",
                    if (isEn) "More pairs + gold 18k approx with Premium."
                        else "جفت‌ارز بیشتر و طلای ۱۸ عیار تقریبی با اشتراک.",
                )
            }
            addPitch()
        }
    }

    /**
     * Builds one card and appends it to the shared list. The body and secondary lines are skipped
     * when blank, and muted only dims the title color.
     */
    private fun addCard(
        title: String,
        body: String,
        secondary: String = "",
        muted: Boolean = false,
        onClick: (() -> Unit)? = null,
    ) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_glass_card)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, 0, 0, 14)
            layoutParams = lp
            setPadding(28, 22, 28, 22)
            // Cards without onClick are not clickable or focusable, so static notes get no touch
            // feedback.
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }
        }
        val t = TextView(this).apply {
            text = title
            setTextColor(if (muted) 0xFF7A8E9F.toInt() else 0xFFE8FFEF.toInt())
            textSize = 13.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        card.addView(t)
        if (body.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = body
                setTextColor(0xFFB0C4D8.toInt())
                textSize = 12f
                setPadding(0, 8, 0, 0)
            })
        }
        if (secondary.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = secondary
                setTextColor(0xFF5A7188.toInt())
                textSize = 10.5f
                setPadding(0, 6, 0, 0)
            })
        }
        list.addView(card)
    }

    /**
     * Opens the item's URL when it has one; otherwise shows both language summaries in a dialog
     * with a Share action.
     */
    private fun openNewsOrDetail(n: NewsItem) {
        if (n.url.isNotBlank()) {
            openUrl(n.url)
            return
        }
        val title = if (isEn) n.titleEn else n.titleFa
        val body = if (isEn) n.summaryEn else n.summaryFa
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("$body\n\n${if (isEn) n.summaryFa else n.summaryEn}")
            .setPositiveButton(if (isEn) "OK" else "باشه", null)
            .setNeutralButton(if (isEn) "Share" else "اشتراک") { _, _ ->
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // Only the title and the current-language body are shared; the
                            // second-language text shown in the dialog is left out.
                            putExtra(Intent.EXTRA_TEXT, "$title\n$body")
                        },
                        title
                    )
                )
            }
            .show()
    }

    /**
     * Shows the fact in the current language followed by the other language. Share sends only the
     * title and the current-language text.
     */
    private fun showDykDetail(f: DykFact) {
        val title = "${f.icon} ${if (isEn) f.categoryEn else f.categoryFa}"
        val body = if (isEn) f.bodyEn else f.bodyFa
        val alt = if (isEn) f.bodyFa else f.bodyEn
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("$body\n\n$alt")
            .setPositiveButton(if (isEn) "OK" else "باشه", null)
            .setNeutralButton(if (isEn) "Share" else "اشتراک") { _, _ ->
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "$title\n$body")
                        },
                        title
                    )
                )
            }
            .show()
    }

    /**
     * Uses the same layout and share behavior as the DYK dialog, but applied to a record.
     */
    private fun showGuinnessDetail(r: GuinnessRecord) {
        val title = "${r.icon} ${if (isEn) r.titleEn else r.titleFa}"
        val body = if (isEn) r.bodyEn else r.bodyFa
        val alt = if (isEn) r.bodyFa else r.bodyEn
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("$body\n\n$alt")
            .setPositiveButton(if (isEn) "OK" else "باشه", null)
            .setNeutralButton(if (isEn) "Share" else "اشتراک") { _, _ ->
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "$title\n$body")
                        },
                        title
                    )
                )
            }
            .show()
    }

    /**
     * Any exception from startActivity, such as no app being able to handle the link, is turned
     * into a short toast instead of a crash.
     */
    internal fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Intent extra key read by applyDiscoverIntent; callers put a section name here, and
         * normalizeSection resolves it.
         */
        const val EXTRA_SECTION = "discover_section"

        private const val SEC_DYK = "dyk"
        private const val SEC_GUINNESS = "guinness"
        private const val SEC_HASHTAGS = "hashtags"
        private const val SEC_IRAN = "iran"
        private const val SEC_WORLD = "world"
        private const val SEC_TECH = "tech"
        private const val SEC_AI = "ai"
        private const val SEC_GAMES = "games"
        private const val SEC_APPS = "apps"
        /**
         * The game-news id is "game", which is distinct from "games" for the picks section;
         * normalizeSection maps the two separately.
         */
        private const val SEC_GAME_NEWS = "game"
        private const val SEC_CONSOLE = "console"
        private const val SEC_GUIDES = "guides"
        private const val SEC_HACK = "hack"
        private const val SEC_SECURITY = "security"
        private const val SEC_SCIENCE = "science"
        private const val SEC_LIFE = "life"
        private const val SEC_RATES = "rates"
    }
}
