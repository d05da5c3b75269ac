#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res.apk) and makes the network
# namespace that the app's JVM runs in: loopback only, with multicast, so that the discovery probe
# to 224.0.0.1 never leaves the machine.
set -e
NETNS=${NETNS:-assistant}
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res iproute2 >/dev/null
fi
ip netns list | grep -qw "^$NETNS" || ip netns add "$NETNS"
ip netns exec "$NETNS" ip link set lo up
ip netns exec "$NETNS" ip link set lo multicast on
ip netns exec "$NETNS" ip route replace 224.0.0.0/4 dev lo src 127.0.0.1
