"""Stand-in for the chart hosts that LiveChartClient, ChartsHubActivity and CoverArtLookup read: Apple's
marketing RSS (most-played songs), the iTunes RSS top songs, search and lookup, the Deezer API (chart,
artist and album search, an artist's top tracks, an album's tracks), kworb.net's Spotify and YouTube
pages, Google Trends' daily RSS, and the preview clips and artwork those answers link to.

The songs are those of data/media/catalog.json (shared with handlers_search.py): a chart lists the
catalogue's foreign songs in catalogue order, filtered by genre where the URL names one and cut to the
count asked; a search keeps the songs, artists or albums holding the query's words. Trends come from
data/charts/trends.json by the geo asked.
"""
import html
from xml.sax.saxutils import escape

from stub import route, Reply, data
from handlers_search import ALBUMS, AUDIO, COVER, TRACKS, BY_SLUG, foreign, norm, search, slug, words

ARTISTS = sorted({t["artist"] for t in TRACKS})
ARTIST_ID = {a: 7000 + i for i, a in enumerate(ARTISTS)}
ALBUM_OF = {(a["title"], a["artist"]): a for a in ALBUMS}
ITUNES_GENRE = {14: "Pop", 18: "Hip-Hop/Rap", 21: "Rock", 17: "Dance", 15: "R&B/Soul", 6: "Country", 12: "Latin",
                51: "K-Pop", 7: "Electronic", 20: "Alternative"}
DEEZER_GENRE = {132: "Pop", 116: "Hip-Hop/Rap", 152: "Rock", 113: "Dance", 165: "R&B/Soul", 84: "Country",
                197: "Latin", 106: "Electronic", 129: "Jazz", 464: "Metal"}


def count(s, default=50):
    try:
        return max(0, int(s))
    except (TypeError, ValueError):
        return default


def album_id(t):
    a = ALBUM_OF.get((t["album"], t["artist"]))
    return a["id"] if a else 3000 + t["n"]


def artwork(t):
    return "https://is1-ssl.mzstatic.com/image/thumb/Music/%s/100x100bb.jpg" % slug(t)


# —— Apple marketing RSS / iTunes ——

@route("GET", "rss.applemarketingtools.com", r"/api/v2/[a-z]{2}/music/most-played/\d+/songs\.json")
def apple_most_played(req):
    n = count(req.path.split("/")[6])
    results = [{"id": str(100000 + t["n"]), "name": t["title"], "artistName": t["artist"], "kind": "songs",
                "artworkUrl100": artwork(t), "genres": [{"name": t["genre"]}, {"name": "Music"}],
                "url": "https://music.apple.com/us/album/%s/%d" % (slug(t), album_id(t))} for t in foreign()[:n]]
    return Reply.json({"feed": {"title": "Top Songs", "country": req.path.split("/")[3], "results": results}})


@route("GET", "itunes.apple.com", r"/[a-z]{2}/rss/topsongs/limit=\d+(?:/genre/\d+)?/json")
def itunes_top(req):
    parts = req.path.split("/")
    n = count(parts[4].split("=")[1])
    genre = ITUNES_GENRE.get(count(parts[6], -1)) if "genre" in parts else None
    if "genre" in parts and genre is None:
        return Reply.json({"feed": {"entry": []}})
    rows = [t for t in foreign() if genre is None or t["genre"] == genre][:n]
    entries = [{"im:name": {"label": t["title"]}, "im:artist": {"label": t["artist"]},
                "id": {"attributes": {"im:id": str(100000 + t["n"])}},
                "category": {"attributes": {"term": t["genre"], "label": t["genre"]}}} for t in rows]
    return Reply.json({"feed": {"entry": entries[0] if len(entries) == 1 else entries}})


def itunes_song(t):
    return {"wrapperType": "track", "kind": "song", "trackId": 100000 + t["n"], "artistId": ARTIST_ID[t["artist"]],
            "collectionId": album_id(t), "trackName": t["title"], "artistName": t["artist"],
            "collectionName": t["album"], "artworkUrl100": artwork(t), "primaryGenreName": t["genre"],
            "trackTimeMillis": t["seconds"] * 1000,
            "previewUrl": "https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview/%s.mp3" % slug(t)}


