"""Stand-in for the app's management server. It is a licence server, so /activate.php and
/status.php always refuse. /android/manifest.json describes the APK in the data folder's android/
subfolder (size and SHA-256 computed from the file, version from version.json beside it), and the
APK is served under /android/.

    python3 stubs/management_server.py --data stubs/management --port 8083
"""
import hashlib
import json
import os
import re

from common import file_reply, json_reply, serve


def handle(request, folder):
    if request.path in ("/activate.php", "/status.php"):
        return json_reply({"success": False, "state": "inactive",
                           "message": "Registrierung abgelehnt: Dieser Server nimmt keine Registrierungen an."}, 403)
    android = os.path.join(folder, "android")
    if request.path == "/android/manifest.json":
        with open(os.path.join(android, "version.json"), encoding="utf-8") as f:
            version = json.load(f)
        with open(os.path.join(android, version["apk"]), "rb") as f:
            apk = f.read()
        return json_reply({"schema": 1, "versionCode": version["versionCode"], "versionName": version["versionName"],
                           "notes": version.get("notes", ""), "apkUrl": request.base + "/android/" + version["apk"],
                           "size": len(apk), "sha256": hashlib.sha256(apk).hexdigest()})
    match = re.fullmatch(r"/android/([\w.-]+\.apk)", request.path)
    if match:
        return file_reply(os.path.join(android, match.group(1)), request.headers.get("Range"))
    return json_reply({"message": "Nicht gefunden."}, 404)


if __name__ == "__main__":
    serve("Stand-in for the management server", handle)
