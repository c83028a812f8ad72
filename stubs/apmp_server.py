#!/usr/bin/env python3
"""Stand-in for the APMP payment platform that SmartPosServices posts to (see ../shared/PROTOCOL.md).

Not the real platform: operators come from merchants.json beside this file, the login check is a plain
stand-in for the platform's sign-in, and transactions live in memory until the process stops.
Start: python3 stubs/apmp_server.py [--port 8583]  (listens on localhost only)
"""
import argparse
import hashlib
import json
import os
import re
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAYMENT_IDS = {'0000000001', '0000000002', '0000000003'}
# field number -> fixed length, or -2 / -3 for an LLVAR / LLLVAR field
FIELDS = {2: -2, 3: 6, 4: 12, 11: 6, 12: 6, 13: 4, 39: 2, 40: -3, 41: 8, 42: 15, 60: -3}

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'merchants.json'), encoding='utf-8') as f:
    MERCHANTS = json.load(f)
sessions = {}  # session id -> merchant entry
transactions = []
lock = threading.Lock()


def unpack(hex_text):
    data = bytes.fromhex(hex_text)
    mti, bitmap, pos, fields = data[:4].decode('ascii'), int.from_bytes(data[4:12], 'big'), 12, {}
    for number in range(2, 65):
        if bitmap >> (64 - number) & 1:
            length = FIELDS[number]
            if length < 0:
                length, pos = int(data[pos:pos - length]), pos - length
            fields[number], pos = data[pos:pos + length].decode('ascii'), pos + length
    return mti, fields


def pack(mti, fields):
    bitmap, body = 0, ''
    for number in sorted(fields):
        length = FIELDS[number]
        bitmap |= 1 << (64 - number)
        body += str(len(fields[number])).zfill(-length) + fields[number] if length < 0 else fields[number]
    return (mti.encode('ascii') + bitmap.to_bytes(8, 'big') + body.encode('ascii')).hex().upper()


def tlv(value):
    tags, i = {}, 0
    while i < len(value):
        length = int(value[i + 4:i + 6])
        tags[value[i:i + 4]], i = value[i + 6:i + 6 + length], i + 6 + length
    return tags


def store(merchant, req, **txn):
    record = dict(txnId=uuid.uuid4().hex, merchId=merchant['merchId'], transTime=req.get('transTime', ''),
                  status='approved', writtenBack=False, **txn)
    transactions.append(record)
    return record['txnId']


def txn_request(merchant, req):
    mti, fields = unpack(req.get('data', ''))
    answer = {'responseCode': 0}
    fields[39] = '00'
    if mti == '0200':
        f60 = fields.get(60, '')
        amount = int(fields.get(4, '0'))
        if not tlv(fields.get(40, '')).get('6F21') or amount <= 0 or f60[11:] not in PAYMENT_IDS:
            fields[39], answer = '05', {'responseCode': 1, 'message': 'declined'}
        else:
            answer['txnId'] = store(merchant, req, tID=fields.get(41, '').strip(), transAmount=amount,
                                    paymentId=f60[11:], batchNo=int(f60[2:8]), traceNo=int(fields[11]))
    elif mti == '0400':
        for txn in transactions:
            if (txn.get('tID'), txn.get('batchNo'), txn.get('traceNo')) == \
                    (fields.get(41, '').strip(), int(fields[60][2:8]), int(fields[11])):
                txn['status'] = 'reversed'
    elif mti not in ('0800', '0320'):
        return {'responseCode': 1, 'message': 'unknown message type ' + mti}
    answer['data'] = pack('%04d' % (int(mti) + 10), fields)
    return answer


def txn_update(merchant, req):
    for txn in transactions:
        if txn['txnId'] == req.get('txnId') and txn['merchId'] == merchant['merchId']:
            txn['writtenBack'] = True
            return {'responseCode': 0}
    return {'responseCode': 1, 'message': 'unknown txnId'}


def cash(merchant, req):
    amount = int(req.get('transAmount') or 0)
    if amount <= 0:
        return {'responseCode': 1, 'message': 'amount must be above 0'}
    return {'responseCode': 0, 'txnId': store(merchant, req, transAmount=amount, paymentId=req.get('paymentId'),
                                              batchNo=int(req.get('batchNo') or 0), traceNo=int(req.get('traceNo') or 0))}


def statistic(merchant, req):
    match = re.fullmatch(r'(\d{8})-(\d{8})', req.get('dateRange', ''))
    if not match:
        return {'responseCode': 1, 'message': 'malformed dateRange'}
    items = {}
    for txn in transactions:
        if txn['merchId'] == merchant['merchId'] and txn['status'] == 'approved' \
                and match.group(1) <= txn['transTime'][:8] <= match.group(2):
            item = items.setdefault(txn['paymentId'], {'paymentId': txn['paymentId'], 'count': 0, 'amount': 0})
            item['count'] += 1
            item['amount'] += txn['transAmount']
    data = {'count': sum(i['count'] for i in items.values()), 'amount': sum(i['amount'] for i in items.values()),
            'items': list(items.values())}
    return {'responseCode': 0, 'data': data}


def page_query(merchant, req):
    start, end = req.get('startDate', ''), req.get('endDate', '')
    found = [{k: v for k, v in txn.items() if k not in ('merchId', 'tID')} for txn in transactions
             if txn['merchId'] == merchant['merchId'] and start <= txn['transTime'] <= end]
    page_no, page_size = int(req.get('pageNo') or 1), int(req.get('pageSize') or 10)
    return {'responseCode': 0, 'total': len(found), 'data': found[(page_no - 1) * page_size:page_no * page_size]}


ACTIONS = {'msc/txn/request': txn_request, 'msc/txn/update': txn_update, 'txn/91': cash,
           'msc/statistic/trans': statistic, 'msc/txn/page/query': page_query}


def login(req, key_exchange):
    for merchant in MERCHANTS:
        pwd = '_TDS_' + hashlib.md5(merchant['password'].encode('utf-8')).hexdigest()
        if key_exchange and (merchant['operator'], merchant['merchId'], pwd) == \
                (req.get('operator'), req.get('merchId'), req.get('pwd')):
            session = uuid.uuid4().hex
            sessions[session] = merchant
            return session, {'responseCode': 0, 'merchId': merchant['merchId'], 'iposId': merchant['iposId'],
                             'aliasName': merchant['aliasName']}
    return None, {'responseCode': 1, 'message': 'wrong operator, merchant or password'}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        session = None
        try:
            req = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))[0]
            with lock:
                if req.get('action') == 'msc/user/login':
                    session, answer = login(req, self.headers.get('keyExchange'))
                elif self.headers.get('session') not in sessions:
                    answer = {'responseCode': 1, 'message': 'not logged in'}
                elif req.get('action') not in ACTIONS:
                    answer = {'responseCode': 1, 'message': 'unknown action'}
                else:
                    answer = ACTIONS[req['action']](sessions[self.headers['session']], req)
        except (ValueError, KeyError, IndexError, TypeError, AttributeError) as e:
            answer = {'responseCode': 1, 'message': 'bad request: %s' % e}
        body = json.dumps({'body': [answer]}).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        if session:
            self.send_header('session', session)
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8583)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(('localhost', port), Handler)
    print('APMP stand-in listening on localhost:%d' % port, flush=True)
    server.serve_forever()
