#!/usr/bin/env python3
"""Writes the stand-in's replica pages, one tiny one-page PDF per page of the issues in
data/issues.json, to data/pages/<checksum>.pdf (run from stubs/)."""
import json


def pdf(text, width=300, height=400):
    content = f"BT /F1 24 Tf 40 {height - 60} Td ({text}) Tj ET 20 20 {width - 40} {height - 40} re S".encode()
    objects = [b"<< /Type /Catalog /Pages 2 0 R >>",
               b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 5 0 R >> >> "
               b"/Contents 4 0 R >>" % (width, height),
               b"<< /Length %d >>\nstream\n%s\nendstream" % (len(content), content),
               b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = b"%PDF-1.4\n", []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (number, body)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % offset for offset in offsets)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)


for issue in json.load(open("data/issues.json")):
    for spread in issue.get("replica_spreads", []):
        for page in spread["pages"]:
            with open(f"data/pages/{page['image']['checksum']}.pdf", "wb") as f:
                f.write(pdf(f"{issue['name']} - page {page['page_no']}"))
