#!/usr/bin/env python3
"""Stand-in for the tracking server, for running and testing the app here; not the real service.

Serves the app's API over HTTPS on 127.0.0.1:443: the login (authenticate), the incidence type
list, the multipart uploads and the shipment unit update. Shipments and incidence types are read
from data.json beside this file; what the app sends is kept in memory (uploaded photos are saved
under WORK_DIR/photos) and unit updates show in later logins. Prints one line per request.

Usage: server.py WORK_DIR, where WORK_DIR holds cert.pem and key.pem.
"""
import json
import os
import re
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

API = '/api/mtrack/v1.0/'
WORK = sys.argv[1]
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')) as f:
    DATA = json.load(f)
UNITS = {unit['id']: unit for entry in DATA['shipments'] for unit in entry['shipment']['list_unit']}
SHIPMENTS = {entry['shipment']['id'] for entry in DATA['shipments']}
# Each upload names the record it belongs to: field name and kind of that record.
PARENT = {'location': ('shipment', 'shipment'), 'moment': ('shipment', 'shipment'),
          'inspection': ('shipment_unit', 'unit'), 'inspection_picture': ('shipment_unit', 'unit'),
          'incidence': ('inspection', 'inspection'), 'incidence_picture': ('incidence', 'incidence')}
RECORDS = {kind: [] for kind in PARENT}
LOCK = threading.Lock()


def authenticate(number, token):
    for entry in DATA['shipments']:
        if str(entry['shipment']['number']) == number:
            if entry['token'] != token:
                return {'error': 'Wrong token for shipment ' + number}
            return entry['shipment']
    return {'error': 'Unknown shipment ' + number}


def known(kind, record_id):
    if kind == 'shipment':
        return record_id in SHIPMENTS
    if kind == 'unit':
        return record_id in UNITS
    return 1 <= record_id <= len(RECORDS[kind])


def parse_multipart(body, content_type):
    """Returns the form fields and the files ({name: (filename, bytes)}) of a multipart body."""
    boundary = re.search(r'boundary=([^;]+)', content_type).group(1).encode()
    fields, files = {}, {}
    for part in body.split(b'--' + boundary)[1:-1]:
        head, _, value = part.partition(b'\r\n\r\n')
        value = value[:-2] if value.endswith(b'\r\n') else value
        head = head.decode('utf-8')
        name = re.search(r'name="([^"]*)"', head).group(1)
        filename = re.search(r'filename="([^"]*)"', head)
        if filename:
            files[name] = (os.path.basename(filename.group(1)), value)
        else:
            fields[name] = value.decode('utf-8')
    return fields, files


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0)))

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        print('GET', url.path, query, flush=True)
        if url.path == API + 'authenticate/':
            self.reply(200, authenticate(query.get('number', ''), query.get('token', '')))
        elif url.path == API + 'incidence_type/list/':
            self.reply(200, DATA['incidence_types'])
        else:
            self.reply(404, {'error': 'Not found'})

    def do_POST(self):
        match = re.fullmatch(API + r'(\w+)/create/', self.path)
        if not match or match.group(1) not in PARENT:
            self.reply(404, {'error': 'Not found'})
            return
        kind = match.group(1)
        fields, files = parse_multipart(self.body(), self.headers.get('Content-Type', ''))
        print('POST', self.path, fields, {name: filename for name, (filename, _) in files.items()}, flush=True)
        field, parent = PARENT[kind]
        with LOCK:
            if not fields.get(field, '').isdigit() or not known(parent, int(fields[field])):
                self.reply(400, {'error': 'Unknown ' + field + ' ' + fields.get(field, '')})
                return
            record = dict(fields, id=len(RECORDS[kind]) + 1)
            for name, (filename, data) in files.items():
                path = os.path.join(WORK, 'photos', '%s_%d_%s' % (kind, record['id'], filename))
                with open(path, 'wb') as photo:
                    photo.write(data)
                record[name] = path
            RECORDS[kind].append(record)
        self.reply(201, {'id': record['id']})

    def do_PATCH(self):
        match = re.fullmatch(API + r'shipment_unit/(\d+)/', self.path)
        if not match:
            self.reply(404, {'error': 'Not found'})
            return
        changes = json.loads(self.body())
        print('PATCH', self.path, changes, flush=True)
        unit = UNITS.get(int(match.group(1)))
        if unit is None:
            self.reply(404, {'error': 'Unknown shipment_unit ' + match.group(1)})
            return
        with LOCK:
            for key, value in changes.items():
                unit[key] = bool(value) if isinstance(value, int) else value
        self.reply(200, {'id': unit['id'], 'tt_code': unit.get('tt_code')})


if __name__ == '__main__':
    os.makedirs(os.path.join(WORK, 'photos'), exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(WORK, 'cert.pem'), os.path.join(WORK, 'key.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print('tracking server stand-in listening on https://127.0.0.1:443', flush=True)
    server.serve_forever()
