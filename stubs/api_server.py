#!/usr/bin/env python3
"""Stand-in for the website's API (the service's /api endpoints that the app's Api calls).

Serves, from the accounts in api_data.json beside it:
  POST /api/login/                  {"username", "password"} -> {"token"}; 429 {"retry_after"} after
                                    too many wrong tries in a row for one username
  GET  /api/devices/                bearer token -> {"devices": [{id, name, locked, days_left}]}
  GET  /api/devices/{id}/status/    bearer token -> {"locked"}
  POST /api/devices/{id}/verify/    bearer token, {"code"} -> {"ok"}; 400 for a wrong code;
                                    429 {"retry_after"} after too many wrong codes for one device
A device is locked until its lock_until date; days_left counts the days from today to it.
Start: python3 stubs/api_server.py [PORT] (0, the default, takes a free port); it prints its address.
"""
import datetime
import json
import os
import re
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_TRIES = 5
BLOCK_SECONDS = 15 * 60

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")) as f:
    ACCOUNTS = json.load(f)["accounts"]
sessions = {}   # token -> account
failures = {}   # key -> (wrong tries in a row, blocked until)


def device_view(device):
    days = (datetime.date.fromisoformat(device["lock_until"]) - datetime.date.today()).days
    return {"id": device["id"], "name": device["name"], "locked": days > 0, "days_left": max(days, 0)}


def blocked_for(key):
    tries, until = failures.get(key, (0, 0))
    return max(0, int(until - time.time())) if tries >= MAX_TRIES else 0


def wrong_try(key):
    tries = failures.get(key, (0, 0))[0] + 1
    failures[key] = (tries, time.time() + BLOCK_SECONDS if tries >= MAX_TRIES else 0)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return {}

    def account(self):
        auth = self.headers.get("Authorization", "")
        return sessions.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def device(self, device_id):
        account = self.account()
        if account is None:
            return None, (401, {"error": "Sign in first"})
        for device in account["devices"]:
            if device["id"] == device_id:
                return device, None
        return None, (404, {"error": "No such device"})

    def do_GET(self):
        if self.path == "/api/devices/":
            account = self.account()
            if account is None:
                return self.reply(401, {"error": "Sign in first"})
            return self.reply(200, {"devices": [device_view(d) for d in account["devices"]]})
        m = re.fullmatch(r"/api/devices/(\d+)/status/", self.path)
        if not m:
            return self.reply(404, {"error": "Not found"})
        device, error = self.device(int(m.group(1)))
        self.reply(*(error or (200, {"locked": device_view(device)["locked"]})))

    def do_POST(self):
        if self.path == "/api/login/":
            return self.login(self.body())
        m = re.fullmatch(r"/api/devices/(\d+)/verify/", self.path)
        if not m:
            return self.reply(404, {"error": "Not found"})
        device, error = self.device(int(m.group(1)))
        if error:
            return self.reply(*error)
        key = ("device", device["id"])
        if blocked_for(key):
            return self.reply(429, {"retry_after": blocked_for(key)})
        if str(self.body().get("code", "")).strip().upper() != device["removal_code"]:
            wrong_try(key)
            return self.reply(400, {"error": "Wrong code"})
        failures.pop(key, None)
        if device_view(device)["locked"]:
            return self.reply(200, {"ok": False, "error": "The lock has not finished yet"})
        self.reply(200, {"ok": True})

    def login(self, body):
        key = ("user", str(body.get("username", "")))
        if blocked_for(key):
            return self.reply(429, {"retry_after": blocked_for(key)})
        for account in ACCOUNTS:
            if account["code"] == key[1] and account["password"] == body.get("password"):
                failures.pop(key, None)
                token = secrets.token_hex(16)
                sessions[token] = account
                return self.reply(200, {"token": token})
        wrong_try(key)
        self.reply(401, {"error": "Wrong code or password"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
