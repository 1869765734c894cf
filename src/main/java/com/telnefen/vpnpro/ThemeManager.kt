/*
 * Holds a fixed catalog of color palettes, saves the user's choice of one by id in private
 * SharedPreferences, and builds GradientDrawable backgrounds from a palette. Callers write an id
 * with setActiveTheme and read back the resolved VpnTheme with getActiveTheme. getActiveTheme
 * looks the id up in the combined catalog and falls back to a default when nothing matches. The
 * drawable builders take that resolved theme and return a new drawable on each call, branching on
 * the isNight flag rather than on which list the theme sits in. Apart from the immutable lists,
 * the preference file is the only state shared between calls.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/**
 * As a Kotlin object, all lists are built once, on first access. Every color goes through
 * Color.parseColor, which throws IllegalArgumentException on a malformed string, so one bad
 * literal in any entry makes the first use of ThemeManager fail, not just that theme.
 */
object ThemeManager {

    /**
     * Name of the preference file. getActiveTheme and setActiveTheme must both use this same name
     * and mode, or a saved choice won't be read back.
     */
    private const val PREF_THEME = "vpn_pro_theme_pref"
    /**
     * Only the id string is stored under this key, not the colors. Renaming an id in the lists
     * therefore orphans saved selections, which then resolve to the fallback in getActiveTheme.
     */
    private const val KEY_THEME_ID = "active_theme_id"

