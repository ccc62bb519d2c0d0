/*
 * This activity shows device, power, storage and network details in one scrolling info table, and
 * a four-item menu switches between them. Each display method scrolls to the top, clears the
 * shared table, then adds headers and rows. Each section has its own catch for RuntimeException,
 * which writes an ERROR row so later sections still render. Network data is gathered on a worker
 * thread into an immutable NetworkData snapshot, then posted back through the Handler created in
 * onCreate. The storage view works through a sorted set of mounts, removing each one a user or
 * system section shows, so the last section lists only what is left.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.storage.Mounts;
import nextapp.af.storage.Mounts.Device;
import nextapp.af.storage.Storage;
import nextapp.af.storage.StorageBase;
import nextapp.af.util.InfoTable;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.Cpu;
import nextapp.systempanel.device.Kernel;
import nextapp.systempanel.device.Power;

public class DeviceInfoActivity extends Activity {
    /**
     * Cached in onCreate; used for menu strings, drawables and both orientation checks.
     */
    private Resources res;
    /**
     * The only output surface: every category clears and refills it, so one category is visible at
     * a time.
     */
    private InfoTable infoTable;
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the UI thread,
     * where the table may be touched.
     */
    private Handler uiHandler;
    /**
     * Read only to pick the battery temperature unit.
     */
    private Settings settings;
    /**
     * Reset to the top on every category switch so new content does not open mid-scroll.
     */
    private ScrollView mainScroll;
    
    /**
     * Fills the table with device, CPU, OS, VM and display sections, then sensors. Each section
     * has its own try, so one failing lookup costs only the rest of that section. Runs from
     * onCreate before the table is attached, and again from the menu.
     */
    private void displayDeviceInformation() {    
        // Taken up front for the Max VM Memory row in the VM section.
        Runtime rt = Runtime.getRuntime();
        mainScroll.scrollTo(0, 0);
        infoTable.removeAllViews();
        try {
            infoTable.addHeader("Device");
            infoTable.addTextItem("Build Id", Build.DISPLAY);
            infoTable.addTextItem("Device", Build.DEVICE);
            infoTable.addTextItem("Board", Build.BOARD);
            infoTable.addTextItem("Item", Build.BRAND);
            infoTable.addTextItem("Fingerprint", Build.FINGERPRINT);
            infoTable.addTextItem("Model", Build.MODEL);
            infoTable.addTextItem("Product", Build.PRODUCT);
            
            infoTable.addTextItem("Host", Build.HOST);
            infoTable.addTextItem("Id", Build.ID);
            infoTable.addTextItem("Tags", Build.TAGS);
            
            // Build.TIME is epoch milliseconds, so it is formatted the same way as the boot time
            // below.
            infoTable.addTextItem("Time", StringUtil.formatDateTime(this, Build.TIME));
            infoTable.addTextItem("Type", Build.TYPE);
            infoTable.addTextItem("User", Build.USER);
    
            infoTable.addTextItem("Version", Build.VERSION.INCREMENTAL);
            infoTable.addTextItem("Release", Build.VERSION.RELEASE);
            infoTable.addTextItem("SDK", Build.VERSION.SDK);
    
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
    
        try {
            // Fetched before the CPU header is added, so if it throws, the ERROR row follows the
            // Device rows with no CPU header.
            Map<String, String> cpuInfo = Cpu.getInfo();
            infoTable.addHeader("CPU");
            infoTable.addTextItem("Processors/Cores", Integer.toString(Cpu.cpuLineCount));
            infoTable.addTextItem("SYSFS CPUs Present", Integer.toString(Cpu.cpuPresentCount));
            infoTable.addTextItem("Processor", cpuInfo.get(Cpu.KEY_PROCESSOR));
            infoTable.addTextItem("Features", cpuInfo.get(Cpu.KEY_FEATURES));
            infoTable.addTextItem("BogoMIPS", cpuInfo.get(Cpu.KEY_BOGOMIPS) + " (may vary)");
            // Clock values are divided by 1000 for the MHz label; for example, 1200000 becomes
            // 1200 MHz.
            infoTable.addTextItem("Minimum Clock", (Cpu.clockFrequency.getMinimum() / 1000) + " MHz");
            infoTable.addTextItem("Maximum Clock", (Cpu.clockFrequency.getMaximum() / 1000) + " MHz");
            // Full support wins over current-only support; if neither is available, the row
            // reports no support.
            infoTable.addTextItem("Clock Monitoring", Cpu.clockFrequency.isFeatureAvailable() ? "Full (Time-in-State Reporting)" :
                Cpu.clockFrequency.isCurrentAvailable() ? "Partial (Current Speed Only)" : "Not supported by device");
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
    
        try {
            infoTable.addHeader("Operating System");
            infoTable.addTextItem("Kernel", Kernel.getVersion());
            long upTime = Kernel.getUpTime();
            // Boot time is now minus uptime; for example, uptime 3,600,000 ms gives a boot time
            // one hour ago.
            long bootTime = System.currentTimeMillis() - upTime;
            infoTable.addTextItem("Boot Time", StringUtil.formatDateTime(this, bootTime));
            // Uptime is converted to whole seconds for formatDHMS; 3,600,000 ms becomes 3600.
            infoTable.addTextItem("Up Time", StringUtil.formatDHMS((int) (upTime / 1000L), true));
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
            
        try {
            infoTable.addHeader("Virtual Machine");
            infoTable.addTextItem("Vendor", System.getProperty("java.vendor"));        
            infoTable.addTextItem("URL", System.getProperty("java.vendor.url"));
            infoTable.addTextItem("Version", System.getProperty("java.version"));
            infoTable.addTextItem("Java Class Version", getJavaClassVersion());
            infoTable.addTextItem("Default Locale", Locale.getDefault().toString());
            infoTable.addTextItem("User Language", System.getProperty("user.language"));
            infoTable.addTextItem("User Region", System.getProperty("user.region"));
    
            infoTable.addSubheader("Runtime");
            infoTable.addTextItem("Max VM Memory",  StringUtil.formatMemory(rt.maxMemory() / 1024L));
            
            infoTable.addSubheader("Java Specification");
            infoTable.addTextItem("Name", System.getProperty("java.specification.name"));
            infoTable.addTextItem("Vendor", System.getProperty("java.specification.vendor"));
            infoTable.addTextItem("Java Version", System.getProperty("java.specification.version"));
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }

        try {
            infoTable.addHeader("Display");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Scales density against the 160 DPI baseline; a density of 1.5 gives 240, and the
            // cast truncates any fraction.
            int densityDPI = (int)(metrics.density * 160f);
            infoTable.addTextItem("Density", String.valueOf(metrics.density) + " (" + densityDPI + " DPI)");
            infoTable.addTextItem("Density (Scaled)", String.valueOf(metrics.scaledDensity));
            infoTable.addTextItem("Dimensions", metrics.widthPixels + "w x " + metrics.heightPixels + "h");
            infoTable.addTextItem("Exact DPI", metrics.xdpi + "w x " + metrics.ydpi + "h");
            
            // Any orientation other than landscape, including undefined, is reported as Portrait.
            infoTable.addTextItem("Orientation (Current)", res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    "Landscape" : "Portrait");
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
        
        // Sensors are appended last and handle their own failures.
        printSensorInfo();
    }

    /**
     * Only starts the work; the table keeps its previous content until the posted runnable runs.
     * Each tap starts a new thread, and each result replaces the table when it arrives.
     */
    private void displayNetworkInterfaces() {
        // Gather network data off the UI thread, since host name lookups may block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All system-service queries and host name lookups happen here on the worker
                // thread, inside the NetworkData constructor.
                final NetworkData networkData = new NetworkData();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayNetworkInterfaces(networkData);
                    }
                });
            }
        }).start();
    }

    /**
     * Renders a finished snapshot and must run on the UI thread. It reads only the snapshot's
     * fields and the telephony service.
     */
    private void displayNetworkInterfaces(NetworkData networkData) {
        mainScroll.scrollTo(0, 0);
        infoTable.removeAllViews();
        
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The return leaves the whole method, not just this section, so the network interface
            // section is skipped too.
            if(tm == null) {
                return;
            }
            infoTable.addHeader("Telephony Information");
            // Data state and network type are shown as their raw integer codes.
            infoTable.addTextItem("Data State", String.valueOf(tm.getDataState()));
            infoTable.addTextItem("Software Version", tm.getDeviceSoftwareVersion());
            infoTable.addTextItem("Operator", tm.getNetworkOperatorName() + " / " + tm.getNetworkOperator());
            infoTable.addTextItem("Type", String.valueOf(tm.getNetworkType()));
            infoTable.addTextItem("Country", tm.getNetworkCountryIso());
            infoTable.addTextItem("Device Id", tm.getDeviceId());
            infoTable.addTextItem("Phone #", tm.getLine1Number());
            infoTable.addTextItem("VoiceMail #", tm.getVoiceMailNumber());
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }

        try {
            infoTable.addHeader("Network Interfaces");

            // Only a Wi-Fi connection sets this flag. Types other than mobile and Wi-Fi add no
            // Connection row, and a null active network adds none either.
            boolean wifi = false;
            if(networkData.networkInfo != null) { 
                switch(networkData.networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    infoTable.addTextItem("Connection", "Mobile Network");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    wifi = true;
                    infoTable.addTextItem("Connection", "Wi-Fi Network");
                    break;
                }
            }

            // The Wi-Fi details come from wifiInfo and dhcpInfo, which the snapshot always
            // collects. They are shown only when the active network is Wi-Fi.
            if(wifi) {
                infoTable.addSubheader("Wi-Fi Network Information");
                infoTable.addTextItem("SSID", networkData.wifiInfo.getSSID());
                infoTable.addTextItem("SSID Hidden", networkData.wifiInfo.getHiddenSSID() ? "Yes" : "No");
                infoTable.addTextItem("BSSID", networkData.wifiInfo.getBSSID());
                infoTable.addTextItem("Device MAC", networkData.wifiInfo.getMacAddress());
                infoTable.addTextItem("Link Speed", networkData.wifiInfo.getLinkSpeed() + "Mbps");
                // formatIpAddress takes an IPv4 address packed into an int, which is the form
                // WifiInfo and DhcpInfo supply.
                infoTable.addTextItem("IP Address", Formatter.formatIpAddress(networkData.wifiInfo.getIpAddress()));
                infoTable.addTextItem("Gateway", Formatter.formatIpAddress(networkData.dhcpInfo.gateway));
                infoTable.addTextItem("DNS 1", Formatter.formatIpAddress(networkData.dhcpInfo.dns1));
                infoTable.addTextItem("DNS 2", Formatter.formatIpAddress(networkData.dhcpInfo.dns2));
                infoTable.addTextItem("Netmask", Formatter.formatIpAddress(networkData.dhcpInfo.netmask));
                infoTable.addTextItem("DHCP Server", Formatter.formatIpAddress(networkData.dhcpInfo.serverAddress));
                // The lease duration is given to formatDHMS as seconds.
                infoTable.addTextItem("Lease Duration", StringUtil.formatDHMS(networkData.dhcpInfo.leaseDuration, true));
            }
            
            Enumeration<InetAddress> addresses;
            // A subheader is added per address, not per interface, so an interface with two
            // addresses appears twice.
            for(NetworkInterface nif : networkData.networkInterfaces) {
                addresses = nif.getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    String name = nif.getDisplayName();
                    if(address.isLoopbackAddress()) {
                        name += " (Loopback)";
                    }
                    infoTable.addSubheader("Network Interface: " + name);
                    
                    String hostAddress = address.getHostAddress();
                    // Uses the map built on the worker thread, so no lookup blocks here. A host
                    // name is shown only if it was resolved to something other than the numeric
                    // text.
                    String hostName = networkData.hostNameMap.get(hostAddress);
                    infoTable.addTextItem("IP Address", hostAddress);
                    if(hostName != null && !hostName.equals(hostAddress)) {
                        infoTable.addTextItem("Host Name", hostName);
                    }
                }
            }
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
    }   

    /**
     * Shows battery and charger state from Power. The temperature row depends on a value that may
     * be null.
     */
    private void displayPowerInformation() {
        mainScroll.scrollTo(0, 0);
        infoTable.removeAllViews();
        try {
            // Fetched before the header so the null check below can decide whether to add a
            // Temperature row.
            Float batteryTemp = Power.getBatteryTemp();
            infoTable.addHeader("Power Information");
            infoTable.addSubheader("Battery");
            infoTable.addTextItem("Health", Power.getBatteryHealth());
            infoTable.addTextItem("Technology", Power.getBatteryTechnology());
            infoTable.addTextItem("Charge", Power.getBatteryCharge() + "%");
            if(batteryTemp != null) {
                // The user's setting chooses between Fahrenheit and Celsius output.
                infoTable.addTextItem("Temperature", StringUtil.formatTemperature1(batteryTemp, settings.isTemperatureFahrenheit()));
            }
            
            infoTable.addSubheader("USB");
            infoTable.addTextItem("Connected", Power.isUSBOnline() ? "Yes" : "No");
            infoTable.addSubheader("AC");
            infoTable.addTextItem("Connected", Power.isACOnline() ? "Yes" : "No");
        
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
    }    
    
    /**
     * Lists user storage, then /system, /data and /cache, then every remaining mount. Each section
     * that finds a match removes that mount from the shared set.
     */
    private void displayStorageInformation() {
        mainScroll.scrollTo(0, 0);
        infoTable.removeAllViews();
        try {
            Mounts mounts = new Mounts();
            // A sorted, mutable copy, so removing shown mounts does not touch the Mounts object.
            // The Other Filesystems list comes out ordered.
            Set<Device> mountedDevices = new TreeSet<Device>(mounts.getDevices());
                        
            infoTable.addHeader("User Storage");
            // Refreshed before reading so newly mounted or removed volumes show up.
            Storage.refresh();
            Storage storage = Storage.get();
            for(StorageBase storageBase : storage.getUserFileStorage()) {
                printUserStorageInfo(storageBase, mountedDevices);
            }
            
            infoTable.addHeader("Android System");
            // Each of these removes its matched mount, so the mount does not show again under
            // Other Filesystems.
            printSystemStorageInfo("System", "/system", mountedDevices);
            printSystemStorageInfo("Data", "/data", mountedDevices);
            printSystemStorageInfo("Cache", "/cache", mountedDevices);
            
            // Whatever was not listed above.
            infoTable.addHeader("Other Filesystems");
            // Only mounts not removed above remain. Each is labelled with its own path, and this
            // call does not remove anything while the set is being iterated.
            for(Device d : mountedDevices) {
                printOtherStorageInfo(d.getPath(), d.getPath(), mountedDevices);
            }
        } catch (RuntimeException ex) {
            infoTable.addTextItem("ERROR", "Exception: " + ex);
            Log.d(SystemPanel.LOG_TAG, "Error", ex);
        }
    }
    
    /**
     * Turns the class file version into a label; "50.0" becomes 50, giving "50 (Java 6.0)".
     * Versions that are not mapped, or that do not parse, are returned as the raw property text.
     */
    private String getJavaClassVersion() {
        String stringVersion = System.getProperty("java.class.version");
        try {
            int intVersion = (int) Math.floor(Float.parseFloat(stringVersion));
            switch(intVersion) {
            case 49:
                stringVersion = intVersion + " (Java 5.0)";
                break;
            case 50:
                stringVersion = intVersion + " (Java 6.0)";
                break;
            case 51:
                stringVersion = intVersion + " (Java 7)";
                break;
            }
        } catch(NumberFormatException ex) { }
        return stringVersion;
    }
    
    /**
     * Linear search for the first mount whose path exactly equals the given string. Returns null
     * when none matches, which printMountedDeviceStats reports as no data.
     */
    private Device getMountedDevice(Collection<Device> devices, String path) {
        Device mountPoint = null;
        for(Device d : devices) {
            if(path.equals(d.getPath())) {
                mountPoint = d;
                break;
            }
        }
        return mountPoint;        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created here on the main thread, since the worker in displayNetworkInterfaces
        // posts to it.
        uiHandler = new Handler();
        res = getResources();
        settings = new Settings(this);

        // Read once: the whole layout and the menu's column count are fixed for this activity
        // instance.
        boolean landscape = res.getConfiguration().orientation 
                == Configuration.ORIENTATION_LANDSCAPE;

        // Used only for the landscape left margin of half of this, 5sp.
        int sp10 = LayoutUtil.spToPx(this, 10);
        
        DefaultMenuModel menuModel = new DefaultMenuModel();
        // Each menu item just calls one display method; the four categories share infoTable and
        // mainScroll.
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.sysinfo_category_device), res.getDrawable(R.drawable.icon_phone),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayDeviceInformation();
                    }
        }));
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.sysinfo_category_power), res.getDrawable(R.drawable.icon_battery),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayPowerInformation();
                    }
        }));
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.sysinfo_category_storage), res.getDrawable(R.drawable.icon_card),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayStorageInformation();
                    }
        }));
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.sysinfo_category_network), res.getDrawable(R.drawable.icon_network),
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayNetworkInterfaces();
            }
}));
        
        
        ControlMenu optionsMenu = UIUtil.newControlMenu(this);
        optionsMenu.setCompact(true);
        // Landscape puts the menu in a single column beside the content; portrait uses two columns
        // below it.
        optionsMenu.setColumnCount(landscape ? 1 : 2);
        optionsMenu.setModel(menuModel);
        
        mainScroll = new ScrollView(this);
        mainScroll.setVerticalFadingEdgeEnabled(true);
        
        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainScroll.addView(mainContainer);

        // Must exist, along with mainScroll, before displayDeviceInformation runs, since that
        // method scrolls and fills both.
        infoTable = UIUtil.newListInfoTable(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        infoTable.setLayoutParams(linearParams);
        // The Device category is filled before the table is attached, so it is what the activity
        // first shows.
        displayDeviceInformation();
        mainContainer.addView(infoTable);
        
        LinearLayout outerLayout = new LinearLayout(this);

        // In landscape the menu sits to the left and the weighted scroll view takes the remaining
        // width. In portrait the scroll view is weighted above the menu.
        if(landscape) {
            linearParams = LayoutUtil.linear(true, false, 1);
            linearParams.leftMargin = sp10 / 2;
            mainScroll.setLayoutParams(linearParams);
            outerLayout.setOrientation(LinearLayout.HORIZONTAL);
            outerLayout.addView(optionsMenu);
            outerLayout.addView(mainScroll);
        } else {
            mainScroll.setLayoutParams(LayoutUtil.linear(true, true, 1));
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.addView(mainScroll);
            outerLayout.addView(optionsMenu);
        }

        setContentView(outerLayout);       
    }

    /**
     * An immutable snapshot of connectivity, Wi-Fi, DHCP and interface data. It is built entirely
     * in the constructor on a worker thread, then read on the UI thread. It is an inner class, so
     * it uses the activity's getSystemService.
     */
    private class NetworkData {
        private final ConnectivityManager connectivityManager;
        private final NetworkInfo networkInfo;
        private final WifiManager wifiManager;
        private final WifiInfo wifiInfo;
        private final DhcpInfo dhcpInfo;
        private final List<NetworkInterface> networkInterfaces;
        /**
         * Maps the textual address to the name returned by getHostName. An address seen on two
         * interfaces keeps the last name put.
         */
        private final Map<String, String> hostNameMap;
        
        private NetworkData() {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // The active network may be null when there is no connection; the render method checks
            // for that.
            networkInfo = connectivityManager.getActiveNetworkInfo();
            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            dhcpInfo = wifiManager.getDhcpInfo();
            Map<String, String> hostNameMap = new HashMap<String, String>();
            List<NetworkInterface> networkInterfaces = new ArrayList<NetworkInterface>();
            try {
                Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
                while(interfaceEnum.hasMoreElements()) {
                    NetworkInterface ni = interfaceEnum.nextElement();
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while(addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        String hostAddress = address.getHostAddress();
                        // getHostName may do a reverse DNS lookup, which can block; this is why
                        // the snapshot is built off the UI thread.
                        String hostName = address.getHostName();
                        hostNameMap.put(hostAddress, hostName);
                    }
                    // An interface is added only after all its addresses are mapped. A
                    // SocketException keeps whatever was gathered before it.
                    networkInterfaces.add(ni);
                } 
            } catch(SocketException ex) {
                Log.d(SystemPanel.LOG_TAG, "Error", ex);
            }
            // The finished collections are wrapped as read-only so the UI thread cannot change
            // them after the handoff.
            this.networkInterfaces = Collections.unmodifiableList(networkInterfaces);
            this.hostNameMap = Collections.unmodifiableMap(hostNameMap);
        }
    }
    
    /**
     * Adds mount details under the current subheader. A null mount gives a single unlabelled "No
     * device data." row.
     */
    private void printMountedDeviceStats(Device mountPoint) {
        if(mountPoint == null) {
            infoTable.addTextItem(null, "No device data.");
        } else {
            infoTable.addTextItem("File System Type", mountPoint.getFsType());
            infoTable.addTextItem("Device", mountPoint.getDevice());
            infoTable.addTextItem("Attributes", mountPoint.getAttributes());
        }
    }

    /**
     * Unlike the user and system variants, this does not remove the mount. It is called while
     * mountedDevices is being iterated, and a removal there would break the iteration.
     */
    private void printOtherStorageInfo(String subheader, String path, Collection<Device> mountedDevices) {
        infoTable.addSubheader(subheader);        
        printStorageStats(path);
        printMountedDeviceStats(getMountedDevice(mountedDevices, path));
    }
    
    /**
     * Appends one subheader per sensor. Any RuntimeException adds a single message row and logs
     * nothing.
     */
    private void printSensorInfo() {
        try {
            infoTable.addHeader("Sensors");
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for(Sensor s : sensorList) {
                infoTable.addSubheader(s.getName());
                infoTable.addTextItem("Vendor", s.getVendor());
                infoTable.addTextItem("Version", String.valueOf(s.getVersion()));
                // getPower reports current draw in milliamps.
                infoTable.addTextItem("Power when active", s.getPower() + "mA");
                infoTable.addTextItem("Resolution", String.valueOf(s.getResolution()));
                infoTable.addTextItem("Range", String.valueOf(s.getMaximumRange()));
            }
        } catch(RuntimeException ex) {
            infoTable.addTextItem(null, "Unable to retrieve sensor data.");
        }
    }
    
    /**
     * Adds path, access, capacity, available space and block size for a filesystem path. Any
     * RuntimeException, including one from StatFs, becomes one "Unable to stat filesystem." row.
     */
    private void printStorageStats(String path) {
        try {
            infoTable.addTextItem("Path", path);
            File pathFile = new File(path);
            if(pathFile.exists()) {
                // Write access is checked first, so a path that is both readable and writable
                // shows Read/Write.
                infoTable.addTextItem("Access", pathFile.canWrite() ? "Read/Write" : pathFile.canRead() ? "Read Only" : "Not Accessible");
            }
            StatFs stat = new StatFs(path);
            
            long blockSize = stat.getBlockSize();
            // Computed in long arithmetic because blockSize is long; for example, 4096 blocks of
            // 4096 bytes give 16,777,216 bytes.
            long capacity = stat.getBlockCount() * blockSize;

            // Zero capacity gives N/A and skips the Available and Block Size rows.
            if(capacity == 0) {
                infoTable.addTextItem("Capacity", "N/A");
            } else {
                long available = stat.getAvailableBlocks() * blockSize;
                
                // formatMemory takes kilobytes, so bytes are divided by 1024; 16,777,216 bytes
                // becomes 16384 KB, with the exact byte count on a second line.
                infoTable.addTextItem("Capacity", StringUtil.formatMemory(capacity / 1024) + "\n(" + capacity + " bytes)");
                infoTable.addTextItem("Available", StringUtil.formatMemory(available / 1024) + "\n(" + available + " bytes)");
                infoTable.addTextItem("Block Size", (blockSize) + " bytes");
            }
        } catch(RuntimeException ex) {
            infoTable.addTextItem(null, "Unable to stat filesystem.");
        }    
    }
    
    /**
     * Shows a fixed system path and removes its matched mount from the shared collection so it is
     * not repeated under Other Filesystems.
     */
    private void printSystemStorageInfo(String subheader, String path, Collection<Device> mountedDevices) {
        infoTable.addSubheader(subheader);
        printStorageStats(path);
        Device mountPoint = getMountedDevice(mountedDevices, path);
        printMountedDeviceStats(mountPoint);
        if(mountPoint != null) {
            mountedDevices.remove(mountPoint);
        }
    }
    
    private void printUserStorageInfo(StorageBase storageBase, Collection<Device> mountedDevices) {
        String label;
        // Only the internal and external user types get their own labels; any other type is
        // labelled Other Storage.
        switch(storageBase.getType()) {
        case USER_INTERNAL:
            label = "Internal Storage";
            break;
        case USER_EXTERNAL:
            label = "External Storage (SD Card)";
            break;
        default:
            label = "Other Storage";
            break;
        }
        infoTable.addSubheader(label);
        printStorageStats(storageBase.getPath());
        Device mountPoint = getMountedDevice(mountedDevices, storageBase.getPath());
        printMountedDeviceStats(mountPoint);
        // The removal keeps this volume out of the Other Filesystems section; a null match has
        // nothing to remove.
        if(mountPoint != null) {    
            mountedDevices.remove(mountPoint);
        }
    }
}
