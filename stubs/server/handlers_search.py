"""Stand-in for the hosts that media search, stream resolving and downloads use (MediaSearchEngine,
PlayResolveEngine, YoutubeStreamResolver, CobaltAudioClient, DirectMp3Portals, DownloadManagerEngine,
YoutubeChannelEngine):
the Radio Javan search API, YouTube's Innertube search/player, the Piped and Invidious instances, the
Cobalt API, the MP3 portals' search pages, and the stream/file hosts they hand out (googlevideo, the
Piped/Invidious proxies, Cobalt tunnels, media-rj, the portals' files), plus the thumbnails.

Everything comes from one small catalogue, data/media/catalog.json, searched by the query's words, and
data/media/channels.json, a few uploads per channel id for the Piped channel page; every
audio link serves data/media/melody.mp3 (HEAD with Content-Length, Range -> 206), every image
data/media/cover.jpg. Links for songs the catalogue lacks answer 404/403.
"""
import html
import re
from urllib.parse import quote, unquote

from stub import route, Reply, data

CATALOG = data("media/catalog.json")
TRACKS = CATALOG["tracks"]
ALBUMS = CATALOG["albums"]
AUDIO = "media/melody.mp3"
COVER = "media/cover.jpg"

# Words a search engine gives no weight to (what the app adds to its queries).
FILLER = {"official", "audio", "lyrics", "video", "mp3", "full", "album", "music", "song", "songs", "the",
          "and", "download", "free", "скачать", "دانلود"}


def norm(s):
    return s.lower().replace("\u064a", "\u06cc").replace("\u0643", "\u06a9").replace("\u200c", " ")


def words(q):
    return [w for w in re.split(r"[\W_]+", norm(q)) if len(w) >= 2 and w not in FILLER]


def text_of(t):
    return norm(" ".join([t["title"], t["artist"], t["album"], t["genre"], t["tags"], t["region"]]))


def search(q, tracks=None, text=text_of):
    """Tracks holding at least half of the query's words, best first; a query of filler only gets all."""
    tracks = TRACKS if tracks is None else tracks
    ws = words(q)
    if not ws:
        return list(tracks)
    need = (len(ws) + 1) // 2
    scored = [(sum(w in text(t) for w in ws), t) for t in tracks]
    return [t for s, t in sorted(scored, key=lambda st: -st[0]) if s >= need]


def slug(t):
    return re.sub(r"[^a-z0-9]+", "-", (t["artist"] + " " + t["title"]).lower()).strip("-")


BY_VIDEO = {t["videoId"]: t for t in TRACKS}
# A channel's uploads: channel id -> {name, videos: [{videoId, title, seconds}]}; they play like the tracks.
CHANNELS = data("media/channels.json")
for _ch in CHANNELS.values():
    for _v in _ch["videos"]:
        BY_VIDEO[_v["videoId"]] = dict(_v, artist=_ch["name"])
BY_SLUG = {slug(t): t for t in TRACKS}


def persian():
    return [t for t in TRACKS if t["region"] == "persian"]


def foreign():
    return [t for t in TRACKS if t["region"] == "foreign"]


