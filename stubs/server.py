#!/usr/bin/env python3
"""Stand-in for the Daldania Network app's server, which is not part of this repository.

A small working replacement: the JSON API the app's ApiClient calls (GET with the fields in the
query string, POST with a form body, the user's token as "Authorization: Bearer"), kept in SQLite
and computed from the stored data on every request. Only the actions the app calls are served.
noc_exec_command runs nothing on any device: it records the command against the ticket.

    python3 stubs/server.py [--port 8080] [--db FILE]     (or PORT / DB in the environment)

The data starts with one user per role and a few tickets in Lucknow and Kanpur (see README).
"""
import argparse
import base64
import datetime
import hashlib
import json
import os
import secrets
import sqlite3
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STAFF = ('service_desk', 'noc', 'admin')
DONE = ('Completed', 'Closed')
SELF_SIGNUP = ('customer', 'field', 'vendor')

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, username TEXT UNIQUE NOT NULL, password TEXT NOT NULL,
  role TEXT NOT NULL, full_name TEXT, phone TEXT DEFAULT '', email TEXT DEFAULT '', designation TEXT DEFAULT '',
  company_name TEXT DEFAULT '', skill TEXT DEFAULT '', state TEXT DEFAULT 'Uttar Pradesh', districts TEXT DEFAULT '',
  bio TEXT DEFAULT '', upi_id TEXT DEFAULT '', bank_name TEXT DEFAULT '', bank_account_no TEXT DEFAULT '',
  bank_ifsc TEXT DEFAULT '', pay_per_ticket REAL DEFAULT 750, profile_pic TEXT DEFAULT '');
CREATE TABLE IF NOT EXISTS tokens (token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, last_seen TEXT);
CREATE TABLE IF NOT EXISTS tickets (id INTEGER PRIMARY KEY, customer_id INTEGER NOT NULL, work_type TEXT,
  priority TEXT DEFAULT 'Normal', state TEXT DEFAULT '', district TEXT DEFAULT '', address TEXT DEFAULT '',
  lcon_name TEXT DEFAULT '', lcon_mobile TEXT DEFAULT '', device_serial TEXT DEFAULT '', device_model TEXT DEFAULT '',
  initial_config TEXT DEFAULT '', workflow_status TEXT DEFAULT 'Open', noc_status TEXT DEFAULT 'Pending',
  assignee_type TEXT DEFAULT 'Unassigned', assignee_id INTEGER, vendor_work_status TEXT DEFAULT '',
  invoice_no TEXT DEFAULT '', payout REAL DEFAULT 0, payment_status TEXT DEFAULT '', utr TEXT DEFAULT '',
  checkin_at TEXT DEFAULT '', checkin_gps TEXT DEFAULT '', device_backup TEXT DEFAULT '', site_photo TEXT DEFAULT '',
  customer_approval TEXT DEFAULT 'Pending', review_rating INTEGER DEFAULT 0, review_comment TEXT DEFAULT '',
  review_tags TEXT DEFAULT '', reviewed_by TEXT DEFAULT '', created_at TEXT);
CREATE TABLE IF NOT EXISTS remarks (id INTEGER PRIMARY KEY, ticket_id INTEGER NOT NULL, user_id INTEGER NOT NULL,
  text TEXT NOT NULL, created_at TEXT);
CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, ticket_id INTEGER,
  event_type TEXT, title TEXT, message TEXT, created_at TEXT);
