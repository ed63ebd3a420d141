#!/usr/bin/env python3
"""Stand-in for the game's high-score server (a game's server is not rebuilt here).

A small HTTP server on this machine, kept in memory. The game reaches it through the JVM's proxy
setting, so each request target is the game's absolute URL, its values percent-encoded; a request
line that is not "METHOD TARGET VERSION" gets 400 Bad Request:
  cmd=cu&playername=N         records N; answers 1 when N is new, 0 when it is taken
  cmd=ss&score=S&playername=N records N's score S; answers OK
  cmd=s                       answers up to ten "name|score|" lines, best first
Usage: highscores.py [port]   (default 8765)
"""
import socketserver
import sys
import threading
import urllib.parse

scores = {}
lock = threading.Lock()


def answer(query):
    params = dict(urllib.parse.parse_qsl(query))
    cmd, name = params.get("cmd"), params.get("playername")
    with lock:
        if cmd == "cu" and name:
            if name in scores:
                return "0\n"
            scores[name] = 0
            return "1\n"
        if cmd == "ss" and name and params.get("score", "").lstrip("-").isdigit():
            scores[name] = int(params["score"])
            return "OK\n"
        if cmd == "s":
            best = sorted(scores.items(), key=lambda item: -item[1])[:10]
            return "".join("%s|%d|\n" % item for item in best)
    return ""


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode("utf-8", "replace").strip()
        while self.rfile.readline().strip():
            pass
        parts = line.split(" ")
        status, body = "200 OK", b""
        if len(parts) != 3:
            status = "400 Bad Request"
        else:
            target = parts[1]
            body = answer(target.split("?", 1)[1] if "?" in target else "").encode("utf-8")
        self.wfile.write(b"HTTP/1.0 %s\r\nContent-Type: text/plain\r\nContent-Length: %d\r\n"
                         b"Connection: close\r\n\r\n" % (status.encode(), len(body)) + body)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    Server(("127.0.0.1", port), Handler).serve_forever()
