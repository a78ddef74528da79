#!/usr/bin/env python3
"""Stand-in for the service app's REST server (serviceapp/ServiceApi), for tests and local runs.

The real server can't be had here, so this is a small working replacement written from what the
client sends and reads: accounts, crews, chat, reads, blocks, moderation, runs, account deletion
and push registrations. State lives in memory. Errors are JSON {"code", "message"}; the message is
shown to the user as it is, so it is in Korean like the app's own texts.

Live stream: GET /crews/{id}/events is server-sent events (text/event-stream). Each event is
"event: <type>" with "data: {}", the types being ready (sent first), messages_changed,
read_changed, membership_changed and resync; a comment line keeps the connection alive.

Usage: python3 stubs/server.py [--port N] [--moderators handle,handle]
Port 0 picks a free one; the first line printed is "listening on http://127.0.0.1:<port>".
"""
import argparse
import hashlib
import json
import math
import queue
import re
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HANDLE = re.compile(r"[A-Za-z0-9_]{3,24}")
TOKEN_LIFETIME_MS = 30 * 24 * 3600 * 1000
DELETION_PROOF_KEEP_MS = 30 * 24 * 3600 * 1000


def now_ms():
    return int(time.time() * 1000)


class Failure(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def hashed(secret, salt):
    return hashlib.pbkdf2_hmac("sha256", secret.encode(), salt, 20_000).hex()


class State:
    def __init__(self, moderators):
        self.lock = threading.RLock()
        self.moderators = {m.lower() for m in moderators}
        self.users = {}          # id -> user
        self.tokens = {}         # token -> (userId, expiresAt)
        self.deletions = {}      # deletionId -> record
        self.crews = {}          # id -> crew
        self.reads = {}          # (userId, crewId) -> last read message id
        self.blocks = {}         # userId -> set of blocked ids
        self.reports = {}        # id -> report
        self.runs = {}           # (userId, runId) -> run
        self.push = {}           # installationId -> registration
        self.listeners = {}      # crewId -> list of (userId, Queue)

    # ---- accounts ----
    def user_json(self, user):
        return {"id": user["id"], "handle": user["handle"], "displayName": user["displayName"]}

    def issue_token(self, user, recovery=None):
        token = secrets.token_urlsafe(32)
        expires = now_ms() + TOKEN_LIFETIME_MS
        self.tokens[token] = (user["id"], expires)
        body = {"token": token, "expiresAt": expires, "user": self.user_json(user)}
        if recovery:
            body["recoveryCode"] = recovery
        return body

    def new_recovery(self, user):
        code = "-".join(secrets.token_hex(2).upper() for _ in range(4))
        user["recoveryHash"] = hashed(code, user["salt"])
        return code

    def by_handle(self, handle):
        return next((u for u in self.users.values() if u["handle"].lower() == handle.lower()), None)

    def authenticate(self, headers):
        header = headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else ""
        entry = self.tokens.get(token)
        if not entry or entry[1] < now_ms() or entry[0] not in self.users:
            raise Failure(401, "AUTH_REQUIRED", "다시 로그인해 주세요.")
        return self.users[entry[0]], token

    # ---- crews ----
    def crew_for(self, user, crew_id):
        crew = self.crews.get(crew_id)
        if not crew or user["id"] not in crew["members"]:
            raise Failure(404, "NOT_FOUND", "크루를 찾을 수 없어요.")
        return crew

    def require_owner(self, user, crew):
        if crew["members"].get(user["id"]) != "owner":
            raise Failure(403, "OWNER_REQUIRED", "크루 운영자만 할 수 있어요.")

    def visible(self, user, crew):
        blocked = self.blocks.get(user["id"], set())
        return [m for m in crew["messages"] if m["senderId"] not in blocked]

    def read_count(self, user, crew, message):
        if message["senderId"] != user["id"]:
            return None
        return sum(1 for member in crew["members"] if member != user["id"]
                   and self.reads.get((member, crew["id"]), 0) >= message["id"])

    def message_json(self, user, crew, message):
        sender = self.users.get(message["senderId"])
        return {
            "id": message["id"], "crewId": crew["id"], "clientId": message["clientId"],
            "sender": {"id": sender["id"], "displayName": sender["displayName"]} if sender else None,
            "body": "" if message["deletedAt"] else message["body"],
            "createdAt": message["createdAt"], "deletedAt": message["deletedAt"],
            "readCount": self.read_count(user, crew, message),
        }

    def unread(self, user, crew):
        last = self.reads.get((user["id"], crew["id"]), 0)
        return sum(1 for m in self.visible(user, crew)
                   if m["id"] > last and m["senderId"] != user["id"] and not m["deletedAt"])

    def signal(self, crew_id, kind):
        for _, events in self.listeners.get(crew_id, []):
            events.put(kind)

    def remove_member(self, crew, user_id):
        crew["members"].pop(user_id, None)
        self.reads.pop((user_id, crew["id"]), None)
        for listener in [entry for entry in self.listeners.get(crew["id"], []) if entry[0] == user_id]:
            listener[1].put(None)

    def delete_crew(self, crew):
        self.crews.pop(crew["id"], None)
        for member in list(crew["members"]):
            self.reads.pop((member, crew["id"]), None)
        for _, events in self.listeners.get(crew["id"], []):
            events.put(None)

    def delete_account(self, user):
        for crew in list(self.crews.values()):
            if crew["members"].get(user["id"]) == "owner":
                others = [m for m in crew["members"] if m != user["id"]]
                if others:
                    crew["members"][others[0]] = "owner"
                else:
                    self.delete_crew(crew)
                    continue
            if user["id"] in crew["members"]:
                self.remove_member(crew, user["id"])
                self.signal(crew["id"], "membership_changed")
        for token in [t for t, entry in self.tokens.items() if entry[0] == user["id"]]:
            del self.tokens[token]
        for key in [k for k in self.runs if k[0] == user["id"]]:
            del self.runs[key]
        for key in [k for k, r in self.push.items() if r["userId"] == user["id"]]:
            del self.push[key]
        self.blocks.pop(user["id"], None)
        del self.users[user["id"]]


def distance_and_quality(track):
    """Distance from fixes within 50 m accuracy, 30 s apart at most, at 12 m/s at most, never across segments."""
    total, used, previous = 0.0, 0, None
    for point in track:
        if point["accuracy"] > 50:
            continue
        used += 1
        if previous and previous["segment"] == point["segment"]:
            seconds = (point["t"] - previous["t"]) / 1000
            lat1, lat2 = math.radians(previous["lat"]), math.radians(point["lat"])
            dlat, dlng = lat2 - lat1, math.radians(point["lng"] - previous["lng"])
            a = math.sin(dlat / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin(dlng / 2) ** 2
            meters = 2 * 6371008.8 * math.asin(math.sqrt(a))
            if 0 < seconds <= 30 and meters / seconds <= 12 and meters >= 3:
                total += meters
            elif meters < 3 and 0 < seconds <= 30:
                continue
        previous = point
    if used < 2:
        quality = "no_gps"
    elif used < len(track):
        quality = "partial"
    else:
        quality = "good"
    return total, quality


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state: State = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        # A DELETE with a body travels as POST with an override header (Android refuses a body on DELETE).
        self.route(self.headers.get("X-HTTP-Method-Override", "POST"))

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def send_json(self, status, body=None):
        data = b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send_json(400, {"code": "INVALID_INPUT", "message": "요청 형식이 올바르지 않아요."})
        parts = [p for p in url.path.split("/") if p]
        if method == "GET" and len(parts) == 3 and parts[0] == "crews" and parts[2] == "events":
            return self.stream(parts[1])
        try:
            with self.state.lock:
                status, answer = dispatch(self.state, method, parts, query, body, self.headers)
            self.send_json(status, answer)
        except Failure as failure:
            self.send_json(failure.status, {"code": failure.code, "message": failure.message})
        except (KeyError, TypeError, ValueError):
            self.send_json(400, {"code": "INVALID_INPUT", "message": "요청 내용을 확인해 주세요."})

    def stream(self, crew_id):
        state = self.state
        try:
            with state.lock:
                user, _ = state.authenticate(self.headers)
                state.crew_for(user, crew_id)
                events = queue.Queue()
                state.listeners.setdefault(crew_id, []).append((user["id"], events))
        except Failure as failure:
            return self.send_json(failure.status, {"code": failure.code, "message": failure.message})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        events.put("ready")
        try:
            while True:
                try:
                    kind = events.get(timeout=15)
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")
                    self.wfile.flush()
                    continue
                if kind is None:
                    break
                self.wfile.write(f"event: {kind}\ndata: {{}}\n\n".encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with state.lock:
                listeners = state.listeners.get(crew_id, [])
                if (user["id"], events) in listeners:
                    listeners.remove((user["id"], events))


def text(body, key, low, high):
    value = body[key]
    if not isinstance(value, str) or not low <= len(value.strip()) <= high:
        raise Failure(400, "INVALID_INPUT", "입력 내용을 확인해 주세요.")
    return value.strip()


def dispatch(s, method, parts, query, body, headers):
    s.query = query
    route = (method, "/".join(p if i % 2 == 0 else "*" for i, p in enumerate(parts)))
    # Unauthenticated routes.
    if route == ("POST", "auth/*") and parts[1] in ("login", "register", "recover"):
        return auth(s, parts[1], body)
    if route == ("POST", "account-deletions/*") and parts[1] == "status":
        record = s.deletions.get(body.get("deletionId"))
        if not record or record["accountId"] != body.get("accountId") or \
                record["secretHash"] != hashlib.sha256(str(body.get("deletionSecret")).encode()).hexdigest():
            raise Failure(404, "DELETION_UNCONFIRMED", "삭제 완료를 아직 확인할 수 없어요.")
        return 200, {"status": "deleted", "deletionId": body["deletionId"], "accountId": record["accountId"],
                     "completedAt": record["completedAt"], "expiresAt": record["completedAt"] + DELETION_PROOF_KEEP_MS}
    if route == ("DELETE", "me") and isinstance(body.get("deletionProof"), dict):
        proof = body["deletionProof"]
        record = s.deletions.get(proof.get("deletionId"))
        if record and record["accountId"] == proof.get("accountId") and \
                record["secretHash"] == hashlib.sha256(str(proof.get("deletionSecret")).encode()).hexdigest():
            return 204, None  # the same proof again: already done
    user, token = s.authenticate(headers)
    if method == "POST" and parts == ["auth", "logout"]:
        s.tokens.pop(token, None)
        return 204, None
    if route == ("DELETE", "me"):
        proof = body["deletionProof"]
        if hashed(str(body.get("password")), user["salt"]) != user["passwordHash"]:
            raise Failure(401, "INVALID_CREDENTIALS", "비밀번호가 맞지 않아요.")
        if proof.get("accountId") != user["id"]:
            raise Failure(400, "DELETION_ACCOUNT_MISMATCH", "로그인한 계정과 삭제 요청이 달라요.")
        secret = proof.get("deletionSecret")
        if not isinstance(secret, str) or not isinstance(proof.get("deletionId"), str):
            raise Failure(400, "INVALID_INPUT", "삭제 요청 내용을 확인해 주세요.")
        s.deletions[proof["deletionId"]] = {"accountId": user["id"], "completedAt": now_ms(),
                                            "secretHash": hashlib.sha256(secret.encode()).hexdigest()}
        s.delete_account(user)
        return 204, None
    if route == ("GET", "moderation/*") and parts[1] == "access":
        return 200, {"canModerate": user["handle"].lower() in s.moderators}
    if parts[:2] == ["moderation", "reports"]:
        if user["handle"].lower() not in s.moderators:
            raise Failure(403, "MODERATOR_REQUIRED", "신고를 처리할 권한이 없어요.")
        if method == "GET" and len(parts) == 2:
            return 200, list_reports(s, query)
        if method == "POST" and len(parts) == 4 and parts[3] == "resolve":
            return 200, resolve_report(s, user, parts[2], body)
    if parts and parts[0] == "runs":
        return runs(s, user, method, parts, query, body)
    if parts and parts[0] == "crews":
        return crews(s, user, method, parts, body)
    if parts and parts[0] == "blocks":
        if method == "GET" and len(parts) == 1:
            blocked = [s.users[i] for i in s.blocks.get(user["id"], set()) if i in s.users]
            return 200, {"users": [s.user_json(u) for u in sorted(blocked, key=lambda u: u["handle"])]}
        if len(parts) == 2 and method in ("PUT", "DELETE"):
            if parts[1] == user["id"] or parts[1] not in s.users:
                raise Failure(400, "INVALID_INPUT", "차단할 수 없는 사용자예요.")
            blocked = s.blocks.setdefault(user["id"], set())
            blocked.add(parts[1]) if method == "PUT" else blocked.discard(parts[1])
            return 204, None
    if method == "POST" and parts == ["reads", "reconcile"]:
        return 200, reconcile(s, user, body)
    if method == "PUT" and len(parts) == 3 and parts[:2] == ["push", "registrations"]:
        return 200, register_push(s, user, parts[2], body)
    raise Failure(404, "NOT_FOUND", "요청한 내용을 찾을 수 없어요.")


def auth(s, action, body):
    handle = str(body.get("handle", "")).strip()
    password = body.get("password")
    if not isinstance(password, str) or (action != "login" and len(password) < 8):
        raise Failure(400, "INVALID_INPUT", "비밀번호는 8자 이상이어야 해요.")
    user = s.by_handle(handle)
    if action == "register":
        if not HANDLE.fullmatch(handle):
            raise Failure(400, "INVALID_INPUT", "아이디는 영문, 숫자, 밑줄로 3~24자여야 해요.")
        name = text(body, "displayName", 1, 40)
        if user:
            raise Failure(409, "HANDLE_TAKEN", "이미 사용 중인 아이디예요.")
        salt = secrets.token_bytes(16)
        user = {"id": str(uuid.uuid4()), "handle": handle, "displayName": name, "salt": salt,
                "passwordHash": hashed(password, salt)}
        s.users[user["id"]] = user
        return 201, s.issue_token(user, s.new_recovery(user))
    if action == "login":
        if not user or hashed(password, user["salt"]) != user["passwordHash"]:
            raise Failure(401, "INVALID_CREDENTIALS", "아이디 또는 비밀번호가 맞지 않아요.")
        return 200, s.issue_token(user)
    if action == "recover":
        code = str(body.get("recoveryCode", "")).strip().upper()
        if not user or hashed(code, user["salt"]) != user.get("recoveryHash"):
            raise Failure(401, "INVALID_RECOVERY_CODE", "복구 코드가 맞지 않아요.")
        user["passwordHash"] = hashed(password, user["salt"])
        for token in [t for t, entry in s.tokens.items() if entry[0] == user["id"]]:
            del s.tokens[token]
        return 200, s.issue_token(user, s.new_recovery(user))
    raise Failure(404, "NOT_FOUND", "요청한 내용을 찾을 수 없어요.")


def report_json(s, report):
    crew = s.crews.get(report["crewId"])
    message = next((m for m in crew["messages"] if m["id"] == report["messageId"]), None) if crew else None
    sender = s.users.get(message["senderId"]) if message else None
    return {
        "id": report["id"], "reason": report["reason"], "createdAt": report["createdAt"],
        "crew": {"id": report["crewId"], "name": crew["name"] if crew else report["crewName"]},
        "message": {"id": report["messageId"], "body": message["body"] if message else report["body"],
                    "sender": {"id": sender["id"], "displayName": sender["displayName"]} if sender else None,
                    "deletedAt": message["deletedAt"] if message else report["createdAt"]},
        "resolvedAt": report["resolvedAt"], "resolution": report["resolution"],
    }


def list_reports(s, query):
    wanted = query.get("state", "open")
    limit = max(1, min(int(query.get("limit", 30)), 100))
    rows = sorted((r for r in s.reports.values() if (r["resolvedAt"] is None) == (wanted == "open")),
                  key=lambda r: (r["createdAt"], r["id"]), reverse=True)
    if "beforeAt" in query:
        before = (int(query["beforeAt"]), query.get("beforeId", ""))
        rows = [r for r in rows if (r["createdAt"], r["id"]) < before]
    page = rows[:limit]
    cursor = {"beforeAt": page[-1]["createdAt"], "beforeId": page[-1]["id"]} if len(rows) > limit else None
    return {"reports": [report_json(s, r) for r in page], "nextCursor": cursor}


def resolve_report(s, user, report_id, body):
    report = s.reports.get(report_id)
    if not report:
        raise Failure(404, "NOT_FOUND", "신고를 찾을 수 없어요.")
    if hashed(str(body.get("password")), user["salt"]) != user["passwordHash"]:
        raise Failure(401, "INVALID_CREDENTIALS", "비밀번호가 맞지 않아요.")
    decision = body.get("decision")
    if decision not in ("dismiss", "remove"):
        raise Failure(400, "INVALID_INPUT", "처리 방법을 골라 주세요.")
    reason = text(body, "reason", 1, 500)
    client_id = text(body, "clientId", 1, 100)
    if report["resolution"] and report["resolution"]["clientId"] != client_id:
        raise Failure(409, "ALREADY_RESOLVED", "이미 처리된 신고예요.")
    if not report["resolution"]:
        report["resolvedAt"] = now_ms()
        report["resolution"] = {"decision": decision, "reason": reason, "clientId": client_id,
                                "moderatorId": user["id"]}
        crew = s.crews.get(report["crewId"])
        if decision == "remove" and crew:
            for message in crew["messages"]:
                if message["id"] == report["messageId"] and not message["deletedAt"]:
                    message["deletedAt"] = now_ms()
            s.signal(crew["id"], "messages_changed")
    return {"report": report_json(s, report)}


def runs(s, user, method, parts, query, body):
    if method == "GET" and len(parts) == 1:
        mine = sorted((r for (owner, _), r in s.runs.items() if owner == user["id"]),
                      key=lambda r: (r["startedAt"], r["id"]), reverse=True)
        start = int(query.get("cursor", 0))
        limit = max(1, min(int(query.get("limit", 100)), 100))
        page = mine[start:start + limit]
        more = start + limit < len(mine)
        return 200, {"runs": [{"id": r["id"], "startedAt": r["startedAt"]} for r in page],
                     "nextCursor": str(start + limit) if more else None}
    if len(parts) != 2:
        raise Failure(404, "NOT_FOUND", "기록을 찾을 수 없어요.")
    run_id = parts[1]
    if method == "GET":
        run = s.runs.get((user["id"], run_id))
        if not run:
            raise Failure(404, "NOT_FOUND", "기록을 찾을 수 없어요.")
        return 200, {"run": run}
    if method == "PUT":
        track = body["track"]
        if not isinstance(track, list):
            raise Failure(400, "INVALID_INPUT", "기록 형식이 올바르지 않아요.")
        if len(track) > 50_000:
            raise Failure(413, "TOO_LARGE", "기록이 너무 길어요.")
        points = [{"lat": float(p["lat"]), "lng": float(p["lng"]), "t": int(p["t"]),
                   "accuracy": float(p["accuracy"]), "segment": int(p.get("segment", 0))} for p in track]
        started, ended = int(body["startedAt"]), int(body["endedAt"])
        if ended < started or int(body["activeSeconds"]) < 0 or int(body["steps"]) < 0:
            raise Failure(400, "INVALID_INPUT", "기록 시간이 올바르지 않아요.")
        distance, quality = distance_and_quality(points)
        s.runs[(user["id"], run_id)] = {
            "id": run_id, "startedAt": started, "endedAt": ended, "activeSeconds": int(body["activeSeconds"]),
            "steps": int(body["steps"]), "distanceMeters": round(distance, 2), "track": points, "quality": quality,
        }
        return 200, {"run": s.runs[(user["id"], run_id)]}
    raise Failure(404, "NOT_FOUND", "기록을 찾을 수 없어요.")


def crews(s, user, method, parts, body):
    if len(parts) == 1 and method == "GET":
        mine = [c for c in s.crews.values() if user["id"] in c["members"]]
        return 200, {"crews": [{"id": c["id"], "name": c["name"], "description": c["description"],
                                "role": c["members"][user["id"]], "unreadCount": s.unread(user, c)}
                               for c in sorted(mine, key=lambda c: c["createdAt"])]}
    if len(parts) == 1 and method == "POST":
        crew = {"id": str(uuid.uuid4()), "name": text(body, "name", 1, 40),
                "description": text(body, "description", 0, 200), "members": {user["id"]: "owner"},
                "inviteCode": secrets.token_urlsafe(32), "messages": [], "createdAt": now_ms()}
        s.crews[crew["id"]] = crew
        return 201, {"id": crew["id"], "inviteCode": crew["inviteCode"]}
    if parts == ["crews", "join"] and method == "POST":
        code = body.get("inviteCode")
        crew = next((c for c in s.crews.values() if c["inviteCode"] == code), None)
        if not crew:
            raise Failure(404, "INVITE_NOT_FOUND", "초대 코드가 맞지 않거나 만료됐어요.")
        if user["id"] not in crew["members"]:
            crew["members"][user["id"]] = "member"
            s.signal(crew["id"], "membership_changed")
        return 200, {"id": crew["id"]}
    crew = s.crew_for(user, parts[1])
    rest, cid = parts[2:], crew["id"]
    if not rest and method == "DELETE":
        s.require_owner(user, crew)
        s.delete_crew(crew)
        return 204, None
    if rest == ["invite"] and method == "POST":
        s.require_owner(user, crew)
        crew["inviteCode"] = secrets.token_urlsafe(32)
        return 200, {"inviteCode": crew["inviteCode"]}
    if rest == ["members"] and method == "GET":
        rows = sorted(crew["members"].items(), key=lambda item: (item[1] != "owner", s.users[item[0]]["handle"]))
        return 200, {"members": [dict(s.user_json(s.users[i]), role=role) for i, role in rows]}
    if rest == ["owner"] and method == "POST":
        s.require_owner(user, crew)
        target = body.get("userId")
        if target not in crew["members"] or target == user["id"]:
            raise Failure(400, "INVALID_INPUT", "크루 멤버에게만 넘길 수 있어요.")
        crew["members"][target], crew["members"][user["id"]] = "owner", "member"
        s.signal(cid, "membership_changed")
        return 200, {}
    if len(rest) == 2 and rest[0] == "members" and method == "DELETE":
        target = rest[1]
        if target == user["id"]:
            if crew["members"][target] == "owner":
                raise Failure(409, "OWNER_CANNOT_LEAVE", "운영자는 운영자를 넘긴 뒤에 탈퇴할 수 있어요.")
        else:
            s.require_owner(user, crew)
            if target not in crew["members"]:
                raise Failure(404, "NOT_FOUND", "크루 멤버가 아니에요.")
            crew["inviteCode"] = secrets.token_urlsafe(32)
        s.remove_member(crew, target)
        s.signal(cid, "membership_changed")
        return 204, None
    if rest and rest[0] == "messages":
        return messages(s, user, crew, method, rest[1:], body)
    raise Failure(404, "NOT_FOUND", "요청한 내용을 찾을 수 없어요.")


def messages(s, user, crew, method, rest, body):
    if rest == ["window"] and method == "GET":
        return 200, window(s, user, crew)
    if not rest and method == "GET":
        query = s.query
        before = int(query["before"])
        limit = max(1, min(int(query.get("limit", 100)), 100))
        older = [m for m in s.visible(user, crew) if m["id"] < before][-limit:]
        return 200, {"messages": [s.message_json(user, crew, m) for m in older]}
    if not rest and method == "POST":
        client_id = text(body, "clientId", 1, 100)
        raw = body.get("body")
        if not isinstance(raw, str) or not raw.strip():
            raise Failure(400, "INVALID_INPUT", "메시지를 입력해 주세요.")
        if len(raw.strip()) > 4000:
            raise Failure(413, "TOO_LARGE", "메시지는 4,000자까지 보낼 수 있어요.")
        existing = next((m for m in crew["messages"] if m["senderId"] == user["id"] and m["clientId"] == client_id), None)
        if existing:
            return 200, {"message": s.message_json(user, crew, existing)}
        message = {"id": len(crew["messages"]) + 1, "clientId": client_id, "senderId": user["id"],
                   "body": raw.strip(), "createdAt": now_ms(), "deletedAt": None}
        crew["messages"].append(message)
        s.signal(crew["id"], "messages_changed")
        return 201, {"message": s.message_json(user, crew, message)}
    if rest == ["receipts"] and method == "POST":
        ids = body["ids"]
        if not isinstance(ids, list) or len(ids) > 100:
            raise Failure(400, "INVALID_INPUT", "요청 내용을 확인해 주세요.")
        by_id = {m["id"]: m for m in crew["messages"]}
        return 200, {"receipts": [{"id": i, "count": s.read_count(user, crew, by_id[i]) if i in by_id else None}
                                  for i in dict.fromkeys(ids)]}
    message = next((m for m in crew["messages"] if rest and str(m["id"]) == rest[0]), None)
    if not message:
        raise Failure(404, "MESSAGE_NOT_FOUND", "메시지를 찾을 수 없어요.")
    if len(rest) == 1 and method == "DELETE":
        if message["senderId"] != user["id"]:
            raise Failure(403, "NOT_SENDER", "내가 보낸 메시지만 삭제할 수 있어요.")
        if not message["deletedAt"]:
            message["deletedAt"] = now_ms()
            s.signal(crew["id"], "messages_changed")
        return 204, None
    if rest[1:] == ["report"] and method == "POST":
        report = {"id": str(uuid.uuid4()), "reason": text(body, "reason", 1, 500), "createdAt": now_ms(),
                  "crewId": crew["id"], "crewName": crew["name"], "messageId": message["id"],
                  "body": message["body"], "reporterId": user["id"], "resolvedAt": None, "resolution": None}
        s.reports[report["id"]] = report
        return 201, {"id": report["id"]}
    raise Failure(404, "NOT_FOUND", "요청한 내용을 찾을 수 없어요.")


def window(s, user, crew):
    """A window [fromId, throughId] of the crew's message ids, in pages; every page repeats its bounds."""
    query = s.query
    limit = max(1, min(int(query.get("limit", 100)), 100))
    through = len(crew["messages"])
    reset = False
    if "cursor" in query:
        try:
            start, first, through = (int(x) for x in query["cursor"].split(":"))
        except ValueError:
            raise Failure(400, "INVALID_INPUT", "요청 내용을 확인해 주세요.")
        if through > len(crew["messages"]):
            raise Failure(409, "WINDOW_CHANGED", "대화 범위가 바뀌었어요.")
    else:
        first = None
        if "from" in query:
            first = int(query["from"])
            if first < 1 or first > through + 1:
                first, reset = None, True
        if first is None:
            shown = [m["id"] for m in s.visible(user, crew)]
            first = shown[-limit] if len(shown) >= limit else 1
        start = first
    rows = [m for m in s.visible(user, crew) if start <= m["id"] <= through]
    page, more = rows[:limit], len(rows) > limit
    return {
        "fromId": first, "throughId": through, "reset": reset,
        "hasOlder": any(m["id"] < first for m in s.visible(user, crew)),
        "messages": [s.message_json(user, crew, m) for m in page],
        "nextCursor": f"{page[-1]['id'] + 1}:{first}:{through}" if more else None,
    }


def reconcile(s, user, body):
    positions = body["positions"]
    if not isinstance(positions, list) or len(positions) > 50:
        raise Failure(400, "INVALID_INPUT", "요청 내용을 확인해 주세요.")
    answers = []
    for proof in positions:
        crew = s.crews.get(proof["crewId"])
        answer = {"crewId": proof["crewId"], "messageId": proof["messageId"], "clientId": proof["clientId"],
                  "senderId": proof["senderId"]}
        if not crew or user["id"] not in crew["members"]:
            answers.append(dict(answer, status="not_member", lastReadId=None))
            continue
        message = next((m for m in crew["messages"] if m["id"] == proof["messageId"]), None)
        current = s.reads.get((user["id"], crew["id"]))
        if message and message["clientId"] == proof["clientId"] and \
                (message["senderId"] if message["senderId"] in s.users else None) == proof["senderId"]:
            current = max(current or 0, message["id"])
            s.reads[(user["id"], crew["id"])] = current
            s.signal(crew["id"], "read_changed")
            answers.append(dict(answer, status="confirmed", lastReadId=current))
        else:
            answers.append(dict(answer, status="stale", lastReadId=current))
    return {"positions": answers}


def register_push(s, user, installation_id, body):
    try:
        if str(uuid.UUID(installation_id)) != installation_id:
            raise ValueError
    except ValueError:
        raise Failure(400, "INVALID_INPUT", "알림 등록 정보를 확인해 주세요.")
    secret, revision, enabled = body["installationSecret"], body["revision"], body["enabled"]
    if body.get("provider") != "fcm_fid" or not isinstance(revision, int) or not isinstance(enabled, bool):
        raise Failure(400, "INVALID_INPUT", "알림 등록 정보를 확인해 주세요.")
    secret_hash = hashlib.sha256(str(secret).encode()).hexdigest()
    existing = s.push.get(installation_id)
    if existing and existing["secretHash"] != secret_hash:
        raise Failure(409, "PUSH_REGISTRATION_RESET", "알림 등록을 새로 해야 해요.")
    if existing and revision < existing["revision"]:
        raise Failure(409, "PUSH_REVISION_STALE", "이전 알림 설정이에요.")
    endpoint = body.get("endpoint") if enabled else None
    if enabled and not isinstance(endpoint, str):
        raise Failure(400, "INVALID_INPUT", "알림 등록 정보를 확인해 주세요.")
    s.push[installation_id] = {"userId": user["id"], "secretHash": secret_hash, "revision": revision,
                               "enabled": enabled, "endpoint": endpoint}
    return {"installationId": installation_id, "revision": revision, "enabled": enabled}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--moderators", default="", help="handles that may moderate, comma separated")
    args = parser.parse_args()
    Handler.state = State([m for m in args.moderators.split(",") if m])
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
