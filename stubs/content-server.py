#!/usr/bin/env python3
"""Stand-in for the CyvaRa content server (the venue's published data that DataManagement/Server.java fetches).

Serves a directory (default: src/main/assets, so serverBaseUrl http://localhost:8089/precache maps onto the
shipped precache/ tree) with Content-Length, Last-Modified and If-Modified-Since -> 304, as Server.java needs.
The app asks for a venue's Venue.json as <serverFullURL>VenueList.json; when no such file exists the
Venue.json beside it is served. Usage: content-server.py [port (8089)] [directory]
"""
import functools, os, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class Handler(SimpleHTTPRequestHandler):
    def translate_path(self, path):
        local = super().translate_path(path)
        if os.path.basename(local) == "VenueList.json" and not os.path.exists(local):
            local = os.path.join(os.path.dirname(local), "Venue.json")
        return local

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    root = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
    server = ThreadingHTTPServer(("localhost", port), functools.partial(Handler, directory=root))
    print(f"content server: serving {os.path.abspath(root)} on http://localhost:{port}/", flush=True)
    server.serve_forever()
