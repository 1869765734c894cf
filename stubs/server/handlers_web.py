"""Stand-in for two general web hosts: Wikipedia's random page summary (en.wikipedia.org
/api/rest_v1/page/random/summary, read by DidYouKnowBank) and DuckDuckGo's HTML search
(html.duckduckgo.com/html/?q=, read by BoxEngine to find sites to hunt).

The summary is a random one of the few in data/web/summaries.json, picked per request. The search
lists the sites in data/web/sites.json whose title and snippet hold every word of the query, each
result linked through duckduckgo.com/l/?uddg=<percent-encoded target> as DuckDuckGo does. The MP3
portals among them are hosts that handlers_search.py serves.
"""
import html
import random
import re
from urllib.parse import quote

from stub import route, Reply, data

SUMMARIES = data("web/summaries.json")
SITES = data("web/sites.json")


@route("GET", "en.wikipedia.org", r"/api/rest_v1/page/random/summary")
def random_summary(req):
    s = random.choice(SUMMARIES)
    key = s["title"].replace(" ", "_")
    page = "https://en.wikipedia.org/wiki/" + quote(key)
    return Reply.json({
        "type": s["type"], "title": key, "displaytitle": html.escape(s["title"]),
        "titles": {"canonical": key, "normalized": s["title"], "display": html.escape(s["title"])},
        "pageid": 1000 + SUMMARIES.index(s), "lang": "en", "dir": "ltr", "description": s["description"],
        "content_urls": {"desktop": {"page": page}, "mobile": {"page": page.replace("en.", "en.m.", 1)}},
        "extract": s["extract"], "extract_html": "<p>%s</p>" % html.escape(s["extract"])})


def words(s):
    return [w for w in re.split(r"[\W_]+", s.lower()) if w]


@route("GET", "html.duckduckgo.com", r"/html/?")
def ddg_html(req):
    q = req.query.get("q", "").strip()
    ws = words(q)
    hits = [s for s in SITES if ws and set(ws) <= set(words(s["title"] + " " + s["snippet"]))]
    rows = "\n".join(
        '<div class="result results_links results_links_deep web-result"><div class="links_main links_deep result__body">\n'
        '<h2 class="result__title"><a rel="nofollow" class="result__a" href="//duckduckgo.com/l/?uddg=%s">%s</a></h2>\n'
        '<div class="result__extras"><a class="result__url" href="//duckduckgo.com/l/?uddg=%s">%s</a></div>\n'
        '<a class="result__snippet" href="//duckduckgo.com/l/?uddg=%s">%s</a>\n</div></div>'
        % (quote(s["url"], safe=""), html.escape(s["title"]), quote(s["url"], safe=""),
           html.escape(re.sub(r"^https?://(www\.)?", "", s["url"]).rstrip("/")), quote(s["url"], safe=""),
           html.escape(s["snippet"])) for s in hits)
    qe = html.escape(q)
    page = """<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>%s at DuckDuckGo</title></head>
<body><form action="/html/" method="post"><input type="text" name="q" value="%s"><input type="submit" value="S"></form>
<div id="links" class="results">
%s
</div>%s
<a href="https://duckduckgo.com/?q=%s">DuckDuckGo</a></body></html>
""" % (qe, qe, rows, "" if hits else '<div class="no-results">No results.</div>', quote(q))
    return Reply.text(page, "text/html; charset=UTF-8")
