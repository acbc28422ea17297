"""Stand-in for the servers the app's shipped playlists talk to at http://localhost:8000/:
a SHOUTcast-style live stream with its /7.html status page, a podcast RSS feed, and the
remote audio files that feed lists. Python 3 standard library only.

    python3 stubs/server.py [--port 8000] [--dir stubs/media] [--max-listeners 32]

  /stream     the first WAV file of the folder, sent over and over in real time to each
              listener (audio/wav)
  /7.html     <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>
              counted from the open /stream connections (unique by client address);
              max is the --max-listeners setting;
              bitrate in kbit/s from the WAV header; songtitle = file name without extension
  /feed.xml   RSS 2.0 feed built from the folder on each request, one item per audio file
  /files/N    audio file N of the folder (404 for any other name)

If the folder holds no audio file, make_media.py (beside this script) generates some first.
"""
import argparse
import html
import os
import struct
import sys
import threading
import time
import wave
import xml.etree.ElementTree as ET
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit

TYPES = {".wav": "audio/wav", ".mp3": "audio/mpeg", ".ogg": "audio/ogg", ".m4a": "audio/mp4"}


def audio_files(folder):
    return sorted(n for n in os.listdir(folder)
                  if os.path.splitext(n)[1].lower() in TYPES and os.path.isfile(os.path.join(folder, n)))


def stream_source(folder):
    """(name, channels, sample width, rate, PCM data) of the first WAV file, or None."""
    for name in audio_files(folder):
        if name.lower().endswith(".wav"):
            with wave.open(os.path.join(folder, name), "rb") as w:
                return (name, w.getnchannels(), w.getsampwidth(), w.getframerate(),
                        w.readframes(w.getnframes()))
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/stream":
            self.stream()
        elif path == "/7.html":
            self.status_page()
        elif path == "/feed.xml":
            self.feed()
        elif path.startswith("/files/"):
            self.file(unquote(path[len("/files/"):]))
        else:
            self.send_error(404)

    def reply(self, ctype, body):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def status_page(self):
        srv = self.server
        src = stream_source(srv.folder)
        bitrate = src[1] * src[2] * src[3] * 8 // 1000 if src else 0
        title = os.path.splitext(src[0])[0] if src else ""
        with srv.lock:
            current, unique, peak = sum(srv.listeners.values()), len(srv.listeners), srv.peak
        values = "%d,%d,%d,%d,%d,%d,%s" % (current, 1 if src else 0, peak, srv.max_listeners,
                                           unique, bitrate, html.escape(title))
        self.reply("text/html", ("<html><body>%s</body></html>" % values).encode())

    def stream(self):
        srv = self.server
        src = stream_source(srv.folder)
        if not src:
            self.send_error(404, "No WAV file to stream")
            return
        _, channels, width, rate, data = src
        byte_rate = channels * width * rate
        addr = self.client_address[0]
        with srv.lock:
            srv.listeners[addr] += 1
            srv.peak = max(srv.peak, sum(srv.listeners.values()))
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.end_headers()
            # WAV header of unknown (maximal) length, then the PCM data looped in real time,
            # with one second sent ahead so that a player starts at once.
            self.wfile.write(struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 0xFFFFFFFF, b"WAVE", b"fmt ", 16, 1,
                                         channels, rate, byte_rate, channels * width, width * 8,
                                         b"data", 0xFFFFFFFF - 36))
            start, sent, pos, chunk = time.time(), 0, 0, byte_rate // 4
            while True:
                ahead = sent - byte_rate * (time.time() - start + 1)
                if ahead > 0:
                    time.sleep(ahead / byte_rate)
                piece = data[pos:pos + chunk]
                self.wfile.write(piece)
                sent += len(piece)
                pos = (pos + len(piece)) % len(data)
        except OSError:  # the listener went away
            pass
        finally:
            with srv.lock:
                srv.listeners[addr] -= 1
                if srv.listeners[addr] <= 0:
                    del srv.listeners[addr]

    def feed(self):
        folder = self.server.folder
        base = "http://%s" % (self.headers.get("Host") or "localhost:%d" % self.server.server_port)
        rss = ET.Element("rss", version="2.0")
        channel = ET.SubElement(rss, "channel")
        ET.SubElement(channel, "title").text = "Stand-in podcast"
        ET.SubElement(channel, "link").text = base + "/feed.xml"
        ET.SubElement(channel, "description").text = "The audio files of %s" % os.path.basename(folder)
        for name in audio_files(folder):
            path = os.path.join(folder, name)
            size = os.path.getsize(path)
            desc = "%s, %d bytes" % (name, size)
            if name.lower().endswith(".wav"):
                with wave.open(path, "rb") as w:
                    desc += ", %.1f s, %d Hz, %d-bit, %d channel(s)" % (
                        w.getnframes() / w.getframerate(), w.getframerate(), w.getsampwidth() * 8, w.getnchannels())
            url = "%s/files/%s" % (base, quote(name))
            item = ET.SubElement(channel, "item")
            ET.SubElement(item, "title").text = os.path.splitext(name)[0]
            ET.SubElement(item, "description").text = desc
            ET.SubElement(item, "enclosure", url=url, length=str(size), type=TYPES[os.path.splitext(name)[1].lower()])
        body = b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(rss, encoding="utf-8")
        self.reply("application/rss+xml; charset=utf-8", body)

    def file(self, name):
        if name not in audio_files(self.server.folder):  # only plain names listed in the folder
            self.send_error(404)
            return
        with open(os.path.join(self.server.folder, name), "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", TYPES[os.path.splitext(name)[1].lower()])
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in stream, status page, podcast feed and audio files.")
    p.add_argument("--port", type=int, default=8000)
    p.add_argument("--dir", default=os.path.join(here, "media"))
    p.add_argument("--max-listeners", type=int, default=32)
    args = p.parse_args()
    folder = os.path.abspath(args.dir)
    if not os.path.isdir(folder) or not audio_files(folder):
        sys.dont_write_bytecode = True  # no __pycache__ beside the script
        import make_media
        make_media.make(folder)
    server = ThreadingHTTPServer(("", args.port), Handler)
    server.folder, server.max_listeners = folder, args.max_listeners
    server.lock, server.listeners, server.peak = threading.Lock(), Counter(), 0
    print("serving %s on http://localhost:%d/" % (folder, args.port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
