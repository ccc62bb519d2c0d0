/*
 * Snapshots the mount table from /proc/mounts once, at construction, into an unmodifiable
 * collection of Device entries that callers look up by mount path. Each line is split on
 * whitespace into device, mount path, filesystem type and an optional options field.
 */
package nextapp.af.storage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import nextapp.af.AF;

public class Mounts {
	
	/**
	 * Ordered by mount path when compared with another Device.
	 */
	public static class Device implements Comparable {
		private String device;
		private String path;
		private String fsType;
		private String attributes;
		
		@Override
		public int compareTo(Object o) {
			if (!(o instanceof Device)) {
				return hashCode() - o.hashCode();
			}
			
			Device that = (Device) o;
			return getPath().compareTo(that.getPath());
		}
		
		public String getAttributes() {
			return attributes;
		}
		
		public String getDevice() {
			return device;
		}
		
		public String getFsType() {
			return fsType;
		}
		
		public String getPath() {
			return path;
		}
		
		@Override
		public String toString() {
			return device + "; " + path + "; " + fsType + "; " + attributes;
		}
	}

	private static final File PROC_MOUNTS = new File("/proc/mounts");

	/**
	 * Empty when /proc/mounts cannot be read.
	 */
	private Collection<Device> devices = Collections.emptyList();

	public Mounts() {
		BufferedReader reader = null;

		try {
			// Entries gather in a local list and are published only after the whole file is read,
			// so an IOException partway through leaves the empty default rather than a partial
			// list.
			List<Device> devices = new ArrayList<Device>();
			reader = new BufferedReader(new FileReader(PROC_MOUNTS));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines with fewer than three tokens are skipped and tokens after the fourth are
				// ignored; for example "/dev/sda1 /mnt/sdcard vfat rw,noatime 0 0" gives path
				// /mnt/sdcard, type vfat and attributes rw,noatime, dropping the two zeros.
				StringTokenizer st = new StringTokenizer(line);
				Device device = new Device();
				if (st.hasMoreTokens()) {
					device.device = st.nextToken();
				} else {
					continue;
				}
				if (st.hasMoreTokens()) {
					device.path = st.nextToken();
				} else {
					continue;
				}
				if (st.hasMoreTokens()) {
					device.fsType = st.nextToken();
				} else {
					continue;
				}
				devices.add(device);
				if (st.hasMoreTokens()) {
					device.attributes = st.nextToken();
				}
			}
			this.devices = Collections.unmodifiableCollection(devices);
		} catch (IOException ex) {
			Log.w(AF.LOG_TAG, "Error querying /proc/mounts.", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					Log.w(AF.LOG_TAG, "Error querying /proc/stat.", ex);
				}
			}
		}
	}

	/**
	 * Returns the first entry whose mount path equals path exactly, so a trailing slash does not
	 * match; null when nothing matches. path must not be null.
	 */
	public Device getDevice(String path) {
		Device result = null;
		for (Device device: this.devices) {
			if (path.equals(device.getPath())) {
				result = device;
				break;
			}
		}
		
		return result;
	}
	
	public Collection<Device> getDevices() {
		return devices;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (Device device: devices) {
			out.append(device.toString());
			out.append("\n");
		}
		return out.toString();
	}
	
}
