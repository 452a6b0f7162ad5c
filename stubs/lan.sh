#!/usr/bin/env bash
# Stand-in for the Wi-Fi LAN of the phone and its LED controllers: a network namespace joined to
# this machine by a veth pair. This machine's end is 10.213.7.1/24 (the site-local address that a
# phone on Wi-Fi has), the controllers' end holds 10.213.7.2 and 10.213.7.3.
# Usage: bash stubs/lan.sh up | down   (as root; running either twice does no harm)
set -eu
ns=wdx-lan
case "${1:-up}" in
  up)
    ip netns list | grep -qw "$ns" || ip netns add "$ns"
    if ! ip link show wdx0 >/dev/null 2>&1; then
      ip link add wdx0 type veth peer name wdx1
      ip link set wdx1 netns "$ns"
      ip addr add 10.213.7.1/24 brd + dev wdx0
      ip link set wdx0 up
      ip -n "$ns" addr add 10.213.7.2/24 brd + dev wdx1
      ip -n "$ns" addr add 10.213.7.3/24 brd + dev wdx1
      ip -n "$ns" link set wdx1 up
      ip -n "$ns" link set lo up
    fi
    ;;
  down)
    ip link del wdx0 2>/dev/null || true
    ip netns del "$ns" 2>/dev/null || true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
