"""Stand-in for an ABS (audiobook) server: the part of its REST API that AbsApi and PlaybackService
call. It answers from library.json in its data folder (users, libraries, authors, series, items with
their audio files, covers and chapters) and keeps sign-ins, play sessions and listening progress per
user in memory.

    python3 stubs/abs_server.py --data stubs/abs --port 8081
"""
import base64
import json
import os
import re
import time
import uuid
import wave

from common import file_reply, json_reply, serve

state = {"data": None, "tokens": {}, "refresh": {}, "sessions": {}, "progress": {}}


def load(folder):
    if state["data"] is None:
        with open(os.path.join(folder, "library.json"), encoding="utf-8") as f:
            data = json.load(f)
        now = int(time.time() * 1000)
        for item in data["items"]:
            if "addedHoursAgo" in item:
                item["addedAt"] = now - int(item["addedHoursAgo"] * 3600_000)
            item.setdefault("updatedAt", item["addedAt"])
            item["durations"] = []
            for track in item["tracks"]:
                with wave.open(os.path.join(folder, track)) as audio:
                    item["durations"].append(audio.getnframes() / audio.getframerate())
        state["data"] = data
    return state["data"]


def find(kind, key):
    return next((entry for entry in state["data"][kind] if entry["id"] == key), None)


def progress_of(user, item_id):
    return state["progress"].setdefault(user["id"], {}).get(item_id)


def item_json(item, user, expanded=False):
    author = find("authors", item["author"])
    series = find("series", item.get("series", ""))
    metadata = {"title": item["title"], "authorName": author["name"],
                "seriesName": series["name"] + " #" + item["sequence"] if series else "",
                "series": [{"id": series["id"], "name": series["name"], "sequence": item["sequence"]}] if series else []}
    if expanded:
        metadata["authors"] = [{"id": author["id"], "name": author["name"]}]
    media = {"duration": sum(item["durations"]), "coverPath": "/metadata/items/%s/%s" % (item["id"], item["cover"]),
             "metadata": metadata}
    if expanded:
        media["chapters"] = [dict(chapter, id=i) for i, chapter in enumerate(item.get("chapters", []))]
    result = {"id": item["id"], "libraryId": item["library"], "mediaType": "book", "addedAt": item["addedAt"],
              "updatedAt": item["updatedAt"], "media": media}
    progress = progress_of(user, item["id"])
    if progress:
        result["userMediaProgress"] = progress
    return result


def save_progress(user, item, values):
    record = progress_of(user, item["id"]) or {
        "id": str(uuid.uuid4()), "libraryItemId": item["id"], "episodeId": None, "currentTime": 0, "progress": 0,
        "isFinished": False, "startedAt": int(time.time() * 1000)}
    record["duration"] = values.get("duration") or sum(item["durations"])
    for key in ("currentTime", "progress", "isFinished"):
        if key in values:
            record[key] = values[key]
    if "isFinished" not in values:
        record["isFinished"] = record["progress"] >= 1
    record["lastUpdate"] = int(time.time() * 1000)
    state["progress"][user["id"]][item["id"]] = record


def page(values, query):
    limit, number = int(query.get("limit") or 0), int(query.get("page") or 0)
    shown = values[number * limit:(number + 1) * limit] if limit else values
    return shown, {"total": len(values), "limit": limit, "page": number}


def decode_filter(value):
    key, _, encoded = value.partition(".")
    return key, base64.b64decode(encoded).decode("utf-8") if encoded else ""


def library_items(library, user, query):
    items = [item for item in state["data"]["items"] if item["library"] == library]
    key, value = decode_filter(query.get("filter", ""))
    if key == "series":
        items = [i for i in items if (i.get("series") or "no-series") == value]
    elif key == "authors":
        items = [i for i in items if i["author"] == value]
    elif key == "progress" and value == "in-progress":
        items = [i for i in items if (progress_of(user, i["id"]) or {}).get("currentTime", 0) > 0
                 and not progress_of(user, i["id"])["isFinished"]]
    sort = query.get("sort", "media.metadata.title")
    keys = {"addedAt": lambda i: i["addedAt"], "sequence": lambda i: float(i.get("sequence") or 0),
            "progress": lambda i: (progress_of(user, i["id"]) or {}).get("lastUpdate", 0)}
    items.sort(key=keys.get(sort, lambda i: i["title"].lower()), reverse=query.get("desc") == "1")
    shown, paging = page(items, query)
    return dict(paging, results=[item_json(item, user) for item in shown])


def series_json(series, user):
    books = [item for item in state["data"]["items"] if item.get("series") == series["id"]]
    return {"id": series["id"], "name": series["name"], "numBooks": len(books),
            "addedAt": max(item["addedAt"] for item in books), "books": [item_json(b, user) for b in books]}


