"""Stand-in for the player's outside hosts: the radio and TV stream servers, radio-browser.info, the podcast
feeds with their episode files, and the iptv-org channel lists.

- Stream servers (data/player/streams.json "hosts"): a path ending in .m3u8 is a live HLS playlist whose
  window of MP3 segments (segN.mp3, beside it) moves with the clock; any other path is an Icecast mount
  that streams data/player/tone.mp3 in a loop, a burst first and then at its bitrate, with ICY metadata
  (icy-metaint; StreamTitle from "now_playing", changing every 20 s, sent when it changes) when asked by
  "Icy-MetaData: 1". Paths listed in "off_air" answer 404.
- {de1,de2,fi1,all}.api.radio-browser.info: /json/stations/search?name=, /json/stations/byname/<name>
  and /json/stations/topclick/<n> over data/player/radio_browser.json (hidebroken, order, reverse, limit).
- Podcast feeds (data/player/podcasts.json, keyed by feed URL): RSS 2.0 with one bare <item> per episode,
  newest first, pubDate from "days_ago"; each episode's enclosure URL serves tone.mp3 (Range honoured).
- raw.githubusercontent.com / cdn.jsdelivr.net iptv-org streams/<cc>.m3u from data/player/iptv_org.json.
"""
import math
import re
import time
from datetime import datetime, timezone
from email.utils import format_datetime
from urllib.parse import unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

from stub import route, Reply, data

STREAMS = data("player/streams.json")
OFF_AIR = set(STREAMS["off_air"])
TONE = data("player/tone.mp3")
BITRATE = 48000  # tone.mp3's bits per second
SEGMENT_SECONDS = len(TONE) * 8 / BITRATE
METAINT = 8192
BURST = 8 * BITRATE // 8  # eight seconds of audio at once, as Icecast does for a new listener
CHUNK = 4096


def off_air(req):
    return (req.host + req.path) in OFF_AIR


def hls_playlist(req):
    if off_air(req):
        return Reply.status(404)
    now = int(time.time() // SEGMENT_SECONDS)
    first = now - 4
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % math.ceil(SEGMENT_SECONDS),
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for seq in range(first, now + 1):
        lines += ["#EXTINF:%.3f," % SEGMENT_SECONDS, "seg%d.mp3" % seq]
    return Reply.text("\n".join(lines) + "\n", type="application/vnd.apple.mpegurl")


def hls_segment(req):
    seq = int(re.search(r"seg(\d+)\.mp3$", req.path).group(1))
    now = int(time.time() // SEGMENT_SECONDS)
    if not now - 8 <= seq <= now + 1:
        return Reply.status(404)
    return Reply(200, TONE, "audio/mpeg")


def stream_title():
    titles = STREAMS["now_playing"]
    return titles[int(time.time() // 20) % len(titles)]


def icy_block(title):
    text = ("StreamTitle='%s';" % title.replace("'", "")).encode("utf-8")
    blocks = (len(text) + 15) // 16
    return bytes([blocks]) + text.ljust(blocks * 16, b"\0")


def mount(req):
    if off_air(req):
        return Reply.status(404)
    with_meta = req.headers.get("icy-metadata", "").strip() == "1"

    def body():
        pos, sent, left, told = 0, 0, METAINT, None
        while True:
            chunk = (TONE + TONE)[pos:pos + CHUNK]
            pos = (pos + CHUNK) % len(TONE)
            out = b""
            while with_meta and len(chunk) >= left:
                title = stream_title()
                out += chunk[:left] + (icy_block(title) if title != told else b"\0")
                chunk, left, told = chunk[left:], METAINT, title
            if with_meta:
                left -= len(chunk)
            yield out + chunk
            sent += CHUNK
            if sent > BURST:
                time.sleep(CHUNK * 8 / BITRATE)

    headers = {"icy-name": req.host, "icy-br": str(BITRATE // 1000), "Cache-Control": "no-cache"}
    if with_meta:
        headers["icy-metaint"] = str(METAINT)
    return Reply(200, body(), "audio/mpeg", headers)


for host in STREAMS["hosts"]:
    route("GET", host, r"/.*\.m3u8")(hls_playlist)
    route("GET", host, r"/(?:.*/)?seg\d+\.mp3")(hls_segment)
    route("GET", host, r"/.*")(mount)


# ---- radio-browser.info ----

def stations(query, name=None, limit=None):
    rows = [dict(r, url_resolved=r["url"]) for r in data("player/radio_browser.json")]
    if name is not None:
        rows = [r for r in rows if name.lower() in r["name"].lower()]
    if query.get("hidebroken") == "true":
        rows = [r for r in rows if r["lastcheckok"] == 1]
    order = query.get("order", "name")
    if order in ("clickcount", "votes", "name"):
        rows.sort(key=lambda r: r[order], reverse=query.get("reverse") == "true")
    return Reply.json(rows[:limit if limit is not None else int(query.get("limit", "100000"))])


RADIO_BROWSER = ["de1.api.radio-browser.info", "de2.api.radio-browser.info", "fi1.api.radio-browser.info",
                 "all.api.radio-browser.info"]
for host in RADIO_BROWSER:
    route("GET", host, r"/json/stations/search")(lambda req: stations(req.query, req.query.get("name", "")))
    route("GET", host, r"/json/stations/byname/[^/]+")(
        lambda req: stations(req.query, unquote(req.path.rsplit("/", 1)[1])))
    route("GET", host, r"/json/stations/topclick/\d+")(
        lambda req: stations({"order": "clickcount", "reverse": "true"}, limit=int(req.path.rsplit("/", 1)[1])))


# ---- podcast feeds and their episode files ----

def feed(url, show):
    def answer(req):
        now = time.time()
        items = "".join(
            "<item><title>%s</title><guid isPermaLink=\"false\">%s</guid><pubDate>%s</pubDate>"
            "<enclosure url=%s length=\"%d\" type=\"audio/mpeg\"/></item>\n"
            % (escape(e["title"]), escape(e["guid"]),
               format_datetime(datetime.fromtimestamp(now - 86400 * e["days_ago"], timezone.utc), usegmt=True),
               quoteattr(e["enclosure"]), len(TONE))
            for e in sorted(show["episodes"], key=lambda e: e["days_ago"]))
        body = ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title><link>%s</link>\n'
                '%s</channel></rss>\n' % (escape(show["title"]), escape(url), items))
        return Reply.text(body, type="application/rss+xml; charset=utf-8")
    return answer


def episode_file(req):
    return Reply.file("player/tone.mp3", req, "audio/mpeg")


for feed_url, show in data("player/podcasts.json").items():
    u = urlsplit(feed_url)
    route("GET", u.hostname, re.escape(u.path))(feed(feed_url, show))
    for ep in show["episodes"]:
        e = urlsplit(ep["enclosure"])
        route("GET", e.hostname, re.escape(e.path))(episode_file)


# ---- iptv-org channel lists ----

def iptv_list(req):
    rows = data("player/iptv_org.json").get(re.search(r"/streams/(\w+)\.m3u$", req.path).group(1))
    if rows is None:
        return Reply.status(404)
    body = "#EXTM3U\n" + "".join('#EXTINF:-1 tvg-id="%s",%s\n%s\n' % (r["tvg_id"], r["name"], r["url"]) for r in rows)
    return Reply.text(body, type="audio/x-mpegurl")


route("GET", "raw.githubusercontent.com", r"/iptv-org/iptv/master/streams/\w+\.m3u")(iptv_list)
route("GET", "cdn.jsdelivr.net", r"/gh/iptv-org/iptv@master/streams/\w+\.m3u")(iptv_list)