    // Cyber glow night themes
    val NIGHT_THEMES = listOf(
        VpnTheme(
            id = "opera_red",
            name = "Opera GX Crimson",
            isNight = true,
            primaryColor = Color.parseColor("#FF0055"), // Vibrant Cyber Red/Pink
            accentColor = Color.parseColor("#FF3366"),
            bgColor = Color.parseColor("#080508"), // Deepest Black Purple
            cardBgColor = Color.parseColor("#150A10"), // Solid cohesive card frame
            textColor = Color.parseColor("#FFF0F5"),
            subTextColor = Color.parseColor("#8E6B7A"),
            glowColor = Color.parseColor("#33FF0055")
        ),
        VpnTheme(
            id = "matrix_green",
            name = "Matrix Neon Green",
            isNight = true,
            primaryColor = Color.parseColor("#00FF88"), // Electric Cyber Green
            accentColor = Color.parseColor("#00CC66"),
            bgColor = Color.parseColor("#050D08"), // Abyss Hacker Green Black
            cardBgColor = Color.parseColor("#0D1A12"),
            textColor = Color.parseColor("#E8FFEF"),
            subTextColor = Color.parseColor("#5A8871"),
            glowColor = Color.parseColor("#3300FF88")
        ),
        VpnTheme(
            id = "cyber_cyan",
            name = "Cyberpunk Cyan",
            isNight = true,
            primaryColor = Color.parseColor("#00E5FF"), // Electric Hologram Cyan
            accentColor = Color.parseColor("#00B0FF"),
            bgColor = Color.parseColor("#050E17"), // Deep Sapphire Abyss
            cardBgColor = Color.parseColor("#0D1D2C"),
            textColor = Color.parseColor("#E0F7FA"),
            subTextColor = Color.parseColor("#537792"),
            glowColor = Color.parseColor("#3300E5FF")
        ),
        VpnTheme(
            id = "tokyo_purple",
            name = "Tokyo Synthwave Violet",
            isNight = true,
            primaryColor = Color.parseColor("#B026FF"), // Synth Neon Purple
            accentColor = Color.parseColor("#D500F9"),
            bgColor = Color.parseColor("#0A0512"), // Midnight Purple Black
            cardBgColor = Color.parseColor("#180D28"),
            textColor = Color.parseColor("#F3E5F5"),
            subTextColor = Color.parseColor("#8A679F"),
            glowColor = Color.parseColor("#33B026FF")
        ),
        VpnTheme(
            id = "vip_gold",
            name = "Royal Luxury Gold",
            isNight = true,
            primaryColor = Color.parseColor("#FFD700"), // Blazing Gold
            accentColor = Color.parseColor("#FFA000"),
            bgColor = Color.parseColor("#0A0905"), // Luxury Charcoal Black
            cardBgColor = Color.parseColor("#1B170B"),
            textColor = Color.parseColor("#FFFDE7"),
            subTextColor = Color.parseColor("#9E8B54"),
            glowColor = Color.parseColor("#33FFD700")
        ),
        VpnTheme(
            id = "electric_orange",
            name = "Electric Blaze Orange",
            isNight = true,
            primaryColor = Color.parseColor("#FF6D00"), // Hyper Amber Orange
            accentColor = Color.parseColor("#FF9100"),
            bgColor = Color.parseColor("#0D0703"), // Burnt Obsidian Black
            cardBgColor = Color.parseColor("#1E1107"),
            textColor = Color.parseColor("#FFF3E0"),
            subTextColor = Color.parseColor("#9C6E4E"),
            glowColor = Color.parseColor("#33FF6D00")
        ),
        VpnTheme(
            id = "neon_pink",
            name = "Hot Neon Pink",
            isNight = true,
            primaryColor = Color.parseColor("#FF1493"), // Deep Coral Pink
            accentColor = Color.parseColor("#FF4081"),
            bgColor = Color.parseColor("#0D040A"), // Crimson Night Black
            cardBgColor = Color.parseColor("#200818"),
            textColor = Color.parseColor("#FCE4EC"),
            subTextColor = Color.parseColor("#995B7E"),
            glowColor = Color.parseColor("#33FF1493")
        ),
        VpnTheme(
            id = "ice_diamond",
            name = "Diamond Ice White",
            isNight = true,
            primaryColor = Color.parseColor("#E0F7FA"), // Ice Crystal Pearl
            accentColor = Color.parseColor("#80DEEA"),
            bgColor = Color.parseColor("#080B10"), // Frost Night Blue
            cardBgColor = Color.parseColor("#121924"),
            textColor = Color.parseColor("#FFFFFF"),
            subTextColor = Color.parseColor("#78909C"),
            glowColor = Color.parseColor("#33E0F7FA")
        ),
        VpnTheme(
            id = "radioactive_lime",
            name = "Radioactive Lime",
            isNight = true,
            primaryColor = Color.parseColor("#76FF03"), // Lime Radioactive Green
            accentColor = Color.parseColor("#64DD17"),
            bgColor = Color.parseColor("#060C03"), // Jungle Midnight Green
            cardBgColor = Color.parseColor("#0F1C07"),
            textColor = Color.parseColor("#F1F8E9"),
            subTextColor = Color.parseColor("#688258"),
            glowColor = Color.parseColor("#3376FF03")
        ),
        VpnTheme(
            id = "blood_crimson",
            name = "Blood Red Stealth",
            isNight = true,
            primaryColor = Color.parseColor("#D50000"), // Vampire Blood Red
            accentColor = Color.parseColor("#FF1744"),
            bgColor = Color.parseColor("#0C0404"), // Midnight Stealth Black Red
            cardBgColor = Color.parseColor("#1F0A0A"),
            textColor = Color.parseColor("#FFEBEE"),
            subTextColor = Color.parseColor("#8C5454"),
            glowColor = Color.parseColor("#33D50000")
        ),
        VpnTheme(
            id = "deep_indigo",
            name = "Ultra Deep Indigo",
            isNight = true,
            primaryColor = Color.parseColor("#3D5AFE"), // Royal Indigo Blue
            accentColor = Color.parseColor("#536DFE"),
            bgColor = Color.parseColor("#050614"), // Cosmic Indigo Black
            cardBgColor = Color.parseColor("#0E1029"),
            textColor = Color.parseColor("#E8EAF6"),
            subTextColor = Color.parseColor("#5C6699"),
            glowColor = Color.parseColor("#333D5AFE")
        ),

        VpnTheme(
            id = "electric_teal",
            name = "Electric Deep Teal",
            isNight = true,
            primaryColor = Color.parseColor("#00BFA5"), // Electric Teal
            accentColor = Color.parseColor("#1DE9B6"),
            bgColor = Color.parseColor("#030C0B"), // Deepest Obsidian Green
            cardBgColor = Color.parseColor("#0A1C1A"),
            textColor = Color.parseColor("#E0F2F1"),
            subTextColor = Color.parseColor("#4D7D78"),
            glowColor = Color.parseColor("#3300BFA5")
        ),

        VpnTheme(
            id = "sunburst_yellow",
            name = "Sunburst Cyber Yellow",
            isNight = true,
            primaryColor = Color.parseColor("#FFEA00"), // Pop Sunburst Yellow
            accentColor = Color.parseColor("#FFD600"),
            bgColor = Color.parseColor("#0D0C02"), // Stealth Black Gold
            cardBgColor = Color.parseColor("#201E06"),
            textColor = Color.parseColor("#FFFDE7"),
            subTextColor = Color.parseColor("#8E8746"),
            glowColor = Color.parseColor("#33FFEA00")
        ),

        VpnTheme(
            id = "hot_coral",
            name = "Hot Coral Flare",
            isNight = true,
            primaryColor = Color.parseColor("#FF3D00"), // Neon Warm Coral Orange
            accentColor = Color.parseColor("#FF6E40"),
            bgColor = Color.parseColor("#0E0502"), // Deep Dark Tangerine Obsidian
            cardBgColor = Color.parseColor("#200D06"),
            textColor = Color.parseColor("#FBE9E7"),
            subTextColor = Color.parseColor("#92594E"),
            glowColor = Color.parseColor("#33FF3D00")
        ),

        VpnTheme(
            id = "phantom_purple",
            name = "Phantom Night Violet",
            isNight = true,
            primaryColor = Color.parseColor("#7C4DFF"), // Vibrant Phantom Violet
            accentColor = Color.parseColor("#651FFF"),
            bgColor = Color.parseColor("#080512"), // Royal Cosmic Night
            cardBgColor = Color.parseColor("#140D26"),
            textColor = Color.parseColor("#EDE7F6"),
            subTextColor = Color.parseColor("#6E5B8E"),
            glowColor = Color.parseColor("#337C4DFF")
        ),

        VpnTheme(
            id = "rainbow_spectrum",
            name = "Rainbow Neon Spectrum",
            isNight = true,
            primaryColor = Color.parseColor("#FF007F"), // Pink Neon Rainbow Gradient Start
            accentColor = Color.parseColor("#00E5FF"), // Cyan Neon Rainbow Gradient End
            bgColor = Color.parseColor("#070610"), // True Deepest Spatial Dark
            cardBgColor = Color.parseColor("#121024"),
            textColor = Color.parseColor("#FFFFFF"),
            subTextColor = Color.parseColor("#7F78A8"),
            glowColor = Color.parseColor("#3300E5FF")
        )
    )

