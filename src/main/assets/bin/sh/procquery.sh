# One process, the pid given as the first argument: its stat, statm and cmdline lines, tagged
# as in the full process table.
p=/proc/$1
s=$(cat "$p/stat" 2>/dev/null) || exit 0
echo "s[$p]$s"
echo "m[$p]$(cat "$p/statm" 2>/dev/null)"
printf 'c[%s]' "$p"
cat "$p/cmdline" 2>/dev/null
echo
