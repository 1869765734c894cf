package com.telnefen.vpnpro

import android.content.Context

/**
 * Posts, from the alert worker, the weather digest (from 09:00 Tehran) and the gold/FX digest
 * (10:00 and 20:00 slots), each once per Tehran day and slot.
 */
object IranDigestPoster {

    private const val PREF = "iran_digest_seen_v1"

    fun maybeCatchUpFromWorker(ctx: Context) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val day = IranDigestScheduler.tehranDayKey()
        val hour = IranDigestScheduler.tehranHour()
        if (NotificationPrefs.isWeather(ctx) && hour >= 9 && !p.getBoolean("weather_$day", false)) {
            val w = NewsHubEngine.fetchWeatherNow(AppCityStore.lat(ctx), AppCityStore.lon(ctx), AppCityStore.cityName(ctx))
            if (w != null && AlertPollWorker.postDirect(ctx, 5211,
                    "🌤️ ${w.city}: ${String.format("%.0f°C", w.tempC)} · ${w.descriptionFa}",
                    "حس ${String.format("%.0f", w.feelsLike)}° · رطوبت ${w.humidity}% · باد ${String.format("%.0f", w.windKmh)} km/h" +
                        " · بیشینه ${String.format("%.0f", w.highC)}° · کمینه ${String.format("%.0f", w.lowC)}°",
                    target = DiscoverHubActivity::class.java,
                    extraKey = "discover_section",
                    extraVal = "weather",
                )
            ) p.edit().putBoolean("weather_$day", true).apply()
        }
        val slot = when {
            hour >= 20 -> "pm"
            hour >= 10 -> "am"
            else -> null
        }
        if (NotificationPrefs.isRatesNews(ctx) && slot != null && !p.getBoolean("rates_${day}_$slot", false)) {
            val rates = MarketRatesEngine.fetchBlocking(ctx).orEmpty()
            if (rates.isNotEmpty() && AlertPollWorker.postDirect(ctx, 5214,
                    "💱 طلا و ارز امروز",
                    rates.joinToString("\n") { "${it.icon} ${it.labelFa}: ${MarketRatesEngine.formatValue(it.value)} ${it.unitFa}" },
                    target = DiscoverHubActivity::class.java,
                    extraKey = "discover_section",
                    extraVal = "rates",
                )
            ) p.edit().putBoolean("rates_${day}_$slot", true).apply()
        }
        IranDigestScheduler.rescheduleAll(ctx)
    }
}
