/*
 * Kinds of process recorded, stored as type codes 1 and 2.
 */
package nextapp.systempanel.record;

public enum ProcessType {
    VM_PROCESS,
    OS_PROCESS;
}
