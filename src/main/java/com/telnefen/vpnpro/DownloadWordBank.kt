/*
 * Holds per-language download keywords and turns a user query into search strings. guess picks a
 * language id from the Unicode scripts in the text, primaryWord maps that id to the first word of
 * its pack, and searchQueries and huntQuery build their queries from that word. PACKS is a fixed
 * list read by every lookup.
 */
package com.telnefen.vpnpro

/** Locale-aware download words for search + homepage hunt (20+ languages). */
object DownloadWordBank {

    data class LocalePack(val id: String, val label: String, val words: List<String>)

    /**
     * Order matters only within each pack: the first word is the one primaryWord returns. Ids are
     * matched case-insensitively by pack.
     */
    val PACKS: List<LocalePack> = listOf(
        LocalePack("fa", "فارسی", listOf("دانلود", "دانلود آهنگ", "دانلود mp3")),
        LocalePack("tj", "Тоҷикӣ", listOf("боргирӣ", "скачать", "download")),
        LocalePack("ru", "Русский", listOf("скачать", "скачать песню", "скачать mp3")),
        LocalePack("uk", "Українська", listOf("скачати", "завантажити")),
        LocalePack("tr", "Türkçe", listOf("indir", "mp3 indir", "şarkı indir")),
        LocalePack("az", "Azərbaycan", listOf("yüklə", "mp3 yüklə")),
        LocalePack("ar", "العربية", listOf("تحميل", "تحميل اغاني", "تحميل mp3")),
        LocalePack("ku", "Kurdî", listOf("dakêşan", "download")),
        LocalePack("ur", "اردو", listOf("ڈاؤن لوڈ", "download")),
        LocalePack("hi", "हिन्दी", listOf("डाउनलोड", "mp3 डाउनलोड")),
        LocalePack("es", "Español", listOf("descargar", "descargar mp3")),
        LocalePack("pt", "Português", listOf("baixar", "baixar mp3")),
        LocalePack("fr", "Français", listOf("télécharger", "telecharger mp3")),
        LocalePack("de", "Deutsch", listOf("herunterladen", "download mp3")),
        LocalePack("it", "Italiano", listOf("scarica", "scarica mp3")),
        LocalePack("pl", "Polski", listOf("pobierz", "pobierz mp3")),
        LocalePack("ro", "Română", listOf("descarcă", "descarca mp3")),
        LocalePack("nl", "Nederlands", listOf("downloaden", "mp3 downloaden")),
        LocalePack("id", "Indonesia", listOf("unduh", "download mp3")),
        LocalePack("vi", "Tiếng Việt", listOf("tải", "tải mp3")),
        LocalePack("th", "ไทย", listOf("ดาวน์โหลด")),
        LocalePack("zh", "中文", listOf("下载", "mp3 下载")),
        LocalePack("ja", "日本語", listOf("ダウンロード")),
        LocalePack("ko", "한국어", listOf("다운로드")),
        LocalePack("uz", "Oʻzbek", listOf("yuklab olish", "скачать")),
        LocalePack("kk", "Қазақ", listOf("жүктеу", "скачать")),
        LocalePack("hy", "Հայերեն", listOf("ներբեռնել")),
        LocalePack("en", "English", listOf("download", "download mp3", "free mp3 download"))
    )

    fun pack(id: String): LocalePack? =
        PACKS.firstOrNull { it.id.equals(id, ignoreCase = true) }

    /**
     * The first matching branch wins, so text with both Cyrillic and the listed Turkish characters
     * returns "ru". Text that matches no branch, including blank text, returns "en".
     */
    fun guess(query: String): String {
        val q = query.trim()
        fun has(block: IntRange) = q.any { c -> c.code in block }
        when {
            // In the Arabic block the result is "ar" only when no listed Persian marker is present
            // and one of the listed Arabic characters is; every other case returns "fa".
            has(0x0600..0x06FF) -> {
                if (q.contains("دانلود")) return "fa"
                if (q.any { it in "پچژگ" }) return "fa"
                if (q.any { it in "يةك" }) return "ar"
                return "fa"
            }
            has(0x0400..0x04FF) -> return "ru"
            q.any { it in "şıığİ" } -> return "tr"
            has(0x0900..0x097F) -> return "hi"
            has(0x0E00..0x0E7F) -> return "th"
            has(0x4E00..0x9FFF) -> return "zh"
            has(0x3040..0x30FF) -> return "ja"
            has(0xAC00..0xD7AF) -> return "ko"
        }
        return "en"
    }

    /**
     * An unknown id gives null, so it falls back to "download", the same word the "en" pack
     * yields.
     */
    fun primaryWord(lang: String): String =
        pack(lang)?.words?.firstOrNull().orEmpty().ifBlank { "download" }

    /**
     * Returns the trimmed query first, then the keyword-prefixed form unless the query already
     * contains the keyword. For example, "adele hello" gives ["adele hello", "download adele
     * hello"], "download adele" gives only itself, and "a" gives an empty list. The linked set
     * keeps insertion order and drops duplicates.
     */
    fun searchQueries(query: String): List<String> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val lang = guess(q)
        val w = primaryWord(lang)
        val out = linkedSetOf(q)
        if (w.isNotBlank() && !q.contains(w, ignoreCase = true)) out.add("$w $q")
        return out.toList()
    }

    /**
     * For example, "en" gives "download mp3", and an unknown id gives the same.
     */
    fun huntQuery(lang: String): String = "${primaryWord(lang)} mp3"
}
