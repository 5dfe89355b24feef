"""Stand-in for a Navidrome server: the part of the Subsonic API that NavidromeApi calls (token
auth with md5(password + salt), ping, getAlbumList2, search3, getArtists, getArtist, getAlbum,
stream, getInternetRadioStations, getCoverArt). It answers from music.json in its data folder and
serves the radio stations' streams itself.

    python3 stubs/navidrome_server.py --data stubs/navidrome --port 8082
"""
import hashlib
import json
import os
import re
import wave

from common import file_reply, json_reply, serve

state = {"data": None}


def load(folder):
    if state["data"] is None:
        with open(os.path.join(folder, "music.json"), encoding="utf-8") as f:
            data = json.load(f)
        for song in data["songs"]:
            with wave.open(os.path.join(folder, song["file"])) as audio:
                song["duration"] = round(audio.getnframes() / audio.getframerate())
        state["data"] = data
    return state["data"]


def find(kind, key):
    return next((entry for entry in state["data"][kind] if entry["id"] == key), None)


def ok(**values):
    return json_reply({"subsonic-response": dict(values, status="ok", version="1.16.1")})


def failed(code, message):
    return json_reply({"subsonic-response": {"status": "failed", "version": "1.16.1",
                                             "error": {"code": code, "message": message}}})


def songs_of(album):
    return [s for s in state["data"]["songs"] if s["album"] == album["id"]]


def album_json(album):
    artist = find("artists", album["artist"])
    songs = songs_of(album)
    return {"id": album["id"], "name": album["name"], "artist": artist["name"], "artistId": artist["id"],
            "coverArt": album["id"], "songCount": len(songs), "duration": sum(s["duration"] for s in songs),
            "created": album["created"], "year": album.get("year", 0)}


def song_json(song):
    album = find("albums", song["album"])
    artist = find("artists", album["artist"])
    result = {"id": song["id"], "parent": album["id"], "title": song["title"], "album": album["name"],
              "albumId": album["id"], "artist": artist["name"], "artistId": artist["id"], "track": song["track"],
              "discNumber": song.get("discNumber", 1), "duration": song["duration"], "created": album["created"],
              "coverArt": album["id"], "suffix": "wav", "contentType": "audio/wav"}
    for key in ("comment", "grouping"):
        if key in song:
            result[key] = song[key]
    return result


def window(values, count, offset):
    return values[int(offset or 0):int(offset or 0) + int(count if count not in (None, "") else 20)]


def handle(request, folder):
    data = load(folder)
    match = re.fullmatch(r"/radio/([^/]+)\.wav", request.path)
    if match:
        station = find("radios", match.group(1))
        return file_reply(os.path.join(folder, station["file"]) if station else "", request.headers.get("Range"))
    match = re.fullmatch(r"/rest/(\w+)(\.view)?", request.path)
    if not match:
        return json_reply({"error": "not found"}, 404)
    q = request.query
    user = next((u for u in data["users"] if u["username"] == q.get("u")), None)
    if user is None or hashlib.md5((user["password"] + q.get("s", "")).encode("utf-8")).hexdigest() != q.get("t"):
        return failed(40, "Wrong username or password")
    method = match.group(1)
    albums = [album_json(a) for a in data["albums"]]
    if method == "ping":
        return ok()
    if method == "getAlbumList2":
        key = (lambda a: a["created"]) if q.get("type") == "newest" else (lambda a: a["name"].lower())
        albums.sort(key=key, reverse=q.get("type") == "newest")
        return ok(albumList2={"album": window(albums, q.get("size", 10), q.get("offset"))})
    if method == "search3":
        term = q.get("query", "").strip().strip('"').lower()
        songs = [song_json(s) for s in data["songs"]]
        hits = lambda *texts: not term or any(term in text.lower() for text in texts)
        return ok(searchResult3={
            "artist": [],
            "album": window([a for a in albums if hits(a["name"], a["artist"])], q.get("albumCount"), q.get("albumOffset")),
            "song": window([s for s in songs if hits(s["title"], s["album"], s["artist"])], q.get("songCount"),
                           q.get("songOffset"))})
    if method == "getArtists":
        index = {}
        for artist in sorted(data["artists"], key=lambda a: a["name"].lower()):
            index.setdefault(artist["name"][0].upper(), []).append(
                {"id": artist["id"], "name": artist["name"],
                 "albumCount": sum(a["artist"] == artist["id"] for a in data["albums"])})
        return ok(artists={"index": [{"name": key, "artist": value} for key, value in index.items()]})
    if method == "getArtist":
        artist = find("artists", q.get("id"))
        if artist is None:
            return failed(70, "Artist not found")
        return ok(artist={"id": artist["id"], "name": artist["name"],
                          "album": [a for a in albums if a["artistId"] == artist["id"]]})
    if method == "getAlbum":
        album = find("albums", q.get("id"))
        if album is None:
            return failed(70, "Album not found")
        return ok(album=dict(album_json(album), song=[song_json(s) for s in songs_of(album)]))
    if method == "stream":
        song = find("songs", q.get("id"))
        return file_reply(os.path.join(folder, song["file"]) if song else "", request.headers.get("Range"))
    if method == "getInternetRadioStations":
        return ok(internetRadioStations={"internetRadioStation": [
            dict({"id": r["id"], "name": r["name"], "streamUrl": request.base + "/radio/%s.wav" % r["id"],
                  "updatedAt": r.get("updatedAt", "")}, **({"coverArt": os.path.basename(r["cover"])} if "cover" in r else {}))
            for r in data["radios"]]})
    if method == "getCoverArt":
        key = q.get("id", "")
        station = find("radios", key[3:]) if key.startswith("ra-") else None
        album = find("albums", key) or find("albums", (find("songs", key) or {}).get("album"))
        cover = (station or {}).get("cover") or (album or {}).get("cover")
        return file_reply(os.path.join(folder, cover), None) if cover else failed(70, "Artwork not found")
    return failed(0, "Unknown method " + method)


if __name__ == "__main__":
    serve("Stand-in for a Navidrome server", handle)
