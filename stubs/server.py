# Stand-in for the app's local streaming server: keeps the positions that POST /viewed sets.
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

viewed = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path != "/viewed" or body.get("action") != "set":
            self.send_error(400)
            return
        entry = {key: body[key] for key in ("hash", "file_id", "position")}
        viewed[(entry["hash"], entry["file_id"])] = entry
        print("viewed", json.dumps(entry), flush=True)
        self.send_response(200)
        self.end_headers()

    def log_message(self, *args):
        pass


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
HTTPServer(("127.0.0.1", port), Handler).serve_forever()
