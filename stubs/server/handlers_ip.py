"""Stand-in for the public-IP echo api.ipify.org (ExecuteEgressCheck, `my ip`): answers the address the
request came from, as text, JSON or JSONP (format=text|json|jsonp).
"""
from stub import route, Reply


@route("GET", "api.ipify.org", r"/")
def my_ip(req):
    fmt = req.query.get("format", "text")
    if fmt == "json":
        return Reply.json({"ip": req.client})
    if fmt == "jsonp":
        return Reply.text('%s({"ip":"%s"});' % (req.query.get("callback", "callback"), req.client),
                          type="application/javascript")
    return Reply.text(req.client)
