"""Stand-in for the account site https://accounts.example (SiteAccount, CoinWalletHub, MemberSearchActivity,
VipChatActivity's owner desk) and the plan server https://config-host.example (ServerPlan: plan, V2Ray link,
sign-up/sign-in, ID check/claim, friends book). Both hosts share one member store, kept in memory for the
server's life and seeded from data/accounts/members.json: username, email, password hash (PBKDF2), verified,
owner/staff flags, rank, level, coins, special-ID unlock, banned, mood, last seen; plus sessions (the
sn_session cookie, also taken as a Bearer token), the owner desk log, messages, rooms and room invites.

The plan server refuses every plan: /api/plan always says the plan is inactive, /api/plan/v2ray has no link,
and staff plan grants, plan charges and volume gifts are refused. Buying coins is never paid here (coins are
only moved between members, spent on live gifts or turned into a cash-out request). A sign-up "mails" its
verify link to stderr; GET https://accounts.example/verify?t=... marks the e-mail verified.
"""
import hashlib
import math
import os
import re
import secrets
import sys
import threading
import time

from stub import route, Reply, data

HOSTS = ("accounts.example", "config-host.example")
COINS = ("bronze", "silver", "gold")
NAME = re.compile(r"[A-Za-z0-9_.+\-]+")
ONLINE_SEC = 300

LOCK = threading.RLock()
MEMBERS = {}      # lower-case username -> member dict
SESSIONS = {}     # token -> lower-case username
VERIFY = {}       # verify token -> lower-case username
DESK = []         # {id, at, who, action, kind}
MESSAGES = []     # {id, from, to, text, at, read}
ROOMS = []        # {id, title, owner, members[]}
INVITES = []      # {id, title, from, to, at}


def hash_password(pw, salt=None, iterations=20000):
    salt = salt or os.urandom(8).hex()
    digest = hashlib.pbkdf2_hmac("sha256", pw.encode(), bytes.fromhex(salt), iterations).hex()
    return "pbkdf2_sha256$%d$%s$%s" % (iterations, salt, digest)


def password_ok(member, pw):
    _, iterations, salt, _ = member["password"].split("$")
    return secrets.compare_digest(hash_password(pw, salt, int(iterations)), member["password"])


def now():
    return int(time.time())


def new_member(username, email, password_hash, verified=False):
    return {"username": username, "email": email, "password": password_hash, "verified": verified, "owner": False,
            "staff": "", "rank": "free", "level": 1, "coins": {"bronze": 0, "silver": 0, "gold": 0, "diamond": 0},
            "id_unlock": False, "id_unlock_since": 0, "banned": False, "mood": "online", "last_seen": 0,
            "live_tomans": 0, "cash_due": 0, "style": ""}


for seed in data("accounts/members.json")["members"]:
    m = new_member(seed["username"], seed["email"], seed["password"], seed.get("verified", False))
    m.update({k: v for k, v in seed.items() if k != "password"})
    MEMBERS[m["username"].lower()] = m


def both(method, path):
    def register(fn):
        for host in HOSTS:
            route(method, host, path)(fn)
        return fn
    return register


def detail(text, status=400, **more):
    return Reply.json(dict(more, detail=text), status)


def body(req):
    try:
        return req.json() or {}
    except ValueError:
        return {}


def me(req):
    """The signed-in member of this request (Bearer token or sn_session cookie), or None."""
    auth = req.headers.get("authorization", "")
    token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
    if not token:
        cookie = re.search(r"(?:^|;\s*)sn_session=([^;]+)", req.headers.get("cookie", ""))
        token = cookie.group(1) if cookie else ""
    m = MEMBERS.get(SESSIONS.get(token, ""))
    if m is None or m["banned"]:
        return None
    m["last_seen"] = now()
    return m


def find(who):
    """A member by username or e-mail, ignoring case and a leading @."""
    w = str(who or "").strip().lstrip("@").lower()
    return MEMBERS.get(w) or next((m for m in MEMBERS.values() if m["email"].lower() == w), None)


