"""Generates the small audio files that stubs/server.py serves: a few seconds of sine tone
each, 16-bit mono WAV at 8000 Hz, written with the wave module (nothing is fetched).

    python3 stubs/make_media.py [FOLDER]     (default: stubs/media beside this script)
"""
import math
import os
import struct
import sys
import wave

RATE = 8000
SECONDS = 3
TONES = (440, 660)


def make(folder):
    os.makedirs(folder, exist_ok=True)
    for freq in TONES:
        path = os.path.join(folder, "tone-%d.wav" % freq)
        samples = (int(12000 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(RATE * SECONDS))
        with wave.open(path, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(RATE)
            w.writeframes(b"".join(struct.pack("<h", s) for s in samples))
        print("wrote", path)


if __name__ == "__main__":
    make(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "media"))
