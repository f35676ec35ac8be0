#!/usr/bin/env python3
"""Stand-in for the discovery service that the helper libraries query (see DiscoveryFetcher).

Not the real service: a small working replacement for trying the libraries on one machine. It
answers GET <any path>/?applicationId=...&tenant=...[&environment=...] from the clusters in
clusters.json beside it:
  200 with the flat JSON properties of the entry that matches tenant (and environment, where given)
      and allows the applicationId;
  204 when no entry matches the tenant (and environment);
  403 when entries match but none allows the applicationId;
  400 when applicationId or tenant is missing.
Plain HTTP on 127.0.0.1 by default; given --cert, --key and --ca it serves HTTPS and requires a
client certificate signed by that CA.

Usage: discovery_stub.py PORT [--cert server.pem --key server.key --ca ca.pem] [--data clusters.json]
"""
import argparse
import json
import os
import ssl
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


def answer(clusters, query):
    """Returns the status and the properties (or None) for one request's query parameters."""
    application_id = query.get("applicationId")
    tenant = query.get("tenant")
    environment = query.get("environment")
    if not application_id or not tenant:
        return 400, None
    matching = [c for c in clusters
                if c["tenant"] == tenant and (environment is None or c["environment"] == environment)]
    if not matching:
        return 204, None
    for cluster in matching:
        if application_id in cluster["applicationIds"]:
            return 200, cluster["properties"]
    return 403, None


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the discovery service")
    parser.add_argument("port", type=int)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "clusters.json"))
    parser.add_argument("--cert", help="server certificate (PEM); with --key and --ca, serve HTTPS")
    parser.add_argument("--key", help="server private key (PEM)")
    parser.add_argument("--ca", help="CA (PEM) that must have signed the client certificate")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data:
        clusters = json.load(data)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            query = {key: values[0] for key, values in parse_qs(urlparse(self.path).query).items()}
            status, properties = answer(clusters, query)
            body = json.dumps(properties).encode("utf-8") if properties is not None else b""
            self.send_response(status)
            if body:
                self.send_header("Content-Type", "application/json")
                self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = HTTPServer(("127.0.0.1", args.port), Handler)
    scheme = "http"
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        context.load_verify_locations(args.ca)
        context.verify_mode = ssl.CERT_REQUIRED
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    print(f"Discovery stand-in listening on {scheme}://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