def is_staff(m):
    return m["owner"] or m["staff"] == "supporter"


def log(who, action, kind):
    DESK.append({"id": len(DESK) + 1, "at": now(), "who": who, "action": action, "kind": kind})


def session_reply(m, payload, status=200):
    token = secrets.token_hex(16)
    SESSIONS[token] = m["username"].lower()
    return Reply.json(payload, status, {"Set-Cookie": "sn_session=%s; Path=/; HttpOnly; Secure" % token})


def signed_in(fn):
    def handler(req):
        with LOCK:
            m = me(req)
            if m is None:
                return detail("Sign in first", 401)
            return fn(req, m)
    return handler


def staff_only(fn):
    def handler(req, m):
        return fn(req, m) if is_staff(m) else detail("Staff only", 403)
    return handler


def owner_only(fn):
    def handler(req, m):
        return fn(req, m) if m["owner"] else detail("Owner only", 403)
    return handler


def name_problem(name, unlocked=False):
    if not NAME.fullmatch(name or ""):
        return "Use a-z 0-9 _ . - + only"
    if not (1 if unlocked else 4) <= len(name) <= 32:
        return "1 to 32 characters" if unlocked else "4 to 32 characters"
    return ""


# ---- sign-up, sign-in, e-mail verify ----

@both("POST", r"/api/login")
def login(req):
    b = body(req)
    with LOCK:
        m = find(b.get("email_or_username"))
        if m is None or not password_ok(m, str(b.get("password", ""))):
            return detail("Wrong email/ID or password", 401)
        if m["banned"]:
            return detail("This account is banned", 403)
        m["last_seen"] = now()
        return session_reply(m, {"username": m["username"], "email": m["email"], "verified": m["verified"]})


@both("POST", r"/api/register")
def register(req):
    b = body(req)
    un = str(b.get("username", "")).strip().lstrip("@")
    email = str(b.get("email", "")).strip().lower()
    pw = str(b.get("password", ""))
    problem = name_problem(un)
    if problem:
        return detail(problem, 400, field="username")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        return detail("Valid email required", 400, field="email")
    if len(pw) < 8:
        return detail("Password min 8 characters", 400, field="password")
    with LOCK:
        if un.lower() in MEMBERS:
            return detail("This ID is taken", 409, field="username")
        if find(email):
            return detail("This email already has an account. Sign in.", 409, field="email")
        m = new_member(un, email, hash_password(pw))
        m["last_seen"] = now()
        MEMBERS[un.lower()] = m
        token = secrets.token_hex(12)
        VERIFY[token] = un.lower()
        print("accounts: mail to %s: https://accounts.example/verify?t=%s" % (email, token), file=sys.stderr, flush=True)
        masked = email[0] + "***" + email[email.index("@"):]
        return session_reply(m, {"username": un, "verified": False, "email_masked": masked, "mailed": True})


@route("GET", "accounts.example", r"/verify")
def verify(req):
    with LOCK:
        m = MEMBERS.get(VERIFY.pop(req.query.get("t", ""), ""))
        if m is None:
            return Reply.text("This link is not valid.", status=404)
        m["verified"] = True
    return Reply.text("Email verified for @%s." % m["username"])


@both("GET", r"/api/id/check")
def check_id(req):
    name = req.query.get("name", "").strip().lstrip("@")
    problem = name_problem(name)
    with LOCK:
        taken = name.lower() in MEMBERS
    why = problem or ("This ID is taken" if taken else "")
    return Reply.json({"available": not why, "name": name, "detail": why})


