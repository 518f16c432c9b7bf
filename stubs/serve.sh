#!/usr/bin/env bash
# Starts the Kick stand-in (kick.py) on port 443 with the certificate in $1, unless one already answers there.
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
exec python3 "$(dirname "$0")/kick.py" "$1"
