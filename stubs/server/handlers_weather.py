"""Stand-in for open-meteo: api.open-meteo.com /v1/forecast (FetchWeatherTask, NewsHubEngine.fetchWeatherNow)
and geocoding-api.open-meteo.com /v1/search (AppCityStore.searchCities). The weather is a deterministic
function of the coordinates asked (and the day), in the variables asked; the geocoder searches the
small city list in data/geo/cities.json by name, in the language asked.
"""
import math
import time
from datetime import datetime, timedelta, timezone

from stub import route, Reply, data

CODES = [0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95]


def high(lat, lon, day):
    return 33 - 0.45 * abs(lat) + 1.5 * math.sin(lon / 7 + day)


def low(lat, lon, day):
    return 22 - 0.45 * abs(lat) + 1.2 * math.cos(lat / 5 + day)


def humidity(lat, lon, day):
    return 25 + int(abs(lat * 13 + lon * 7) + day * 11) % 60


def wind(lat, lon, day):
    return 4 + abs(math.sin(lat * lon + day)) * 22


def code(lat, lon, day):
    return CODES[int(abs(lat * 3 + lon * 5) + day) % len(CODES)]


def temperature(lat, lon, day):
    return low(lat, lon, day) + 0.6 * (high(lat, lon, day) - low(lat, lon, day))


def apparent(lat, lon, day):
    return temperature(lat, lon, day) - 0.07 * wind(lat, lon, day) + 0.03 * (humidity(lat, lon, day) - 50)


def precipitation(lat, lon, day):
    return {51: 0.4, 61: 2.5, 63: 6.0, 71: 3.0, 80: 4.2, 95: 12.0}.get(code(lat, lon, day), 0.0)


CURRENT = {"temperature_2m": (temperature, "°C"), "relative_humidity_2m": (humidity, "%"),
           "apparent_temperature": (apparent, "°C"), "weather_code": (code, "wmo code"),
           "wind_speed_10m": (wind, "km/h"), "precipitation": (precipitation, "mm")}
DAILY = {"temperature_2m_max": (high, "°C"), "temperature_2m_min": (low, "°C"), "weather_code": (code, "wmo code"),
         "precipitation_sum": (precipitation, "mm"), "wind_speed_10m_max": (wind, "km/h")}


def value(fn, lat, lon, day):
    v = fn(lat, lon, day)
    return v if isinstance(v, int) else round(v, 1)


def error(reason):
    return Reply.json({"error": True, "reason": reason}, status=400)


def zone(name, lat, lon):
    """(name, utc offset in seconds); "auto" takes the zone of the nearest listed city."""
    if name == "auto":
        name = min(data("geo/cities.json"), key=lambda c: (c["latitude"] - lat) ** 2 + (c["longitude"] - lon) ** 2)["timezone"]
    try:
        from zoneinfo import ZoneInfo
        return name, int(datetime.now(ZoneInfo(name)).utcoffset().total_seconds())
    except Exception:
        return "GMT", 0


@route("GET", "api.open-meteo.com", r"/v1/forecast")
def forecast(req):
    try:
        lat, lon = float(req.query["latitude"]), float(req.query["longitude"])
        days = int(req.query.get("forecast_days", "7"))
    except (KeyError, ValueError):
        return error("Parameter 'latitude' and 'longitude' must be numbers")
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        return error("Latitude must be in range of -90 to 90°. Given: %s." % lat)
    tz, offset = zone(req.query.get("timezone", "GMT"), lat, lon)
    local = datetime.now(timezone.utc) + timedelta(seconds=offset)
    out = {"latitude": round(lat, 4), "longitude": round(lon, 4), "generationtime_ms": 0.1,
           "utc_offset_seconds": offset, "timezone": tz, "elevation": 0.0}
    for key, table in (("current", CURRENT), ("daily", DAILY)):
        names = [n for n in req.query.get(key, "").split(",") if n]
        unknown = [n for n in names if n not in table]
        if unknown:
            return error("Cannot initialize WeatherVariable from invalid String value %s" % unknown[0])
        if not names:
            continue
        out[key + "_units"] = {n: table[n][1] for n in names}
        if key == "current":
            now = local.replace(minute=local.minute // 15 * 15, second=0, microsecond=0)
            out["current"] = dict({"time": now.strftime("%Y-%m-%dT%H:%M"), "interval": 900},
                                  **{n: value(table[n][0], lat, lon, 0) for n in names})
        else:
            out["daily"] = dict({"time": [(local + timedelta(days=d)).strftime("%Y-%m-%d") for d in range(days)]},
                                **{n: [value(table[n][0], lat, lon, d) for d in range(days)] for n in names})
    return Reply.json(out)


def fold(s):
    return s.lower().replace("\u064a", "\u06cc").replace("\u0643", "\u06a9").replace("\u200c", "")


@route("GET", "geocoding-api.open-meteo.com", r"/v1/search")
def search(req):
    q = fold(req.query.get("name", "").strip())
    lang = req.query.get("language", "en").lower()[:2]
    count = max(1, min(100, int(req.query.get("count", "10") or 10)))
    started = time.time()
    # Like the real geocoder: one letter finds nothing, two need the whole name, three or more a prefix.
    hits = [c for c in data("geo/cities.json") if len(q) >= 2 and any(
        fold(n) == q or (len(q) >= 3 and fold(n).startswith(q)) for n in c["name"].values())]
    hits.sort(key=lambda c: -c["population"])
    out = {"generationtime_ms": round((time.time() - started) * 1000, 3)}
    if hits:
        out["results"] = [dict(c, name=c["name"].get(lang, c["name"]["en"]),
                               country=c["country"].get(lang, c["country"]["en"]),
                               admin1=c["admin1"].get(lang, c["admin1"]["en"])) for c in hits[:count]]
    return Reply.json(out)
