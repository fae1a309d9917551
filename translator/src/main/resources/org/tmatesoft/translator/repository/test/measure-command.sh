#!/bin/sh
# Runs the hook given as the second argument as many times as the first argument says.
COUNT=$1
HOOK=$2
i=0
while [ "$i" -lt "$COUNT" ]; do
    "$HOOK" || exit $?
    i=$((i + 1))
done