def itunes_album(a):
    songs = [t for t in TRACKS if album_id(t) == a["id"]]
    return {"wrapperType": "collection", "collectionType": "Album", "collectionId": a["id"],
            "artistName": a["artist"], "collectionName": a["title"], "trackCount": len(songs),
            "artworkUrl100": artwork(songs[0]) if songs else ""}


def album_text(a):
    return norm(a["title"] + " " + a["artist"])


@route("GET", "itunes.apple.com", r"/search")
def itunes_search(req):
    term, n = req.query.get("term", ""), count(req.query.get("limit"), 50)
    if req.query.get("entity") == "album":
        results = [itunes_album(a) for a in search(term, ALBUMS, album_text)][:n] if words(term) else []
    else:
        results = [itunes_song(t) for t in search(term)][:n] if words(term) else []
    return Reply.json({"resultCount": len(results), "results": results})


@route("GET", "itunes.apple.com", r"/lookup")
def itunes_lookup(req):
    a = next((a for a in ALBUMS if str(a["id"]) == req.query.get("id")), None)
    if a is None:
        return Reply.json({"resultCount": 0, "results": []})
    results = [itunes_album(a)] + [itunes_song(t) for t in TRACKS if album_id(t) == a["id"]]
    return Reply.json({"resultCount": len(results), "results": results})


# —— Deezer ——

def deezer_track(t, rank):
    return {"id": 9000 + t["n"], "title": t["title"], "duration": t["seconds"], "rank": rank, "type": "track",
            "preview": "https://cdnt-preview.dzcdn.net/api/1/1/%s.mp3" % slug(t),
            "artist": {"id": ARTIST_ID[t["artist"]], "name": t["artist"], "type": "artist"},
            "album": {"id": album_id(t), "title": t["album"], "type": "album",
                      "cover": "https://e-cdns-images.dzcdn.net/images/cover/%d/120x120-000000-80-0-0.jpg" % album_id(t),
                      "cover_medium": "https://e-cdns-images.dzcdn.net/images/cover/%d/250x250-000000-80-0-0.jpg" % album_id(t)}}


def deezer_list(rows, req):
    rows = rows[:count(req.query.get("limit"), 25)]
    return Reply.json({"data": [deezer_track(t, i + 1) for i, t in enumerate(rows)], "total": len(rows)})


@route("GET", "api.deezer.com", r"/chart/\d+/tracks")
def deezer_chart(req):
    gid = count(req.path.split("/")[2], 0)
    genre = DEEZER_GENRE.get(gid)
    return deezer_list([t for t in foreign() if gid == 0 or t["genre"] == genre], req)


@route("GET", "api.deezer.com", r"/search/artist")
def deezer_search_artist(req):
    q = req.query.get("q", "")
    hits = search(q, [{"artist": a} for a in ARTISTS], lambda r: norm(r["artist"])) if words(q) else []
    return Reply.json({"data": [{"id": ARTIST_ID[r["artist"]], "name": r["artist"], "type": "artist"} for r in hits],
                       "total": len(hits)})


@route("GET", "api.deezer.com", r"/artist/\d+/top")
def deezer_artist_top(req):
    aid = count(req.path.split("/")[2], -1)
    return deezer_list([t for t in TRACKS if ARTIST_ID[t["artist"]] == aid], req)


@route("GET", "api.deezer.com", r"/search/album")
def deezer_search_album(req):
    q = req.query.get("q", "")
    hits = search(q, ALBUMS, album_text) if words(q) else []
    return Reply.json({"data": [{"id": a["id"], "title": a["title"], "type": "album",
                                 "artist": {"id": ARTIST_ID[a["artist"]], "name": a["artist"]},
                                 "nb_tracks": sum(album_id(t) == a["id"] for t in TRACKS)} for a in hits],
                       "total": len(hits)})