@both("POST", r"/api/id/claim")
@signed_in
def claim_id(req, m):
    b = body(req)
    want = str(b.get("username", "")).strip().lstrip("@")
    problem = name_problem(want, m["id_unlock"] or m["owner"])
    holder = MEMBERS.get(want.lower())
    if not problem and holder is not None and holder is not m:
        problem = "This ID is taken"
    if problem:
        return Reply.json({"ok": False, "detail": problem}, 409)
    if not b.get("dry_run"):
        old = m["username"]
        del MEMBERS[old.lower()]
        m["username"] = want
        MEMBERS[want.lower()] = m
        for s in [t for t, u in SESSIONS.items() if u == old.lower()]:
            SESSIONS[s] = want.lower()
        for msg in MESSAGES:
            msg["from"] = want if msg["from"] == old else msg["from"]
            msg["to"] = want if msg["to"] == old else msg["to"]
        for room in ROOMS:
            room["members"] = [want if x == old else x for x in room["members"]]
            room["owner"] = want if room["owner"] == old else room["owner"]
        for inv in INVITES:
            inv["from"] = want if inv["from"] == old else inv["from"]
            inv["to"] = want if inv["to"] == old else inv["to"]
        log(old, "ID @%s -> @%s" % (old, want), "id")
    return Reply.json({"ok": True, "detail": "", "username": want})


# ---- profile, plan ----

@both("GET", r"/api/me")
@signed_in
def get_me(req, m):
    return Reply.json({"username": m["username"], "email": m["email"], "verified": m["verified"], "days_left": 0,
                       "coins": m["coins"], "owner": m["owner"], "staff": m["staff"], "id_unlock": m["id_unlock"]})


def plan_of(m):
    return {"plan_active": False, "plan_mode": "", "plan_until": 0, "plan_days_left": 0,
            "used_bytes": 0, "limit_bytes": 0, "connection": ""}


@both("GET", r"/api/plan")
@signed_in
def get_plan(req, m):
    return Reply.json(dict(plan_of(m), username=m["username"], email=m["email"], verified=m["verified"],
                           id_unlock=m["id_unlock"]))


@both("GET", r"/api/plan/v2ray")
def plan_v2ray(req):
    return detail("No active plan, so no V2Ray link", 403)


# ---- staff tools ----

@both("POST", r"/api/staff/find-users")
@signed_in
@staff_only
def find_users(req, m):
    q = str(body(req).get("query", "")).strip().lstrip("@").lower()
    hits = [x for x in MEMBERS.values() if q and (q in x["username"].lower() or q in x["email"].lower())]
    return Reply.json({"items": [{"username": x["username"], "email": x["email"], "style": x["style"],
                                  "plan_mode": plan_of(x)["plan_mode"]} for x in hits[:50]]})


@both("POST", r"/api/staff/lookup")
@signed_in
@staff_only
def lookup(req, m):
    x = find(body(req).get("query"))
    if x is None:
        return detail("Not found", 404)
    rank = "owner" if x["owner"] else (x["staff"] or x["rank"])
    return Reply.json(dict(plan_of(x), username=x["username"], email=x["email"], rank=rank, banned=x["banned"],
                           online=now() - x["last_seen"] < ONLINE_SEC, last_seen=x["last_seen"]))


@both("POST", r"/api/invite/redeem")
@signed_in
@staff_only
def redeem(req, m):
    return detail("Plans are not granted on this server; the plan stays inactive", 403)


def set_ban(req, m, banned):
    x = find(body(req).get("email"))
    if x is None:
        return detail("Not found", 404)
    if x["owner"]:
        return detail("The owner cannot be banned", 403)
    x["banned"] = banned
    log(m["username"], ("ban @%s" if banned else "unban @%s") % x["username"], "staff")
    return Reply.json({"detail": ("@%s is banned" if banned else "@%s is unbanned") % x["username"]})


@both("POST", r"/api/admin/ban")
@signed_in
@staff_only
def ban(req, m):
    return set_ban(req, m, True)


@both("POST", r"/api/admin/unban")
@signed_in
@staff_only
def unban(req, m):
    return set_ban(req, m, False)


# ---- owner desk and special IDs ----

@both("GET", r"/api/owner/desk")
@signed_in
@owner_only
def desk(req, m):
    since = int(req.query.get("since") or 0)
    limit = int(req.query.get("limit") or len(DESK) or 1)
    items = [row for row in DESK if row["id"] > since][-limit:]
    return Reply.json({"items": items, "last_id": DESK[-1]["id"] if DESK else 0})


