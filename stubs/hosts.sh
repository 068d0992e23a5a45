#!/bin/sh
# Stand-in for the host's name resolution on Windows, where the machine's name resolves to its network card.
# Prints a hosts file for -Djdk.net.hosts.file=...: localhost to 127.0.0.1, and this machine's name to its first
# global IPv4 address, read now, so that AnalyticsConfig.getMacAddress finds an interface with a MAC.
echo "127.0.0.1 localhost"
echo "$(ip -4 -o addr show scope global | awk '{ split($4, a, "/"); print a[1]; exit }') $(hostname)"
