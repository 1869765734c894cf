/*
 * Shows a paged list of chart tracks and catalog search results, and from each row lets the user
 * play the track, download it or download the whole listed album. onCreate reads the intent extras
 * to pick a chart key, genre or search query. It then hands the work to action objects
 * (LoadChartAction, CatalogSearchAction, PlayTrackAction, DownloadTrackAction,
 * DownloadAlbumAction) on background threads, passing the activity itself, so the non-private
 * members such as applyFilter, refreshQuota, queueChartDownload and mainHandler can be reached
 * from them. lastTracks, lastTracksFull and chartPage are the shared paging state: the adapter
 * always shows the first (chartPage + 1) * chartPageSize entries of the current list. The views
 * and the adapter must be bound before refreshQuota, loadChart or applyFilter run.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ChartsHubActivity : AppCompatActivity() {

    /**
     * Picks English or Persian text for every toast and label. It is reread from LanguageManager
     * in onCreate and on each refreshQuota.
     */
    var isEn = false
    private lateinit var tvQuota: TextView
    private lateinit var llChips: LinearLayout
    private lateinit var llRegions: LinearLayout
    private lateinit var llGenres: LinearLayout
    private lateinit var rv: RecyclerView
    private lateinit var btnLoadMore: TextView
    private lateinit var etSearch: EditText
    lateinit var btnDlAlbum: TextView
    private lateinit var llMethods: LinearLayout
    private lateinit var hsvMethods: HorizontalScrollView
    /**
     * Loaded from the "charts_hub" preferences in onCreate, falling back to "auto" when the key is
     * absent or its value is null.
     */
    var activePlayMethod = "auto"
    private var activeRegion = "persian"
    var activeChartKey = "pulse_today"
    var activeGenre = "all"
    /**
     * Number of extra pages shown beyond the first. The visible row count is (chartPage + 1) *
     * chartPageSize, so chartPage 2 with size 20 shows up to 60 rows.
     */
    private var chartPage = 0
    /**
     * Index of the extra page last fetched for the pulse_today chart. loadChart keeps it when
     * reloading pulse_today and resets it for any other key.
     */
    private var pulsePage = 0
    private var chartPageSize = 20
    /**
     * Calendar day as yyyyMMdd from the last onResume. It is blank until the first resume, which
     * only records the day.
     */
    private var lastChartDay = ""
    /**
     * Both lists are the filtered list once applyFilter runs. onLoadMoreCharts pages through
     * lastTracksFull and falls back to lastTracks when that list is empty.
     */
    var lastTracks: List<ChartTrack> = emptyList()
    var lastTracksFull: List<ChartTrack> = emptyList()
    private var albumMode = false
    private lateinit var adapter: ChartTrackAdapter
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Intent extra keys other screens can use to choose the opening chart, genre or search.
        const val EXTRA_OPEN_ENGLISH = "open_english"
        const val EXTRA_PULSE = "open_pulse"
        const val EXTRA_CHART_KEY = "open_chart_key"
        const val EXTRA_GENRE = "open_genre"
        const val EXTRA_SEARCH = "open_search"
        const val EXTRA_SEARCH_MODE = "open_search_mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charts_hub)
        BottomNavHelper.bind(this, BottomNavHelper.TAB_CHARTS)
        DailyTaskEngine.markProgress(this, "d_chart")
        isEn = LanguageManager.isEnglish(this)
        // Even the English extra opens the Persian daily chart; only the chart key differs from
        // the default.
        if (intent.getBooleanExtra(EXTRA_OPEN_ENGLISH, false)) {
            activeRegion = "persian"
            activeChartKey = "persian_today"
        }
        if (intent.getBooleanExtra(EXTRA_PULSE, false)) {
            activeRegion = "persian"
            activeChartKey = "pulse_today"
            pulsePage = 0
        }
        // Normalised before matching, so an extra of " House " becomes "house" and is then shown
        // under "dance". Any other value leaves the genre at "all".
        val wantGenre = intent.getStringExtra(EXTRA_GENRE)?.trim()?.lowercase().orEmpty()
        if (wantGenre in listOf("dance", "pop", "house", "remix", "dj")) {
            // "house" is shown under the dance genre
            activeGenre = if (wantGenre == "house") "dance" else wantGenre
            activeRegion = "persian"
            activeChartKey = "persian_today"
        }

        tvQuota = findViewById(R.id.tvChartsQuota)
        llRegions = findViewById(R.id.llRegionChips)
        llChips = findViewById(R.id.llChartChips)
        llGenres = findViewById(R.id.llGenreChips)
        llMethods = findViewById(R.id.llMethodChips)
        hsvMethods = findViewById(R.id.hsvMethodChips)
        activePlayMethod = getSharedPreferences("charts_hub", MODE_PRIVATE)
            .getString("shazam_method", "auto") ?: "auto"
        rv = findViewById(R.id.rvChartTracks)
        btnLoadMore = findViewById(R.id.btnChartsLoadMore)
        // Visible Load More button
        btnLoadMore.setTextColor(0xFF05121D.toInt())
        btnLoadMore.setBackgroundColor(0xFF00FF88.toInt())
        btnLoadMore.textSize = 16f
        btnLoadMore.visibility = View.VISIBLE

        // Day number of the year, for example 32 on the first of February, shown in the title.
        val dayN = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
        findViewById<TextView>(R.id.tvChartsTitle)?.let {
            it.text = "TREND MUSIC  ·  day $dayN"
            it.setTextColor(0xFFFF2D95.toInt())
            it.textSize = 18f
        }
        findViewById<TextView>(R.id.tvChartsQuota)?.let {
            it.text = "Daily rotate ON · Load More pages"
            it.setTextColor(0xFFFFFFFF.toInt())
        }
        btnLoadMore.text = "LOAD MORE TREND"
        btnLoadMore.setOnClickListener { onLoadMoreCharts() }
        findViewById<TextView>(R.id.btnChartsClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnChartsFeatures)?.setOnClickListener {
            startActivity(Intent(this, FeaturesHubActivity::class.java))
        }
        findViewById<TextView>(R.id.tvChartsTitle).text = "TREND MUSIC  ·  day $dayN"

        etSearch = findViewById(R.id.etChartSearch)
        btnDlAlbum = findViewById(R.id.btnDlAlbum)
        etSearch.hint = if (isEn) "Singer / full album / viral song…"
        else "خواننده / آلبوم کامل / آهنگ ترند…"
        // Both search buttons are hidden along with their parent row, so a search only starts from
        // the keyboard's search action on etSearch.
        findViewById<TextView>(R.id.btnSearchArtist).let {
            it.visibility = View.GONE
            it.setOnClickListener { runCatalogSearch(album = false) }
        }
        findViewById<TextView>(R.id.btnSearchAlbum).let {
            it.visibility = View.GONE
            it.setOnClickListener { runCatalogSearch(album = true) }
        }
        (findViewById<TextView>(R.id.btnSearchArtist).parent as? android.view.View)?.visibility = View.GONE
        btnDlAlbum.setOnClickListener { downloadAlbum() }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runCatalogSearch(album = false)
                true
            } else false
        }

        // The adapter only forwards row events; playing, downloading and cover loading all stay in
        // this activity.
        adapter = ChartTrackAdapter(
            onPlay = { playTrack(it) },
            onDownload = { downloadTrack(it) },
            onBindCover = { iv, t -> bindCover(iv, t) }
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // A chart key extra overrides the choices made from the earlier extras. The check below
        // still replaces any key containing "shazam", "top_shazam" included, with pulse_today.
        val wantKey = intent.getStringExtra(EXTRA_CHART_KEY) ?: ""
        if (wantKey.isNotBlank()) {
            activeChartKey = wantKey
            activeRegion = "persian"
        }
        // Never open a Shazam chart on first paint
        if (activeChartKey == "top_shazam" || activeChartKey.contains("shazam")) {
            activeChartKey = "pulse_today"
        }
        // The region is forced to Persian whatever the extras asked for, and the chip rows built
        // next are then hidden.
        activeRegion = "persian"
        buildRegionChips()
        buildChartChips()
        // Hide the region, chart and genre chip rows (always Persian feed)
        (llRegions.parent as? android.view.View)?.visibility = View.GONE
        (llChips.parent as? android.view.View)?.visibility = View.GONE
        (llGenres.parent as? android.view.View)?.visibility = View.GONE
        hsvMethods.visibility = View.GONE
        // Needs tvQuota, which was bound above.
        refreshQuota()

        // A search extra takes precedence over loading the chart. A mode of "ALBUM" in any letter
        // case runs an album search.
        val q = intent.getStringExtra(EXTRA_SEARCH).orEmpty()
        val sMode = intent.getStringExtra(EXTRA_SEARCH_MODE).orEmpty()
        if (q.isNotBlank()) {
            etSearch.setText(q)
            runCatalogSearch(album = sMode.equals("album", ignoreCase = true))
        } else loadChart(activeChartKey)
    }

    /**
     * On a later resume in a new calendar day, the cached live charts are invalidated and the
     * current chart is reloaded. Recording the day on the first resume keeps a fresh launch from
     * reloading twice.
     */
    override fun onResume() {
        super.onResume()
        com.telnefen.vpnpro.NowPlayingMiniBar.attach(this)
        refreshQuota()
        // Reload the chart when the calendar day changes
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        if (lastChartDay.isNotBlank() && lastChartDay != day) {
            LiveChartClient.invalidateAll()
            loadChart(activeChartKey)
        }
        lastChartDay = day
    }

    /**
     * Rereads the language first, so the quota line follows a language change made on another
     * screen.
     */
    internal fun refreshQuota() {
        isEn = LanguageManager.isEnglish(this)
        tvQuota.text = ChartQuotaStore.statusLine(this, isEn)
    }

    /**
     * Each region chip resets the chart to that region's default and the genre to "all". It then
     * rebuilds the chip rows and reloads, so the highlighted chip always matches the active
     * region.
     */
    private fun buildRegionChips() {
        llRegions.removeAllViews()
        val regions = listOf(
            Triple("persian", if (isEn) "Persian" else "فارسی", "persian_today"),
            Triple("shazam", "Shazam", "top_shazam")
        )
        regions.forEach { (key, label, defaultChart) ->
            val chip = makeChip(label, key == activeRegion,
                iconRes = if (key == "shazam") R.drawable.ic_shazam_blue else 0,
                accentBlue = key == "shazam") {
                activeRegion = key
                activeChartKey = defaultChart
                activeGenre = "all"
                buildRegionChips(); buildChartChips(); buildMethodChips(); loadChart(activeChartKey)
            }
            llRegions.addView(chip)
        }
        buildMethodChips()
    }

    /**
     * If the active chart key is not among the region's charts, it falls back to the first one
     * offered. With no charts at all, the key is left unchanged and the row stays empty.
     */
    private fun buildChartChips() {
        llChips.removeAllViews()
        val metas = MusicChartEngine.chartsMetaForRegion(activeRegion, false)
        if (metas.isEmpty()) return
        if (metas.none { it.chartKey == activeChartKey }) {
            activeChartKey = metas.first().chartKey
        }
        metas.forEach { m ->
            val on = m.chartKey == activeChartKey
            val chip = makeChip(if (isEn) m.labelEn else m.labelFa, on) {
                activeChartKey = m.chartKey
                activeGenre = "all"
                buildChartChips()
                loadChart(activeChartKey)
            }
            llChips.addView(chip)
        }
    }

    /**
     * Clears the genre row and keeps it hidden, whatever region and tracks it is given.
     */
    fun buildGenreChips(region: String, tracks: List<ChartTrack>) {
        llGenres.removeAllViews()
        // Genre chips stay hidden
        (llGenres.parent as? android.view.View)?.visibility = View.GONE
    }

    /**
     * Sizes are in dp and scaled by screen density. At density 2.75, the 8 dp end margin becomes
     * 22 px and the 14 dp side padding becomes 38 px.
     */
    private fun makeChip(
        label: String,
        active: Boolean,
        iconRes: Int = 0,
        accentBlue: Boolean = false,
        onClick: () -> Unit
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() }
            text = label
            setPadding(
                (14 * resources.displayMetrics.density).toInt(),
                (6 * resources.displayMetrics.density).toInt(),
                (14 * resources.displayMetrics.density).toInt(),
                (6 * resources.displayMetrics.density).toInt()
            )
            textSize = 11f
            gravity = Gravity.CENTER_VERTICAL
            setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(
                when {
                    active && accentBlue -> Color.parseColor("#1BA3FC")
                    active -> Color.parseColor("#00E5FF")
                    else -> Color.parseColor("#7A90A8")
                }
            )
            setBackgroundResource(
                when {
                    active && accentBlue -> R.drawable.bg_mode_pill_blue
                    active -> R.drawable.bg_mode_pill_blue
                    else -> R.drawable.bg_glass_card
                }
            )
            // setCompoundDrawables draws a drawable only at the bounds already set on it, so the
            // icon is given a 16 dp square before being attached.
            if (iconRes != 0) {
                val d = resources.getDrawable(iconRes, theme)
                val sz = (16 * resources.displayMetrics.density).toInt()
                d.setBounds(0, 0, sz, sz)
                setCompoundDrawables(d, null, null, null)
                compoundDrawablePadding = (6 * resources.displayMetrics.density).toInt()
            } else setCompoundDrawables(null, null, null, null)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Returns quietly if called before onCreate has bound the method row.
     */
    internal fun buildMethodChips() {
        if (!::llMethods.isInitialized) return
        llMethods.removeAllViews()
        hsvMethods.visibility = View.GONE
    }

    /**
     * Pages through the current list locally until every row is shown. For example, with 45 tracks
     * and a page size of 20, the first tap shows 40 and the second shows 45. After that only
     * pulse_today goes on to fetch more; any other chart reports the end and hides the button.
     */
    internal fun onLoadMoreCharts() {
        val more = if (lastTracksFull.isEmpty()) lastTracks else lastTracksFull
        if (more.isEmpty()) {
            Toast.makeText(this, if (isEn) "Nothing to load" else "چیزی برای بارگذاری نیست", Toast.LENGTH_SHORT).show()
            return
        }
        val have = adapter.itemCount
        if (have >= more.size) {
            // Pulse chart: fetch the next page once everything loaded is shown
            if (activeChartKey == "pulse_today") {
                pulsePage++
                Thread {
                    // A failed fetch yields an empty list. The merge then gains nothing, and the
                    // user is told the list has ended.
                    val extra = try {
                        LiveChartClient.fetchTrendExtra(pulsePage) +
                            MusicChartEngine.pulseFeed(pulsePage, chartPageSize)
                    } catch (_: Exception) {
                        emptyList()
                    }
                    runOnUiThread {
                        // Removes duplicates by trimmed, lower-cased "title|artist", keeping the
                        // first entry. Keys of three characters or fewer are dropped, for example
                        // a track with an empty title and the artist "ab" gives "|ab".
                        val merged = (lastTracksFull + extra).groupBy {
                            "${it.title.trim().lowercase()}|${it.artist.trim().lowercase()}"
                        }.mapNotNull { (k, v) ->
                            if (k.length <= 3) null else v.first()
                        }
                        // If the merge added no new unique track, paging stops and the button is
                        // hidden.
                        if (merged.size <= lastTracksFull.size) {
                            btnLoadMore.visibility = View.GONE
                            Toast.makeText(this, if (isEn) "End of list" else "به انتهای لیست رسیدی", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        lastTracksFull = merged
                        lastTracks = merged
                        // Moves on one page from the merged list, so the newly fetched rows appear
                        // right after the ones already shown.
                        chartPage++
                        val slice = merged.take((chartPage + 1) * chartPageSize)
                        adapter.submit(slice)
                        updateLoadMoreBtn(slice.size, merged.size)
                        btnLoadMore.visibility = View.VISIBLE
                    }
                }.start()
                return
            }
            Toast.makeText(this, if (isEn) "End of list" else "به انتهای لیست رسیدی", Toast.LENGTH_SHORT).show()
            btnLoadMore.visibility = View.GONE
            return
        }
        // Moves on one page in the already loaded list without any network access.
        chartPage++
        val slice = more.take((chartPage + 1) * chartPageSize)
        adapter.submit(slice)
        updateLoadMoreBtn(slice.size, more.size)
    }

    /**
     * Resets paging and leaves album mode before each load, so the album button and the page count
     * never carry over from a previous search. The load itself runs on the "chart-live" thread.
     */
    private fun loadChart(chartKey: String) {
        chartPage = 0
        if (chartKey != "pulse_today") pulsePage = 0
        albumMode = false
        btnDlAlbum.visibility = View.GONE
        Toast.makeText(
            this,
            if (isEn) "Loading live chart…" else "در حال گرفتن چارت زنده…",
            Toast.LENGTH_SHORT
        ).show()
        thread(name = "chart-live") { LoadChartAction(chartKey, this)() }
    }

    /**
     * Queries shorter than two characters after trimming, such as "a", only show a prompt.
     * albumMode is set before the worker thread starts.
     */
    private fun runCatalogSearch(album: Boolean) {
        val q = etSearch.text.toString().trim()
        if (q.length < 2) {
            Toast.makeText(
                this,
                if (isEn) "Type a singer or album" else "اسم خواننده یا آلبوم را بنویس",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        albumMode = album
        DailyTaskEngine.completeByAction(this, "search")
        Toast.makeText(
            this,
            if (album) (if (isEn) "Finding full album…" else "جستجوی آلبوم کامل…")
            else (if (isEn) "Loading all songs…" else "گرفتن همه آهنگ‌های خواننده…"),
            Toast.LENGTH_SHORT
        ).show()
        thread(name = "catalog-search") { CatalogSearchAction(album, q, this).run() }
    }

    /**
     * Downloads every track in lastTracks. The quota gate blocks only when the free quota is used
     * up, there is more than one track and the user is not VIP, so a single track passes this
     * check.
     */
    private fun downloadAlbum() {
        val tracks = lastTracks
        if (tracks.isEmpty()) return
        if (!ChartQuotaStore.canDownload(this) && tracks.size > 1 && !LicenseStore.isVip(this)) {
            vipLockToast()
            return
        }
        Toast.makeText(
            this,
            if (isEn) "Queuing ${tracks.size} album tracks…"
            else "صف دانلود آلبوم: ${tracks.size} قطعه…",
            Toast.LENGTH_SHORT
        ).show()
        thread(name = "album-dl") { DownloadAlbumAction(tracks, this)() }
    }

    /**
     * Uses the given list, otherwise lastTracks, otherwise the engine's cached chart for the
     * active key. If the genre filter empties a non-empty list, it shows a toast and returns to
     * "all". It always restarts at the first page.
     */
    internal fun applyFilter(base: List<ChartTrack>? = null) {
        val all = base ?: lastTracks.ifEmpty { MusicChartEngine.getChart(activeChartKey) }
        lastTracksFull = all
        var filtered = MusicChartEngine.filterByGenre(all, activeGenre)
        if (filtered.isEmpty() && all.isNotEmpty()) {
            Toast.makeText(this,
                if (isEn) "No tracks in this genre — showing All" else "در این ژانر آهنگی نیست — همه",
                Toast.LENGTH_SHORT).show()
            activeGenre = "all"
            filtered = all
        }
        lastTracks = filtered
        lastTracksFull = filtered
        chartPage = 0
        val slice = filtered.take(chartPageSize)
        adapter.submit(slice)
        // The region comes from the first filtered track, then the first unfiltered track, and is
        // "persian" when both lists are empty.
        buildGenreChips(filtered.firstOrNull()?.region ?: all.firstOrNull()?.region ?: "persian", filtered)
        updateLoadMoreBtn(slice.size, filtered.size)
    }

    /**
     * For pulse_today, the total comes from the engine's pulse count, so the button stays visible
     * while more pages can be fetched. If that call throws, the given total is used. Example: 20
     * shown, pulseTotal 100 gives "Load more (20/100)".
     */
    private fun updateLoadMoreBtn(shown: Int, total: Int) {
        if (!::btnLoadMore.isInitialized) return
        val tot = if (activeChartKey == "pulse_today") {
            try { MusicChartEngine.pulseTotal() } catch (_: Exception) { total }
        } else total
        if (tot <= shown) {
            btnLoadMore.visibility = View.GONE
            return
        }
        btnLoadMore.visibility = View.VISIBLE
        btnLoadMore.text = if (isEn) "Load more ($shown/$tot)" else "بارگذاری بیشتر ($shown/$tot)"
    }

    /**
     * Shown whenever a play or download is refused by the quota check.
     */
    private fun vipLockToast() {
        Toast.makeText(
            this,
            if (isEn) "Free limit reached (50/day). Upgrade to VIP for unlimited chart plays & downloads!"
            else "سقف رایگان (۵۰ در روز) پر شد. برای پخش و دانلود نامحدود VIP شوید!",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Delegates straight to PlayResolveEngine for the given track.
     */
    internal fun resolveChartStream(t: ChartTrack): com.telnefen.vpnpro.ResolvedStream? {
        return com.telnefen.vpnpro.PlayResolveEngine.resolveTrack(t)
    }

    private fun playTrack(t: ChartTrack, alsoDownload: Boolean = false) {
        // foreign picks the wait message and the portal set PlayTrackAction searches. A track counts
        // as foreign when its region is not Persian and isPersianContext also returns false.
        val foreign = !t.region.equals("persian", true) &&
            !com.telnefen.vpnpro.PlayResolveEngine.isPersianContext(
                t.title, t.artist, t.region, t.platform, activeChartKey
            )
        // The short "Playing" message is shown only for Persian tracks with no video id. Any other
        // track gets the longer wait notice, since resolving audio from a video can take seconds.
        Toast.makeText(
            this,
            if (!foreign && t.videoId.isBlank()) {
                if (isEn) "Playing…" else "در حال پخش…"
            } else if (isEn) {
                "Hang on — YouTube→audio can take a few seconds…"
            } else {
                "صبر کن — یوتیوب→صدا ممکنه چند ثانیه طول بکشه…"
            },
            Toast.LENGTH_LONG
        ).show()
        thread(name = "chart-play") { PlayTrackAction(t, foreign, this, alsoDownload).run() }
    }

    /**
     * Checks the quota again at the time of the download, because the playback resolve that led
     * here runs on a background thread.
     */
    internal fun queueChartDownload(t: ChartTrack, resolved: com.telnefen.vpnpro.ResolvedStream) {
        if (!ChartQuotaStore.canDownload(this)) {
            vipLockToast()
            return
        }
        // Only a full, direct audio file is downloaded. A blank URL, a preview clip or a streaming
        // manifest only confirms playback.
        if (resolved.audioUrl.isNotBlank() &&
            !PlayResolveEngine.isPreviewClip(resolved.audioUrl) &&
            !PlayResolveEngine.isManifestUrl(resolved.audioUrl) &&
            !PlayResolveEngine.isPreview(resolved)
        ) {
            try {
                // One unit of download quota is used before the download is queued, and the quota
                // line is refreshed right away.
                ChartQuotaStore.consumeDownload(this)
                refreshQuota()
                // The single resolved URL fills both the 128 and the 320 download fields.
                val item = MediaItem(
                    id = t.id,
                    title = t.title,
                    artist = t.artist,
                    source = "chart",
                    platformTitle = "Chart",
                    durationLabel = "--:--",
                    coverUrl = resolved.thumbnail,
                    downloadUrl128 = resolved.audioUrl,
                    downloadUrl320 = resolved.audioUrl,
                    videoUrl = resolved.videoUrl,
                    youtubeVideoId = t.videoId
                )
                val task = DownloadManagerEngine.enqueue(
                    this, item, "320k MP3", resolved.audioUrl, t.videoId
                )
                DownloadManagerEngine.startDownload(this, task.id)
                Toast.makeText(this, if (isEn) "Playing + DL queued" else "Play + DL", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        } else {
            Toast.makeText(this, if (isEn) "Play ok" else "Pakhsh OK", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The quota is checked here on the UI thread before the worker thread starts.
     */
    private fun downloadTrack(t: ChartTrack) {
        if (!ChartQuotaStore.canDownload(this)) {
            vipLockToast()
            return
        }
        thread(name = "chart-dl") { DownloadTrackAction(this, t)() }
    }

    /**
     * Clears the old image first, because RecyclerView reuses row views. Tagging the view with
     * "id|title" lets a late result for a track that was scrolled away be dropped.
     */
    private fun bindCover(iv: ImageView, t: ChartTrack) {
        iv.setImageDrawable(null)
        iv.setBackgroundColor(0xFF1A0610.toInt())
        val tag = "${t.id}|${t.title}"
        iv.tag = tag
        Thread {
            // Falls back to the track's own cover URL if the lookup throws. Anything not starting
            // with "http" is skipped, leaving the dark placeholder.
            val url = try {
                CoverArtLookup.find(t.title, t.artist, t.cover ?: "", t.videoId)
            } catch (_: Throwable) {
                t.cover ?: ""
            }
            if (url.isBlank() || !url.startsWith("http")) return@Thread
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.connect()
                val bmp = BitmapFactory.decodeStream(conn.inputStream)
                conn.disconnect()
                // Posted to the view's thread. The image is applied only if the row still shows
                // the same track and the stream decoded to a bitmap.
                iv.post {
                    if (iv.tag == tag && bmp != null) iv.setImageBitmap(bmp)
                }
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * Owns its own copy of the rows. submit replaces that copy whole and redraws everything, so
     * callers pass the full visible slice each time.
     */
    private class ChartTrackAdapter(
        private val onPlay: (ChartTrack) -> Unit,
        private val onDownload: (ChartTrack) -> Unit,
        private val onBindCover: (ImageView, ChartTrack) -> Unit
    ) : RecyclerView.Adapter<ChartTrackAdapter.VH>() {
        private val items = ArrayList<ChartTrack>()

        fun submit(list: List<ChartTrack>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chart_track, parent, false)
            return VH(v)
        }

        /**
         * The cover is requested again on every bind. The badge shows when the source or platform
         * contains "shazam" in any letter case. Tapping the row, title, meta line or play button
         * plays the track; only the download button downloads.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val t = items[position]
            holder.tvRank.text = "#${t.rank}"
            holder.tvTitle.text = t.title
            holder.itemView.findViewById<ImageView>(R.id.ivTrackCover)?.let { onBindCover(it, t) }
            val shazamRow = t.source.contains("shazam", true) ||
                t.platform.contains("shazam", true)
            holder.ivBadge.visibility = if (shazamRow) View.VISIBLE else View.GONE
            holder.tvMeta.text = "${t.artist} · ${t.genre} · ${t.platform.uppercase()}"
            holder.itemView.setOnClickListener { onPlay(t) }
            holder.tvTitle.setOnClickListener { onPlay(t) }
            holder.tvMeta.setOnClickListener { onPlay(t) }
            holder.btnPlay.setOnClickListener { onPlay(t) }
            holder.btnDl.setOnClickListener { onDownload(t) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the row's child views once when the holder is created, so binding does not
         * search the view tree again.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvRank: TextView = v.findViewById(R.id.tvChartRank)
            val tvTitle: TextView = v.findViewById(R.id.tvChartTitle)
            val tvMeta: TextView = v.findViewById(R.id.tvChartMeta)
            val ivBadge: ImageView = v.findViewById(R.id.ivChartBadge)
            val btnPlay: TextView = v.findViewById(R.id.btnChartPlay)
            val btnDl: TextView = v.findViewById(R.id.btnChartDl)
        }
    }
}
