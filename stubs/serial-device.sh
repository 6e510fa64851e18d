#!/usr/bin/env bash
# Stand-in for the serial device at the far end of the line (a robot's controller board), which these machines lack.
# A pseudo-terminal made by socat whose far end echoes back every byte it receives, shown as /dev/NAME by a bind
# mount of the pty onto that path (not a symlink: jSerialComm would resolve it to /dev/pts/N).
# Prints "ready /dev/NAME" once the device is there. TERM/INT ends socat and removes the mount: the device is unplugged.
# Needs root and Debian's socat. Usage: stubs/serial-device.sh NAME
set -eu
name=${1:?usage: serial-device.sh NAME}
device=/dev/$name
link=$(mktemp -u /tmp/serial-device.XXXXXX)

socat PTY,link="$link",raw,echo=0 PIPE &
socat_pid=$!

unplug() {
    kill "$socat_pid" 2>/dev/null || true
    umount -l "$device" 2>/dev/null || true
    rm -f "$device" "$link"
}
trap 'unplug; exit 0' TERM INT

until [ -e "$link" ]; do
    kill -0 "$socat_pid" 2>/dev/null || { echo "serial-device: socat did not start" >&2; exit 1; }
    sleep 0.1
done
touch "$device"
mount --bind "$(readlink -f "$link")" "$device"
echo "ready $device"

wait "$socat_pid" || true
unplug