def clock(seconds):
    return "%d:%02d" % (seconds // 60, seconds % 60)


def thumb(t):
    return "https://i.ytimg.com/vi/%s/hqdefault.jpg" % t["videoId"]


def audio(req, known):
    return Reply.file(AUDIO, req, "audio/mpeg") if known else Reply.status(404)


# —— Radio Javan ——

def rj_song(t):
    s = slug(t)
    return {"id": 1000 + t["n"], "type": "mp3", "song": t["title"], "artist": t["artist"],
            "photo": "https://assets.rjassets.com/static/mp3/%s/cover.jpg" % s,
            "link": "https://host2.media-rj.com/media/mp3/mp3-256/%s.mp3" % s,
            "hq_link": "https://host2.media-rj.com/media/mp3/mp3-320/%s.mp3" % s,
            "lq_link": "https://host1.media-rj.com/media/mp3/mp3-128/%s.mp3" % s}


@route("GET", "www.radiojavan.com", r"/api2/search")
@route("GET", "api-rj.app", r"/api2/search")
def rj_search(req):
    q = req.query.get("query", "")
    hits = search(q, persian()) if words(q) else []
    return Reply.json({"query": q, "mp3s": [rj_song(t) for t in hits],
                       "artists": sorted({t["artist"] for t in hits}), "videos": [], "podcasts": []})


@route("GET", "*.media-rj.com", r"/media/mp3/mp3-\d+/([a-z0-9-]+)\.mp3")
def rj_file(req):
    return audio(req, req.path.rsplit("/", 1)[1][:-4] in BY_SLUG)


@route("GET", "assets.rjassets.com", r"/static/mp3/([a-z0-9-]+)/cover\.jpg")
def rj_cover(req):
    return Reply.file(COVER, req, "image/jpeg") if req.path.split("/")[3] in BY_SLUG else Reply.status(404)


@route("GET", "i.ytimg.com", r"/vi/([A-Za-z0-9_-]{11})/\w+\.jpg")
def yt_thumb(req):
    return Reply.file(COVER, req, "image/jpeg") if req.path.split("/")[2] in BY_VIDEO else Reply.status(404)


# —— YouTube Innertube ——

def yt_title(t):
    return "%s - %s" % (t["artist"], t["title"])


def stream_url(t):
    return "https://rr3---sn-stub.googlevideo.com/videoplayback?id=%s&mime=audio%%2Fmpeg&clen=%d" % (
        t["videoId"], len(data(AUDIO)))


@route("POST", "youtubei.googleapis.com", r"/youtubei/v1/search")
@route("POST", "www.youtube.com", r"/youtubei/v1/search")
def yt_search(req):
    hits = search((req.json() or {}).get("query", ""))
    items = [{"videoRenderer": {
        "videoId": t["videoId"], "title": {"runs": [{"text": yt_title(t)}]},
        "shortBylineText": {"runs": [{"text": t["artist"]}]}, "lengthText": {"simpleText": clock(t["seconds"])},
        "thumbnail": {"thumbnails": [{"url": thumb(t), "width": 480, "height": 360}]}}} for t in hits]
    return Reply.json({"estimatedResults": str(len(items)), "contents": {"sectionListRenderer": {"contents": [
        {"itemSectionRenderer": {"contents": items}}]}}})


@route("POST", "youtubei.googleapis.com", r"/youtubei/v1/player")
@route("POST", "www.youtube.com", r"/youtubei/v1/player")
def yt_player(req):
    t = BY_VIDEO.get((req.json() or {}).get("videoId", ""))
    if t is None:
        return Reply.json({"playabilityStatus": {"status": "ERROR", "reason": "Video unavailable"}})
    return Reply.json({
        "playabilityStatus": {"status": "OK"},
        "videoDetails": {"videoId": t["videoId"], "title": yt_title(t), "author": t["artist"],
                         "lengthSeconds": str(t["seconds"]), "thumbnail": {"thumbnails": [{"url": thumb(t)}]}},
        "streamingData": {"expiresInSeconds": "21540", "adaptiveFormats": [{
            "url": stream_url(t), "mimeType": "audio/mpeg", "bitrate": 128000,
            "contentLength": str(len(data(AUDIO))), "audioQuality": "AUDIO_QUALITY_MEDIUM",
            "audioSampleRate": "22050"}]}})


@route("GET", "*.googlevideo.com", r"/videoplayback")
def googlevideo(req):
    # An id the catalogue lacks answers like an expired stream link.
    return Reply.file(AUDIO, req, "audio/mpeg") if req.query.get("id") in BY_VIDEO else Reply.status(403)


# —— Piped ——

PIPED_PROXY = {"api.piped.private.coffee": "pipedproxy.private.coffee",
               "pipedapi.adminforge.de": "pipedproxy.adminforge.de",
               "pipedapi.darkness.services": "pipedproxy.darkness.services"}


def piped_search(req):
    items = [{"url": "/watch?v=" + t["videoId"], "type": "stream", "title": yt_title(t), "uploaderName": t["artist"],
              "duration": t["seconds"], "thumbnail": thumb(t), "isShort": False}
             for t in search(req.query.get("q", ""))]
    return Reply.json({"items": items, "nextpage": None, "suggestion": None, "corrected": False})


def piped_streams(req):
    t = BY_VIDEO.get(req.path.rsplit("/", 1)[1])
    if t is None:
        return Reply.json({"error": "Video unavailable", "message": "This video is unavailable"}, status=500)
    proxy = "https://%s/videoplayback?id=%s&host=rr3---sn-stub.googlevideo.com" % (PIPED_PROXY[req.host], t["videoId"])
    return Reply.json({"title": yt_title(t), "uploader": t["artist"], "thumbnailUrl": thumb(t),
                       "duration": t["seconds"], "hls": None, "dash": None,
                       "audioStreams": [{"url": proxy, "mimeType": "audio/mpeg", "codec": "mp3", "bitrate": 128000,
                                         "quality": "128 kbps", "format": "MP3"}],
                       "videoStreams": [], "relatedStreams": []})


def piped_channel(req):
    cid = req.path.rsplit("/", 1)[1]
    ch = CHANNELS.get(cid)
    if ch is None:
        return Reply.json({"error": "Channel not found", "message": "This channel does not exist"}, status=500)
    videos = [BY_VIDEO[v["videoId"]] for v in ch["videos"]]
    return Reply.json({"id": cid, "name": ch["name"], "nextpage": None, "relatedStreams": [
        {"url": "/watch?v=" + t["videoId"], "type": "stream", "title": t["title"], "uploaderName": ch["name"],
         "duration": t["seconds"], "thumbnail": thumb(t), "isShort": False} for t in videos]})


for _host in PIPED_PROXY:
    route("GET", _host, r"/search")(piped_search)
    route("GET", _host, r"/channel/[A-Za-z0-9_-]+")(piped_channel)
    route("GET", _host, r"/streams/[A-Za-z0-9_-]{11}")(piped_streams)
    route("GET", PIPED_PROXY[_host], r"/videoplayback")(googlevideo)

# —— Invidious ——

INVIDIOUS = ["inv.nadeko.net", "invidious.nerdvpn.de", "yewtu.be"]


def inv_search(req):
    return Reply.json([{"type": "video", "videoId": t["videoId"], "title": yt_title(t), "author": t["artist"],
                        "lengthSeconds": t["seconds"], "videoThumbnails": [{"quality": "high", "url": thumb(t)}]}
                       for t in search(req.query.get("q", ""))])


def inv_video(req):
    t = BY_VIDEO.get(req.path.rsplit("/", 1)[1])
    if t is None:
        return Reply.json({"error": "This video is unavailable"}, status=404)
    return Reply.json({"type": "video", "videoId": t["videoId"], "title": yt_title(t), "author": t["artist"],
                       "lengthSeconds": t["seconds"], "videoThumbnails": [{"quality": "high", "url": thumb(t)}],
                       "adaptiveFormats": [{"url": "https://%s/videoplayback?id=%s&mime=audio%%2Fmpeg" % (req.host, t["videoId"]),
                                            "type": "audio/mpeg", "bitrate": "128000", "container": "mp3",
                                            "encoding": "mp3", "clen": str(len(data(AUDIO)))}],
                       "formatStreams": []})


for _host in INVIDIOUS:
    route("GET", _host, r"/api/v1/search")(inv_search)
    route("GET", _host, r"/api/v1/videos/[A-Za-z0-9_-]{11}")(inv_video)
    route("GET", _host, r"/videoplayback")(googlevideo)

# —— Cobalt ——


@route("POST", "api.cobalt.tools", r"/")
def cobalt(req):
    m = re.search(r"(?:v=|youtu\.be/)([A-Za-z0-9_-]{11})", str((req.json() or {}).get("url", "")))
    t = BY_VIDEO.get(m.group(1)) if m else None
    if t is None:
        return Reply.json({"status": "error", "error": {"code": "error.api.fetch.empty"}}, status=400)
    return Reply.json({"status": "tunnel", "url": "https://api.cobalt.tools/tunnel?id=" + t["videoId"],
                       "filename": yt_title(t) + ".mp3"})


@route("GET", "api.cobalt.tools", r"/tunnel")
def cobalt_tunnel(req):
    return audio(req, req.query.get("id") in BY_VIDEO)


# —— MP3 portals: search pages listing direct .mp3 links ——

PORTALS = {  # host: (name, which songs it carries)
    "mp3.tj": ("MP3.TJ", None), "mp3party.net": ("MP3Party", None),
    "rus.hitmotop.com": ("Hitmo", None), "hitmo.top": ("Hitmo", None), "muzofond.fm": ("Muzofond", None),
    "new.muzrecord.com": ("Muzrecord", "foreign"), "muzrecord.com": ("Muzrecord", "foreign"),
    "www.ganja2music.com": ("Ganja2Music", "persian"), "nex1music.ir": ("Nex1Music", "persian"),
}
GENRES = ["Pop", "Rock", "Hip-Hop", "Dance", "Electronic", "R&B", "Chanson", "Persian", "Remix", "Soundtrack"]


def portal_page(req, q):
    name, region = PORTALS[req.host]
    pool = [t for t in TRACKS if region is None or t["region"] == region]
    hits = search(q, pool) if q.strip() else []
    rows = "\n".join(
        '<li class="track"><span class="artist">%s</span> — <span class="title">%s</span> <span class="dur">%s</span> '
        '<a class="dl" href="https://%s/files/%s.mp3" download>MP3 320</a></li>'
        % (html.escape(t["artist"]), html.escape(t["title"]), clock(t["seconds"]), req.host, slug(t)) for t in hits)
    nav = " ".join('<a href="/genre/%s/">%s</a>' % (quote(g.lower()), html.escape(g)) for g in GENRES)
    qe = html.escape(q)
    page = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>%s - %s</title>
<meta name="viewport" content="width=device-width, initial-scale=1"><link rel="stylesheet" href="/templates/style.css"></head>
<body><header><a href="/" class="brand">%s</a><nav>%s</nav>
<form action="/index.php?do=search" method="post"><input type="hidden" name="do" value="search">
<input type="hidden" name="subaction" value="search"><input type="text" name="story" value="%s"><button>Search</button></form></header>
<main><h1>Search results for «%s»: %d</h1>
<ul class="tracks">
%s
</ul>%s</main>
<footer><p>%s — new music every day: listen online and download songs in MP3 quality. The site only collects links
to files that are publicly available; for removal requests write to the administration.</p></footer></body></html>
""" % (qe, name, name, nav, qe, qe, len(hits), rows, "" if hits else '<p class="empty">Nothing found.</p>', name)
    return Reply.text(page, "text/html; charset=utf-8")


def portal_query(req):
    return req.query.get("story") or req.query.get("s") or req.query.get("q") or ""


def portal_get(req):
    return portal_page(req, portal_query(req))


def portal_post(req):
    return portal_page(req, req.form().get("story", "") or portal_query(req))


def portal_path_search(req):
    return portal_page(req, unquote(req.path[len("/search/"):]).replace("+", " "))


def portal_file(req):
    return audio(req, req.path[len("/files/"):-4] in BY_SLUG)


for _host in PORTALS:
    route("GET", _host, r"/(?:index\.php)?")(portal_get)
    route("POST", _host, r"/index\.php")(portal_post)
    route("GET", _host, r"/search")(portal_get)
    route("GET", _host, r"/search/.+")(portal_path_search)
    route("GET", _host, r"/files/[a-z0-9-]+\.mp3")(portal_file)