def set_id_unlock(req, m, on):
    x = find(body(req).get("email"))
    if x is None:
        return detail("No member with this email", 404)
    x["id_unlock"], x["id_unlock_since"] = on, (now() if on else 0)
    log(m["username"], ("special ID open for @%s" if on else "special ID closed for @%s") % x["username"], "id")
    return Reply.json({"detail": ("Special ID is open for @%s" if on else "Special ID is closed for @%s") % x["username"]})


@both("POST", r"/api/owner/id-unlock/grant")
@signed_in
@owner_only
def id_grant(req, m):
    return set_id_unlock(req, m, True)


@both("POST", r"/api/owner/id-unlock/revoke")
@signed_in
@owner_only
def id_revoke(req, m):
    return set_id_unlock(req, m, False)


@both("GET", r"/api/owner/id-unlock")
@signed_in
@owner_only
def id_list(req, m):
    return Reply.json({"items": [{"username": x["username"], "email": x["email"], "since": x["id_unlock_since"]}
                                 for x in MEMBERS.values() if x["id_unlock"]]})


# ---- coins ----

def coin_amount(b, key="amount"):
    coin = str(b.get("coin", ""))
    try:
        n = int(b.get(key, 0))
    except (TypeError, ValueError):
        n = 0
    return (coin, n) if coin in COINS and n > 0 else (None, 0)


@both("POST", r"/api/coins/credit-phone")
@signed_in
def buy_coins(req, m):
    coin, n = coin_amount(body(req))
    if coin is None:
        return detail("Pick bronze, silver or gold and a count")
    log(m["username"], "asks to buy %d %s" % (n, coin), "coins")
    return detail("Not paid: support adds the coins after your cash payment", 402)


@both("POST", r"/api/plan/pay")
@signed_in
def plan_pay(req, m):
    return detail("No plan can be charged on this server; the plan stays inactive", 403)


@both("POST", r"/api/coins/gift-to-volume")
@signed_in
def gift_to_volume(req, m):
    return detail("No plan volume on this server; the plan stays inactive", 403)


@both("POST", r"/api/coins/gift")
@signed_in
def gift(req, m):
    b = body(req)
    coin, n = coin_amount(b)
    to = find(b.get("to"))
    if coin is None:
        return detail("Pick bronze, silver or gold and a count")
    if to is None or to is m:
        return detail("No such member", 404)
    if m["coins"][coin] < n:
        return detail("Not enough %s: you have %d" % (coin, m["coins"][coin]), 409)
    m["coins"][coin] -= n
    to["coins"][coin] += n
    log(m["username"], "gift %d %s to @%s" % (n, coin, to["username"]), "coins")
    return Reply.json({"detail": "Sent %d %s to @%s" % (n, coin, to["username"])})


@both("POST", r"/api/gift/send-live")
@signed_in
def send_live(req, m):
    b = body(req)
    to = find(b.get("to"))
    try:
        tomans = int(b.get("tomans", 0))
    except (TypeError, ValueError):
        tomans = 0
    if to is None or to is m or tomans <= 0:
        return detail("No such member or no value", 404 if to is None else 400)
    gold = math.ceil(tomans / 1000)
    if m["coins"]["gold"] < gold:
        return detail("A %d toman gift needs %d gold; you have %d" % (tomans, gold, m["coins"]["gold"]), 409)
    m["coins"]["gold"] -= gold
    to["live_tomans"] += tomans
    log(m["username"], "live gift %d tomans to @%s" % (tomans, to["username"]), "coins")
    return Reply.json({"detail": "Live gift of %d tomans sent to @%s (%d gold)" % (tomans, to["username"], gold)})


