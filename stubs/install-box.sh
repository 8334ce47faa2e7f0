#!/bin/sh
# Puts the stand-ins for the box's own files in place (run as root): /system/bin/getprop,
# /system/build.prop and /cache/recovery, where the app looks for them. See README.md.
set -e
cd "$(dirname "$0")"
install -D -m 755 getprop /system/bin/getprop
install -D -m 644 build.prop /system/build.prop
mkdir -p /cache/recovery
