#!/bin/sh
# Stand-in for the promo server: serves this folder (the feed promo.json and its placeholder
# images) on 127.0.0.1:8765 with Python's http.server, unless it is already up.
cd "$(dirname "$0")" || exit 1
up() { python3 -c 'import urllib.request; urllib.request.urlopen("http://127.0.0.1:8765/promo.json", timeout=1)' 2>/dev/null; }
up && exit 0
nohup python3 -m http.server 8765 --bind 127.0.0.1 >/dev/null 2>&1 &
for i in 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20; do
	up && exit 0
	sleep 0.5
done
echo "promo stub server did not start" >&2
exit 1
