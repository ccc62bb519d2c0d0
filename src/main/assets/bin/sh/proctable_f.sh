# The full process table: for each process, its stat, statm and cmdline, each line tagged
# with its type and /proc directory. The cmdline keeps its NUL separators.
for p in /proc/[0-9]*; do
    s=$(cat "$p/stat" 2>/dev/null) || continue
    m=$(cat "$p/statm" 2>/dev/null)
    echo "s[$p]$s"
    echo "m[$p]$m"
    printf 'c[%s]' "$p"
    cat "$p/cmdline" 2>/dev/null
    echo
done
