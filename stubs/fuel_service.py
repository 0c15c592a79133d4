# Stand-in for the fuel service, serving stations.json on loopback: python3 stubs/fuel_service.py [port]
import json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = json.loads((Path(__file__).parent / 'stations.json').read_text())


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=None):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(b'' if body is None else json.dumps(body).encode())

    def do_GET(self):
        if self.headers.get('Authorization') != DATA['apiKey']:
            return self.answer(401)
        url = urlsplit(self.path)
        m = re.fullmatch(r'/([^/]+)/stations/([^/]+)/(columns|prices|columns/([^/]+)/ping)', url.path)
        station = m and DATA['services'].get(m[1], {}).get(m[2])
        if station and self.command == 'GET' and not m[4]:
            return self.answer(200, station[m[3]])
        fuel = parse_qs(url.query).get('fuel', [''])[0]
        if station and self.command == 'POST' and any(str(c['columnId']) == m[4] and fuel in [p['productId'] for p in c['products']]
                                                for c in station['columns']):
            print(f'ping: station {m[2]}, column {m[4]}, fuel {fuel}', flush=True)
            return self.answer(200)
        self.answer(404)

    do_POST = do_GET


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8047), Handler).serve_forever()
