"""Stand-in for the ntfy relay https://ntfy.sh that NtfyRelay (AgentChatBus) uses for the LIVE room.

POST /<topic> keeps the body as a message of that topic (title from the Title header) and answers it as
JSON; GET /<topic>/json?poll=1&since=<unix s> answers, one JSON object a line, the messages of the topic
that came at or after that time. Kept in memory for the
server's life, the oldest dropped past MAX_PER_TOPIC.
"""
import json
import secrets
import threading
import time

from stub import route, Reply

HOST = "ntfy.sh"
TOPIC = r"[A-Za-z0-9_-]{1,64}"
MAX_PER_TOPIC = 500

LOCK = threading.Lock()
TOPICS = {}  # topic -> [{id, time, event, topic, title, message}]


@route("POST", HOST, "/" + TOPIC)
def publish(req):
    topic = req.path[1:]
    text = req.body.decode("utf-8", "replace")
    if not text.strip():
        return Reply.json({"code": 40001, "http": 400, "error": "empty message"}, 400)
    msg = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message", "topic": topic,
           "message": text}
    title = req.headers.get("title", "").strip()
    if title:
        msg["title"] = title
    with LOCK:
        kept = TOPICS.setdefault(topic, [])
        kept.append(msg)
        del kept[:-MAX_PER_TOPIC]
    return Reply.json(msg)


@route("GET", HOST, "/(" + TOPIC + ")/json")
def poll(req):
    topic = req.path[1:].rsplit("/", 1)[0]
    since = req.query.get("since", "0")
    if not since.isdigit():
        return Reply.json({"code": 40008, "http": 400, "error": "invalid since"}, 400)
    with LOCK:
        rows = [m for m in TOPICS.get(topic, []) if m["time"] >= int(since)]
    return Reply.text("".join(json.dumps(m, ensure_ascii=False) + "\n" for m in rows), type="application/x-ndjson")
