package nextapp.systempanel.device;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.shell.ExecutableInstaller;
import nextapp.systempanel.shell.InteractiveShell;
import nextapp.systempanel.shell.ShellException;
import nextapp.systempanel.shell.ShellManager;
import nextapp.systempanel.shell.ShellMode;

public class ProcessState {
    private static String procTableFPath = null;
    private static String procTableBPath = null;
    private static String procQueryPath = null;
    
    private static final Pattern LINE_HEADER = Pattern.compile("([msc])(\\[\\/proc\\/[0-9]+\\])(.*)");
    public static final int PAGE_SIZE = 4;
    
    private static class PatternBuilder {
        StringBuffer out = new StringBuffer();
        private static final String WS = "\\s+";
        private static final String NUMBER = "-?\\d+";
        
        int fieldNumber = 1;
        Map<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        void add(String name, String expr) {
            if (fieldNumber > 1) {
                out.append(WS);
            }
            out.append("(");
            out.append(expr);
            out.append(")");
            fieldMap.put(name, fieldNumber);
            fieldNumber++;
        }
        
        Pattern getPattern() {
            return Pattern.compile(out.toString(), 0);
        }
    }
    
    private static final Pattern PROCESS_STAT;
    private static final Map<String, Integer> PROCESS_STAT_FIELD_MAP;
    
    static {
        PatternBuilder b = new PatternBuilder();
        b.add("pid", PatternBuilder.NUMBER);
        b.add("comm", "\\(.*\\)");
        b.add("state", "[A-Z]");
        b.add("ppid", PatternBuilder.NUMBER);
        b.add("pgrp", PatternBuilder.NUMBER);
        b.add("session", PatternBuilder.NUMBER);
        b.add("tty_nr", PatternBuilder.NUMBER);
        b.add("tpgid", PatternBuilder.NUMBER);
        b.add("flags", PatternBuilder.NUMBER);
        b.add("minflt", PatternBuilder.NUMBER);
        b.add("cminflt", PatternBuilder.NUMBER);
        b.add("majflt", PatternBuilder.NUMBER);
        b.add("cmajflt", PatternBuilder.NUMBER);
        b.add("utime", PatternBuilder.NUMBER);
        b.add("stime", PatternBuilder.NUMBER);
        b.add("cutime", PatternBuilder.NUMBER);
        b.add("cstime", PatternBuilder.NUMBER);
        b.add("priority", PatternBuilder.NUMBER);
        b.add("nice", PatternBuilder.NUMBER);
        b.add("ignore1", PatternBuilder.NUMBER);
        b.add("itrealvalue", PatternBuilder.NUMBER);
        b.add("starttime", PatternBuilder.NUMBER);
        b.add("vsize", PatternBuilder.NUMBER);
        b.add("rss", PatternBuilder.NUMBER);
        b.add("rlim", PatternBuilder.NUMBER);
        b.add("startcode", PatternBuilder.NUMBER);
        b.add("endcode", PatternBuilder.NUMBER);
        b.add("startstack", PatternBuilder.NUMBER);
        b.add("kstkesp", PatternBuilder.NUMBER);
        b.add("kstkeip", PatternBuilder.NUMBER);
        b.add("signal", PatternBuilder.NUMBER);
        b.add("blocked", PatternBuilder.NUMBER);
        b.add("sigignore", PatternBuilder.NUMBER);
        b.add("sigcatch", PatternBuilder.NUMBER);
        b.add("wchan", PatternBuilder.NUMBER);
        b.add("nswap", PatternBuilder.NUMBER);
        b.add("cnswap", PatternBuilder.NUMBER);
        b.add("exit_signal", PatternBuilder.NUMBER);
        b.add("processor", PatternBuilder.NUMBER);
        b.add("rt_priority", PatternBuilder.NUMBER);
        b.add("policy", PatternBuilder.NUMBER);
        PROCESS_STAT = b.getPattern();
        PROCESS_STAT_FIELD_MAP = b.fieldMap;
    }
    
    private static final Pattern PROCESS_STAT_MEMORY;
    private static final Map<String, Integer> PROCESS_STAT_MEMORY_FIELD_MAP;
    
