/*
 * Holds a fixed catalog of dialer codes, each with Persian and English titles and descriptions
 * plus a category tag, and picks entries from it by category, by day, or by day and hour.
 * Day-based picks divide the current epoch time into whole UTC days and take that count modulo the
 * list size, so the same entry comes back all day and the choice moves on at midnight UTC. The
 * hour variant first narrows the catalog to categories tied to a time band, and falls back to the
 * whole catalog if nothing matches.
 */
package com.telnefen.vpnpro

/** بانک کدهای داخل خود گوشی */
object PhoneSecretsBank {

    /**
     * Position matters: both tip methods index into this list, so inserting or reordering entries
     * changes which code shows on a given day. The category strings used are info, test, network,
     * battery and oem, and tipForHour matches them exactly.
     */
    val ALL: List<PhoneSecretCode> = listOf(
        PhoneSecretCode("imei", "*#06#", "شماره IMEI", "IMEI number",
            "شناسه دستگاهت رو نشون می‌ده. برای گارانتی و پیدا کردن گوشی لازمه.",
            "Shows device IMEI. Useful for warranty and device recovery.", "info"),
        PhoneSecretCode("info_4636", "*#*#4636#*#*", "منوی تست تلفن", "Phone information",
            "اطلاعات شبکه، باتری و آمار استفاده. خیلی‌ها نمی‌دونن این منو هست.",
            "Network, battery and usage stats menu most people never open.", "test"),
        PhoneSecretCode("wifi_mac", "*#*#232338#*#*", "مک‌آدرس وای‌فای", "Wi\u2011Fi MAC address",
            "آدرس سخت‌افزاری وای‌فای رو نشون می‌ده.",
            "Shows the Wi\u2011Fi MAC address.", "network"),
        PhoneSecretCode("bt_mac", "*#*#232337#*#*", "مک‌آدرس بلوتوث", "Bluetooth MAC",
            "آدرس بلوتوث دستگاه.",
            "Shows Bluetooth MAC address.", "network"),
        PhoneSecretCode("fw", "*#*#1111#*#*", "نسخه فریمور FTA", "FTA software version",
            "نسخه نرم‌افزار/فریمور (بسته به برند).",
            "Firmware / FTA software version (OEM dependent).", "info"),
        PhoneSecretCode("hw", "*#*#2222#*#*", "نسخه سخت‌افزار", "Hardware version",
            "نسخه سخت‌افزار گوشی (روی بعضی برندها).",
            "Hardware version on some OEMs.", "info"),
        PhoneSecretCode("gal_test", "*#*#0*#*#*", "تست صفحه/LCD", "LCD / display test",
            "تست رنگ و پیکسل صفحه. برای چک مردگی پیکسل عالیه.",
            "Display color/pixel test — great for dead-pixel checks.", "test"),
        PhoneSecretCode("touch", "*#*#2664#*#*", "تست تاچ", "Touch screen test",
            "تست حساسیت لمسی صفحه.",
            "Touch-screen sensitivity test.", "test"),
        PhoneSecretCode("vib", "*#*#0842#*#*", "تست ویبره و نور", "Vibration / backlight",
            "تست ویبره و بک‌لایت.",
            "Vibration and backlight test.", "test"),
        PhoneSecretCode("ram", "*#*#3264#*#*", "نسخه رم", "RAM version",
            "اطلاعات نسخه رم (OEM).",
            "RAM version info (OEM).", "info"),
        PhoneSecretCode("gps", "*#*#1472365#*#*", "تست GPS سریع", "Quick GPS test",
            "تست سریع موقعیت‌یاب.",
            "Quick GPS test.", "test"),
        PhoneSecretCode("gps2", "*#*#1575#*#*", "تست GPS پیشرفته", "Advanced GPS test",
            "منوی تست دقیق‌تر GPS.",
            "Advanced GPS test menu.", "test"),
        PhoneSecretCode("batt", "*#*#0228#*#*", "وضعیت باتری", "Battery status",
            "ولتاژ و وضعیت باتری (بعضی سامسونگ‌ها).",
            "Battery status / voltage (some Samsungs).", "battery"),
        PhoneSecretCode("svc", "*#0011#", "منوی سرویس شبکه", "Service mode (network)",
            "منوی سرویس شبکه روی خیلی از سامسونگ‌ها.",
            "Service / network mode on many Samsung phones.", "oem"),
        PhoneSecretCode("ml_ver", "*#1234#", "نسخه نرم‌افزار", "Software version",
            "نسخه نرم‌افزار روی بعضی برندها.",
            "Software version on some OEMs.", "info"),
        PhoneSecretCode("reboot_safe", "*#*#7594#*#*", "تغییر رفتار پاور", "Power button behavior",
            "روی بعضی گوشی‌ها رفتار دکمه پاور رو عوض می‌کنه. با احتیاط.",
            "On some phones changes power-button hold behavior. Use carefully.", "oem"),
    )

    /**
     * Matching ignores case, so "TEST" returns the same entries as "test", and an unknown category
     * gives an empty list.
     */
    fun byCategory(cat: String): List<PhoneSecretCode> =
        ALL.filter { it.category.equals(cat, ignoreCase = true) }

    fun tipOfDay(): PhoneSecretCode {
        // Whole days since the epoch in UTC; the value stays the same for all calls within one UTC
        // day.
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        // floorMod keeps the index between zero and size minus one; for example, day 20000 with
        // these 16 entries gives index 0, which is the IMEI code.
        return ALL[Math.floorMod(day, ALL.size)]
    }

    fun tipForHour(hour24: Int): PhoneSecretCode {
        // Bands are 0–6 for battery and info, 7–11 for info and network, and 12–17 for test and
        // oem. Anything else, including 18–23 and out-of-range values such as -1 or 25, uses
        // network, battery and info. Unlike byCategory, this match is case-sensitive, and an empty
        // result falls back to ALL.
        val list = when {
            hour24 in 0..6 -> ALL.filter { it.category in setOf("battery", "info") }
            hour24 in 7..11 -> ALL.filter { it.category in setOf("info", "network") }
            hour24 in 12..17 -> ALL.filter { it.category in setOf("test", "oem") }
            else -> ALL.filter { it.category in setOf("network", "battery", "info") }
        }.ifEmpty { ALL }
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        // Adding the hour lets different hours of one day land on different entries. For example,
        // hour 8 keeps the seven info and network entries, and on day 20000 gives 20008 mod 7 = 2,
        // which is bt_mac. floorMod also absorbs a negative hour.
        return list[Math.floorMod(day + hour24, list.size)]
    }
}
