#!/usr/bin/env python3
"""Stand-in for TenderCard's gift card HTTP interface (transactions.imatts.com, called by TenderCardAPI.java).

Answers the Balance query the app sends
(GET /transactionprocessor/HttpPostTransactions.ashx?TCID=..&TID=..&Act=<card>&Type=Balance&..&ReturnType=JSON)
from the cards file (card number -> balance): {"RespCode":"Success","Bal":<balance>} for a known card,
{"RespCode":"AccountNotFound"} otherwise. Build.properties' tenderCardBaseUrl points at it.
Usage: tendercard-server.py [port (8090)] [cards file (tendercard-cards.json beside this file)]
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path != "/transactionprocessor/HttpPostTransactions.ashx" or query.get("Type") != ["Balance"]:
            self.send_error(400)
            return
        with open(cards_file) as f:
            cards = json.load(f)
        card = query.get("Act", [""])[0]
        reply = {"RespCode": "Success", "Bal": cards[card]} if card in cards else {"RespCode": "AccountNotFound"}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    cards_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "tendercard-cards.json")
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print(f"tendercard server: cards from {os.path.abspath(cards_file)} on http://localhost:{port}/", flush=True)
    server.serve_forever()