    static {
        PatternBuilder b = new PatternBuilder();
        b.add("size", PatternBuilder.NUMBER);
        b.add("resident", PatternBuilder.NUMBER);
        b.add("share", PatternBuilder.NUMBER);
        PROCESS_STAT_MEMORY = b.getPattern();
        PROCESS_STAT_MEMORY_FIELD_MAP = b.fieldMap;
    }
    
    public static final int STATUS_OK = 0;
    public static final int STATUS_DOES_NOT_EXIST = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_NOT_PARSED = 3;
    private int status = STATUS_NOT_PARSED;
    
    public static synchronized void checkInstall(Context context) throws ShellException {
        if (procQueryPath == null) {
            File procQueryFile;
            try {
                procQueryFile = ExecutableInstaller.installScript(context, "procquery.sh");
                procQueryPath = procQueryFile.getAbsolutePath();
            } catch (ExecutableInstaller.InstallationException ie) {
                Log.e(SystemPanel.LOG_TAG, "Error installing procquery.sh inside SystemPanel /data directory.", ie);
                throw new ShellException(ShellException.Code.INTERNAL_ERROR, ie);
            }        
        }
        if (procTableBPath == null) {
            File file;
            try {
                file = ExecutableInstaller.installScript(context, "proctable_b.sh");
                procTableBPath = file.getAbsolutePath();
            } catch (ExecutableInstaller.InstallationException ie) {
                Log.e(SystemPanel.LOG_TAG, "Error installing proctable_b.sh inside SystemPanel /data directory.", ie);
                throw new ShellException(ShellException.Code.INTERNAL_ERROR, ie);
            }        
        }
        if (procTableFPath == null) {
            File f;
            try {
                f = ExecutableInstaller.installScript(context, "proctable_f.sh");
                procTableFPath = f.getAbsolutePath();
            } catch (ExecutableInstaller.InstallationException ie) {
                Log.e(SystemPanel.LOG_TAG, "Error installing proctable_f.sh inside SystemPanel /data directory.", ie);
                throw new ShellException(ShellException.Code.INTERNAL_ERROR, ie);
            }        
        }          
    }
    
    public static ProcessState forCommand(Context context, String command) {
        List<ProcessState> all = all(context, true);
        for (ProcessState ps: all) {
            if (command.equals(ps.getCommandLine())) {
                return ps;
            }
        }
        return null;
    }
    
