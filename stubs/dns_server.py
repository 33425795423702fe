#!/usr/bin/env python3
"""Stand-in for the upstream DNS resolvers (the family filter's) that DnsVpnService forwards queries to.

A UDP DNS server that answers A queries from dns_table.txt beside it: a name in the table gets its
address (0.0.0.0 for a name the filter blocks), any other name gets NXDOMAIN.
Start: python3 stubs/dns_server.py [ADDRESS] (127.0.0.1 by default; port 53, so run as root);
it prints the address, to give as stayfree.dns.
"""
import os
import socket
import struct
import sys

TABLE = {}
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "dns_table.txt")) as f:
    for line in f:
        fields = line.split("#")[0].split()
        if len(fields) == 2:
            TABLE[fields[0].lower().rstrip(".")] = fields[1]


def answer(query):
    ident, flags = struct.unpack("!HH", query[:4])
    labels, i = [], 12
    while query[i]:
        labels.append(query[i + 1:i + 1 + query[i]].decode("ascii"))
        i += 1 + query[i]
    qtype, qclass = struct.unpack("!HH", query[i + 1:i + 5])
    address = TABLE.get(".".join(labels).lower())
    record = b""
    if address and qtype == 1 and qclass == 1:
        # The name points back at the question (offset 12); type A, class IN, TTL 300, 4 bytes.
        record = struct.pack("!HHHIH", 0xC00C, 1, 1, 300, 4) + socket.inet_aton(address)
    # QR and RA set, RD copied from the query, RCODE 3 (NXDOMAIN) for a name not in the table.
    flags = 0x8080 | (flags & 0x0100) | (0 if address else 3)
    return struct.pack("!HHHHHH", ident, flags, 1, 1 if record else 0, 0, 0) + query[12:i + 5] + record


if __name__ == "__main__":
    server = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    server.bind((sys.argv[1] if len(sys.argv) > 1 else "127.0.0.1", 53))
    print(server.getsockname()[0], flush=True)
    while True:
        query, client = server.recvfrom(4096)
        try:
            server.sendto(answer(query), client)
        except (IndexError, struct.error, UnicodeDecodeError):
            pass   # not a DNS query: no answer
