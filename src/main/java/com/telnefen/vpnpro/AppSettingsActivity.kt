/*
 * Builds a single scrolling settings screen in code, with no layout XML, and picks Persian or
 * English labels once when the screen is created. Each control reads its current value from a
 * store (AppSettingsStore, NotificationPrefs, TonePack, VizSettings and others) when it is built,
 * and writes back through a callback. Several callbacks then call schedulePolling or a
 * rescheduleAll so background work follows the new values. Controls whose label can't be updated
 * in place call recreate(), so onCreate rebuilds every view from the stored values. City lookup
 * and server probing run on plain threads and use runOnUiThread before touching views.
 */
package com.telnefen.vpnpro

import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * Full settings screen. Strings follow [LanguageManager] (Persian / English).
 */
class AppSettingsActivity : AppCompatActivity() {

    /**
     * Registered in a property initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires; launching it with null lets the system folder
     * picker open at its default location.
     */
    private val pickRecordFolder: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // If setTree throws, the old folder stays stored and only a toast is shown; on success
        // recreate() rebuilds the screen so the folder note built from RecordFolderStore.label
        // shows the new tree.
        try {
            RecordFolderStore.setTree(this, uri)
            recreate()
        } catch (_: Exception) {
            // The language is read again here because the `en` local from onCreate is not in scope
            // inside this callback.
            val en = LanguageManager.isEnglish(this)
            Toast.makeText(
                this,
                if (en) "That folder was not saved" else "این پوشه ذخیره نشد",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Adds every section to one vertical LinearLayout in display order, so the order of the
     * addView calls below is the on-screen order; the last steps ask for the notification
     * permission and reschedule polling on every build, including each recreate().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is resolved once per build, so labels only change language when the
        // activity is created again.
        val en = LanguageManager.isEnglish(this)
        // The same dark color is set on the scroll view, the decor view and the window background,
        // so the area outside the content shows that color too.
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF070A12.toInt()) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, not dp, so these gaps look smaller on denser screens.
            setPadding(18, 16, 18, 28)
        }
        scroll.addView(root)
        setContentView(scroll)
        window?.decorView?.setBackgroundColor(0xFF070A12.toInt())
        window?.setBackgroundDrawable(ColorDrawable(0xFF070A12.toInt()))

        // Close button
        root.addView(TextView(this).apply {
            text = if (en) "✕  Close" else "✕  بستن"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
            setPadding(0, 0, 0, 10)
            // Closing needs no save step for most controls because each one writes to its store
            // when changed; the duration field is the exception and is stored only by the Save
            // button further down.
            setOnClickListener { finish() }
        })

        // Title (multi-language)
        root.addView(TextView(this).apply {
            text = if (en) "Settings" else "تنظیمات NERD_V"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 20f; setTypeface(null, Typeface.BOLD)
        })
        root.addView(Button(this).apply {
            text = if (en) "Phone secrets · codes & device" else "کدهای مخفی · امکانات گوشی"
            setOnClickListener { startActivity(Intent(this@AppSettingsActivity, PhoneSecretsActivity::class.java)) }
        })

        // ====== Notifications ======
        addHeader(root, this, if (en) "Notifications" else "اعلان‌ها")
        root.addView(Button(this).apply {
            text = if (en) "Turn off every notice" else "خاموش کردن تمام اعلان‌ها"
            setOnClickListener {
                // silenceAll changes many flags at once, so recreate() follows to rebuild every
                // switch from the new stored state instead of updating each one.
                NotificationPrefs.silenceAll(this@AppSettingsActivity)
                Toast.makeText(this@AppSettingsActivity, if (en) "Every notice is off." else "همه اعلان‌ها خاموش شد.", Toast.LENGTH_SHORT).show()
                recreate()
            }
        })
        addNote(root, this, if (en)
            "Default is silent. Tick the topics you want. Quiet = 2/day. Minimum interval 60 min."
        else "پیش‌فرض ساکت است. موضوع‌هایی که می‌خواهی را تیک بزن. آرام = روزی ۲ تا. فاصله حداقل ۶۰ دقیقه.")
        root.addView(Button(this).apply {
            text = if (en) "Personalize notices (first-open wizard)"
            else "شخصی‌سازی اعلان (مثل بار اول)"
            setOnClickListener { NotifOnboarding.show(this@AppSettingsActivity, true) }
        })

        // This callback calls schedulePolling itself, and addSwitch calls it again after every
        // callback, so one toggle reschedules twice.
        addSwitch(this, root, if (en) "All notifications" else "همه اعلان‌ها",
            AppSettingsStore.masterNotifOn(this)) {
            AppSettingsStore.setMasterNotifOn(this, it)
            NotificationPrefs.schedulePolling(this)
        }

