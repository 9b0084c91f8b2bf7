#!/bin/sh
# Stand-in for a web browser: name it in the <browser> element of the preference file. Given the
# launch URL, it does to the session servlet what the web client does: register-session with the
# sid of the URL, then, after BROWSER_SECONDS seconds (default 5), end-session.
url="$1"
servlet="${url%%\?*}sessionServlet"
sid=""
case "$url" in *sid=*) sid="${url##*sid=}" ;; esac
curl -s -d "operation=register-session&sessionId=$sid" "$servlet"
echo
sleep "${BROWSER_SECONDS:-5}"
curl -s -d "operation=end-session" "$servlet"
echo
