"""Stand-in for the earthquake feeds: USGS earthquake.usgs.gov (summary GeoJSON feeds and the fdsnws
event query; FetchEarthquakesTask, AlertPollWorker) and EMSC www.seismicportal.eu (fdsnws event query,
format=json). Serves the events in data/quakes/events.json (times relative to now) that fall in the
feed's period and magnitude, or match the query's minimum magnitude, order and limit.
"""
import time
from datetime import datetime, timezone

from stub import route, Reply, data

PERIODS = {"hour": 3600, "day": 86400, "week": 7 * 86400, "month": 30 * 86400}


def events():
    now = time.time()
    out = [dict(e, time=now - 60 * e["minutes_ago"], sig=int(e["mag"] ** 2 * 100 / 6.5)) for e in data("quakes/events.json")]
    return sorted(out, key=lambda e: -e["time"])


def usgs(rows, title, url):
    features = [{
        "type": "Feature", "id": e["id"],
        "properties": {
            "mag": e["mag"], "place": e["place"], "time": int(e["time"] * 1000), "updated": int(e["time"] * 1000),
            "tz": None, "url": "https://earthquake.usgs.gov/earthquakes/eventpage/" + e["id"],
            "detail": "https://earthquake.usgs.gov/earthquakes/feed/v1.0/detail/%s.geojson" % e["id"],
            "status": "reviewed", "tsunami": 0, "sig": e["sig"], "net": e["id"][:2], "code": e["id"][2:],
            "ids": ",%s," % e["id"], "magType": "mb", "type": "earthquake", "title": "M %.1f - %s" % (e["mag"], e["place"]),
        },
        "geometry": {"type": "Point", "coordinates": [e["lon"], e["lat"], e["depth"]]},
    } for e in rows]
    return Reply.json({"type": "FeatureCollection", "metadata": {
        "generated": int(time.time() * 1000), "url": url, "title": title, "status": 200, "api": "1.14.1",
        "count": len(features)}, "features": features}, headers={"Content-Type": "application/geo+json"})


def query_rows(req, min_key, default_limit):
    try:
        min_mag = float(req.query.get(min_key, "-10"))
        limit = int(req.query.get("limit", str(default_limit)))
    except ValueError:
        return None
    rows = [e for e in events() if e["mag"] >= min_mag and e["time"] >= time.time() - PERIODS["month"]]
    order = req.query.get("orderby", "time")
    if order.startswith("magnitude"):
        rows.sort(key=lambda e: e["mag"], reverse=order == "magnitude")
    elif order == "time-asc":
        rows.reverse()
    return rows[:limit]


@route("GET", "earthquake.usgs.gov", r"/earthquakes/feed/v1\.0/summary/(significant|4\.5|2\.5|1\.0|all)_(hour|day|week|month)\.geojson")
def summary(req):
    level, period = req.path.rsplit("/", 1)[1][:-len(".geojson")].split("_")
    since = time.time() - PERIODS[period]
    rows = [e for e in events() if e["time"] >= since and (
        e["sig"] >= 600 if level == "significant" else level == "all" or e["mag"] >= float(level))]
    return usgs(rows, "USGS %s Earthquakes, Past %s" % (level, period.title()), "https://" + req.host + req.path)


@route("GET", "earthquake.usgs.gov", r"/fdsnws/event/1/query")
def usgs_query(req):
    rows = query_rows(req, "minmagnitude", 20000)
    if req.query.get("format") != "geojson" or rows is None:
        return Reply.status(400, "Bad Request: this stand-in answers format=geojson with numeric parameters")
    return usgs(rows, "Search Results", "https://" + req.host + req.path + "?" + req.query_string)


@route("GET", "www.seismicportal.eu", r"/fdsnws/event/1/query")
def emsc_query(req):
    rows = query_rows(req, "minmag", 10)
    if req.query.get("format") != "json" or rows is None:
        return Reply.status(400, "Bad Request: this stand-in answers format=json with numeric parameters")

    def iso(t):
        return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.0Z")
    features = [{
        "type": "Feature", "id": datetime.fromtimestamp(e["time"], timezone.utc).strftime("%Y%m%d_") + e["id"][-7:],
        "geometry": {"type": "Point", "coordinates": [e["lon"], e["lat"], -e["depth"]]},
        "properties": {"source_catalog": "EMSC-RTS", "lastupdate": iso(e["time"]), "time": iso(e["time"]),
                       "flynn_region": e["region"], "lat": e["lat"], "lon": e["lon"], "depth": e["depth"],
                       "evtype": "ke", "auth": "EMSC", "mag": e["mag"], "magtype": "mb",
                       "unid": datetime.fromtimestamp(e["time"], timezone.utc).strftime("%Y%m%d_") + e["id"][-7:]},
    } for e in rows]
    return Reply.json({"type": "FeatureCollection", "metadata": {"count": len(features)}, "features": features})
