#!/bin/sh
# Stand-in for the phone's filesystem (a device, not rebuilt here): runs the given command in a
# mount namespace of its own (root needed) with a writable battery file at 80 %
# (/sys/class/power_supply/battery/capacity) and empty tmpfs /cache and /data, so that
# /cache/lfota/, /cache/recovery/, the dprw partition and /data/data/com.BrileFen/ stay off the
# machine.
#   sh stubs/device.sh COMMAND [ARG...]
mkdir -p /cache /data
exec unshare -m sh -c '
mount -t tmpfs none /sys/class/power_supply &&
mkdir /sys/class/power_supply/battery &&
echo 80 > /sys/class/power_supply/battery/capacity &&
mount -t tmpfs none /cache &&
mount -t tmpfs none /data &&
exec "$@"' sh "$@"