@both("POST", r"/api/wallet/convert")
@signed_in
def convert(req, m):
    _, n = coin_amount(dict(body(req), coin="gold"), "coins")
    if n <= 0 or m["coins"]["gold"] < n:
        return detail("Not enough gold: you have %d" % m["coins"]["gold"], 409)
    m["coins"]["gold"] -= n
    cash = n * 1000 * 8 // 10
    m["cash_due"] += cash
    log(m["username"], "cash-out %d gold = %d tomans" % (n, cash), "coins")
    return Reply.json({"detail": "%d gold = %d tomans after the app's 20%%; support pays it out" % (n, cash)})


# ---- friends book ----

def online(x):
    return now() - x["last_seen"] < ONLINE_SEC


def book(m, since=None):
    mine = m["username"]
    names = set()
    for msg in MESSAGES:
        if mine in (msg["from"], msg["to"]):
            names.add(msg["to"] if msg["from"] == mine else msg["from"])
    for room in ROOMS:
        if mine in room["members"]:
            names.update(room["members"])
    names.discard(mine)
    friends = sorted((n for n in names if n.lower() in MEMBERS), key=str.lower)
    people = {n: {"rank": "owner" if MEMBERS[n.lower()]["owner"] else MEMBERS[n.lower()]["staff"] or MEMBERS[n.lower()]["rank"],
                  "level": MEMBERS[n.lower()]["level"], "verified": MEMBERS[n.lower()]["verified"]}
              for n in friends + [mine]}
    return {
        "me": mine,
        "friends": friends,
        "msgs": [dict(x) for x in MESSAGES if mine in (x["from"], x["to"]) and (since is None or x["at"] >= since)][-200:],
        "invites": [{"from": i["from"], "at": i["at"], "id": i["id"], "title": i["title"]} for i in INVITES if i["to"] == mine],
        "rooms": [{"id": r["id"], "title": r["title"]} for r in ROOMS if mine in r["members"]],
        "lamp": {n: MEMBERS[n.lower()]["mood"] for n in friends if online(MEMBERS[n.lower()])},
        "presence": {n: online(MEMBERS[n.lower()]) for n in friends},
        "people": people,
        "now": now(),
        "detail": "",
    }


@both("POST", r"/api/friends/(list|read|invite|send)")
@signed_in
def friends(req, m):
    b = body(req)
    action = req.path.rsplit("/", 1)[1]
    if action == "list":
        if b.get("mood") in ("online", "idle", "ready", "busy"):
            m["mood"] = b["mood"]
        since = b.get("since")
        return Reply.json(book(m, int(since) if isinstance(since, (int, float)) else None))
    peer = find(b.get("username"))
    if peer is None or peer is m:
        return detail("No such member", 404)
    if action == "read":
        for msg in MESSAGES:
            if msg["from"] == peer["username"] and msg["to"] == m["username"] and not msg["read"]:
                msg["read"] = now()
    elif action == "send":
        text = str(b.get("text", "")).strip()[:1000]
        if not text:
            return detail("Empty message")
        MESSAGES.append({"id": len(MESSAGES) + 1, "from": m["username"], "to": peer["username"], "text": text,
                         "at": now(), "read": 0})
    elif "id" in b:
        room = next((r for r in ROOMS if r["id"] == str(b["id"]) and m["username"] in r["members"]), None)
        if room is None:
            return detail("No such room", 404)
        if peer["username"] not in room["members"]:
            room["members"].append(peer["username"])
            INVITES.append({"id": room["id"], "title": room["title"], "from": m["username"], "to": peer["username"], "at": now()})
    else:
        title = str(b.get("title", "")).strip()[:60]
        if not title:
            return detail("Room title needed")
        room = next((r for r in ROOMS if r["owner"] == m["username"] and r["title"].lower() == title.lower()), None)
        if room is None:
            room = {"id": str(len(ROOMS) + 1), "title": title, "owner": m["username"], "members": [m["username"]]}
            ROOMS.append(room)
        if peer["username"] not in room["members"]:
            room["members"].append(peer["username"])
            INVITES.append({"id": room["id"], "title": title, "from": m["username"], "to": peer["username"], "at": now()})
    return Reply.json(book(m))
