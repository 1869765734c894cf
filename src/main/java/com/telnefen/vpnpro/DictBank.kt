/*
 * Looks up English and Persian words in three tiers: a large SQLite word pack shipped as a gzipped
 * asset, a small built-in word list, and online translation and definition services. The pack is
 * unpacked once into app storage, checked against minimum size and row-count thresholds, and
 * opened read-only. The result is kept in shared volatile fields guarded by a lock on the object.
 * `lookup` tries a per-process cache first, then `lookupLocal` (database, then built-in list),
 * then `lookupRemote`. `lookupRemote` chains HTTP GETs to a translation service, a fallback
 * translation service and an English definition service, and only its results are cached. Most
 * entry points take an optional `Context`; passing one triggers `ensureLoaded` before the pack is
 * queried.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** English→Persian dictionary backed by a bundled SQLite pack, a built-in word list and online translation. */
object DictBank {

    /**
     * Name of the gzipped database inside the APK assets; `extractAssetDb` streams it through
     * `GZIPInputStream` into app storage.
     */
    private const val DB_ASSET = "dict_en_fa.db.gz"
    /**
     * The unpacked database lives under this versioned file name in `filesDir`. `extractAssetDb`
     * deletes files with the other names listed there.
     */
    private const val DB_FILE = "dict_en_fa.v3.db"
    /**
     * Decompression is written here first and only renamed to `DB_FILE` once complete, so an
     * interrupted extraction never leaves a half-written file under the real name.
     */
    private const val DB_TMP = "dict_en_fa.v3.db.tmp"
    /**
     * A database file smaller than 20,000,000 bytes is treated as incomplete by `isDbHealthy`
     * without even opening it.
     */
    private const val MIN_DB_BYTES = 20_000_000L
    /**
     * Row-count threshold: the pack counts as loaded only when table `dict` holds at least 100,000
     * rows. It is checked in `ensureLoaded`, `isFullPackReady`, `isDbHealthy` and `openFullDb`.
     */
    private const val MIN_DB_ROWS = 100_000

    /**
     * The open read-only handle, shared across threads. It may be non-null even when the pack
     * failed the row check, and `queryDb` and `browseLetter` will still query it.
     */
    @Volatile private var db: SQLiteDatabase? = null
    /**
     * Row count of the loaded pack, or 0 when the pack did not reach `MIN_DB_ROWS`. `size` uses 0
     * as the signal to report the built-in list size instead.
     */
    @Volatile private var dbCount = 0
    /**
     * Set only by `ensureLoaded`, and true only when `db` is open with at least `MIN_DB_ROWS`
     * rows. Together with the other two fields it forms the fast-path check.
     */
    @Volatile private var packedLoaded = false
    /**
     * Holds only results obtained from `lookupRemote`, keyed by the trimmed, lowercased query, so
     * repeated online lookups skip the network. Entries are never removed.
     */
    private val memCache = ConcurrentHashMap<String, DictEntry>()

    /**
     * Opens or re-opens the word pack and records whether it passed. Calls after a failed load
     * repeat the whole open and possible re-extraction, because the fast-path flags stay false.
     */
    fun ensureLoaded(ctx: Context) {
        // Lock-free fast path: the three fields are volatile, so a thread that sees them all set
        // needs no synchronization.
        if (packedLoaded && db != null && dbCount >= MIN_DB_ROWS) return
        // Double-checked locking: the same test is repeated under the lock, so concurrent first
        // callers extract and open the pack only once.
        synchronized(this) {
            if (packedLoaded && db != null && dbCount >= MIN_DB_ROWS) return
            // Any previous handle is closed before replacement; a failure while closing is
            // swallowed by `runCatching` so the reload continues.
            db?.runCatching { close() }
            db = openFullDb(ctx)
            // Recounts through the newly assigned `db`, because `openFullDb` may have returned a
            // re-extracted handle it never counted.
            dbCount = queryCount()
            // For example, a handle with 150,000 rows sets the flag to true. A null handle, or one
            // with 40,000 rows, leaves it false.
            packedLoaded = db != null && dbCount >= MIN_DB_ROWS
            // Zeroing the count makes `size` fall back to `WORDS.size`, while `db` itself is left
            // assigned.
            if (!packedLoaded) dbCount = 0
        }
    }

    /**
     * Unlike `packedLoaded`, this reads only the handle and count, without the lock, and never
     * triggers loading itself.
     */
    fun isFullPackReady(): Boolean = db != null && dbCount >= MIN_DB_ROWS

    /**
     * Reports how many entries are searchable. With a context it first ensures loading, so the
     * answer reflects the pack when it can be opened.
     */
    fun size(ctx: Context? = null): Int {
        ctx?.let { ensureLoaded(it) }
        // `dbCount` is positive only after a successful load. Otherwise the count is that of the
        // built-in list.
        return if (dbCount > 0) dbCount else WORDS.size
    }

    /**
     * Picks a built-in word by whole days since the Unix epoch, so every caller gets the same word
     * throughout one UTC day.
     */
    fun wordOfDay(): DictEntry {
        // For example, at 5.5 days after the epoch, 475,200,000 ms / 86,400,000 gives 5, and 5 %
        // `WORDS.size` selects index 5. The word advances by one each UTC midnight and wraps
        // around the list.
        val day = (System.currentTimeMillis() / 86_400_000L % WORDS.size).toInt()
        return WORDS[day]
    }

    /**
     * Offline lookup with no network use: the database is searched first, and the built-in list is
     * searched only when the database yields nothing or is absent.
     */
    fun lookupLocal(query: String, ctx: Context? = null): List<DictEntry> {
        ctx?.let { ensureLoaded(it) }
        // `raw` keeps the user's casing for Persian matching, while `q` is lowercased for English
        // matching. A blank query returns an empty list before any search.
        val raw = query.trim()
        val q = raw.lowercase()
        if (q.isEmpty()) return emptyList()

        // Any non-empty database result is returned immediately, so the built-in list is never
        // merged in.
        queryDb(raw, q).takeIf { it.isNotEmpty() }?.let { return it }

        // Built-in fallback: exact English match, English prefix, or the Persian text appearing
        // anywhere in the translation, capped at 20 results in list order.
        return WORDS.filter { entry ->
            entry.en.equals(q, ignoreCase = true) ||
            entry.en.startsWith(q) ||
            entry.fa.contains(raw)
        }.take(20)
    }

    /**
     * Full lookup chain: cache, then local, then online. Online results are returned as a
     * single-entry list and cached, while local results are never cached.
     */
    fun lookup(query: String, ctx: Context? = null): List<DictEntry> {
        // The cache key is normalized so that " Hello" and "hello" share one cached online result.
        val key = query.trim().lowercase()
        // A cache hit returns before `lookupLocal`, so even a later-loaded pack does not override
        // a cached remote answer for that key.
        memCache[key]?.let { return listOf(it) }

        // A non-empty local result returns without contacting any service.
        lookupLocal(query, ctx).takeIf { it.isNotEmpty() }?.let { return it }

        // An empty list means every tier failed, including the case where `lookupRemote` rejects
        // queries shorter than two characters.
        val remote = lookupRemote(query) ?: return emptyList()
        // Only successful remote results are stored, so a failed online lookup is retried on the
        // next call.
        memCache[key] = remote
        return listOf(remote)
    }

