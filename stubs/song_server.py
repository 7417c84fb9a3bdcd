#!/usr/bin/env python3
"""Stand-in for the songs' web server, so the app can be tried on this machine.

Serves a short generated WAV tone, one pitch per name, at http://localhost:PORT/songs/NAME.wav
with Content-Type audio/wav; any other path is 404. Usage: python3 stubs/song_server.py [PORT]
(PORT 8000 by default, the one that the app's track arrays name).
"""
import http.server
import io
import math
import struct
import sys
import wave
import zlib


def song(name, rate=8000, seconds=2):
    pitch = 220 + zlib.crc32(name.encode()) % 440
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / rate)))
                      for i in range(rate * seconds))
    out = io.BytesIO()
    with wave.open(out, "wb") as wav:
        wav.setnchannels(1)
        wav.setsampwidth(2)
        wav.setframerate(rate)
        wav.writeframes(frames)
    return out.getvalue()


class SongHandler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if not (self.path.startswith("/songs/") and self.path.endswith(".wav")):
            self.send_error(404)
            return
        body = song(self.path[len("/songs/"):])
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    http.server.ThreadingHTTPServer(("127.0.0.1", port), SongHandler).serve_forever()
