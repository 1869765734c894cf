"""Stand-in for the news feeds (RSS 2.0 / Atom) that DiscoverFeedEngine, the notification pulses and the
hashtag follow read: the outlets' feeds in data/news/feeds.json, and news.google.com's topic feeds and
/rss/search. Each family (Discover category) has one small item store, data/news/<family>.json; an
outlet's feed serves its family's items, a Google topic its families' items, and a Google search the
items of every family whose title/tags match the query (words, "phrases", OR, -excluded).
"""
import re
import time
from datetime import datetime, timezone
from email.utils import format_datetime
from xml.sax.saxutils import escape, quoteattr

from stub import route, Reply, data

FEEDS = data("news/feeds.json")
# disaster and wrestling have no outlet or topic feed: only the Google searches reach them.
FAMILIES = sorted(set(FEEDS["feeds"].values()) | {f for fs in FEEDS["google_topics"].values() for f in fs} | {"disaster", "wrestling"})


def items(families):
    """The families' items, newest first, each with its publication time."""
    now = time.time()
    out = [dict(it, family=f, published=now - 60 * it["minutes_ago"]) for f in families for it in data("news/%s.json" % f)]
    return sorted(out, key=lambda it: -it["published"])


def normalize(s):
    return s.lower().replace("\u064a", "\u06cc").replace("\u0643", "\u06a9").replace("\u200c", " ")


def matches(query, text):
    """Google-style: alternatives split by OR, each needing all its words/phrases; -word excludes."""
    text = normalize(text)
    alternatives, excluded = [[]], []
    for quoted, word in re.findall(r'(-?"[^"]*")|(\S+)', query):
        term = normalize((quoted or word))
        if term == "or":
            alternatives.append([])
        elif term.startswith("-") and len(term) > 1:
            excluded.append(term[1:].strip('"'))
        else:
            alternatives[-1].append(term.strip('"'))
    if any(x and x in text for x in excluded):
        return False
    return any(alt and all(t in text for t in alt) for alt in alternatives)


def rss(title, link, rows):
    entries = "".join(
        "<item><title>%s</title><link>%s</link><guid>%s</guid><pubDate>%s</pubDate></item>\n"
        % (escape(r["title"]), escape(r["link"]), escape(r["link"]),
           format_datetime(datetime.fromtimestamp(r["published"], timezone.utc), usegmt=True)) for r in rows)
    body = ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title><link>%s</link>\n%s'
            '</channel></rss>\n' % (escape(title), escape(link), entries))
    return Reply.text(body, type="application/rss+xml; charset=utf-8")


def atom(title, link, rows):
    def stamp(t):
        return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    entries = "".join(
        "<entry><title>%s</title><link rel=\"alternate\" href=%s/><id>%s</id><updated>%s</updated></entry>\n"
        % (escape(r["title"]), quoteattr(r["link"]), escape(r["link"]), stamp(r["published"])) for r in rows)
    body = ('<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns="http://www.w3.org/2005/Atom"><title>%s</title>'
            '<id>%s</id><updated>%s</updated>\n%s</feed>\n' % (escape(title), escape(link), stamp(time.time()), entries))
    return Reply.text(body, type="application/atom+xml; charset=utf-8")


def outlet_feed(req):
    key = req.host + req.path
    form = atom if key in FEEDS["atom"] else rss
    return form(req.host, "https://" + key, items([FEEDS["feeds"][key]]))


for hostpath in FEEDS["feeds"]:
    host, _, path = hostpath.partition("/")
    route("GET", host, re.escape("/" + path))(outlet_feed)


@route("GET", "news.google.com", r"/rss(?:/headlines/section/topic/([A-Z_]+))?")
def google_topic(req):
    topic = req.path.rpartition("/topic/")[2] if "/topic/" in req.path else ""
    if topic not in FEEDS["google_topics"]:
        return Reply.status(400)
    return rss("Google News " + (topic or "Top stories"), "https://news.google.com" + req.path,
               items(FEEDS["google_topics"][topic]))


@route("GET", "news.google.com", r"/rss/search")
def google_search(req):
    q = req.query.get("q", "")
    rows = [r for r in items(FAMILIES) if matches(q, r["title"] + " " + r.get("tags", ""))]
    return rss('"%s" - Google News' % q, "https://news.google.com/search?q=" + q, rows)
