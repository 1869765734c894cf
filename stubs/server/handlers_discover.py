"""Stand-in for the dictionary's online hosts (DictBank): translate.googleapis.com (translate_a/single),
api.mymemory.translated.net (/get) and api.dictionaryapi.dev (/api/v2/entries/en/<word>). Translation
works over the small glossary in data/dict/glossary.json: a whole phrase it knows, else word by word
(unknown words stay as they are), in either direction; definitions come from the same glossary.
"""
import re
from urllib.parse import unquote

from stub import route, Reply, data

GLOSSARY = data("dict/glossary.json")
EN_FA = {g["en"]: g["fa"] for g in GLOSSARY}
FA_EN = {g["fa"]: g["en"] for g in GLOSSARY if g["fa"]}


def translate(text, sl, tl):
    """None for a language pair the glossary does not hold."""
    table = EN_FA if (sl, tl) == ("en", "fa") else FA_EN if (sl, tl) == ("fa", "en") else None
    if table is None:
        return None
    key = text.strip().lower() if sl == "en" else text.strip()
    if key in table:
        return table[key]
    out = []
    for word in re.findall(r"\w[\w\u200c'-]*|[^\w\s]", text):
        hit = table.get(word.lower() if sl == "en" else word)
        if hit != "":
            out.append(hit or word)
    return " ".join(out)


@route("GET", "translate.googleapis.com", r"/translate_a/single")
def google(req):
    q, sl, tl = req.query.get("q", ""), req.query.get("sl", "auto"), req.query.get("tl", "")
    out = translate(q, sl, tl)
    if out is None:
        return Reply.status(400)
    return Reply.json([[[out, q, None, None, 10]], None, sl])


@route("GET", "api.mymemory.translated.net", r"/get")
def mymemory(req):
    sl, _, tl = req.query.get("langpair", "").partition("|")
    out = translate(req.query.get("q", ""), sl, tl)
    if out is None:
        return Reply.json({"responseData": {"translatedText": "INVALID LANGUAGE PAIR"}, "responseStatus": 403})
    return Reply.json({"responseData": {"translatedText": out, "match": 1}, "responseStatus": 200})


@route("GET", "api.dictionaryapi.dev", r"/api/v2/entries/en/[^/]+")
def definition(req):
    word = unquote(req.path.rsplit("/", 1)[1]).lower()
    g = next((g for g in GLOSSARY if g["en"] == word and g["def"]), None)
    if g is None:
        return Reply.json({"title": "No Definitions Found"}, status=404)
    return Reply.json([{"word": g["en"], "meanings": [{"partOfSpeech": g["pos"], "definitions": [
        {"definition": g["def"], "example": ""}]}]}])
