#!/usr/bin/env python3
"""Stand-in for Kick's servers (kick.com, web.kick.com and media.kick.com, which serves images and HLS streams).

It answers the requests the app makes, in the shapes KickData reads, computing each answer from kick.json:
live channels paged and filtered by category, categories, search, channel pages, broadcasts, replay pages,
HLS playlists with small ADTS audio segments, and solid-colour images.
Usage: kick.py CERT_DIR [PORT]  (CERT_DIR holds cert.pem and key.pem from certificate.sh)
"""
import hashlib, json, math, os, ssl, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "kick.json")))
CHANNELS = {c["slug"]: c for c in DATA["channels"]}
CATEGORIES = {c["slug"]: c for c in DATA["categories"]}
MEDIA = "https://media.kick.com"
SEGMENT = 2  # seconds of audio in each HLS segment


def category(slug):
    c = CATEGORIES[slug]
    return {"name": c["name"], "slug": slug, "is_mature": c["mature"]}


def stream(c):
    if not c["live"]:
        return None
    return {"id": c["id"] * 10, "is_live": True, "session_title": c["title"], "language": c["language"],
            "viewer_count": c["viewers"], "is_mature": c["mature"], "categories": [category(c["category"])]}


def channel(c, nested=True):
    body = {"id": c["id"], "slug": c["slug"], "is_banned": c["banned"], "verified": c["verified"],
            "followers_count": c["followers"], "isLive": c["live"],
            "user": {"username": c["name"], "bio": c["bio"], "profile_pic": f"{MEDIA}/images/avatar/{c['slug']}.png"},
            "banner_image": {"url": f"{MEDIA}/images/banner/{c['slug']}.png"}}
    if nested:
        body["livestream"] = stream(c)
    return body


def page(items, query, default):
    limit, number = int(query.get("limit", default)), int(query.get("page", 1))
    return items[(number - 1) * limit:number * limit]


def live(query):
    found = [c for c in DATA["channels"] if c["live"] and query.get("subcategory", c["category"]) == c["category"]]
    found.sort(key=lambda c: c["viewers"], reverse=query.get("sort") != "asc")
    return {"data": [dict(stream(c), channel=channel(c, False)) for c in page(found, query, 25)]}


def categories(query):
    def viewers(slug):
        return sum(c["viewers"] for c in DATA["channels"] if c["live"] and c["category"] == slug)
    found = [{"slug": c["slug"], "name": c["name"], "viewers": viewers(c["slug"]), "is_mature": c["mature"],
              "banner": {"url": f"{MEDIA}/images/category/{c['slug']}.png"}} for c in DATA["categories"]]
    return {"data": page(found, query, 32)}


def search(query):
    word = query.get("searched_word", "").lower()
    return {"channels": [channel(c) for c in DATA["channels"] if word and (word in c["slug"] or word in c["name"].lower())]}


def channel_page(slug):
    c = CHANNELS.get(slug)
    if c is None:
        return None
    return dict(channel(c), playback_url=f"{MEDIA}/hls/{slug}/live.m3u8" if c["live"] else None)


def videos(channel_id):
    owner = next((c for c in DATA["channels"] if str(c["id"]) == channel_id), None)
    if owner is None:
        return None
    return {"data": [{"id": v["id"], "title": v["title"], "start_time": v["date"], "duration": v["duration"],
                      "status": v["status"], "is_live": False, "is_mature": v["mature"]}
                     for v in DATA["videos"] if v["channel"] == owner["slug"]]}


def replay_page(slug, video_id):
    v = next((v for v in DATA["videos"] if v["id"] == video_id and v["channel"] == slug and v["status"] == "public"), None)
    if v is None:
        return None
    url = f"{MEDIA}/vod/{video_id}/playlist.m3u8?channel={slug}&amp;start=0"
    return f'<html><head><meta property="og:video" content="{url}"><title>{v["title"]}</title></head></html>'


def playlist(base, first, count, end=None):
    """An HLS media playlist of `count` segments from number `first`; `end` (seconds) closes it as a VOD."""
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEGMENT}", f"#EXT-X-MEDIA-SEQUENCE:{first}"]
    if end is not None:
        lines.append("#EXT-X-PLAYLIST-TYPE:VOD")
    for n in range(first, first + count):
        length = SEGMENT if end is None else min(SEGMENT, end - n * SEGMENT)
        lines += [f"#EXTINF:{length:.3f},", f"{base}/{n}.aac"]
    if end is not None:
        lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def segment():
    """SEGMENT seconds of AAC-LC ADTS frames (44.1 kHz, mono, 1024 samples a frame) with empty payloads."""
    payload = bytes(8)
    length = 7 + len(payload)
    header = bytes([0xFF, 0xF1, 0x50, 0x40 | (length >> 11), (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC])
    return (header + payload) * (SEGMENT * 44100 // 1024)


def image(path):
    """A small PNG in one colour taken from the path, so each thumbnail, avatar and banner is told apart."""
    r, g, b = hashlib.md5(path.encode()).digest()[:3]
    w, h = 64, 36
    rows = (b"\0" + bytes([r, g, b]) * w) * h
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def route(host, path, query):
    """Returns (content type, body) or None for a 404."""
    parts = [p for p in path.split("/") if p]
    as_json = lambda body: None if body is None else ("application/json", json.dumps(body))
    if host == "media.kick.com":
        if parts[:1] == ["images"] or path.endswith(".jpeg"):
            return "image/png", image(path)
        if len(parts) == 3 and parts[0] == "hls" and parts[1] in CHANNELS and CHANNELS[parts[1]]["live"]:
            if parts[2] == "live.m3u8":
                last = int(time.time()) // SEGMENT
                return "application/vnd.apple.mpegurl", playlist(f"{MEDIA}/hls/{parts[1]}", last - 5, 6)
            return "audio/aac", segment()
        if len(parts) == 3 and parts[0] == "vod":
            v = next((v for v in DATA["videos"] if v["id"] == parts[1]), None)
            if v is None:
                return None
            if parts[2] == "playlist.m3u8":
                count = math.ceil(v["duration"] / SEGMENT)
                return "application/vnd.apple.mpegurl", playlist(f"{MEDIA}/vod/{v['id']}", 0, count, v["duration"])
            return "audio/aac", segment()
        return None
    if host == "web.kick.com":
        if path.endswith("thumbnail.jpeg"):
            return "image/png", image(path)
        if len(parts) == 5 and parts[:3] == ["api", "v1", "channels"] and parts[4] == "videos":
            return as_json(videos(parts[3]))
        return None
    if path == "/stream/livestreams/en":
        return as_json(live(query))
    if path == "/api/v1/subcategories":
        return as_json(categories(query))
    if path == "/api/search":
        return as_json(search(query))
    if len(parts) == 4 and parts[:3] == ["api", "v2", "channels"]:
        return as_json(channel_page(parts[3]))
    if len(parts) == 3 and parts[1] == "videos":
        page_html = replay_page(parts[0], parts[2])
        return None if page_html is None else ("text/html", page_html)
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        url = urlsplit(self.path)
        host = self.headers.get("Host", "kick.com").split(":")[0]
        answer = route(host, url.path, {k: v[-1] for k, v in parse_qs(url.query).items()})
        status, kind, body = (404, "application/json", '{"message":"Not found"}') if answer is None else (200, *answer)
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    certs, port = sys.argv[1], int(sys.argv[2]) if len(sys.argv) > 2 else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(certs, "cert.pem"), os.path.join(certs, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Kick stand-in on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()