    /**
     * Lists up to 80 English headwords starting with a letter, for alphabetical browsing.
     */
    fun browseLetter(letter: Char, ctx: Context? = null): List<DictEntry> {
        ctx?.let { ensureLoaded(it) }
        // The lowercase letter becomes the lower bound of a range query. `l[0] + 1` is the next
        // character code, so 'b' searches from "b" up to but not including "c".
        val l = Character.toLowerCase(letter).toString()
        // With no open database, the built-in list is filtered by its first character, ignoring
        // case, and capped at 80 entries.
        val d = db ?: return WORDS.filter { it.en.firstOrNull()?.lowercaseChar() == letter.lowercaseChar() }
            .take(80)

        // SQLite's default binary comparison makes this range case-sensitive, so headwords
        // starting with an uppercase letter fall outside "b".."c". Any query error yields an empty
        // list rather than the built-in fallback.
        return try {
            d.rawQuery(
                "SELECT en,fa,pos FROM dict WHERE en >= ? AND en < ? ORDER BY en LIMIT 80",
                arrayOf(l, (l[0] + 1).toString())
            ).use { readRows(it) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Ensures the pack is loaded as a side effect, but always returns only the built-in list,
     * never database rows.
     */
    fun all(ctx: Context? = null): List<DictEntry> {
        ctx?.let { ensureLoaded(it) }
        return WORDS
    }

    /**
     * Produces a read-only handle to a pack that has passed the checks, extracting from assets
     * when needed. Any exception during extraction or opening yields null.
     */
    private fun openFullDb(ctx: Context): SQLiteDatabase? {
        val dest = File(ctx.filesDir, DB_FILE)
        return try {
            // Extraction happens only when the file is missing, smaller than `MIN_DB_BYTES` or
            // short of rows, so normal starts reuse the unpacked file.
            if (!isDbHealthy(dest)) extractAssetDb(ctx, dest)
            val opened = SQLiteDatabase.openDatabase(dest.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            // A failed count query is treated as zero rows, which sends the flow into the
            // re-extraction branch below.
            val n = runCatching {
                opened.rawQuery("SELECT COUNT(*) FROM dict", null).use { c ->
                    if (c.moveToFirst()) c.getInt(0) else 0
                }
            }.getOrDefault(0)
            // Second chance: the file passed `isDbHealthy` or was freshly extracted, yet counts
            // too few rows. It is closed, deleted and unpacked again.
            if (n < MIN_DB_ROWS) {
                // The reopened handle is returned without a row check. `ensureLoaded` recounts it
                // and decides whether the pack counts as loaded. A failure here returns null.
                runCatching {
                    opened.close()
                    dest.delete()
                    extractAssetDb(ctx, dest)
                    SQLiteDatabase.openDatabase(dest.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                }.getOrNull()
            } else opened
        } catch (_: Exception) { null }
    }

    /**
     * Checks both thresholds on the file in app storage, byte size first so a truncated file is
     * rejected without opening it. Any open or query error counts as unhealthy.
     */
    private fun isDbHealthy(dest: File): Boolean {
        // For example, a 15,000,000-byte file returns false immediately. A 30,000,000-byte file
        // with 99,999 rows fails at the row check instead.
        if (!dest.exists() || dest.length() < MIN_DB_BYTES) return false
        return try {
            SQLiteDatabase.openDatabase(dest.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT COUNT(*) FROM dict", null).use { c ->
                    c.moveToFirst() && c.getInt(0) >= MIN_DB_ROWS
                }
            }
        } catch (_: Exception) { false }
    }

    /**
     * Unpacks the gzipped asset into `dest` through a temporary file, then removes old database
     * files kept under other names.
     */
    private fun extractAssetDb(ctx: Context, dest: File) {
        dest.parentFile?.mkdirs()
        // Any leftover temporary file from an interrupted run is deleted first, so decompression
        // starts from an empty file.
        val tmp = File(ctx.filesDir, DB_TMP)
        if (tmp.exists()) tmp.delete()
        // A 1 MiB (1 shl 20 = 1,048,576 bytes) output buffer keeps write calls few while the
        // multi-megabyte stream is copied.
        ctx.assets.open(DB_ASSET).use { raw ->
            GZIPInputStream(raw).use { gz ->
                tmp.outputStream().buffered(1 shl 20).use { out -> gz.copyTo(out) }
            }
        }
        // `dest` is removed before the rename, because `File.renameTo` can fail when the target
        // exists.
        if (dest.exists()) dest.delete()
        // When the rename fails, for instance across filesystems, the data is copied with
        // overwrite and the temporary file deleted, so `dest` is complete either way.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
        // Remove leftover database files stored under other names
        listOf("dict_en_fa.v2.db", "dict_en_fa.db", "dict_en_fa.v1.db").forEach {
            // `File.delete` returns false for a missing file without throwing, so names that were
            // never present are harmless.
            File(ctx.filesDir, it).delete()
        }
    }

    /**
     * Counts rows in whatever handle is currently stored. A null handle or a query error yields 0,
     * which `ensureLoaded` treats as a failed load.
     */
    private fun queryCount(): Int {
        val d = db ?: return 0
        return try {
            d.rawQuery("SELECT COUNT(*) FROM dict", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (_: Exception) { 0 }
    }

    /**
     * Searches the pack in order of decreasing precision and returns the first non-empty tier:
     * exact English, exact Persian, Persian substring, English prefix, then English substring.
     */
    private fun queryDb(raw: String, q: String): List<DictEntry> {
        val d = db ?: return emptyList()
        // Normalization removes ASCII and curly apostrophes, turns hyphens into spaces and
        // collapses runs of whitespace. For example, "Don't-Stop" becomes "dont stop" and
        // "well-being" becomes "well being".
        val norm = q.trim()
            .lowercase()
            .replace("'", "")
            .replace("’", "")
            .replace("‘", "")
            .replace('-', ' ')
            .replace(Regex("\\s+"), " ")
        // A query made only of apostrophes normalizes to empty and is rejected here.
        if (norm.isEmpty()) return emptyList()

        return try {
            // `COLLATE NOCASE` makes the comparison case-insensitive for ASCII letters, and up to
            // 12 rows are returned for headwords with several senses.
            val exact = d.rawQuery(
                "SELECT en,fa,pos FROM dict WHERE en = ? COLLATE NOCASE LIMIT 12",
                arrayOf(norm)
            ).use { readRows(it) }
            // The `return` inside `try` exits the whole function, skipping all looser tiers.
            if (exact.isNotEmpty()) return exact

            // Persian tiers run only when the untouched query contains a character in the
            // Arabic-script block U+0600..U+06FF. They use `raw` because the English normalization
            // would alter Persian text.
            if (raw.any { it in '\u0600'..'\u06FF' }) {
                d.rawQuery(
                    "SELECT en,fa,pos FROM dict WHERE fa = ? LIMIT 30",
                    arrayOf(raw.trim())
                ).use { readRows(it) }.takeIf { it.isNotEmpty() }?.let { return it }

                // The substring match wraps the query in `%` wildcards, so a Persian word
                // appearing inside a longer translation is found, up to 40 rows.
                d.rawQuery(
                    "SELECT en,fa,pos FROM dict WHERE fa LIKE ? LIMIT 40",
                    arrayOf("%${raw.trim()}%")
                ).use { readRows(it) }.takeIf { it.isNotEmpty() }?.let { return it }
            }

            // Prefix results are ordered shortest first, so for "run" the headword "run" itself
            // precedes "running" and "runway", up to 50 rows.
            val prefix = d.rawQuery(
                "SELECT en,fa,pos FROM dict WHERE en LIKE ? ORDER BY LENGTH(en), en LIMIT 50",
                arrayOf("$norm%")
            ).use { readRows(it) }
            if (prefix.isNotEmpty()) return prefix

            // Substring search is skipped for one- or two-letter queries, since those would match
            // a large share of the table.
            if (norm.length < 3) return emptyList()

            // Last tier: the normalized text anywhere in the headword, again shortest first, up to
            // 40 rows. Any SQL error in any tier makes the whole search return empty.
            d.rawQuery(
                "SELECT en,fa,pos FROM dict WHERE en LIKE ? ORDER BY LENGTH(en), en LIMIT 40",
                arrayOf("%$norm%")
            ).use { readRows(it) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Converts result rows of (en, fa, pos) into entries. Every query passed here must select
     * those three columns in that order.
     */
    private fun readRows(c: Cursor): List<DictEntry> {
        val out = ArrayList<DictEntry>()
        while (c.moveToNext()) {
            // Rows with a null headword or translation are skipped rather than producing partial
            // entries.
            val en = c.getString(0) ?: continue
            val fa = c.getString(1) ?: continue
            // The pack supplies no definitions, so the English definition is empty and the Persian
            // definition is a fixed Persian label followed by the translation. A null or blank
            // part of speech becomes "n".
            out.add(DictEntry(en, fa, "", "معنی: $fa", c.getString(2)?.ifBlank { "n" } ?: "n"))
        }
        return out
    }

    /**
     * True when any character falls in the Arabic-script Unicode block U+0600..U+06FF; the check
     * is the same one `queryDb` uses.
     */
    private fun isPersian(s: String): Boolean = s.any { it in '\u0600'..'\u06FF' }

    /**
     * Builds one entry online: translates in the direction the script suggests, then fills in
     * definition, part of speech and example from the English definition service. Returns null
     * when translation fails.
     */
    private fun lookupRemote(query: String): DictEntry? {
        val q = query.trim()
        // Single characters are never sent online, so `lookup` returns empty for them when the
        // local tiers fail.
        if (q.length < 2) return null

        // For Persian input, the English translation becomes the headword and the metadata is
        // fetched for that English word. The Persian input itself is kept as the translation.
        return if (isPersian(q)) {
            val en = translate(q, "fa", "en") ?: return null
            val (enDef, pos, example) = englishMeta(en)
            DictEntry(
                en.lowercase(),
                q,
                enDef.ifBlank { "English equivalent" },
                "معنی: $q",
                pos,
                example
            )
        } else {
            // For English input, the English metadata comes straight from the query, and the
            // English definition is translated to give a Persian definition.
            val fa = translate(q, "en", "fa") ?: return null
            val (enDef, pos, example) = englishMeta(q)
            // If the definition is empty, `translate` returns null at its blank check and a fixed
            // Persian label plus the translation is used instead. For example, an unknown word
            // gets its translation but no definition text.
            val faDef = translate(enDef, "en", "fa")?.takeIf { it.isNotBlank() } ?: "معنی: $fa"
            DictEntry(
                q.lowercase(),
                fa,
                enDef.ifBlank { "English word" },
                faDef,
                pos,
                example
            )
        }
    }

    /**
     * Convenience wrapper fixing the direction to English to Persian.
     */
    fun translateEnToFa(text: String): String? = translate(text, "en", "fa")

    /**
     * Translates between the language codes passed in, such as "en" and "fa". Input is trimmed,
     * and blank input returns null without any request.
     */
    fun translate(text: String, sl: String, tl: String): String? {
        val q = text.trim()
        if (q.isBlank()) return null
        // The second service is queried only when the first returns null for any reason: network
        // error, non-2xx status, an unexpected body or a blank result.
        return googleTranslate(q, sl, tl) ?: myMemory(q, sl, tl)
    }

    /**
     * Calls a public translation endpoint that answers with nested JSON arrays, and joins the
     * translated segments.
     */
    private fun googleTranslate(text: String, sl: String, tl: String): String? {
        val enc = URLEncoder.encode(text, Charsets.UTF_8.name())
        val body = httpGet(
            "https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sl&tl=$tl&dt=t&q=$enc"
        ) ?: return null
        // A body not starting with `[` (an HTML error page, for example) is rejected before JSON
        // parsing.
        if (!body.trimStart().startsWith("[")) return null
        return try {
            // Element 0 of the root is read as a list of segments, and element 0 of each segment
            // as its translated text. Segments are appended in order without separators.
            val root = JSONArray(body)
            // A missing first element returns null from the whole function.
            val sentences = root.optJSONArray(0) ?: return null
            // First pass: the joined text is accepted only when non-blank and different from the
            // input, ignoring case.
            buildString {
                for (i in 0 until sentences.length()) {
                    sentences.optJSONArray(i)?.optString(0, "")?.let { append(it) }
                }
            }.trim().takeIf { it.isNotBlank() && !it.equals(text, ignoreCase = true) }
                ?: buildString {
                    // When the first pass rejects the text, this pass rebuilds the same string and
                    // accepts it when merely non-blank, so a result equal to the input is still
                    // returned. Only a blank result yields null.
                    for (i in 0 until sentences.length()) {
                        sentences.optJSONArray(i)?.optString(0, "")?.let { append(it) }
                    }
                }.trim().takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Fallback translation through a public service that answers with a JSON object. `sl|tl` forms
     * its language-pair parameter, for example "en|fa".
     */
    private fun myMemory(text: String, sl: String, tl: String): String? {
        val enc = URLEncoder.encode(text, Charsets.UTF_8.name())
        val body = httpGet("https://api.mymemory.translated.net/get?q=$enc&langpair=$sl|$tl")
            ?: return null
        // Bodies not starting with `{` are rejected before parsing.
        if (!body.trimStart().startsWith("{")) return null
        return try {
            // The text comes from `responseData.translatedText`. It is dropped when blank or when
            // it contains "MYMEMORY" in any case, and the function then returns null.
            JSONObject(body).optJSONObject("responseData")
                ?.optString("translatedText", "")
                ?.takeIf { it.isNotBlank() && !it.contains("MYMEMORY", ignoreCase = true) }
        } catch (_: Exception) { null }
    }

    /**
     * Fetches definition, part of speech and example for an English word from a public dictionary
     * API, always returning a triple. Failures give an empty definition, "n" and an empty example.
     */
    private fun englishMeta(word: String): Triple<String, String, String> {
        val w = word.lowercase()
        val enc = URLEncoder.encode(w, Charsets.UTF_8.name())
        // The word is lowercased and URL-encoded into the path, so a phrase such as "thank you" is
        // sent as "thank+you".
        val body = httpGet("https://api.dictionaryapi.dev/api/v2/entries/en/$enc")
            ?: return Triple("", "n", "")
        // A non-array body, such as the object the service returns for an unknown word, falls back
        // to the defaults.
        if (!body.trimStart().startsWith("[")) return Triple("", "n", "")
        return try {
            val arr = JSONArray(body)
            val first = arr.optJSONObject(0)
            val meanings = first?.optJSONArray("meanings")
            val m0 = meanings?.optJSONObject(0)
            // Only the first meaning of the first entry is used. A missing or blank part of speech
            // defaults to "n", the same default `readRows` and `makeEntry` use.
            val pos = m0?.optString("partOfSpeech", "n")?.ifBlank { "n" } ?: "n"
            val defs = m0?.optJSONArray("definitions")
            val d0 = defs?.optJSONObject(0)
            // Only the first definition and its example are taken. Any missing level in the chain
            // yields empty strings through the safe calls.
            val def = d0?.optString("definition", "") ?: ""
            val ex = d0?.optString("example", "") ?: ""
            Triple(def, pos, ex)
        } catch (_: Exception) { Triple("", "n", "") }
    }

    /**
     * Performs a GET and returns the body as UTF-8 text, or null on a non-2xx status or any I/O
     * error.
     */
    private fun httpGet(urlStr: String): String? {
        // The connection object is created before the `try`, so `finally` can always disconnect it
        // once a request has been set up.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        // A 10-second limit each for connecting and reading bounds a lookup. The remote chain
        // makes up to four requests in sequence, so it can take up to about 80 seconds.
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "PersianVpn/3.1.29")
        conn.setRequestProperty("Accept", "application/json")
        return try {
            // Reading `responseCode` sends the request. Statuses outside 200..299 return null
            // without reading the body, and the `finally` still disconnects.
            if (conn.responseCode !in 200..299) return null
            // The whole body is read into memory and the stream closed by `use`.
            conn.inputStream.use { ins ->
                ins.bufferedReader(Charsets.UTF_8).readText()
            }
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    /**
     * Shorthand for the built-in list that defaults the part of speech to "n" and passes no
     * example argument.
     */
    private fun makeEntry(
        en: String,
        fa: String,
        enDef: String,
        faDef: String,
        pos: String = "n"
    ): DictEntry = DictEntry(en, fa, enDef, faDef, pos)

    /**
     * Built-in entries used when the pack is absent or finds nothing. They also supply
     * `wordOfDay`, `all` and the fallback count in `size`. English headwords are lowercase, which
     * the case-sensitive `startsWith` test in `lookupLocal` depends on.
     */
    val WORDS: List<DictEntry> = listOf(
        makeEntry("hello", "سلام", "A greeting used when meeting someone.", "احوالپرسی هنگام دیدار.", "int"),
        makeEntry("goodbye", "خداحافظ", "Said when leaving.", "هنگام رفتن گفته می‌شود.", "int"),
        makeEntry("please", "لطفاً", "Polite request marker.", "نشانهٔ درخواست مؤدبانه.", "adv"),
        makeEntry("thank you", "متشکرم", "Expression of gratitude.", "ابراز سپاس.", "int"),
        makeEntry("yes", "بله", "Affirmative answer.", "پاسخ مثبت.", "int"),
        makeEntry("no", "نه", "Negative answer.", "پاسخ منفی.", "int"),
        makeEntry("water", "آب", "Clear liquid essential for life.", "مایع شفاف لازم برای زندگی."),
        makeEntry("food", "غذا", "What people eat.", "آنچه مردم می‌خورند."),
        makeEntry("bread", "نان", "Baked food made from flour.", "غذای پخته از آرد."),
        makeEntry("rice", "برنج", "Staple grain.", "غلهٔ اصلی."),
        makeEntry("tea", "چای", "Hot drink from leaves.", "نوشیدنی گرم از برگ."),
        makeEntry("coffee", "قهوه", "Drink from roasted beans.", "نوشیدنی از دانهٔ بوداده."),
        makeEntry("milk", "شیر", "White drink from mammals.", "نوشیدنی سفید."),
        makeEntry("house", "خانه", "A building where people live.", "ساختمانی که در آن زندگی می‌کنند."),
        makeEntry("home", "خانه / منزل", "Place you belong.", "جایی که به آن تعلق داری."),
        makeEntry("family", "خانواده", "Parents and children together.", "پدر و مادر و فرزندان."),
        makeEntry("friend", "دوست", "A person you like and trust.", "کسی که دوستش داری و به او اعتماد داری."),
        makeEntry("love", "عشق / دوست داشتن", "Deep affection.", "محبت عمیق.", "v"),
        makeEntry("life", "زندگی", "The state of being alive.", "وضع زنده بودن."),
        makeEntry("time", "زمان / وقت", "Hours, days, years passing.", "گذر ساعت و روز."),
        makeEntry("day", "روز", "24 hours; daytime.", "۲۴ ساعت؛ هنگام روشنایی."),
        makeEntry("night", "شب", "Dark part of the day.", "بخش تاریک شبانه‌روز."),
        makeEntry("morning", "صبح", "Early part of the day.", "آغاز روز."),
        makeEntry("evening", "عصر / غروب", "Later part of the day.", "پایان روز."),
        makeEntry("today", "امروز", "This current day.", "همین روز."),
        makeEntry("tomorrow", "فردا", "The day after today.", "روز بعد از امروز."),
        makeEntry("yesterday", "دیروز", "The day before today.", "روز قبل از امروز."),
        makeEntry("week", "هفته", "Seven days.", "هفت روز."),
        makeEntry("month", "ماه", "About 30 days.", "حدود ۳۰ روز."),
        makeEntry("year", "سال", "Twelve months.", "دوازده ماه."),
        makeEntry("sun", "خورشید", "The star Earth orbits.", "ستاره‌ای که زمین به دورش می‌گردد."),
        makeEntry("moon", "ماه", "Earth's natural satellite.", "قمر طبیعی زمین."),
        makeEntry("star", "ستاره", "A distant sun in the sky.", "خورشید دوردست در آسمان."),
        makeEntry("sky", "آسمان", "Space above the earth.", "فضای بالای زمین."),
        makeEntry("rain", "باران", "Water falling from clouds.", "آب افتاده از ابر."),
        makeEntry("snow", "برف", "Frozen white precipitation.", "بارش سفید یخ‌زده."),
        makeEntry("wind", "باد", "Moving air.", "هوای در حال حرکت."),
        makeEntry("fire", "آتش", "Heat and flame.", "گرما و شعله."),
        makeEntry("earth", "زمین", "The planet we live on.", "سیاره‌ای که روی آن زندگی می‌کنیم."),
        makeEntry("world", "جهان / دنیا", "The earth and all people.", "زمین و همهٔ مردم."),
        makeEntry("city", "شهر", "A large town.", "شهر بزرگ."),
        makeEntry("country", "کشور", "A nation.", "یک ملت / سرزمین."),
        makeEntry("road", "جاده / راه", "Path for vehicles.", "مسیر وسایل نقلیه."),
        makeEntry("car", "ماشین", "Road vehicle.", "وسیلهٔ نقلیهٔ جاده‌ای."),
        makeEntry("bus", "اتوبوس", "Public road vehicle.", "وسیلهٔ نقلیهٔ عمومی."),
        makeEntry("train", "قطار", "Rail transport.", "حمل‌ونقل ریلی."),
        makeEntry("plane", "هواپیما", "Aircraft.", "وسیلهٔ پرنده."),
        makeEntry("phone", "تلفن", "Device for calling.", "دستگاه تماس."),
        makeEntry("computer", "کامپیوتر", "Electronic calculating machine.", "ماشین محاسبهٔ الکترونیکی."),
        makeEntry("internet", "اینترنت", "Global computer network.", "شبکهٔ جهانی رایانه."),
        makeEntry("book", "کتاب", "Written or printed work.", "اثر نوشته یا چاپی."),
        makeEntry("school", "مدرسه", "Place of learning.", "محل یادگیری."),
        makeEntry("student", "دانش‌آموز / دانشجو", "Person who studies.", "کسی که درس می‌خواند."),
        makeEntry("teacher", "معلم", "Person who teaches.", "کسی که درس می‌دهد."),
        makeEntry("work", "کار", "Job or effort.", "شغل یا تلاش.", "n"),
        makeEntry("money", "پول", "Medium of exchange.", "وسیلهٔ مبادله."),
        makeEntry("job", "شغل", "Paid occupation.", "حرفهٔ درآمدزا."),
        makeEntry("health", "سلامت", "State of being well.", "حال خوب جسم و روان."),
        makeEntry("doctor", "پزشک", "Medical professional.", "متخصص درمان."),
        makeEntry("hospital", "بیمارستان", "Place for medical care.", "محل درمان."),
        makeEntry("heart", "قلب", "Organ that pumps blood.", "اندام تپنده."),
        makeEntry("hand", "دست", "Body part at the arm's end.", "اندام انتهای بازو."),
        makeEntry("eye", "چشم", "Organ of sight.", "اندام بینایی."),
        makeEntry("head", "سر", "Top of the body.", "بالای بدن."),
        makeEntry("mind", "ذهن", "The thinking part of a person.", "بخش اندیشندهٔ آدم."),
        makeEntry("dream", "رؤیا / خواب", "Images while sleeping; a hope.", "تصویر در خواب؛ آرزو."),
        makeEntry("hope", "امید", "Wanting a good future.", "خواستن آیندهٔ خوب.", "n"),
        makeEntry("fear", "ترس", "Feeling of danger.", "احساس خطر."),
        makeEntry("happy", "خوشحال", "Feeling joy.", "احساس شادی.", "adj"),
        makeEntry("sad", "غمگین", "Feeling sorrow.", "احساس اندوه.", "adj"),
        makeEntry("angry", "عصبانی", "Feeling anger.", "احساس خشم.", "adj"),
        makeEntry("tired", "خسته", "Needing rest.", "نیاز به استراحت.", "adj"),
        makeEntry("strong", "قوی", "Having power.", "دارای نیرو.", "adj"),
        makeEntry("weak", "ضعیف", "Lacking strength.", "کم‌توان.", "adj"),
        makeEntry("big", "بزرگ", "Large in size.", "در اندازه بزرگ.", "adj"),
        makeEntry("small", "کوچک", "Little in size.", "در اندازه کوچک.", "adj"),
        makeEntry("new", "جدید", "Recently made or found.", "تازه ساخته یا یافته.", "adj"),
        makeEntry("old", "قدیمی / پیر", "Existing for a long time.", "مدت زیادی وجود داشته.", "adj"),
        makeEntry("good", "خوب", "Of high quality; kind.", "باکیفیت؛ مهربان.", "adj"),
        makeEntry("bad", "بد", "Poor quality; harmful.", "کم‌کیفیت؛ زیان‌بار.", "adj"),
        makeEntry("beautiful", "زیبا", "Pleasing to the senses.", "دلپذیر برای حس.", "adj"),
        makeEntry("ugly", "زشت", "Unpleasant to look at.", "ناخوشایند برای نگاه.", "adj"),
        makeEntry("fast", "سریع", "Moving quickly.", "با سرعت حرکت.", "adj"),
        makeEntry("slow", "آهسته", "Not fast.", "تند نیست.", "adj"),
        makeEntry("hot", "داغ / گرم", "High temperature.", "دمای بالا.", "adj"),
        makeEntry("cold", "سرد", "Low temperature.", "دمای پایین.", "adj"),
        makeEntry("easy", "آسان", "Not difficult.", "سخت نیست.", "adj"),
        makeEntry("difficult", "سخت / دشوار", "Hard to do.", "انجامش سخت است.", "adj"),
        makeEntry("true", "درست / حقیقی", "In accordance with fact.", "مطابق واقعیت.", "adj"),
        makeEntry("false", "غلط / دروغ", "Not true.", "درست نیست.", "adj"),
        makeEntry("open", "باز", "Not closed.", "بسته نیست.", "adj"),
        makeEntry("close", "بستن / نزدیک", "To shut; nearby.", "بستن؛ نزدیک.", "v"),
        makeEntry("start", "شروع کردن", "To begin.", "آغاز کردن.", "v"),
        makeEntry("stop", "توقف / ایست", "To end movement.", "پایان حرکت.", "v"),
        makeEntry("go", "رفتن", "To move from a place.", "حرکت از جایی.", "v"),
        makeEntry("come", "آمدن", "To move toward here.", "حرکت به سوی اینجا.", "v"),
        makeEntry("see", "دیدن", "To perceive with eyes.", "ادراک با چشم.", "v"),
        makeEntry("hear", "شنیدن", "To perceive with ears.", "ادراک با گوش.", "v"),
        makeEntry("speak", "صحبت کردن", "To say words.", "گفتن واژه‌ها.", "v"),
        makeEntry("read", "خواندن", "To look at and understand writing.", "دیدن و فهم نوشته.", "v"),
        makeEntry("write", "نوشتن", "To form letters or words.", "ساختن حرف یا واژه.", "v"),
        makeEntry("learn", "یاد گرفتن", "To gain knowledge.", "به‌دست آوردن دانش.", "v"),
        makeEntry("teach", "یاد دادن", "To help someone learn.", "کمک به یادگیری دیگری.", "v"),
        makeEntry("think", "فکر کردن", "To use the mind.", "به کار بردن ذهن.", "v"),
        makeEntry("know", "دانستن", "To have information.", "داشتن اطلاعات.", "v"),
        makeEntry("want", "خواستن", "To desire.", "میل داشتن.", "v"),
        makeEntry("need", "نیاز داشتن", "To require.", "لازم بودن.", "v"),
        makeEntry("give", "دادن", "To hand something to someone.", "چیزی را به کسی سپردن.", "v"),
        makeEntry("take", "گرفتن", "To get hold of.", "به دست آوردن.", "v"),
        makeEntry("make", "ساختن", "To create.", "خلق کردن.", "v"),
        makeEntry("find", "پیدا کردن", "To discover.", "کشف کردن.", "v"),
        makeEntry("help", "کمک کردن", "To assist.", "یاری دادن.", "v"),
        makeEntry("wait", "منتظر ماندن", "To stay until something happens.", "ماندن تا چیزی رخ دهد.", "v"),
        makeEntry("buy", "خریدن", "To get by paying.", "با پرداخت به‌دست آوردن.", "v"),
        makeEntry("sell", "فروختن", "To give for money.", "در برابر پول دادن.", "v"),
        makeEntry("eat", "خوردن", "To consume food.", "مصرف غذا.", "v"),
        makeEntry("drink", "نوشیدن", "To swallow liquid.", "بلع مایع.", "v"),
        makeEntry("sleep", "خوابیدن", "To rest with closed eyes.", "استراحت با چشم بسته.", "v"),
        makeEntry("walk", "راه رفتن", "To move on foot.", "حرکت با پا.", "v"),
        makeEntry("run", "دویدن", "To move faster than walking.", "سریع‌تر از راه رفتن.", "v"),
        makeEntry("play", "بازی کردن / نواختن", "To take part in a game; perform music.", "شرکت در بازی؛ اجرای موسیقی.", "v"),
        makeEntry("music", "موسیقی", "Organized sound as art.", "صدای سازمان‌یافته به‌عنوان هنر."),
        makeEntry("song", "آهنگ / ترانه", "A piece of music with words.", "قطعهٔ موسیقی با کلام."),
        makeEntry("movie", "فیلم", "A cinema film.", "فیلم سینمایی."),
        makeEntry("game", "بازی", "An activity with rules for fun.", "فعالیت با قاعده برای سرگرمی."),
        makeEntry("peace", "صلح / آرامش", "Freedom from war or noise.", "آزادی از جنگ یا هیاهو."),
        makeEntry("war", "جنگ", "Armed conflict.", "درگیری مسلحانه."),
        makeEntry("freedom", "آزادی", "The power to act freely.", "توان عمل آزاد."),
        makeEntry("justice", "عدالت", "Fairness.", "انصاف."),
        makeEntry("truth", "حقیقت", "What is real.", "آنچه واقعی است."),
        makeEntry("lie", "دروغ", "Untrue statement.", "گزارهٔ نادرست."),
        makeEntry("power", "قدرت", "Ability to control or do.", "توان کنترل یا انجام."),
        makeEntry("change", "تغییر", "To become different.", "متفاوت شدن.", "n"),
        makeEntry("future", "آینده", "Time still to come.", "زمانی که هنوز نیامده."),
        makeEntry("past", "گذشته", "Time that already happened.", "زمانی که رخ داده."),
        makeEntry("present", "حال / حاضر", "Now; a gift.", "اکنون؛ هدیه."),
        makeEntry("question", "سؤال", "Something you ask.", "چیزی که می‌پرسی."),
        makeEntry("answer", "جواب", "A reply.", "پاسخ."),
        makeEntry("problem", "مشکل / مسئله", "A difficulty to solve.", "دشواری برای حل."),
        makeEntry("idea", "ایده / فکر", "A thought or plan.", "اندیشه یا برنامه."),
        makeEntry("story", "داستان", "A narrative.", "روایت."),
        makeEntry("name", "اسم / نام", "Word by which someone is known.", "واژه‌ای که کسی با آن شناخته می‌شود."),
        makeEntry("word", "کلمه / واژه", "A unit of language.", "واحد زبان."),
        makeEntry("language", "زبان", "System of communication.", "سامانهٔ ارتباط."),
        makeEntry("english", "انگلیسی", "The English language.", "زبان انگلیسی."),
        makeEntry("persian", "فارسی / پارسی", "The Persian language.", "زبان فارسی."),
        makeEntry("people", "مردم", "Human beings in general.", "انسان‌ها به‌طور کلی."),
        makeEntry("child", "کودک", "A young human.", "انسان خردسال."),
        makeEntry("man", "مرد", "Adult male human.", "انسان نر بالغ."),
        makeEntry("woman", "زن", "Adult female human.", "انسان ماده بالغ."),
        makeEntry("god", "خدا", "A supreme being (in religion).", "وجود برتر (در دین)."),
        makeEntry("light", "نور / روشن", "Brightness; not dark.", "روشنی؛ تاریک نیست."),
        makeEntry("dark", "تاریک / تاریکی", "Without light.", "بدون نور.", "adj"),
        makeEntry("color", "رنگ", "Visual hue.", "فام دیداری."),
        makeEntry("red", "قرمز", "Color of blood.", "رنگ خون.", "adj"),
        makeEntry("green", "سبز", "Color of grass.", "رنگ چمن.", "adj"),
        makeEntry("blue", "آبی", "Color of a clear sky.", "رنگ آسمان صاف.", "adj"),
        makeEntry("white", "سفید", "Color of snow.", "رنگ برف.", "adj"),
        makeEntry("black", "سیاه", "Color of night.", "رنگ شب.", "adj"),
        makeEntry("resilience", "تاب‌آوری", "Ability to recover from hardship.", "توان بازگشت پس از سختی."),
        makeEntry("courage", "شجاعت", "Bravery in the face of fear.", "دلیری در برابر ترس."),
        makeEntry("patience", "صبر", "Ability to wait calmly.", "توان منتظر ماندن آرام."),
        makeEntry("kindness", "مهربانی", "The quality of being kind.", "کیفیت مهربان بودن."),
        makeEntry("honesty", "صداقت", "Telling the truth.", "گفتن حقیقت."),
        makeEntry("wisdom", "حکمت / خرد", "Deep understanding.", "فهم عمیق."),
        makeEntry("knowledge", "دانش", "Information and skills gained.", "اطلاعات و مهارت به‌دست‌آمده."),
        makeEntry("success", "موفقیت", "Achievement of a goal.", "رسیدن به هدف."),
        makeEntry("failure", "شکست", "Lack of success.", "نرسیدن به موفقیت."),
        makeEntry("opportunity", "فرصت", "A chance to do something.", "شانس انجام کاری."),
        makeEntry("challenge", "چالش", "A demanding task.", "کار دشوار."),
        makeEntry("focus", "تمرکز", "Directed attention.", "توجه جهت‌دار.", "n"),
        makeEntry("habit", "عادت", "A repeated behavior.", "رفتار تکرارشونده."),
        makeEntry("goal", "هدف", "Something you aim for.", "چیزی که به سویش می‌روی."),
        makeEntry("journey", "سفر / مسیر", "Travel from one place to another.", "رفتن از جایی به جایی."),
        makeEntry("bridge", "پل", "Structure crossing a gap.", "سازهٔ عبور از فاصله."),
        makeEntry("key", "کلید", "Tool that opens a lock; crucial thing.", "ابزار باز کردن قفل؛ چیز حیاتی."),
        makeEntry("door", "در", "Entrance to a room.", "ورودی اتاق."),
        makeEntry("window", "پنجره", "Opening in a wall with glass.", "گشودگی دیوار با شیشه."),
        makeEntry("table", "میز", "Furniture with a flat top.", "اثاث با سطح صاف."),
        makeEntry("chair", "صندلی", "A seat for one person.", "نشست برای یک نفر."),
        makeEntry("bed", "تخت", "Furniture for sleeping.", "اثاث خواب."),
        makeEntry("clothes", "لباس", "Things you wear.", "چیزهایی که می‌پوشی."),
        makeEntry("shoe", "کفش", "Footwear.", "پوشش پا."),
        makeEntry("market", "بازار", "Place to buy and sell.", "محل خرید و فروش."),
        makeEntry("shop", "مغازه", "A store.", "فروشگاه کوچک."),
        makeEntry("price", "قیمت", "How much something costs.", "هزینهٔ چیزی."),
        makeEntry("cheap", "ارزان", "Low in price.", "قیمت پایین.", "adj"),
        makeEntry("expensive", "گران", "High in price.", "قیمت بالا.", "adj"),
        makeEntry("news", "اخبار", "New information about events.", "اطلاعات تازه دربارهٔ رویدادها."),
        makeEntry("weather", "آب‌وهوا", "Atmospheric conditions.", "شرایط جو."),
        makeEntry("temperature", "دما", "How hot or cold it is.", "میزان گرما یا سرما."),
        makeEntry("storm", "طوفان", "Severe weather.", "هوای شدید."),
        makeEntry("cloud", "ابر", "Mass of water drops in the sky.", "تودهٔ قطره در آسمان."),
        makeEntry("map", "نقشه", "Drawing of an area.", "طرح یک ناحیه."),
        makeEntry("north", "شمال", "Direction toward the North Pole.", "جهت قطب شمال."),
        makeEntry("south", "جنوب", "Opposite of north.", "مخالف شمال."),
        makeEntry("east", "شرق", "Direction of sunrise.", "جهت طلوع."),
        makeEntry("west", "غرب", "Direction of sunset.", "جهت غروب."),
        makeEntry("left", "چپ", "Opposite of right.", "مخالف راست.", "adj"),
        makeEntry("right", "راست / درست", "Opposite of left; correct.", "مخالف چپ؛ صحیح.", "adj"),
        makeEntry("up", "بالا", "Toward a higher place.", "به سوی جای بالاتر.", "adv"),
        makeEntry("down", "پایین", "Toward a lower place.", "به سوی جای پایین‌تر.", "adv"),
        makeEntry("always", "همیشه", "At all times.", "در همهٔ زمان‌ها.", "adv"),
        makeEntry("never", "هرگز", "Not at any time.", "در هیچ زمانی.", "adv"),
        makeEntry("often", "اغلب", "Many times.", "بارهای زیاد.", "adv"),
        makeEntry("sometimes", "گاهی", "Now and then.", "گاه‌به‌گاه.", "adv"),
        makeEntry("because", "چون / زیرا", "For the reason that.", "به این دلیل که.", "conj"),
        makeEntry("although", "اگرچه", "In spite of the fact that.", "با وجود اینکه.", "conj"),
        makeEntry("however", "با این حال", "Nevertheless.", "با وجود این.", "adv"),
        makeEntry("therefore", "بنابراین", "For that reason.", "به آن دلیل.", "adv"),
        makeEntry("important", "مهم", "Of great significance.", "با اهمیت زیاد.", "adj"),
        makeEntry("necessary", "لازم / ضروری", "Needed.", "مورد نیاز.", "adj"),
        makeEntry("possible", "ممکن", "Able to happen.", "توانایی رخ دادن.", "adj"),
        makeEntry("impossible", "ناممکن", "Not able to happen.", "ناتوان از رخ دادن.", "adj"),
        makeEntry("enough", "کافی", "As much as needed.", "به اندازهٔ نیاز.", "adj"),
        makeEntry("together", "با هم", "With each other.", "همراه یکدیگر.", "adv"),
        makeEntry("alone", "تنها", "Without others.", "بدون دیگران.", "adj"),
        makeEntry("safe", "امن", "Free from danger.", "آزاد از خطر.", "adj"),
        makeEntry("danger", "خطر", "Risk of harm.", "ریسک آسیب."),
        makeEntry("trust", "اعتماد", "Belief in reliability.", "باور به قابل‌اعتماد بودن.", "n"),
        makeEntry("respect", "احترام", "Due regard for someone.", "توجه شایسته به کسی.", "n"),
        makeEntry("promise", "قول / وعده", "A commitment to do something.", "تعهد به انجام کاری."),
        makeEntry("forgive", "بخشیدن", "To stop blaming.", "توقف سرزنش.", "v"),
        makeEntry("remember", "به خاطر سپردن", "To keep in memory.", "نگه در حافظه.", "v"),
        makeEntry("forget", "فراموش کردن", "To fail to remember.", "به یاد نیاوردن.", "v"),
        makeEntry("choose", "انتخاب کردن", "To pick among options.", "گزینش میان گزینه‌ها.", "v"),
        makeEntry("decide", "تصمیم گرفتن", "To make a choice.", "انتخاب کردن.", "v"),
        makeEntry("believe", "باور کردن", "To accept as true.", "پذیرفتن به‌عنوان حقیقت.", "v"),
        makeEntry("understand", "فهمیدن", "To grasp meaning.", "درک معنا.", "v"),
        makeEntry("explain", "توضیح دادن", "To make clear.", "روشن کردن.", "v"),
        makeEntry("listen", "گوش دادن", "To pay attention to sound.", "توجه به صدا.", "v"),
        makeEntry("watch", "تماشا کردن", "To look at carefully.", "با دقت نگاه کردن.", "v"),
        makeEntry("build", "ساختن", "To construct.", "برپا کردن.", "v"),
        makeEntry("break", "شکستن", "To separate into pieces.", "جدا شدن به قطعات.", "v"),
        makeEntry("protect", "محافظت کردن", "To keep safe.", "امن نگه داشتن.", "v"),
        makeEntry("share", "به اشتراک گذاشتن", "To give a portion to others.", "بخشی را به دیگران دادن.", "v"),
        makeEntry("grow", "رشد کردن", "To become larger or better.", "بزرگ‌تر یا بهتر شدن.", "v"),
        makeEntry("improve", "بهبود یافتن", "To get better.", "بهتر شدن.", "v"),
        makeEntry("create", "خلق کردن", "To bring into existence.", "به وجود آوردن.", "v"),
        makeEntry("discover", "کشف کردن", "To find for the first time.", "اولین‌بار یافتن.", "v"),
        makeEntry("explore", "کاوش کردن", "To travel to learn.", "سفر برای یادگیری.", "v"),
        makeEntry("connect", "وصل کردن", "To join together.", "به هم پیوستن.", "v"),
        makeEntry("network", "شبکه", "Linked system.", "سامانهٔ متصل."),
        makeEntry("server", "سرور", "Computer that serves data.", "رایانه‌ای که داده می‌دهد."),
        makeEntry("password", "رمز عبور", "Secret word for access.", "واژهٔ مخفی برای ورود."),
        makeEntry("privacy", "حریم خصوصی", "Freedom from intrusion.", "آزادی از دخالت."),
        makeEntry("secure", "امن کردن / امن", "Safe from attack.", "ایمن از حمله.", "adj"),
        makeEntry("update", "به‌روزرسانی", "A newer version.", "نسخهٔ تازه‌تر."),
        makeEntry("download", "دانلود", "To copy data to your device.", "کپی داده روی دستگاه.", "v"),
        makeEntry("upload", "آپلود", "To send data to a server.", "ارسال داده به سرور.", "v"),
        makeEntry("search", "جستجو", "To look for something.", "دنبال چیزی گشتن.", "n"),
        makeEntry("result", "نتیجه", "Outcome.", "پیامد."),
        makeEntry("example", "مثال", "A sample that shows a rule.", "نمونهٔ نشان‌دهندهٔ قاعده."),
        makeEntry("meaning", "معنی", "What a word stands for.", "آنچه واژه نشان می‌دهد."),
        makeEntry("dictionary", "فرهنگ لغت / دیکشنری", "Book of word meanings.", "کتاب معانی واژه‌ها."),
        makeEntry("translate", "ترجمه کردن", "To change from one language to another.", "تغییر از زبانی به زبان دیگر.", "v"),
        makeEntry("sentence", "جمله", "A complete thought in words.", "اندیشهٔ کامل با واژه."),
        makeEntry("grammar", "دستور زبان", "Rules of a language.", "قواعد یک زبان."),
        makeEntry("pronunciation", "تلفظ", "How a word is spoken.", "چگونگی گفتن واژه."),
        makeEntry("vocabulary", "واژگان", "Set of words you know.", "مجموعه واژه‌هایی که می‌دانی."),
        makeEntry("practice", "تمرین", "Repeated exercise to improve.", "تکرار برای بهتر شدن.", "n"),
        makeEntry("daily", "روزانه", "Every day.", "هر روز.", "adj"),
        makeEntry("notification", "اعلان / نوتیفیکیشن", "An alert message.", "پیام هشدار."),
        makeEntry("weather forecast", "پیش‌بینی هوا", "Prediction of weather.", "پیش‌بینی وضعیت هوا."),
        makeEntry("headline", "تیتر", "Title of a news story.", "عنوان خبر."),
        makeEntry("earthquake", "زلزله", "Shaking of the ground.", "لرزش زمین."),
        makeEntry("temperature rise", "افزایش دما", "Becoming hotter.", "گرم‌تر شدن."),
        makeEntry("compassion", "دلسوزی", "Sympathy for others' suffering.", "همدردی با رنج دیگران."),
        makeEntry("curiosity", "کنجکاوی", "A desire to know or learn.", "میل به دانستن یا آموختن."),
        makeEntry("empathy", "همدلی", "Understanding another person's feelings.", "فهم احساس دیگری."),
        makeEntry("gratitude", "قدردانی", "Thankfulness.", "سپاسگزاری."),
        makeEntry("integrity", "درستی / یکپارچگی", "Honesty and strong morals.", "صداقت و اخلاق محکم."),
        makeEntry("perseverance", "پشتکار", "Continued effort despite difficulty.", "تلاش مداوم با وجود سختی."),
        makeEntry("humility", "فروتنی", "A modest view of oneself.", "نگاه متواضع به خود."),
        makeEntry("clarity", "وضوح", "The quality of being clear.", "کیفیت روشن بودن."),
        makeEntry("confidence", "اعتمادبه‌نفس", "Belief in your own ability.", "باور به توانایی خود."),
        makeEntry("creativity", "خلاقیت", "Ability to make new ideas.", "توان ساختن ایده‌های تازه."),
        makeEntry("determination", "عزم", "Firmness of purpose.", "استواری هدف."),
        makeEntry("diligence", "کوشش", "Careful and persistent work.", "کار دقیق و پیگیر."),
        makeEntry("enthusiasm", "اشتیاق", "Intense enjoyment or interest.", "لذت یا علاقه شدید."),
        makeEntry("generosity", "سخاوت", "Willingness to give.", "میل به بخشیدن."),
        makeEntry("harmony", "هماهنگی", "Agreement and peace together.", "توافق و آرامش با هم."),
        makeEntry("innovation", "نوآوری", "A new method or idea.", "روش یا ایدهٔ تازه."),
        makeEntry("loyalty", "وفاداری", "Faithful support.", "حمایت وفادارانه."),
        makeEntry("motivation", "انگیزه", "Reason for acting.", "دلیل عمل کردن."),
        makeEntry("optimism", "خوش‌بینی", "Hopefulness about the future.", "امید به آینده."),
        makeEntry("perspective", "دیدگاه", "A way of looking at something.", "شیوهٔ نگاه به چیزی."),
        makeEntry("progress", "پیشرفت", "Forward movement.", "حرکت به جلو."),
        makeEntry("responsibility", "مسئولیت", "Duty to deal with something.", "وظیفهٔ رسیدگی به چیزی."),
        makeEntry("sincerity", "صمیمیت", "Honesty of feeling.", "صداقت احساس."),
        makeEntry("tolerance", "مدارا", "Willingness to accept difference.", "پذیرش تفاوت."),
        makeEntry("unity", "اتحاد", "The state of being one.", "وضع یکی بودن."),
        makeEntry("well-being", "رفاه / حال خوب", "The state of being healthy and happy.", "سلامت و شادی."),
        makeEntry("yearn", "اشتیاق شدید داشتن", "To want something very much.", "چیزی را خیلی خواستن.", "v"),
        makeEntry("zeal", "غیرت / اشتیاق", "Great energy for a cause.", "انرژی زیاد برای یک هدف."),
        makeEntry("essential", "ضروری", "Absolutely necessary.", "کاملاً لازم.", "adj"),
        makeEntry("global", "جهانی", "Relating to the whole world.", "مربوط به کل جهان.", "adj"),
        makeEntry("impact", "تأثیر", "A strong effect.", "اثر قوی."),
        makeEntry("significant", "قابل توجه", "Important or notable.", "مهم یا چشمگیر.", "adj"),
        makeEntry("strategy", "راهبرد", "A plan to achieve a goal.", "برنامه برای رسیدن به هدف."),
        makeEntry("sustainable", "پایدار", "Able to continue without harming the future.", "قابل ادامه بدون آسیب به آینده.", "adj"),
        makeEntry("transform", "دگرگون کردن", "To change completely.", "کاملاً تغییر دادن.", "v")
    )
}