CREATE TABLE IF NOT EXISTS files (name TEXT PRIMARY KEY, data BLOB NOT NULL);
"""


class ApiError(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def hashed(password):
    return hashlib.sha256(('daldania:' + password).encode()).hexdigest()


def csv_list(text):
    return [d.strip() for d in (text or '').split(',') if d.strip()]


class Store:
    def __init__(self, path):
        self.db = sqlite3.connect(path, check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.lock = threading.Lock()
        self.db.executescript(SCHEMA)
        if not self.one('SELECT id FROM users LIMIT 1'):
            self.seed()

    def one(self, sql, *args):
        return self.db.execute(sql, args).fetchone()

    def all(self, sql, *args):
        return self.db.execute(sql, args).fetchall()

    def run(self, sql, *args):
        return self.db.execute(sql, args).lastrowid

    def seed(self):
        pw = hashed('daldania123')
        users = [
            ('cust_ravi', 'customer', 'Ravi Kumar', '+919800000001', 'IT Manager', 'Acme Retail Pvt Ltd', '', 'Lucknow'),
            ('field_amit', 'field', 'Amit Verma', '+919800000002', 'Field Network Engineer', '', 'Cisco CCNA, SD-WAN', 'Lucknow, Kanpur'),
            ('desk_neha', 'service_desk', 'Neha Singh', '+919800000003', 'Service Desk Lead', '', '', 'Lucknow'),
            ('noc_vikram', 'noc', 'Vikram Rao', '+919800000004', 'NOC Engineer', '', 'BGP, Fortinet', 'Lucknow'),
            ('vendor_swift', 'vendor', 'Swift Networks', '+919800000005', 'Regional Vendor', 'Swift Networks', '', 'Kanpur'),
            ('admin', 'admin', 'Daldania Admin', '+919800000006', 'Administrator', 'Daldania Network', '', 'Lucknow'),
        ]
        for u in users:
            self.run('INSERT INTO users (username, password, role, full_name, phone, designation, company_name, skill, districts, pay_per_ticket) '
                     'VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)', u[0], pw, *u[1:], 2500 if u[1] == 'vendor' else 750)
        cols = ('work_type', 'priority', 'district', 'address', 'lcon_name', 'lcon_mobile', 'device_serial', 'device_model',
                'workflow_status', 'noc_status', 'assignee_type', 'assignee_id', 'vendor_work_status', 'payout', 'payment_status',
                'device_backup', 'review_rating', 'review_comment', 'reviewed_by', 'utr')
        tickets = [
            ('Router Installation', 'Urgent', 'Lucknow', 'Hazratganj Branch', 'Sanjay', '+919811111111', 'FGL1001', 'Cisco ISR4321',
             'Open', 'Pending', 'Unassigned', None, '', 0, '', '', 0, '', '', ''),
            ('Link Down / Troubleshooting', 'High', 'Lucknow', 'Gomti Nagar Branch', 'Priya', '+919822222222', 'FGL1002', 'Cisco ISR4331',
             'Assigned', 'Approved', 'Engineer', 2, '', 750, 'Pending', '', 0, '', '', ''),
            ('Hardware Replacement', 'Normal', 'Kanpur', 'Mall Road Branch', 'Arun', '+919833333333', 'FGL1003', 'Cisco ISR1100',
             'Technician Dispatched', 'Approved', 'Vendor', 5, 'Technician Dispatched', 2500, 'Pending', '', 0, '', '', ''),
            ('New Router Provisioning', 'Normal', 'Lucknow', 'Aliganj Branch', 'Meena', '+919844444444', 'FGL1004', 'Cisco ISR4321',
             'Completed', 'Approved', 'Engineer', 2, '', 750, 'Pending', 'hostname DN-1004\ninterface Gi0/0/0\n ip address dhcp', 0, '', '', ''),
            ('Firewall / Switch Staging', 'Low', 'Lucknow', 'Indira Nagar Branch', 'Rahul', '+919855555555', '', 'Fortinet 60F',
             'Refer Back', 'Refer Back', 'Unassigned', None, '', 0, '', '', 0, '', '', ''),
            ('Router Installation', 'Normal', 'Lucknow', 'Charbagh Branch', 'Kiran', '+919866666666', 'FGL1006', 'Cisco ISR4321',
             'Closed', 'Approved', 'Engineer', 2, '', 750, 'Paid', '', 5, 'Clean install, on time.', 'Ravi Kumar', 'UTR2026000006'),
        ]
        for t in tickets:
            tid = self.run(f'INSERT INTO tickets (customer_id, state, created_at, {", ".join(cols)}) VALUES (1, ?, ?, {", ".join("?" * len(cols))})',
                           'Uttar Pradesh', now(), *t)
            if t[8] == 'Closed':
                self.run("UPDATE tickets SET customer_approval = 'Approved', review_tags = 'On-Time Arrival, Clean Cabling' WHERE id = ?", tid)
        self.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (5, 4, ?, ?)',
                 'Site access details missing: please share the branch contact hours.', now())
        self.notify([1, 2, 3, 4, 6], 1, 'NEW_TICKET', 'New Ticket DN-1001', 'Router Installation in Lucknow (Urgent)')
        self.db.commit()

    # ── helpers ──────────────────────────────────────
    def notify(self, user_ids, ticket_id, event_type, title, message):
        for uid in sorted(set(user_ids)):
            self.run('INSERT INTO notifications (user_id, ticket_id, event_type, title, message, created_at) VALUES (?, ?, ?, ?, ?, ?)',
                     uid, ticket_id, event_type, title, message, now())

    def ids_of(self, *roles):
        return [r['id'] for r in self.all(f'SELECT id FROM users WHERE role IN ({",".join("?" * len(roles))})', *roles)]

    def ticket_parties(self, t):
        parties = [t['customer_id']] + self.ids_of(*STAFF)
        if t['assignee_id']:
            parties.append(t['assignee_id'])
        return parties

    def user_json(self, u, base):
        done = self.one("SELECT COUNT(*) n FROM tickets WHERE (customer_id = ? OR assignee_id = ?) AND workflow_status IN ('Completed', 'Closed')", u['id'], u['id'])['n']
        total = self.one('SELECT COUNT(*) n FROM tickets WHERE customer_id = ? OR assignee_id = ?', u['id'], u['id'])['n']
        rev = self.one('SELECT COUNT(*) n, AVG(review_rating) a FROM tickets WHERE assignee_id = ? AND review_rating > 0', u['id'])
        dists = csv_list(u['districts'])
        keys = ('id', 'username', 'role', 'full_name', 'phone', 'email', 'designation', 'company_name', 'skill', 'state', 'bio',
                'upi_id', 'bank_name', 'bank_account_no', 'bank_ifsc', 'pay_per_ticket')
        out = {k: u[k] for k in keys}
        out.update(service_districts=dists, primary_location=dists[0] if dists else '', total_tickets=total, completed_tickets=done,
                   review_count=rev['n'], avg_rating=round(rev['a'], 2) if rev['a'] else 4.9,
                   profile_pic_url=f'{base}/files/{u["profile_pic"]}' if u['profile_pic'] else '')
        return out

    def ticket_json(self, t, base, viewer=None):
        a = self.one('SELECT full_name, phone FROM users WHERE id = ?', t['assignee_id']) if t['assignee_id'] else None
        c = self.one('SELECT full_name FROM users WHERE id = ?', t['customer_id'])
        name = a['full_name'] if a else 'Unassigned'
        title = f'{t["work_type"]} · {t["district"]}'
        out = dict(t)
        out.update(ticket_no=f'DN-{1000 + t["id"]}', title=title, customer=c['full_name'], customer_name=c['full_name'],
                   location=f'{t["address"]}, {t["district"]}', assignee=name, assignee_name=name, engineer=name,
                   assignee_phone=a['phone'] if a else '', contact_person=t['lcon_name'], contact_phone=t['lcon_mobile'],
                   has_backup=bool(t['device_backup']), amount=t['payout'],
                   site_photo_url=f'{base}/files/{t["site_photo"]}' if t['site_photo'] else '')
        out['ticket_number'] = out['ticket_no']
        del out['site_photo']
        if viewer is not None:
            out['is_in_my_area'] = t['district'].lower() in [d.lower() for d in csv_list(viewer['districts'])]
        return out

    def ticket(self, params, user=None, assigned=False):
        try:
            t = self.one('SELECT * FROM tickets WHERE id = ?', int(params.get('ticket_id', '')))
        except ValueError:
            t = None
        if t is None:
            raise ApiError('Ticket not found.', 404)
        if user is not None:
            if user['role'] == 'customer' and t['customer_id'] != user['id']:
                raise ApiError('This ticket belongs to another customer.', 403)
            if assigned and t['assignee_id'] != user['id']:
                raise ApiError('This ticket is not assigned to you.', 403)
        return t

    def visible_tickets(self, user):
        if user['role'] == 'customer':
            return self.all('SELECT * FROM tickets WHERE customer_id = ? ORDER BY id DESC', user['id'])
        if user['role'] == 'vendor':
            return self.all('SELECT * FROM tickets WHERE assignee_id = ? ORDER BY id DESC', user['id'])
        if user['role'] == 'field':
            return self.all("SELECT * FROM tickets WHERE assignee_id = ? OR (assignee_type = 'Unassigned' AND workflow_status NOT IN ('Completed', 'Closed')) ORDER BY id DESC", user['id'])
        return self.all('SELECT * FROM tickets ORDER BY id DESC')

    def store_photo(self, prefix, b64):
        try:
            data = base64.b64decode(b64, validate=False)
        except Exception:
            data = b''
        if not data:
            raise ApiError('photo_base64 is missing or not base64.')
        name = f'{prefix}_{secrets.token_hex(4)}.jpg'
        self.run('INSERT INTO files (name, data) VALUES (?, ?)', name, data)
        return name


def required(params, *names):
    missing = [n for n in names if not params.get(n, '').strip()]
    if missing:
        raise ApiError('Missing field: ' + ', '.join(missing))


def money(rows, status=None):
    return sum(r['payout'] or 0 for r in rows if status is None or (r['payment_status'] == 'Paid') == (status == 'Paid'))


# ── actions: each takes (store, user, params, base) and returns the reply's keys ──
def a_login(s, user, p, base):
    required(p, 'username', 'password')
    u = s.one('SELECT * FROM users WHERE username = ?', p['username'].strip())
    if u is None or u['password'] != hashed(p['password']):
        raise ApiError('Invalid username or password.', 401)
    token = secrets.token_hex(16)
    s.run('INSERT INTO tokens (token, user_id, last_seen) VALUES (?, ?, ?)', token, u['id'], now())
    return {'token': token, 'user': s.user_json(u, base), 'message': 'Signed in.'}


def a_register(s, user, p, base):
    required(p, 'full_name', 'username', 'password', 'phone', 'role', 'service_districts')
    if p['role'] not in SELF_SIGNUP:
        raise ApiError('Accounts for role ' + p['role'] + ' are created by an administrator.')
    if s.one('SELECT id FROM users WHERE username = ?', p['username'].strip()):
        raise ApiError('That username is taken.')
    s.run('INSERT INTO users (username, password, role, full_name, phone, districts, pay_per_ticket) VALUES (?, ?, ?, ?, ?, ?, ?)',
          p['username'].strip(), hashed(p['password']), p['role'], p['full_name'].strip(), p['phone'].strip(),
          p['service_districts'].strip(), 2500 if p['role'] == 'vendor' else 750)
    return a_login(s, None, p, base)


def a_logout(s, user, p, base):
    s.run('DELETE FROM tokens WHERE user_id = ?', user['id'])
    return {'message': 'Signed out.'}


def a_realtime_feed(s, user, p, base):
    def since(name):
        return int(p.get(name) or 0)
    tickets = s.visible_tickets(user)
    ids = [t['id'] for t in tickets]
    notes = s.all('SELECT * FROM notifications WHERE user_id = ? ORDER BY id DESC', user['id'])
    marks = ','.join('?' * len(ids))
    latest_remark = s.one(f'SELECT MAX(id) m FROM remarks WHERE ticket_id IN ({marks})', *ids)['m'] if ids else 0
    open_t = [t for t in s.all('SELECT * FROM tickets') if t['workflow_status'] not in DONE]
    online = s.one("SELECT COUNT(DISTINCT t.user_id) n FROM tokens t JOIN users u ON u.id = t.user_id WHERE u.role = 'field'")['n']
    badge = {'customer': len([t for t in tickets if t['workflow_status'] not in DONE]),
             'field': len([t for t in tickets if t['assignee_type'] == 'Unassigned']),
             'vendor': len([t for t in tickets if t['workflow_status'] not in DONE]),
             'service_desk': len([t for t in open_t if t['assignee_type'] == 'Unassigned']),
             'noc': len([t for t in tickets if t['noc_status'] == 'Pending'])}.get(user['role'], len(open_t))
    events = [dict(n) for n in notes if n['id'] > since('since_notif_id')] if since('since_notif_id') else []
    return {'server_time': datetime.datetime.now().strftime('%H:%M:%S'), 'badge_count': badge,
            'latest_notif_id': notes[0]['id'] if notes else 0, 'latest_ticket_id': max(ids, default=0),
            'latest_remark_id': latest_remark or 0, 'incoming_events': events,
            'recent_notifications': [dict(n) for n in notes[:20]],
            'live_counts': {'open_tickets': len(open_t), 'unassigned_tickets': len([t for t in open_t if t['assignee_type'] == 'Unassigned']),
                            'pending_noc': len([t for t in open_t if t['noc_status'] == 'Pending']), 'online_engineers': online}}


def a_get_user_profile(s, user, p, base):
    rows = s.all('SELECT * FROM tickets WHERE (customer_id = ? OR assignee_id = ?) AND review_rating > 0 ORDER BY id DESC', user['id'], user['id'])
    reviews = [{'ticket_id': t['id'], 'ticket_no': f'DN-{1000 + t["id"]}', 'work_type': t['work_type'], 'location': t['district'],
                'rating': t['review_rating'], 'comment': t['review_comment'], 'tags': t['review_tags'], 'reviewed_by': t['reviewed_by']} for t in rows]
    return {'user': s.user_json(user, base), 'reviews': reviews}


PROFILE_FIELDS = ('full_name', 'designation', 'company_name', 'email', 'phone', 'skill', 'state', 'bio',
                  'upi_id', 'bank_name', 'bank_account_no', 'bank_ifsc')


def a_update_user_profile(s, user, p, base):
    required(p, 'full_name')
    for f in PROFILE_FIELDS:
        s.run(f'UPDATE users SET {f} = ? WHERE id = ?', p.get(f, '').strip(), user['id'])
    s.run('UPDATE users SET districts = ? WHERE id = ?', ', '.join(csv_list(p.get('service_districts'))), user['id'])
    return {'user': s.user_json(s.one('SELECT * FROM users WHERE id = ?', user['id']), base), 'message': 'Profile saved.'}


def a_upload_profile_pic(s, user, p, base):
    s.run('UPDATE users SET profile_pic = ? WHERE id = ?', s.store_photo(f'avatar_{user["id"]}', p.get('photo_base64', '')), user['id'])
    return {'user': s.user_json(s.one('SELECT * FROM users WHERE id = ?', user['id']), base), 'message': 'Profile picture saved.'}


def a_ticket_details(s, user, p, base):
    t = s.ticket(p, user)
    rows = s.all('SELECT r.*, u.full_name, u.role FROM remarks r JOIN users u ON u.id = r.user_id WHERE r.ticket_id = ? ORDER BY r.id', t['id'])
    return {'ticket': s.ticket_json(t, base),
            'remarks': [{'id': r['id'], 'author': r['full_name'], 'role': r['role'], 'created_at': r['created_at'], 'text': r['text']} for r in rows]}


def a_add_remark(s, user, p, base):
    required(p, 'remark_text')
    t = s.ticket(p, user)
    rid = s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'], p['remark_text'].strip(), now())
    s.notify([i for i in s.ticket_parties(t) if i != user['id']], t['id'], 'COMMENT', f'Comment on DN-{1000 + t["id"]}',
             f'{user["full_name"]}: {p["remark_text"].strip()}')
    return {'remark_id': rid, 'message': 'Comment posted.'}


def a_submit_ticket_review(s, user, p, base):
    t = s.ticket(p, user)
    try:
        rating = int(p.get('rating', ''))
    except ValueError:
        rating = 0
    if not 1 <= rating <= 5:
        raise ApiError('Rating must be 1 to 5.')
    s.run('UPDATE tickets SET review_rating = ?, review_comment = ?, review_tags = ?, reviewed_by = ? WHERE id = ?',
          rating, p.get('review_comment', ''), p.get('review_tags', ''), user['full_name'], t['id'])
    message = 'Ticket review saved!'
    if p.get('approve_close') == '1':
        if user['role'] not in ('customer', 'admin'):
            raise ApiError('Only the customer or an admin can approve and close a ticket.', 403)
        s.run("UPDATE tickets SET customer_approval = 'Approved', workflow_status = 'Closed' WHERE id = ?", t['id'])
        message = f'DN-{1000 + t["id"]} approved and closed.'
    s.notify([i for i in s.ticket_parties(t) if i != user['id']], t['id'], 'REVIEW', f'{rating}★ review on DN-{1000 + t["id"]}',
             p.get('review_comment', '') or 'New ticket review.')
    return {'message': message}


def a_get_jobs(s, user, p, base):
    mine = [d.lower() for d in csv_list(user['districts'])]
    jobs = [t for t in s.visible_tickets(user) if t['assignee_type'] == 'Unassigned']
    area = [t for t in jobs if t['district'].lower() in mine]
    shown = jobs if p.get('filter_mode') == 'all' else area
    return {'my_districts': csv_list(user['districts']), 'area_count': len(area), 'all_count': len(jobs), 'count': len(shown),
            'jobs': [dict(s.ticket_json(t, base, user), payout=user['pay_per_ticket']) for t in shown]}


def a_accept_job(s, user, p, base):
    t = s.ticket(p)
    if t['assignee_type'] != 'Unassigned' or t['workflow_status'] in DONE:
        raise ApiError('This job has already been taken.', 409)
    s.run("UPDATE tickets SET assignee_type = 'Engineer', assignee_id = ?, workflow_status = 'Assigned', payout = ?, payment_status = 'Pending' WHERE id = ?",
          user['id'], user['pay_per_ticket'], t['id'])
    s.notify(s.ticket_parties(t), t['id'], 'DISPATCH', f'DN-{1000 + t["id"]} accepted', f'{user["full_name"]} accepted the job.')
    return {'message': 'Job accepted.'}


def a_site_checkin(s, user, p, base):
    t = s.ticket(p, user, assigned=True)
    gps = f'{p["latitude"]}, {p["longitude"]}' if p.get('latitude') and p.get('longitude') else 'GPS unavailable'
    at = now()
    s.run('UPDATE tickets SET checkin_at = ?, checkin_gps = ? WHERE id = ?', at, gps, t['id'])
    return {'checkin_at': at, 'checkin_gps': gps, 'message': f'Checked in at {at} [{gps}]'}


def a_get_my_tickets(s, user, p, base):
    rows = s.all('SELECT * FROM tickets WHERE assignee_id = ? ORDER BY id DESC', user['id'])
    active = [s.ticket_json(t, base) for t in rows if t['workflow_status'] not in DONE]
    done = [s.ticket_json(t, base) for t in rows if t['workflow_status'] in DONE]
    return {'active_tickets': active, 'completed_tickets': done}


def a_update_milestone(s, user, p, base):
    required(p, 'new_status')
    t = s.ticket(p, user, assigned=True)
    s.run('UPDATE tickets SET workflow_status = ?, device_serial = ? WHERE id = ?', p['new_status'],
          p.get('scanned_serial', '').strip() or t['device_serial'], t['id'])
    if p.get('notes', '').strip():
        s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'], p['notes'].strip(), now())
    s.notify([i for i in s.ticket_parties(t) if i != user['id']], t['id'], 'MILESTONE', f'DN-{1000 + t["id"]}: {p["new_status"]}',
             f'{user["full_name"]} updated the milestone.')
    return {'message': 'Milestone updated.'}


def a_upload_site_photo(s, user, p, base):
    t = s.ticket(p, user, assigned=True)
    s.run('UPDATE tickets SET site_photo = ? WHERE id = ?', s.store_photo(f'site_{t["id"]}', p.get('photo_base64', '')), t['id'])
    return {'message': 'Site photo saved.'}


def a_upload_backup(s, user, p, base):
    required(p, 'backup_content')
    t = s.ticket(p, user, assigned=True)
    s.run('UPDATE tickets SET device_backup = ? WHERE id = ?', p['backup_content'], t['id'])
    return {'message': 'Config backup saved.'}


def ledger(rows):
    return [{'ticket_number': f'DN-{1000 + t["id"]}', 'district': t['district'], 'amount': t['payout'],
             'payment_status': t['payment_status'], 'utr': t['utr'] or '-'} for t in rows]


def a_get_finances(s, user, p, base):
    done = s.all("SELECT * FROM tickets WHERE assignee_id = ? AND workflow_status IN ('Completed', 'Closed') ORDER BY id DESC", user['id'])
    summary = {'paid_amount': money(done, 'Paid'), 'pending_payout': money(done, 'Pending'), 'total_earned': money(done),
               'pay_per_ticket': user['pay_per_ticket']}
    if user['upi_id']:
        summary['upi_id'] = user['upi_id']
    return {'summary': summary, 'ledger': ledger(done)}


def a_customer_dashboard(s, user, p, base):
    rows = s.visible_tickets(user)
    active = [s.ticket_json(t, base) for t in rows if t['workflow_status'] not in DONE]
    done = [s.ticket_json(t, base) for t in rows if t['workflow_status'] in DONE]
    return {'stats': {'active': len(active), 'completed': len(done), 'total': len(rows),
                      'refer_back': len([t for t in rows if t['workflow_status'] == 'Refer Back'])},
            'active_tickets': active, 'completed_tickets': done}


def a_customer_create_ticket(s, user, p, base):
    required(p, 'district_name')
    tid = s.run('INSERT INTO tickets (customer_id, work_type, priority, state, district, address, lcon_name, lcon_mobile, device_serial, '
                'device_model, initial_config, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)', user['id'],
                p.get('work_type') or 'Router Installation', p.get('priority') or 'Normal', p.get('state', ''), p['district_name'].strip(),
                p.get('locality_name', ''), p.get('lcon_name', ''), p.get('lcon_mobile', ''), p.get('device_serial', ''),
                p.get('device_model', ''), p.get('initial_config', ''), now())
    district = p['district_name'].strip().lower()
    engineers = [u['id'] for u in s.all("SELECT * FROM users WHERE role = 'field'") if district in [d.lower() for d in csv_list(u['districts'])]]
    s.notify(s.ids_of(*STAFF) + engineers, tid, 'NEW_TICKET', f'New Ticket DN-{1000 + tid}',
             f'{p.get("work_type") or "Router Installation"} in {p["district_name"].strip()} ({p.get("priority") or "Normal"})')
    return {'ticket_id': tid, 'message': f'Ticket DN-{1000 + tid} created and broadcast.'}


def a_customer_update_priority(s, user, p, base):
    if p.get('priority') not in ('Low', 'Normal', 'High', 'Urgent'):
        raise ApiError('Unknown priority.')
    t = s.ticket(p, user)
    s.run('UPDATE tickets SET priority = ? WHERE id = ?', p['priority'], t['id'])
    return {'message': 'Priority updated.'}


def a_customer_reply_referback(s, user, p, base):
    required(p, 'reply')
    t = s.ticket(p, user)
    if t['workflow_status'] != 'Refer Back':
        raise ApiError('This ticket is not waiting for your reply.')
    s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'], p['reply'].strip(), now())
    s.run("UPDATE tickets SET workflow_status = CASE WHEN assignee_id IS NULL THEN 'Open' ELSE 'Assigned' END, noc_status = 'Pending' WHERE id = ?", t['id'])
    s.notify(s.ids_of(*STAFF), t['id'], 'REFER_BACK_REPLY', f'Customer replied on DN-{1000 + t["id"]}', p['reply'].strip())
    return {'message': 'Reply submitted.'}


def online_ids(s):
    return {r['user_id'] for r in s.all('SELECT user_id FROM tokens')}


def a_servicedesk_dashboard(s, user, p, base):
    rows = s.all('SELECT * FROM tickets ORDER BY id DESC')
    online = online_ids(s)
    engs = s.all("SELECT * FROM users WHERE role = 'field' ORDER BY id")
    open_t = [t for t in rows if t['workflow_status'] not in DONE]
    esc = [t for t in open_t if t['noc_status'] == 'Pending' or t['workflow_status'] in ('Refer Back', 'Unassigned')]
    return {'stats': {'total_queue': len(open_t), 'unassigned': len([t for t in open_t if t['assignee_type'] == 'Unassigned']),
                      'escalations': len(esc), 'online_engineers': len([e for e in engs if e['id'] in online]), 'total_engineers': len(engs)},
            'tickets': [s.ticket_json(t, base) for t in rows],
            'engineers': [{'id': e['id'], 'name': e['full_name'], 'username': e['username'], 'district': e['districts'],
                           'skill': e['skill'] or 'Cisco', 'phone': e['phone'], 'is_online': e['id'] in online} for e in engs],
            'vendors': [{'id': v['id'], 'name': v['full_name'], 'region': v['districts'], 'rate': v['pay_per_ticket'], 'phone': v['phone']}
                        for v in s.all("SELECT * FROM users WHERE role = 'vendor' ORDER BY id")]}


def a_servicedesk_assign(s, user, p, base):
    t = s.ticket(p)
    kind, _, uid = p.get('assignee', '').partition('_')
    role = {'eng': 'field', 'vendor': 'vendor'}.get(kind)
    a = s.one('SELECT * FROM users WHERE id = ? AND role = ?', int(uid) if uid.isdigit() else -1, role)
    if a is None:
        raise ApiError('Unknown engineer or vendor.')
    s.run("UPDATE tickets SET assignee_type = ?, assignee_id = ?, workflow_status = 'Assigned', vendor_work_status = ?, payout = ?, "
          "payment_status = 'Pending' WHERE id = ?", 'Engineer' if role == 'field' else 'Vendor', a['id'],
          'Assigned' if role == 'vendor' else '', a['pay_per_ticket'], t['id'])
    s.notify(s.ticket_parties(t) + [a['id']], t['id'], 'DISPATCH', f'DN-{1000 + t["id"]} dispatched', f'Assigned to {a["full_name"]}.')
    return {'message': f'DN-{1000 + t["id"]} dispatched to {a["full_name"]}.'}


def a_noc_dashboard(s, user, p, base):
    rows = s.all('SELECT * FROM tickets ORDER BY id DESC')
    agents = [{'serial_number': t['device_serial'], 'mobile_no': t['lcon_mobile']} for t in rows
              if t['checkin_at'] and t['device_serial'] and t['workflow_status'] not in DONE]
    return {'stats': {'total': len(rows), 'pending_noc': len([t for t in rows if t['noc_status'] == 'Pending']),
                      'backups_ready': len([t for t in rows if t['device_backup']]),
                      'completed': len([t for t in rows if t['workflow_status'] in DONE])},
            'tickets': [s.ticket_json(t, base) for t in rows], 'online_agents': agents}


def a_noc_exec_command(s, user, p, base):
    required(p, 'serial_number', 'command')
    t = s.one('SELECT * FROM tickets WHERE device_serial = ? ORDER BY id DESC', p['serial_number'].strip())
    if t is None:
        raise ApiError('No ticket has a router with serial ' + p['serial_number'].strip() + '.', 404)
    s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'],
          f'CLI command recorded for {t["device_serial"]}: {p["command"].strip()}', now())
    return {'message': f'Recorded "{p["command"].strip()}" for {t["device_serial"]} on DN-{1000 + t["id"]} (stand-in: nothing is run on the router).'}


def a_noc_update_ticket(s, user, p, base):
    required(p, 'noc_status')
    t = s.ticket(p)
    s.run('UPDATE tickets SET noc_status = ?, workflow_status = ? WHERE id = ?', p['noc_status'],
          p.get('workflow_status') or t['workflow_status'], t['id'])
    if p.get('comment', '').strip():
        s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'], p['comment'].strip(), now())
    s.notify([i for i in s.ticket_parties(t) if i != user['id']], t['id'], 'NOC', f'NOC: DN-{1000 + t["id"]} {p["noc_status"]}',
             p.get('comment', '').strip() or 'NOC status updated.')
    return {'message': 'NOC updated.'}


def a_vendor_dashboard(s, user, p, base):
    rows = s.visible_tickets(user)
    done = [t for t in rows if t['workflow_status'] in DONE]
    return {'stats': {'active_jobs': len(rows) - len(done), 'completed_jobs': len(done), 'paid_amount': money(done, 'Paid'),
                      'pending_payout': money(done, 'Pending'), 'rate': user['pay_per_ticket']},
            'active_jobs': [s.ticket_json(t, base) for t in rows if t['workflow_status'] not in DONE],
            'completed_jobs': [s.ticket_json(t, base) for t in done]}


def a_vendor_update_job(s, user, p, base):
    required(p, 'vendor_work_status')
    t = s.ticket(p, user, assigned=True)
    s.run('UPDATE tickets SET vendor_work_status = ?, workflow_status = ?, invoice_no = ? WHERE id = ?', p['vendor_work_status'],
          p['vendor_work_status'], p.get('invoice_no', '').strip() or t['invoice_no'], t['id'])
    if p.get('vendor_remarks', '').strip():
        s.run('INSERT INTO remarks (ticket_id, user_id, text, created_at) VALUES (?, ?, ?, ?)', t['id'], user['id'], p['vendor_remarks'].strip(), now())
    s.notify([i for i in s.ticket_parties(t) if i != user['id']], t['id'], 'VENDOR', f'DN-{1000 + t["id"]}: {p["vendor_work_status"]}',
             f'{user["full_name"]} updated the job.')
    return {'message': 'Vendor job updated.'}


def a_admin_dashboard(s, user, p, base):
    rows = s.all('SELECT * FROM tickets ORDER BY id DESC')
    users = s.all('SELECT * FROM users ORDER BY id')
    online = online_ids(s)
    done = [t for t in rows if t['workflow_status'] in DONE]

    def count(role):
        return len([u for u in users if u['role'] == role])
    return {'stats': {'total_tickets': len(rows), 'open_tickets': len(rows) - len(done), 'completed_tickets': len(done),
                      'total_payouts': money(rows, 'Paid'), 'customers': count('customer'), 'engineers': count('field'),
                      'vendors': count('vendor'), 'wa_count': s.one('SELECT COUNT(*) n FROM notifications')['n']},
            'tickets': [s.ticket_json(t, base) for t in rows],
            'users': [{'id': u['id'], 'role': u['role'], 'name': u['full_name'], 'username': u['username'], 'designation': u['designation'] or 'Member',
                       'location': u['districts'], 'skill': u['skill'], 'phone': u['phone'], 'is_online': u['id'] in online} for u in users]}


def a_admin_mark_paid(s, user, p, base):
    t = s.ticket(p)
    if not t['payout'] or t['payment_status'] == 'Paid':
        raise ApiError('Nothing to pay on this ticket.')
    utr = f'UTR{datetime.datetime.now():%Y%m%d}{t["id"]:06d}'
    s.run("UPDATE tickets SET payment_status = 'Paid', utr = ? WHERE id = ?", utr, t['id'])
    if t['assignee_id']:
        s.notify([t['assignee_id']], t['id'], 'PAYOUT', f'Payout for DN-{1000 + t["id"]}', f'₹{int(t["payout"])} paid, {utr}.')
    return {'message': f'DN-{1000 + t["id"]} marked paid ({utr}).'}


# action -> (handler, roles allowed; None = no sign-in needed, () = any signed-in user)
ACTIONS = {
    'login': (a_login, None), 'register': (a_register, None), 'logout': (a_logout, ()),
    'realtime_feed': (a_realtime_feed, ()), 'get_user_profile': (a_get_user_profile, ()),
    'update_user_profile': (a_update_user_profile, ()), 'upload_profile_pic': (a_upload_profile_pic, ()),
    'ticket_details': (a_ticket_details, ()), 'add_remark': (a_add_remark, ()), 'submit_ticket_review': (a_submit_ticket_review, ()),
    'get_jobs': (a_get_jobs, ('field',)), 'accept_job': (a_accept_job, ('field',)), 'site_checkin': (a_site_checkin, ('field',)),
    'get_my_tickets': (a_get_my_tickets, ('field',)), 'update_milestone': (a_update_milestone, ('field',)),
    'upload_site_photo': (a_upload_site_photo, ('field', 'vendor')), 'upload_backup': (a_upload_backup, ('field',)),
    'get_finances': (a_get_finances, ('field',)), 'customer_dashboard': (a_customer_dashboard, ('customer',)),
    'customer_create_ticket': (a_customer_create_ticket, ('customer',)),
    'customer_update_priority': (a_customer_update_priority, ('customer',)),
    'customer_reply_referback': (a_customer_reply_referback, ('customer',)),
    'servicedesk_dashboard': (a_servicedesk_dashboard, ('service_desk', 'admin')),
    'servicedesk_assign': (a_servicedesk_assign, ('service_desk', 'admin')),
    'noc_dashboard': (a_noc_dashboard, ('noc', 'admin')), 'noc_exec_command': (a_noc_exec_command, ('noc', 'admin')),
    'noc_update_ticket': (a_noc_update_ticket, ('noc', 'admin')),
    'vendor_dashboard': (a_vendor_dashboard, ('vendor',)), 'vendor_update_job': (a_vendor_update_job, ('vendor',)),
    'admin_dashboard': (a_admin_dashboard, ('admin',)), 'admin_mark_paid': (a_admin_mark_paid, ('admin',)),
}


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, ctype='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith('/files/'):
            row = self.store.one('SELECT data FROM files WHERE name = ?', url.path[len('/files/'):])
            return self.reply(200, row['data'], 'image/jpeg') if row else self.reply(404, {'success': False, 'message': 'No such file.'})
        self.handle_api(parse_qs(url.query))

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        params = parse_qs(urlparse(self.path).query)
        params.update(parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True))
        self.handle_api(params)

    def handle_api(self, raw):
        p = {k: v[-1] for k, v in raw.items()}
        base = f'http://{self.headers.get("Host", "localhost")}'
        s = self.store
        try:
            if p.get('action') not in ACTIONS:
                raise ApiError('Unknown action: ' + p.get('action', ''), 404)
            handler, roles = ACTIONS[p['action']]
            user = None
            if roles is not None:
                token = self.headers.get('Authorization', '').removeprefix('Bearer ').strip()
                with s.lock:
                    user = s.one('SELECT u.* FROM tokens t JOIN users u ON u.id = t.user_id WHERE t.token = ?', token) if token else None
                if user is None:
                    raise ApiError('authentication required: please sign in again.', 401)
                if roles and user['role'] not in roles:
                    raise ApiError(f'The {user["role"]} role cannot use {p["action"]}.', 403)
            with s.lock:
                try:
                    body = handler(s, user, p, base)
                    s.db.commit()
                except Exception:
                    s.db.rollback()
                    raise
            self.reply(200, dict(body, success=True))
        except ApiError as e:
            self.reply(e.status, {'success': False, 'message': str(e)})


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=int(os.environ.get('PORT', 8080)))
    ap.add_argument('--db', default=os.environ.get('DB') or os.path.join(tempfile.mkdtemp(prefix='daldania-'), 'server.db'))
    args = ap.parse_args()
    Handler.store = Store(args.db)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'Daldania stand-in server on http://127.0.0.1:{server.server_port}/api (data: {args.db})', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
