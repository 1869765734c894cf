"""Stand-in for the market rates MarketRatesEngine reads: open.er-api.com /v6/latest/<BASE> (FX rates,
converted to the base asked from data/rates/usd.json) and data-asg.goldprice.org /dbXRates/<CUR,...>
(gold and silver per ounce in each currency asked, from data/rates/metals.json and the FX rates).
"""
import time
from datetime import datetime, timezone

from stub import route, Reply, data


@route("GET", "open.er-api.com", r"/v6/latest/([A-Za-z]{3})")
def latest(req):
    usd = data("rates/usd.json")
    base = req.path.rsplit("/", 1)[1].upper()
    if base not in usd:
        return Reply.json({"result": "error", "error-type": "unsupported-code"}, status=404)
    day = int(time.time()) // 86400 * 86400
    return Reply.json({
        "result": "success", "provider": "https://www.exchangerate-api.com",
        "time_last_update_unix": day, "time_last_update_utc": datetime.fromtimestamp(day, timezone.utc)
        .strftime("%a, %d %b %Y %H:%M:%S +0000"), "time_next_update_unix": day + 86400, "time_eol_unix": 0,
        "base_code": base, "rates": {c: round(v / usd[base], 6) for c, v in usd.items()}})


@route("GET", "data-asg.goldprice.org", r"/dbXRates/([A-Za-z,]+)")
def metals(req):
    usd, m = data("rates/usd.json"), data("rates/metals.json")
    items = []
    for cur in req.path.rsplit("/", 1)[1].upper().split(","):
        if cur not in usd:
            continue
        r = usd[cur]
        xau, xag, xau_close, xag_close = m["xauUsd"] * r, m["xagUsd"] * r, m["xauCloseUsd"] * r, m["xagCloseUsd"] * r
        items.append({"curr": cur, "xauPrice": round(xau, 2), "xagPrice": round(xag, 4),
                      "chgXau": round(xau - xau_close, 2), "chgXag": round(xag - xag_close, 4),
                      "pcXau": round((xau / xau_close - 1) * 100, 4), "pcXag": round((xag / xag_close - 1) * 100, 4),
                      "xauClose": round(xau_close, 2), "xagClose": round(xag_close, 4)})
    now = int(time.time() * 1000)
    return Reply.json({"ts": now, "tsj": now, "date": datetime.now(timezone.utc).strftime("%b %d %Y, %I:%M:%S %p UTC"),
                       "items": items})