@route("GET", "api.deezer.com", r"/album/\d+/tracks")
def deezer_album_tracks(req):
    aid = count(req.path.split("/")[2], -1)
    return deezer_list([t for t in TRACKS if album_id(t) == aid], req)


# —— kworb.net ——

def kworb_page(title, rows):
    return Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
                      "<table class=\"sortable\"><thead><tr><th>Pos</th><th>P+</th><th>Artist and Title</th>"
                      "<th>Streams</th></tr></thead><tbody>\n%s\n</tbody></table></body></html>" % (title, rows),
                      "text/html; charset=utf-8")


@route("GET", "kworb.net", r"/spotify/country/(?:global|us)_daily\.html")
def kworb_spotify(req):
    rows = "\n".join('<tr><td class="np">%d</td><td class="np">=</td><td class="text mp"><div>'
                     '<a href="../artist/%d.html">%s</a> - <a href="../track/%d.html">%s</a></div></td>'
                     '<td>%d</td></tr>' % (i + 1, ARTIST_ID[t["artist"]], html.escape(t["artist"]), 9000 + t["n"],
                                           html.escape(t["title"]), 2000000 - 90000 * i)
                     for i, t in enumerate(foreign()))
    return kworb_page("Spotify Daily Chart", rows)


@route("GET", "kworb.net", r"/youtube/")
def kworb_youtube(req):
    rows = "\n".join('<tr><td>%d</td><td class="text"><div><a href="video/%s.html">%s - %s</a></div></td>'
                     '<td>%d</td></tr>' % (i + 1, t["videoId"], html.escape(t["artist"]), html.escape(t["title"]),
                                           5000000 - 200000 * i) for i, t in enumerate(TRACKS))
    return kworb_page("YouTube Trending", rows)


@route("GET", "kworb.net", r"/youtube/insights/")
def kworb_insights(req):
    rows = "\n".join('<tr><td class="text"><div><a href="video/%s.html">%s - %s</a></div></td></tr>'
                     % (t["videoId"], html.escape(t["artist"]), html.escape(t["title"])) for t in foreign())
    return kworb_page("YouTube Insights", rows)


# —— Google Trends ——

@route("GET", "trends.google.com", r"/trending/rss")
@route("GET", "trends.google.com", r"/trends/trendingsearches/daily/rss")
def trends(req):
    geo = req.query.get("geo", "US").upper()
    items = "".join("<item><title>%s</title><ht:approx_traffic>%s</ht:approx_traffic></item>"
                    % (escape(it["title"]), escape(it["traffic"])) for it in data("charts/trends.json").get(geo, []))
    return Reply.text('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" '
                      'xmlns:ht="https://trends.google.com/trending/rss"><channel><title>Trending now (%s)</title>'
                      '%s</channel></rss>' % (escape(geo), items), "application/rss+xml; charset=utf-8")


# —— Preview clips and artwork ——

@route("GET", "cdnt-preview.dzcdn.net", r"/api/1/1/[a-z0-9-]+\.mp3")
@route("GET", "audio-ssl.itunes.apple.com", r"/itunes-assets/AudioPreview/[a-z0-9-]+\.mp3")
def preview(req):
    known = req.path.rsplit("/", 1)[1][:-4] in BY_SLUG
    return Reply.file(AUDIO, req, "audio/mpeg") if known else Reply.status(404)


@route("GET", "is1-ssl.mzstatic.com", r"/image/thumb/Music/[a-z0-9-]+/\d+x\d+bb\.jpg")
def mzstatic(req):
    return Reply.file(COVER, req, "image/jpeg") if req.path.split("/")[4] in BY_SLUG else Reply.status(404)


@route("GET", "e-cdns-images.dzcdn.net", r"/images/cover/\d+/[\w-]+\.jpg")
def deezer_cover(req):
    known = any(album_id(t) == count(req.path.split("/")[3], -1) for t in TRACKS)
    return Reply.file(COVER, req, "image/jpeg") if known else Reply.status(404)
