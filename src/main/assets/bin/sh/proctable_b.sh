# The brief process table: the stat line of each process, tagged with its /proc directory.
for p in /proc/[0-9]*; do
    s=$(cat "$p/stat" 2>/dev/null) && echo "s[$p]$s"
done
