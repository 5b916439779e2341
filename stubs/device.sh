#!/bin/sh
# Stand-in for the device (stubs/), run as root by .ci/run: makes the two device paths that the
# app's code names exist on this machine, the app's data folder (where the ffmpeg asset is copied)
# and /system/bin/chmod (the machine's chmod).
set -e
mkdir -p /data/data/com.obdevel.videoeditor /system/bin
chmod 777 /data/data/com.obdevel.videoeditor
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