        // Pairs of stored key and label; list order is the order the frequency button cycles
        // through.
        val modeKeys = listOf("off" to (if (en) "Off" else "خاموش"),
            "quiet" to (if (en) "Quiet · 2/day" else "آرام · ۲/روز"),
            "normal" to (if (en) "Normal · 4/day" else "عادی · ۴/روز"),
            "high" to (if (en) "High · 6/day" else "زیاد · ۶/روز"))
        val curMode = NotificationPrefs.cadenceMode(this)
        // An unknown stored mode falls back to the label at index 1 (the quiet label); the stored
        // value itself is not changed.
        fun modeLabel(m: String) = modeKeys.firstOrNull { it.first == m }?.second ?: modeKeys[1].second
        val cadenceBtn = Button(this).apply {
            text = (if (en) "Frequency: " else "تعداد: ") + modeLabel(curMode)
            setOnClickListener {
                // The next mode comes from the value stored now, not from curMode. For example
                // "high" is index 3, and (3 + 1) % 4 = 0 gives "off"; an unknown value gives -1,
                // and (-1 + 1) % 4 = 0 also gives "off". recreate() then redraws the button text.
                val idx = (modeKeys.indexOfFirst { it.first == NotificationPrefs.cadenceMode(this@AppSettingsActivity) }).let { (it + 1) % modeKeys.size }
                NotificationPrefs.setCadenceMode(this@AppSettingsActivity, modeKeys[idx].first)
                recreate()
            }
        }
        root.addView(cadenceBtn)

        addSwitch(this, root, if (en) "Night silence (00–07)" else "شب بی‌صدا (۰۰–۰۷)",
            NotificationPrefs.nightSilent(this)) {
            NotificationPrefs.setNightSilent(this, it)
        }