    public static ProcessState forPid(Context context, int pid) {
        InteractiveShell sh = null;
        BufferedReader rdr = null;
        boolean shFail = false;
        
        ShellMode shellMode;
        if (Settings.get(context).isRootEnabled()) {
            shellMode = ShellMode.ROOT;
        } else {
            shellMode = ShellMode.USER;
        }
        try {
            checkInstall(context);
        } catch (ShellException se) {
            throw new IllegalStateException(se);
        }
        
        try {
            sh = ShellManager.acquire(context, shellMode);
            
            rdr = sh.execCommandTextOutput(procQueryPath + ' ' + pid, new NullErrorProcessor());
    
            String cmdline = null;
            String stat = null;
            String statm = null;
            
            String line;
            for(;;) {
                line = rdr.readLine();
                if (line == null) {
                    break;
                }
                Matcher m = LINE_HEADER.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                
                String type = m.group(1);
                if (type.length() != 1) {
                    continue;
                }
                char typeChar = type.charAt(0);
                
                String content = m.group(3);
                switch (typeChar) {
                case 's':
                    stat = content;
                    break;
                case 'm':
                    statm = content;
                    break;
                case 'c':
                    cmdline = content;
                    int p = cmdline.indexOf('\u0000');
                    if (p != -1) {
                        cmdline = cmdline.substring(0, p);
                    }
                    break;
                }
            }
            
            if (stat == null || cmdline == null || statm == null) {
                return null;
            }
    
            return new ProcessState(cmdline, stat, statm);
        } catch (IOException e) {
            Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", e);
            shFail = true;
            return null;
        } catch (RuntimeException re) {
            Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", re);
            shFail = true;
            return null;            
        } finally {
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException e) {
                    Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", e);
                    shFail = true;
                }
            }
            if (sh != null) {
                try {
                    ShellManager.release(context, sh, shFail);
                } catch (IOException e) {
                    Log.w(SystemPanel.LOG_TAG, "Unable to close shell.", e);
                }
            }
        }
    }
    
    private static class NullErrorProcessor implements InteractiveShell.StderrProcessor {
        @Override
        public void process(String line) throws IOException {
        }
    }
    
    public static List<ProcessState> all(Context context, boolean forceFullScroll) {
        List<ProcessState> r = new ArrayList<ProcessState>();
        InteractiveShell sh = null;
        BufferedReader rdr = null;
        boolean shFail = false;
        
        ShellMode shellMode;
        if (Settings.get(context).isRootEnabled()) {
            shellMode = ShellMode.ROOT;
        } else {
            shellMode = ShellMode.USER;
        }
        try {
            checkInstall(context);
        } catch (ShellException se) {
            throw new IllegalStateException(se);
        }

        
        try {
            sh = ShellManager.acquire(context, shellMode);
            rdr = sh.execCommandTextOutput(forceFullScroll ? procTableFPath : procTableBPath, new NullErrorProcessor());
    
            String procDir = null;
            String cmdline = null;
            String stat = null;
            String statm = null;
            
            String line;
            for(;;) {
                line = rdr.readLine();
                if (line == null) {
                    if (procDir != null) {
                        ProcessState ps = new ProcessState(cmdline, stat, statm);
                        // Dropped data, not much we can do.
                        if (ps.getPid() != 0) {
                            r.add(ps);
                        }
                    }
                    break;
                }
                
                Matcher m = LINE_HEADER.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                
                String type = m.group(1);
                if (type.length() != 1) {
                    continue;
                }
                char typeChar = type.charAt(0);
                
                String dir = m.group(2);
                String content = m.group(3);

                if (procDir == null) {
                    procDir = dir;
                } else if (!dir.equals(procDir)) {
                    ProcessState ps = new ProcessState(cmdline, stat, statm);
                    // Dropped data, not much we can do.
                    if (ps.getPid() != 0) {
                        r.add(ps);
                    } 
                    procDir = dir;
                    cmdline = null;
                    stat = null;
                    statm = null;
                }
                
                switch (typeChar) {
                case 's':
                    stat = content;
                    break;
                case 'm':
                    statm = content;
                    break;
                case 'c':
                    cmdline = content;
                    int p = cmdline.indexOf('\u0000');
                    if (p != -1) {
                        cmdline = cmdline.substring(0, p);
                    }
                    break;
                default:
                }
            }
        } catch (IOException e) {
            Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", e);
            shFail = true;
        } catch (RuntimeException re) {
            Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", re);
            shFail = true;
        } finally {
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException e) {
                    Log.w(SystemPanel.LOG_TAG, "Failed to perform process query.", e);
                    shFail = true;
                }
            }
            if (sh != null) {
                try {
                    ShellManager.release(context, sh, shFail);
                } catch (IOException e) {
                    Log.w(SystemPanel.LOG_TAG, "Unable to close shell.", e);
                }
            }
        }
        
        return r;
    }

    public static List<ProcessState> allLegacy() {
        List<ProcessState> r = new ArrayList<ProcessState>();
        
        File procDirectory = new File("/proc");
        if (!procDirectory.exists() || !procDirectory.isDirectory()) {
            return r;
        }
        File[] pidFiles = procDirectory.listFiles();
        if (pidFiles == null) {
            return r;
        }
        
        for (File f: pidFiles) {
            if (!f.isDirectory()) {
                continue;
            }
            try {
                int p = Integer.parseInt(f.getName());
                ProcessState ps = new ProcessState(p);
                r.add(ps);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        
        return r;
    }
    
    private int pid;
    private boolean directQueryAllowed = false;
    
    public ProcessState(int pid) {
        directQueryAllowed = true;
        this.pid = pid;
    }

    public ProcessState(String cmdline, String stat, String statm) {
        directQueryAllowed = false;
        this.cmdline = cmdline;
        this.stat = stat;
        this.statm = statm;
        
        pid = getPid();
    }

    private String cmdline;
    
    private void loadCommandLine() {
        if (commandLine != null) {
            return;
        }
        if (directQueryAllowed && cmdline == null) {
            cmdline = FileFetch.firstLine("/proc/" + pid + "/cmdline");
        }
        if (cmdline == null) {
            cmdline = getCommand();
        }
        if (cmdline == null) {
            cmdline = "";
        } else {
            cmdline = cmdline.trim();
        }
        commandLine = cmdline;
    }
    
    private String commandLine;
    
    public String getCommandLine() {
        loadCommandLine();
        return commandLine;
    }
    
    private String stat;
    private Matcher statMatcher;
    private boolean loadStatComplete = false;
    
    private void loadStat() {
        if (loadStatComplete) {
            return;
        }
        loadStatComplete = true;
        if (directQueryAllowed && stat == null) {
            stat = FileFetch.firstLine("/proc/" + pid + "/stat");
        }
        
        if (stat == null) {
            status = STATUS_FAIL;
            return;
        }
        
        Matcher m = PROCESS_STAT.matcher(stat);
        if (m.find()) {
            statMatcher = m;
            status = STATUS_OK;
        } else {
            status = STATUS_FAIL;
        }
    }
    
    private String statm;
    private Matcher statMemoryMatcher;
    private boolean loadStatMemoryComplete = false;
    
    private void loadStatMemory() {
        if (loadStatMemoryComplete) {
            return;
        }
        loadStatMemoryComplete = true;
        if (directQueryAllowed && statm == null) {
            statm = FileFetch.firstLine("/proc/" + pid + "/statm");
        }
        if (statm == null) {
            return;
        }
        Matcher m = PROCESS_STAT_MEMORY.matcher(statm);
        if (m.find()) {
            statMemoryMatcher = m;
        }
    }
    
    private String getString(String field) {
        loadStat();
        if (statMatcher == null) {
            return null;
        }
        return statMatcher.group(PROCESS_STAT_FIELD_MAP.get(field));
    }
    
    private int getStatMemoryInt(String field) {
        loadStatMemory();
        if (statMemoryMatcher == null) {
            return 0;
        }
        String s = statMemoryMatcher.group(PROCESS_STAT_MEMORY_FIELD_MAP.get(field));
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
    
    private int getStatInt(String field) {
        loadStat();
        if (statMatcher == null) {
            return 0;
        }
        String s = statMatcher.group(PROCESS_STAT_FIELD_MAP.get(field));
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
    
    public String getCommand() {
        loadStat();
        String s = getString("comm");
        if (s != null && s.length() > 0) {
            s = s.trim();
            if (s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
                s = s.substring(1, s.length() - 1);
            }
        }
        return s;
    }
    
    public int getCpuTimeMs() {
        loadStat();
        return (getStatInt("stime") + getStatInt("utime")) * Cpu.CPU_MS_PER_USER_HZ;
    }    
    
    public int getCpuTime() {
        loadStat();
        return  (getStatInt("stime") + getStatInt("utime")) / 100;
    }    
    
    public long getStartTime() {
        loadStat();
        return 1000L * Cpu.bootTime + 10L * getStatInt("starttime");
    }    
    
    public int getResidentNonSharedMemory() {
        loadStatMemory();
        return PAGE_SIZE * getStatMemoryInt("resident") - PAGE_SIZE * getStatMemoryInt("share");
    }    
    
    public int getResidentMemory() {
        loadStatMemory();
        return PAGE_SIZE * getStatMemoryInt("resident");
    }    
    
    public int getSharedMemory() {
        loadStatMemory();
        return PAGE_SIZE * getStatMemoryInt("share");
    }    
    
    public int getRss() {
        loadStat();
        return PAGE_SIZE * getStatInt("rss");
    }    
    
    public int getPid() {
        loadStat();
        return getStatInt("pid");
    }

    public int getStatus() {
        loadStat();
        return status;
    }

    @Override
    public String toString() {
        return "PS: " + pid + " " + cmdline + " " + getCpuTime() + "--" + stat;
    }
}