    /**
     * Being in this list doesn't set the night flag: the sar entry carries isNight = true, and the
     * drawable builders look only at isNight, so it gets night borders and pill colors. Its colors
     * are passed positionally after the named arguments, so they fill the remaining VpnTheme
     * constructor parameters in declaration order; reordering those color parameters would
     * reshuffle this theme's colors without a compile error.
     */
    val DAY_THEMES = listOf(
        VpnTheme(
            id = "day_time",
            name = "Day Time",
            isNight = false,
            primaryColor = Color.parseColor("#1A73E8"), // Classic Material Blue
            accentColor = Color.parseColor("#8AB4F8"),  // Light Accent
            bgColor = Color.parseColor("#FFFFFF"),       // Crisp Pure Light White background
            cardBgColor = Color.parseColor("#F1F3F4"),   // Cleaner, distinct solid surface card color
            textColor = Color.parseColor("#202124"),     // Sleek Dark Gray text
            subTextColor = Color.parseColor("#5F6368"),  // Muted Gray
            glowColor = Color.parseColor("#551A73E8")    // Watery blue accent glow
        ),
        // Listed among the day themes, but rendered as a night theme
        VpnTheme(id = "sar", name = "Sar", isNight = true, Color.parseColor("#00FFD1"), Color.parseColor("#B24BFF"), Color.parseColor("#05060A"), Color.parseColor("#0C1220"), Color.parseColor("#F2FBFF"), Color.parseColor("#7F95B3"), Color.parseColor("#9900FFD1")),
        VpnTheme(
            id = "snow_sapphire",
            name = "Snow White & Royal Blue",
            isNight = false,
            primaryColor = Color.parseColor("#0066FF"),
            accentColor = Color.parseColor("#0052CC"),
            bgColor = Color.parseColor("#F4F7FB"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#0B1A30"),
            subTextColor = Color.parseColor("#5A6B82"),
            glowColor = Color.parseColor("#260066FF")
        ),
        VpnTheme(
            id = "arctic_frost",
            name = "Arctic Frost & Cyan",
            isNight = false,
            primaryColor = Color.parseColor("#0097A7"),
            accentColor = Color.parseColor("#00838F"),
            bgColor = Color.parseColor("#F0F7F8"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#062428"),
            subTextColor = Color.parseColor("#4D7175"),
            glowColor = Color.parseColor("#260097A7")
        ),
        VpnTheme(
            id = "minimal_slate",
            name = "Minimalist Slate Charcoal",
            isNight = false,
            primaryColor = Color.parseColor("#263238"),
            accentColor = Color.parseColor("#37474F"),
            bgColor = Color.parseColor("#ECEFF1"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#102027"),
            subTextColor = Color.parseColor("#546E7A"),
            glowColor = Color.parseColor("#26263238")
        ),
        VpnTheme(
            id = "emerald_mint",
            name = "Mint Emerald Breeze",
            isNight = false,
            primaryColor = Color.parseColor("#00897B"),
            accentColor = Color.parseColor("#00695C"),
            bgColor = Color.parseColor("#E8F5E9"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#09281C"),
            subTextColor = Color.parseColor("#43735D"),
            glowColor = Color.parseColor("#2600897B")
        ),
        VpnTheme(
            id = "solar_amber",
            name = "Warm Solar Gold",
            isNight = false,
            primaryColor = Color.parseColor("#F57F17"),
            accentColor = Color.parseColor("#E65100"),
            bgColor = Color.parseColor("#FFFDE7"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#2E2003"),
            subTextColor = Color.parseColor("#7A683D"),
            glowColor = Color.parseColor("#26F57F17")
        ),
        VpnTheme(
            id = "lavender_cloud",
            name = "Lavender Pearl Violet",
            isNight = false,
            primaryColor = Color.parseColor("#6A1B9A"),
            accentColor = Color.parseColor("#4A148C"),
            bgColor = Color.parseColor("#F3E5F5"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#1F062E"),
            subTextColor = Color.parseColor("#6A4D78"),
            glowColor = Color.parseColor("#266A1B9A")
        ),
        VpnTheme(
            id = "coral_clean",
            name = "Porcelain & Coral Pink",
            isNight = false,
            primaryColor = Color.parseColor("#E91E63"),
            accentColor = Color.parseColor("#C2185B"),
            bgColor = Color.parseColor("#FCE4EC"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#2D0512"),
            subTextColor = Color.parseColor("#784355"),
            glowColor = Color.parseColor("#26E91E63")
        ),
        VpnTheme(
            id = "sky_azure",
            name = "Corporate Azure Day",
            isNight = false,
            primaryColor = Color.parseColor("#0288D1"),
            accentColor = Color.parseColor("#01579B"),
            bgColor = Color.parseColor("#E1F5FE"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#031D2E"),
            subTextColor = Color.parseColor("#43667B"),
            glowColor = Color.parseColor("#260288D1")
        ),
        VpnTheme(
            id = "champagne_luxe",
            name = "Champagne Rose Gold",
            isNight = false,
            primaryColor = Color.parseColor("#B76E79"),
            accentColor = Color.parseColor("#9E5B66"),
            bgColor = Color.parseColor("#FAF0E6"),
            cardBgColor = Color.parseColor("#FFFFFF"),
            textColor = Color.parseColor("#2E1C1F"),
            subTextColor = Color.parseColor("#75575D"),
            glowColor = Color.parseColor("#26B76E79")
        )
    )

    /**
     * Night themes come first, so the find in getActiveTheme would return the night entry if an id
     * were ever repeated across both lists. The ids shown are all distinct: 16 night plus 11 day
     * gives 27 entries.
     */
    val ALL_THEMES = NIGHT_THEMES + DAY_THEMES

    /**
     * Reads the preference on every call, with no caching, so a change made through setActiveTheme
     * shows up on the next call. The lookup is a linear scan of ALL_THEMES.
     */
    fun getActiveTheme(ctx: Context): VpnTheme {
        // Opens the file with MODE_PRIVATE, matching setActiveTheme, so both methods see the same
        // stored value.
        val prefs = ctx.getSharedPreferences(PREF_THEME, Context.MODE_PRIVATE)
        // The "matrix_green" default applies when the key was never written. The elvis only
        // satisfies the nullable return type of getString.
        val savedThemeId = prefs.getString(KEY_THEME_ID, "matrix_green") ?: "matrix_green"
        // This is a second default, separate from the string above. Both currently select
        // matrix_green because it is second in NIGHT_THEMES. If that list were reordered, an
        // unknown saved id, such as one written with a typo, would resolve to a different theme
        // than a preference that was never set.
        return ALL_THEMES.find { it.id == savedThemeId } ?: NIGHT_THEMES[1] // Fallback to matrix_green
    }

    /**
     * Stores any string without checking it against ALL_THEMES. An id that matches nothing is
     * kept, and getActiveTheme then returns the fallback. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so an immediate getActiveTheme
     * sees the new id.
     */
    fun setActiveTheme(ctx: Context, themeId: String) {
        ctx.getSharedPreferences(PREF_THEME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_ID, themeId)
            .apply()
    }

    // Helper to generate a custom holographic GradientDrawable (Ring-ish)
    fun createCircularRingDrawable(theme: VpnTheme, ringWidthDp: Int = 3): GradientDrawable {
        // A new drawable is created per call, so a caller can change its color or stroke without
        // affecting other views that use the same theme.
        return GradientDrawable().apply {
            // An OVAL fills the drawable's bounds, so the ring is a circle only when the view it
            // backs is square.
            shape = GradientDrawable.OVAL
            setColor(theme.cardBgColor) // Filled solid with the card background
            // setStroke takes pixels, and the width is the argument times 3. The default of 3
            // therefore gives a 9-pixel ring drawn over the card-colored fill.
            setStroke(ringWidthDp * 3, theme.primaryColor) // Border ring in the primary color
        }
    }

    // Helper to create beautiful, solid, card styles with borders
    fun createCardDrawable(theme: VpnTheme, radiusDp: Float = 16F): GradientDrawable {
        // Returns a new rounded rectangle per call, like the ring builder, so callers may adjust
        // it independently.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // cornerRadius is in pixels, and the radius argument is scaled by 3: the default 16
            // gives 48 pixels on every corner.
            cornerRadius = radiusDp * 3
            setColor(theme.cardBgColor) // Completely cohesive, solid background
            // The stroke is a fixed 2 pixels. All day themes share one fixed border color instead
            // of a palette color, so changing a day theme's palette does not change its card
            // outline. The sar entry still gets its accent-colored border because its isNight is
            // true.
            setStroke(2, if (theme.isNight) theme.accentColor else Color.parseColor("#D0DBE5")) // Night themes get colored borders
        }
    }

    // Helper to generate a sleek glass pill for buttons
    fun createPillDrawable(theme: VpnTheme, active: Boolean, radiusDp: Float = 20F): GradientDrawable {
        // The corner radius is scaled the same way as in createCardDrawable: the default 20 times
        // 3 gives 60 pixels.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * 3
            // Active and idle states use different stroke widths, 3 and 1 pixels. Toggling a pill
            // therefore changes its outline thickness as well as its colors.
            if (active) {
                // The fill is the theme's glowColor alone, so how see-through an active pill looks
                // depends on the alpha channel of that color in each palette.
                setColor(theme.glowColor) // Solid single tone high contrast active glow
                // The active outline uses primaryColor, so active pills match the ring drawn by
                // createCircularRingDrawable for the same theme.
                setStroke(3, theme.primaryColor)
            } else {
                // The idle look ignores the palette apart from isNight. Every night theme shares
                // one idle fill and one stroke color, and every day theme shares another, so
                // editing a theme's colors never changes its idle pills.
                setColor(Color.parseColor(if (theme.isNight) "#121820" else "#E2E8F0"))
                setStroke(1, Color.parseColor(if (theme.isNight) "#24303E" else "#CBD5E1"))
            }
        }
    }
}