        // ---- topic toggles ----
        addSwitch(this, root, if (en) "App tips (CMD & features)" else "نکته‌های خود اپ",
            NotificationPrefs.isAppTips(this)) { NotificationPrefs.setAppTips(this, it) }
        addSwitch(this, root, if (en) "Animal facts tips" else "دانستنی حیوانات",
            NotificationPrefs.isAnimals(this)) { NotificationPrefs.setAnimals(this, it) }
        addSwitch(this, root, if (en) "UFO / sky oddities" else "UFO / دانستنی آسمان",
            NotificationPrefs.isUfo(this)) { NotificationPrefs.setUfo(this, it) }
        // ===== Tones (notification / load / test engine) =====
        addHeader(root, this, if (en) "Tones (40)" else "تُن‌ها (۴۰)")
        addNote(root, this, if (en)
            "Notification / Load / Engine tones — tap to cycle & preview"
        else "تُن نوتیف / لود / موتور — بزن چرخه و پیش‌نمایش")
        // Local helper that builds one tone button per slot; getId and setId bind it to one
        // TonePack getter and setter. paint() updates the label in place, so no recreate is needed
        // after a tap.
        fun addToneButton(label: String, getId: () -> String, setId: (String) -> Unit) {
            val b = Button(this).apply {
                fun paint() {
                    val t = TonePack.byId(getId())
                    text = "$label · ${if (en) t.titleEn else t.titleFa}"
                }
                paint()
                setOnClickListener {
                    val ids = TonePack.ALL.map { it.id }
                    // A stored id missing from TonePack.ALL is treated as index 0, so the next tap
                    // selects ids[1]; the last id wraps back to the first through the modulo
                    // below.
                    val idx = ids.indexOf(getId()).let { if (it < 0) 0 else it }
                    val nextId = ids[(idx + 1) % ids.size]
                    setId(nextId)
                    paint()
                    // The new tone is stored before it is played, so the preview and the saved
                    // choice always match.
                    TonePack.play(this@AppSettingsActivity, nextId)
                }
            }
            root.addView(b)
        }
        addToneButton(if (en) "Notif" else "نوتیف", { TonePack.notifToneId(this) },
            { TonePack.setNotifToneId(this, it) })
        addToneButton(if (en) "Load engine" else "لود انجین", { TonePack.loadToneId(this) },
            { TonePack.setLoadToneId(this, it) })
        addToneButton(if (en) "Test engine" else "تست انجین", { TonePack.engineToneId(this) },
            { TonePack.setEngineToneId(this, it) })
        addSwitch(this, root, if (en) "Important news" else "اخبار مهم",
            NotificationPrefs.isNewsImportant(this)) { NotificationPrefs.setNewsImportant(this, it) }
        addSwitch(this, root, if (en) "World news" else "اخبار جهان",
            NotificationPrefs.isWorldNews(this)) { NotificationPrefs.setWorldNews(this, it) }
        addSwitch(this, root, if (en) "Quake ≥ 4.5" else "زلزله ≥ ۴.۵",
            NotificationPrefs.isQuakeEnabled(this)) { NotificationPrefs.setQuakeMinMag(this, if (it) 4.5f else -1f) }
        addSwitch(this, root, if (en) "Disasters" else "حوادث",
            NotificationPrefs.isDisasters(this)) { NotificationPrefs.setDisasters(this, it) }
        addSwitch(this, root, if (en) "Weather" else "آب‌وهوا",
            NotificationPrefs.isWeather(this)) {
            // Weather and the gold/FX switch also call IranDigestScheduler.rescheduleAll, since
            // those topics run at fixed clock times rather than on the polling interval.
            NotificationPrefs.setWeather(this, it); IranDigestScheduler.rescheduleAll(this)
        }
        addSwitch(this, root, if (en) "Gold / FX (10:00 & 20:00 Iran)" else "طلا / ارز (۱۰ صبح و ۸ شب ایران)",
            NotificationPrefs.isRatesNews(this)) { NotificationPrefs.setRatesNews(this, it); IranDigestScheduler.rescheduleAll(this) }
        // weather city
        val cityNow = TextView(this).apply { setTextColor(0xFFFFD700.toInt()); textSize = 12.5f
            // paintC reads the city name from AppCityStore each time it runs; here it runs only
            // once, when the label is built.
            fun paintC() { text = if (en) "Weather city: ${AppCityStore.cityName(this@AppSettingsActivity)} (09:00 Iran time)"
                else "شهر هوا: ${AppCityStore.cityName(this@AppSettingsActivity)} · اعلان ۹ صبح به وقت ایران" }
            paintC() }
        root.addView(cityNow)
        addNote(root, this, if (en) "Gold/FX alerts: 10:00 and 20:00 Asia/Tehran. Weather: 09:00 Asia/Tehran."
        else "طلا/ارز: ۱۰ صبح و ۸ شب به وقت ایران. هوا: ۹ صبح ایران. هر شهر دنیا.")
        val cityEt = EditText(this).apply { hint = if (en) "London / Tokyo / Toronto…" else "لندن / توکیو / تورنتو…"
            setTextColor(0xFFE8FFEF.toInt()); setHintTextColor(0xFF5A7188.toInt()); setSingleLine(true) }
        root.addView(cityEt)
        root.addView(Button(this).apply { text = if (en) "Find & set city" else "پیدا و ست کردن شهر"
            setOnClickListener {
                val q = cityEt.text.toString().trim()
                // Queries shorter than two characters after trimming are rejected before any
                // lookup starts.
                if (q.length < 2) { Toast.makeText(this@AppSettingsActivity, if (en) "Type a city" else "اسم شهر را بنویس", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                Toast.makeText(this@AppSettingsActivity, if (en) "Searching…" else "جستجو…", Toast.LENGTH_SHORT).show()
                // The lookup runs on its own thread to keep the main thread free; only the first
                // match is used, and an empty result goes to the "not found" toast.
                thread(name = "city-geo") { val geo = AppCityStore.searchCities(q).firstOrNull()
                    // Views and toasts must be touched on the main thread, so the result is passed
                    // back through runOnUiThread.
                    runOnUiThread {
                        if (geo != null) {
                            AppCityStore.setCity(this@AppSettingsActivity, geo)
                            // The label is set from geo.label directly, so it reads "Weather city:
                            // …" without the time suffix that paintC adds until the screen is
                            // rebuilt.
                            cityNow.text = if (en) "Weather city: ${geo.label}" else "شهر هوا: ${geo.label}"
                            Toast.makeText(this@AppSettingsActivity, if (en) "Saved: ${geo.label}" else "ذخیره شد", Toast.LENGTH_SHORT).show()
                        } else Toast.makeText(this@AppSettingsActivity, if (en) "City not found" else "شهر پیدا نشد", Toast.LENGTH_SHORT).show()
                    } } } })
        addSwitch(this, root, if (en) "Word of the day" else "کلمه\u0654 روز",
            NotificationPrefs.isWordOfDay(this)) { NotificationPrefs.setWordOfDay(this, it) }
        addSwitch(this, root, if (en) "Game news" else "اخبار بازی",
            NotificationPrefs.isGameNews(this)) { NotificationPrefs.setGameNews(this, it) }
        addSwitch(this, root, if (en) "Tech news" else "اخبار فناوری",
            NotificationPrefs.isTechNews(this)) { NotificationPrefs.setTechNews(this, it) }
        addSwitch(this, root, if (en) "Daily life" else "زندگی روزمره",
            NotificationPrefs.isLifeNews(this)) { NotificationPrefs.setLifeNews(this, it) }
        addSwitch(this, root, if (en) "Daily hack / tip" else "نکته و هک روز",
            NotificationPrefs.isHackNews(this)) { NotificationPrefs.setHackNews(this, it) }
        addSwitch(this, root, if (en) "Security news" else "امنیت سایبری",
            NotificationPrefs.isSecurityNews(this)) { NotificationPrefs.setSecurityNews(this, it) }
        addSwitch(this, root, if (en) "Science / space" else "علم و فضا",
            NotificationPrefs.isScienceNews(this)) { NotificationPrefs.setScienceNews(this, it) }
        addSwitch(this, root, if (en) "Did You Know" else "آیا می‌دانید",
            NotificationPrefs.isDyk(this)) { NotificationPrefs.setDyk(this, it) }
        addSwitch(this, root, if (en) "World records" else "رکورد جهان",
            NotificationPrefs.isGuinness(this)) { NotificationPrefs.setGuinness(this, it) }
        addSwitch(this, root, if (en) "Hashtag news follow" else "دنبال‌کردن خبر با هشتگ",
            NotificationPrefs.isHashtagNews(this)) {
            NotificationPrefs.setHashtagNews(this, it)
            // Turning hashtag news on or off also changes what polling has to fetch, so polling is
            // rescheduled here as well as in addSwitch.
            NotificationPrefs.schedulePolling(this)
        }
        root.addView(Button(this).apply {
            text = if (en) "Manage hashtags…" else "مدیریت هشتگ‌ها…"
            setOnClickListener { showHashtagManager() }
        })
        root.addView(Button(this).apply {
            text = if (en) "Send DYK + Guinness now" else "پخش الان DYK + گینس"
            setOnClickListener {
                // The permission request does not wait for the user's answer; both sends run at
                // once, and the toast reports failure only when both return false.
                NotificationPrefs.requestPostNotifications(this@AppSettingsActivity)
                val ok1 = NotificationPrefs.sendDiscoverNow(this@AppSettingsActivity, "dyk")
                val ok2 = NotificationPrefs.sendDiscoverNow(this@AppSettingsActivity, "guinness")
                Toast.makeText(this@AppSettingsActivity,
                    if (!ok1 && !ok2) {
                        if (en) "Failed — check permission" else "نشد — دسترسی اعلان؟"
                    } else {
                        if (en) "Posted" else "پخش شد"
                    },
                    Toast.LENGTH_SHORT).show()
            }
        })
        addSwitch(this, root, if (en) "VPN tips" else "نکته VPN",
            NotificationPrefs.isVpnTips(this)) { NotificationPrefs.setVpnTips(this, it) }
        // Reminder toggles
        addSwitch(this, root, if (en) "Daily reminder" else "یادآوری روزانه",
            NotificationPrefs.isDailyNudge(this)) { NotificationPrefs.setDailyNudge(this, it) }
        addSwitch(this, root, if (en) "Every 2 hours" else "هر ۲ ساعت",
            NotificationPrefs.isEngage2h(this)) { NotificationPrefs.setEngage2h(this, it) }
        addSwitch(this, root, if (en) "Server update" else "آپدیت سرور",
            NotificationPrefs.isServerUpdate(this)) { NotificationPrefs.setServerUpdate(this, it) }
        // Poll interval (15 / 30 / 60 / 180 min)
        val intervalOpts = intArrayOf(15, 30, 60, 180)
        val intervalLbl = TextView(this).apply { setTextColor(0xFFFFD700.toInt()); textSize = 12.5f
            fun paintI() { text = if (en) "Notify every ${AppSettingsStore.notifIntervalMin(this@AppSettingsActivity)} min" else "فاصله اعلان: هر ${AppSettingsStore.notifIntervalMin(this@AppSettingsActivity)} دقیقه" }
            paintI() }
        root.addView(intervalLbl)
        root.addView(Button(this).apply { text = if (en) "15 / 30 / 60 / 180 min" else "۱۵ / ۳۰ / ۶۰ / ۱۸۰ دقیقه"
            setOnClickListener {
                // The next interval comes from the stored value. For example 60 is index 2 and
                // moves to 180, and 180 wraps to 15; a stored value not in the list gives -1 and
                // becomes 15. Polling is rescheduled and the label rewritten in place, with no
                // recreate.
                val idx = (intervalOpts.indexOf(AppSettingsStore.notifIntervalMin(this@AppSettingsActivity))).let { (it + 1) % intervalOpts.size }
                AppSettingsStore.setNotifIntervalMin(this@AppSettingsActivity, intervalOpts[idx])
                NotificationPrefs.schedulePolling(this@AppSettingsActivity)
                intervalLbl.text = if (en) "Notify every ${AppSettingsStore.notifIntervalMin(this@AppSettingsActivity)} min" else "فاصله اعلان: هر ${AppSettingsStore.notifIntervalMin(this@AppSettingsActivity)} دقیقه"
            } })

        // ====== News sources (RSS) ======

        addHeader(root, this, if (en) "News sources (RSS) — read in hub, not spam" else "منابع خبر (RSS) — برای خواندن، نه اسپم")
        addNote(root, this, if (en)
            "More Persian papers for the news hub. English feeds stay off unless you enable. Notices still follow the ticks above."
        else "روزنامه‌های فارسی بیشتر برای هاب خبر. فید انگلیسی خاموش مگر روشن کنید. اعلان فقط از تیک‌های بالا می‌آید.")
        // One switch per source, sorted by category so feeds of the same category sit together;
        // sortedBy is stable, so the SOURCES order is kept within a category.
        for (src in DiscoverFeedEngine.SOURCES.sortedBy { it.category }) {
            val lbl = (if (en) src.nameEn else src.nameFa) + " [" + src.category + "]"
            // Each source is switched on or off under its own id, so labels can change without
            // losing the stored choice.
            addSwitch(this, root, lbl, AppSettingsStore.newsSourceOn(this, src.id)) {
                AppSettingsStore.setNewsSourceOn(this, src.id, it)
            }
        }

        // ====== Schedules ======
        addHeader(root, this, if (en) "VPN schedule" else "زمان‌بندی VPN")
        addNote(root, this, if (en)
            "Duration = auto-disconnect after N minutes (0 = off). Clock times use 24h."
        else "مدت = قطع خودکار بعد از N دقیقه (۰ = خاموش). ساعت ۲۴ساعته.")
        // The field is filled with the stored duration, but edits are stored only when the Save
        // button below is pressed.
        val durEt = EditText(this).apply {
            setText(AppSettingsStore.durationMinutes(this@AppSettingsActivity).toString())
            setTextColor(0xFFE8FFEF.toInt()); setHintTextColor(0xFF5A7188.toInt())
            hint = if (en) "Minutes then disconnect (0=off)" else "دقیقه تا قطع خودکار (۰=خاموش)"
            // TYPE_CLASS_NUMBER brings up a digit keyboard with no sign or decimal point.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        root.addView(durEt)

        val onLbl = TextView(this).apply { setTextColor(0xFF00FF88.toInt()); textSize = 13f }
        val offLbl = TextView(this).apply { setTextColor(0xFFFF5252.toInt()); textSize = 13f }
        // Rebuilds both clock labels from the stored values; only minutes are zero-padded, so hour
        // 7 and minute 5 show as "7:05".
        fun paintClock() {
            onLbl.text = if (en)
                "Auto ON ${AppSettingsStore.connectHour(this@AppSettingsActivity)}:${AppSettingsStore.connectMinute(this@AppSettingsActivity).toString().padStart(2, '0')}  ${if (AppSettingsStore.connectAtEnabled(this@AppSettingsActivity)) "ON" else "off"}"
            else
                "وصل خودکار ${AppSettingsStore.connectHour(this@AppSettingsActivity)}:${AppSettingsStore.connectMinute(this@AppSettingsActivity).toString().padStart(2, '0')}  ${if (AppSettingsStore.connectAtEnabled(this@AppSettingsActivity)) "فعال" else "خاموش"}"
            offLbl.text = if (en)
                "Auto OFF ${AppSettingsStore.disconnectHour(this@AppSettingsActivity)}:${AppSettingsStore.disconnectMinute(this@AppSettingsActivity).toString().padStart(2, '0')}  ${if (AppSettingsStore.disconnectAtEnabled(this@AppSettingsActivity)) "ON" else "off"}"
            else
                "قطع خودکار ${AppSettingsStore.disconnectHour(this@AppSettingsActivity)}:${AppSettingsStore.disconnectMinute(this@AppSettingsActivity).toString().padStart(2, '0')}  ${if (AppSettingsStore.disconnectAtEnabled(this@AppSettingsActivity)) "فعال" else "خاموش"}"
        }
        paintClock(); root.addView(onLbl); root.addView(offLbl)

        // One helper serves both clocks; isOn picks the connect or the disconnect hour, minute and
        // setter.
        fun timeBtn(lbl: String, isOn: Boolean) {
            root.addView(Button(this).apply {
                text = lbl
                setOnClickListener {
                    val h = if (isOn) AppSettingsStore.connectHour(this@AppSettingsActivity) else AppSettingsStore.disconnectHour(this@AppSettingsActivity)
                    val m = if (isOn) AppSettingsStore.connectMinute(this@AppSettingsActivity) else AppSettingsStore.disconnectMinute(this@AppSettingsActivity)
                    // The picker opens on the stored time in 24-hour mode, and choosing a time
                    // stores it with the enabled flag set to true before the labels are repainted
                    // and the VPN schedule is rebuilt.
                    TimePickerDialog(this@AppSettingsActivity, { _, hh, mm ->
                        if (isOn) AppSettingsStore.setConnectAt(this@AppSettingsActivity, hh, mm, true)
                        else AppSettingsStore.setDisconnectAt(this@AppSettingsActivity, hh, mm, true)
                        paintClock()
                        VpnScheduler.rescheduleAll(this@AppSettingsActivity)
                    }, h, m, true).show()
                }
            })
        }
        timeBtn(if (en) "Set auto-connect hour" else "ساعت وصل خودکار", true)
        timeBtn(if (en) "Set auto-disconnect hour" else "ساعت قطع خودکار", false)

        addSwitch(this, root, if (en) "Enable auto-connect clock" else "فعال بودن وصل ساعتی", AppSettingsStore.connectAtEnabled(this)) {
            // Only the enabled flag changes here; the stored hour and minute are passed back
            // unchanged.
            AppSettingsStore.setConnectAt(this, AppSettingsStore.connectHour(this), AppSettingsStore.connectMinute(this), it)
            VpnScheduler.rescheduleAll(this); paintClock()
        }
        addSwitch(this, root, if (en) "Enable auto-disconnect clock" else "فعال بودن قطع ساعتی", AppSettingsStore.disconnectAtEnabled(this)) {
            AppSettingsStore.setDisconnectAt(this, AppSettingsStore.disconnectHour(this), AppSettingsStore.disconnectMinute(this), it)
            VpnScheduler.rescheduleAll(this); paintClock()
        }

        root.addView(Button(this).apply {
            text = if (en) "Save duration + schedule" else "ذخیره مدت و زمان‌بندی"
            setOnClickListener {
                // Empty text, non-digits or a number too large for Int all make toIntOrNull return
                // null, which is stored as 0 (off). For example "45" stores 45 and "" stores 0.
                AppSettingsStore.setDurationMinutes(this@AppSettingsActivity, durEt.text.toString().toIntOrNull() ?: 0)
                VpnScheduler.rescheduleAll(this@AppSettingsActivity)
                Toast.makeText(this@AppSettingsActivity, if (en) "Saved" else "ذخیره شد", Toast.LENGTH_SHORT).show()
            }
        })

        // ====== Hard connection + auto-heal + auto-rotate ======
        addHeader(root, this, if (en) "Hard connection · auto-heal" else "ضد قطعی · ترمیم خودکار")
        // This flag is written straight to a property on VpnStateTracker instead of going through
        // AppSettingsStore.
        addSwitch(this, root, if (en) "Hard connection (never give up)" else "ضد قطعی — در هر حال وصل بمان", VpnStateTracker.hardConnectionEnabled) {
            VpnStateTracker.hardConnectionEnabled = it
        }
        addSwitch(this, root, if (en) "Auto-heal + rotate if send/recv dies" else "ترمیم خودکار اگر send/recv قطع شد", AppSettingsStore.autoHealOn(this)) {
            AppSettingsStore.setAutoHealOn(this, it)
        }
        addSwitch(this, root, if (en) "Auto-apply proxy to in-app browser" else "اعمال خودکار پروکسی روی مرورگر داخل اپ",
            AppSettingsStore.autoBrowserProxy(this)) { AppSettingsStore.setAutoBrowserProxy(this, it) }

        // ====== Test server on installed app ======
        addHeader(root, this, if (en) "Test server · installed app" else "تست سرور · اپ نصب‌شده")
        val probeLbl = TextView(this).apply {
            setTextColor(0xFFC8D8E4.toInt()); textSize = 12f
            // When no package is stored, the blank value is replaced by the "No app selected"
            // text.
            text = AppSettingsStore.probePackage(this@AppSettingsActivity).ifBlank { if (en) "No app selected" else "اپ انتخاب نشده" }
        }
        root.addView(probeLbl)
        root.addView(Button(this).apply {
            text = if (en) "Pick installed app (split-tunnel)" else "انتخاب اپ نصب‌شده (اسپلیت‌تانل)"
            setOnClickListener { pickInstalledApp(en, probeLbl) }
        })
        root.addView(Button(this).apply {
            text = if (en) "Test servers now" else "تست سرورها الآن"
            setOnClickListener { testServersNow(en) }
        })

        // ====== Radio recording ======
        addHeader(root, this, if (en) "Radio recording" else "ضبط رادیو")
        val recFolderNote = RecordFolderStore.label(this)
        // The note shows the folder label and adds a "permission lost" suffix when
        // RecordFolderStore reports the saved folder's access is gone.
        addNote(root, this, if (RecordFolderStore.lostPermission(this))
            if (en) "$recFolderNote — permission lost" else "$recFolderNote — دسترسی از دست رفت"
        else recFolderNote)

        root.addView(Button(this).apply {
            // These two labels hold both languages in one string, so they don't depend on `en`.
            text = "Recording folder / پوشه\u200cی ضبط"
            setOnClickListener { pickRecordFolder.launch(null) }
        })
        root.addView(Button(this).apply {
            text = "Reset to default / بازگشت به پیش‌فرض"
            setOnClickListener {
                // After reset, recreate() rebuilds the folder note from the default location.
                RecordFolderStore.reset(this@AppSettingsActivity)
                recreate()
            }
        })
        // The visualizer and lyrics buttons are added here, between radio recording and the error
        // archive.
        addVizAndLyricsSettings(root)

        // ====== Error archive ======
        addHeader(root, this, if (en) "Error archive" else "آرشیو خطا")
        val errView = TextView(this).apply {
            setTextColor(0xFFB8C9DA.toInt()); textSize = 11f; typeface = Typeface.MONOSPACE
            // Archived lines are joined one per line, and an empty archive shows a placeholder.
            text = ErrorArchive.latest(this@AppSettingsActivity).joinToString("\n")
                .ifBlank { if (en) "No errors archived." else "خطایی ثبت نشده." }
        }
        root.addView(errView)
        root.addView(Button(this).apply {
            text = if (en) "Clear archive" else "پاک کردن آرشیو"
            setOnClickListener {
                ErrorArchive.clear(this@AppSettingsActivity)
                // The text view is rewritten in place instead of being read again from
                // ErrorArchive.
                errView.text = if (en) "Cleared." else "پاک شد."
            }
        })
        // ask for notification permission if any alert is wanted and master is on
        if (NotificationPrefs.wantsAnyAlert(this) && AppSettingsStore.masterNotifOn(this)) {
            // The request runs on every build of the screen while any alert is wanted and the
            // master switch is on, so each recreate() can ask again.
            NotificationPrefs.requestPostNotifications(this)
        }
        // Polling is rescheduled on every build, so the schedule follows whatever the stores hold
        // when the screen opens.
        NotificationPrefs.schedulePolling(this)
    }

    /**
     * Section header: bold cyan text with extra space above to separate groups.
     */
    private fun addHeader(root: LinearLayout, act: AppSettingsActivity, t: String) {
        root.addView(TextView(act).apply { text = t; setTextColor(0xFF00E5FF.toInt()); textSize = 15f
            setPadding(0, 16, 0, 8); setTypeface(null, Typeface.BOLD) })
    }
    /**
     * Small note text with bottom padding only, placed under a header or control.
     */
    private fun addNote(root: LinearLayout, act: AppSettingsActivity, t: String) {
        root.addView(TextView(act).apply { text = t; setTextColor(0xFFE8EEF5.toInt()); textSize = 11f
            setPadding(0, 0, 0, 8) })
    }
    /**
     * The label gets weight 1 with zero width so it fills the row and the switch keeps its natural
     * size at the end. After every user change the callback runs and then schedulePolling, so
     * callers don't need to reschedule themselves.
     */
    private fun addSwitch(act: AppSettingsActivity, root: LinearLayout, lbl: String, init: Boolean, cb: (Boolean) -> Unit) {
        root.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 6, 0, 6)
            addView(TextView(act).apply { text = lbl; setTextColor(0xFFFFFFFF.toInt()); textSize = 14.5f
                setTypeface(null, Typeface.BOLD); layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
            // isChecked is set before the listener is attached, so filling in the starting value
            // does not fire the callback.
            addView(Switch(act).apply { isChecked = init; setOnCheckedChangeListener { _, v ->
                cb(v); NotificationPrefs.schedulePolling(act) } })
        })
    }

    /**
     * An empty list gives a single placeholder line; otherwise each tag is shown with a leading
     * '#'.
     */
    private fun hashtagLines(tags: List<String>, en: Boolean): List<String> =
        if (tags.isEmpty()) listOf(if (en) "(none yet — tap Add)" else "(خالی — افزودن بزن)")
        else tags.map { "#$it" }

    private fun showHashtagManager() {
        val en = LanguageManager.isEnglish(this)
        // The tag list is read once when the dialog opens; the list text and the remove picker
        // both come from this one snapshot.
        val tags = HashtagNewsFollow.listTags(this).toMutableList()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 8)
        }
        val input = EditText(this).apply {
            hint = if (en) "#football or هوش مصنوعی" else "#فوتبال یا هوش مصنوعی"
            setTextColor(0xFFE8FFEF.toInt()); setHintTextColor(0xFF5A7188.toInt())
        }
        content.addView(input)
        val listView = TextView(this).apply {
            setTextColor(0xFFB8C8D8.toInt()); textSize = 13f
            text = hashtagLines(tags, en).joinToString("\n")
        }
        content.addView(listView)
        AlertDialog.Builder(this)
            .setTitle(if (en) "Follow hashtags" else "هشتگ‌های دنبال‌شده")
            .setView(content)
            .setPositiveButton(if (en) "Add" else "افزودن") { _, _ ->
                val raw = input.text?.toString().orEmpty()
                // addTag returns false for input it rejects, which the toast reports as invalid or
                // duplicate; a new tag also switches hashtag news on and reschedules polling.
                if (HashtagNewsFollow.addTag(this, raw)) {
                    NotificationPrefs.setHashtagNews(this, true)
                    NotificationPrefs.schedulePolling(this)
                    Toast.makeText(this, if (en) "Added" else "اضافه شد", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this,
                        if (en) "Invalid / duplicate" else "نامعتبر یا تکراری",
                        Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton(if (en) "Remove…" else "حذف…") { _, _ ->
                if (tags.isEmpty()) return@setNeutralButton
                // The remove picker shows the snapshot taken when the dialog opened, and `which`
                // indexes that same list to pick the tag to remove.
                AlertDialog.Builder(this)
                    .setTitle(if (en) "Remove tag" else "حذف هشتگ")
                    .setItems(tags.map { "#$it" }.toTypedArray()) { _, which ->
                        HashtagNewsFollow.removeTag(this, tags[which])
                        Toast.makeText(this, if (en) "Removed" else "حذف شد", Toast.LENGTH_SHORT).show()
                    }.show()
            }
            .setNegativeButton(if (en) "Close" else "بستن", null)
            .show()
    }

    private fun pickInstalledApp(en: Boolean, probeLbl: TextView) {
        val pm = packageManager
        // Only activities with a launcher entry are queried, so apps without a home-screen icon
        // are not offered.
        val launchers = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        // distinctBy keeps one entry per package when an app has several launcher activities; the
        // list is sorted by visible label and cut to the first 80, so apps past that are not
        // listed.
        val apps = launchers.map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .sortedBy { pm.getApplicationLabel(it).toString() }
            .take(80)
        val labels = apps.map { "${pm.getApplicationLabel(it)}  (${it.packageName})" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(if (en) "Installed apps" else "اپ‌های نصب‌شده")
            .setItems(labels) { _, which ->
                val pkg = apps[which].packageName
                // The chosen package becomes the probe package and is also excluded from the
                // tunnel by passing true to SplitTunnelManager.
                AppSettingsStore.setProbePackage(this, pkg)
                SplitTunnelManager.setPackageExcluded(this, pkg, true)
                probeLbl.text = pkg
                Toast.makeText(this,
                    if (en) "Added to split-tunnel: $pkg" else "به اسپلیت‌تانل اضافه شد: $pkg",
                    Toast.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * Probes a sample of gates off the main thread, then shows the live count and appends it to
     * the error archive.
     */
    private fun testServersNow(en: Boolean) {
        Toast.makeText(this, if (en) "Probing gates…" else "در حال تست گیت‌ها…", Toast.LENGTH_SHORT).show()
        thread(name = "settings-gate-test") {
            // Probe a few curated gates off the main thread.
            val sample = GateBank.curatedForProbe(8)
            var live = 0
            // Probes run one after another with 2500 passed as each one's limit, so the total wait
            // grows with the sample size.
            for (g in sample) { if (GateProber.probe(g, 2500)) live++ }
            runOnUiThread {
                val msg = if (en) "Live gates: $live / ${sample.size}"
                          else "گیت زنده: $live از ${sample.size}"
                // record the result in the error archive
                ErrorArchive.append(this, "TEST SERVER $msg")
                // The toast is long because the result arrives after the short "Probing" toast and
                // needs to stay readable.
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Every button from this helper runs its action and then recreate(), so its label, built once,
     * shows the new value after the rebuild.
     */
    private fun addButton(act: AppSettingsActivity, root: LinearLayout, lbl: String, onClick: () -> Unit) {
        val b = Button(act).apply {
            text = lbl
            setOnClickListener { onClick(); recreate() }
        }
        root.addView(b)
    }

    private fun addVizAndLyricsSettings(root: LinearLayout) {
        // --- Visualizer ---
        addButton(this, root, "Visualizer speed: ${"%.2f".format(VizSettings.speed(this))} (tap +0.15)") {
            // Speed steps up by 0.15 and wraps to 0.25 once it would pass 2.0. For example 1.90
            // becomes 2.05, which is over 2.0, so 0.25 is stored; 0.25 becomes 0.40.
            val next = (VizSettings.speed(this) + 0.15f).let { if (it > 2.0f) 0.25f else it }
            VizSettings.setSpeed(this, next)
        }
        addButton(this, root, "Visualizer color: ${VizSettings.colorMode(this)}") {
            val modes = listOf("rainbow", "default", "cycle16")
            // A stored mode not in the list gives -1, and (-1 + 1) % 3 = 0 selects "rainbow";
            // "cycle16" wraps back to "rainbow".
            val idx = (modes.indexOf(VizSettings.colorMode(this)) + 1) % modes.size
            VizSettings.setColorMode(this, modes[idx])
        }
        addButton(this, root, "Visualizer color every: ${VizSettings.colorEverySec(this)}s") {
            val opts = listOf(1, 2, 3, 5)
            // The seconds cycle is 1, 2, 3, 5, and then back to 1; an unknown stored value also
            // lands on 1.
            val idx = (opts.indexOf(VizSettings.colorEverySec(this)) + 1) % opts.size
            VizSettings.setColorEverySec(this, opts[idx])
        }
        addButton(this, root, "Visualizer style: ${VizSettings.styleLabel(this)} (tap cycle)") {
            // The style order is kept inside VizSettings.cycleStyle; this screen only asks for the
            // next one.
            VizSettings.cycleStyle(this)
        }

        // --- Lyrics ---
        addButton(this, root, "Lyrics: ${if (LyricsSettings.enabled(this)) "ON" else "OFF"}") {
            // Flips the stored flag; the rebuilt label then shows ON or OFF.
            LyricsSettings.setEnabled(this, !LyricsSettings.enabled(this))
        }
        addButton(this, root, "Lyrics color: ${LyricsSettings.colorMode(this)}") {
            val modes = listOf("rainbow", "neon", "default")
            // An unknown stored color mode gives -1 and moves to "rainbow"; "default" wraps back
            // to "rainbow".
            val idx = (modes.indexOf(LyricsSettings.colorMode(this)) + 1) % modes.size
            LyricsSettings.setColorMode(this, modes[idx])
        }
    }
}