def handle(request, folder):
    data = load(folder)
    path, body = request.path, request.body
    if request.method == "POST" and path == "/login":
        user = next((u for u in data["users"] if u["username"] == body.get("username")
                     and u["password"] == body.get("password")), None)
        if user is None:
            return json_reply({"error": "Invalid username or password"}, 401)
        return json_reply({"user": dict(tokens(user), id=user["id"], username=user["username"])})
    if request.method == "POST" and path == "/auth/refresh":
        user = state["refresh"].pop(request.headers.get("x-refresh-token", ""), None)
        if user is None:
            return json_reply({"error": "Invalid refresh token"}, 401)
        return json_reply({"user": dict(tokens(user), id=user["id"], username=user["username"])})
    token = (request.headers.get("Authorization") or "")[len("Bearer "):]
    user, expires = state["tokens"].get(token, (None, 0))
    if user is None or expires < time.time():
        return json_reply({"error": "Unauthorized"}, 401)
    state["progress"].setdefault(user["id"], {})
    match = re.fullmatch(r"/api/libraries/([^/]+)/(series|items|authors|search)", path)
    if path == "/api/libraries":
        return json_reply({"libraries": data["libraries"]})
    if path == "/api/me" and request.method == "GET":
        return json_reply({"id": user["id"], "username": user["username"],
                           "mediaProgress": list(state["progress"][user["id"]].values())})
    if match and match.group(2) == "series":
        series = sorted((s for s in data["series"] if any(i.get("series") == s["id"] and i["library"] == match.group(1)
                                                           for i in data["items"])), key=lambda s: s["name"].lower())
        shown, paging = page(series, request.query)
        return json_reply(dict(paging, results=[series_json(s, user) for s in shown]))
    if match and match.group(2) == "items":
        return json_reply(library_items(match.group(1), user, request.query))
    if match and match.group(2) == "authors":
        authors = sorted(data["authors"], key=lambda a: a["name"].lower())
        return json_reply({"authors": [dict(a, numBooks=sum(i["author"] == a["id"] for i in data["items"]))
                                       for a in authors]})
    if match and match.group(2) == "search":
        term = request.query.get("q", "").lower()
        limit = int(request.query.get("limit") or 24)
        items = [i for i in data["items"] if i["library"] == match.group(1) and term
                 and (term in i["title"].lower() or term in find("authors", i["author"])["name"].lower())]
        series = [s for s in data["series"] if term and term in s["name"].lower()]
        return json_reply({"book": [{"libraryItem": item_json(i, user)} for i in items[:limit]],
                           "series": [{"series": series_json(s, user)} for s in series[:limit]],
                           "authors": []})
    match = re.fullmatch(r"/api/items/([^/]+)(/play|/cover|/file/(\d+))?", path)
    item = find("items", match.group(1)) if match else None
    if match and item is None:
        return json_reply({"error": "Item not found"}, 404)
    if match and match.group(2) is None:
        return json_reply(item_json(item, user, expanded=True))
    if match and match.group(2) == "/cover":
        return file_reply(os.path.join(folder, item["cover"]), None)
    if match and match.group(3) is not None:
        index = int(match.group(3))
        if index >= len(item["tracks"]):
            return json_reply({"error": "Track not found"}, 404)
        return file_reply(os.path.join(folder, item["tracks"][index]), request.headers.get("Range"))
    if match and request.method == "POST":
        session = str(uuid.uuid4())
        state["sessions"][session] = (user["id"], item["id"])
        starts = [sum(item["durations"][:i]) for i in range(len(item["tracks"]))]
        progress = progress_of(user, item["id"]) or {}
        return json_reply({"id": session, "userId": user["id"], "libraryItemId": item["id"],
                           "libraryItem": item_json(item, user, expanded=True),
                           "mediaPlayer": body.get("mediaPlayer"), "deviceInfo": body.get("deviceInfo"),
                           "duration": sum(item["durations"]), "currentTime": progress.get("currentTime", 0),
                           "audioTracks": [{"index": i + 1, "startOffset": starts[i], "duration": d,
                                            "title": os.path.basename(item["tracks"][i]), "mimeType": "audio/wav",
                                            "contentUrl": "/api/items/%s/file/%d" % (item["id"], i)}
                                           for i, d in enumerate(item["durations"])]})
    match = re.fullmatch(r"/api/session/([^/]+)/(sync|close)", path)
    if match and request.method == "POST":
        owner, item_id = state["sessions"].get(match.group(1), (None, None))
        if owner != user["id"]:
            return json_reply({"error": "Session not found"}, 404)
        save_progress(user, find("items", item_id), body)
        if match.group(2) == "close":
            del state["sessions"][match.group(1)]
        return json_reply({})
    match = re.fullmatch(r"/api/me/progress/([^/]+)", path)
    if match and request.method == "PATCH":
        if find("items", match.group(1)) is None:
            return json_reply({"error": "Item not found"}, 404)
        save_progress(user, find("items", match.group(1)), body)
        return json_reply({})
    return json_reply({"error": "Not found"}, 404)


def tokens(user):
    access, refresh = str(uuid.uuid4()), str(uuid.uuid4())
    state["tokens"][access] = (user, time.time() + state["data"].get("accessTokenSeconds", 3600))
    state["refresh"][refresh] = user
    return {"accessToken": access, "refreshToken": refresh, "token": access}


if __name__ == "__main__":
    serve("Stand-in for an ABS server", handle)
