/*
 * Works out which directories the device offers for user files and how they map to MediaStore
 * indices, by probing fixed mount paths against the filesystem and a Mounts snapshot. The
 * constructor tries four two-storage layouts in a fixed order, takes the first that matches, and
 * otherwise falls back to the platform external storage directory alone. One shared instance is
 * kept by get and replaced by refresh, so calls to get after refresh see the new layout.
 */
package nextapp.af.storage;

import android.os.Environment;

import java.io.File;

import nextapp.af.AndroidEnvironment;
import nextapp.af.device.Device;

public class Storage {
	private static final String MNT_EMMC = "/mnt/emmc";
	
	private static final String MNT_SDCARD__EXTERNALSD = "/mnt/sdcard/_ExternalSD";

	private static final String MNT_SDCARD_EXTERNAL_SD = "/mnt/sdcard/external_sd";

	private static final String MNT_SDCARD_EXT = "/mnt/sdcard-ext";
	
	/**
	 * Lazily created by get; access goes through the synchronized static methods.
	 */
	private static Storage storage;
	
	public static synchronized Storage get() {
		if (storage == null) {
			storage = new Storage();
		}
		
		return storage;
	}
	
	/**
	 * Probes again immediately; objects obtained before this call keep describing the old layout.
	 */
	public static synchronized void refresh() {
		storage = new Storage();
	}

	/**
	 * Per-instance base for the filesystem root, placed last in every FILE_STORAGE array.
	 */
	private final StorageBase ROOT =
		new StorageBase(StorageBase.Type.SYSTEM_ROOT, "/");
	
	private final StorageBase[] FILE_STORAGE;
	
	private final MediaIndex[] MEDIA_INDICES;

	private final StorageBase[] USER_FILE_STORAGE;
	
	private final StorageBase DEFAULT;
	
	@SuppressWarnings("deprecation")
	public Storage() {
		// Locals shadow the final fields so each branch can assign them; they are copied into the
		// fields once at the end.
		StorageBase[] USER_FILE_STORAGE = null;
		StorageBase[] FILE_STORAGE = null;
		MediaIndex[] MEDIA_INDICES = null;
		
		boolean alternateStorageConfigurationSet = false;
		
		Mounts mounts = new Mounts();
		
		File sdcardExt = new File(MNT_SDCARD_EXT);
		// Accepted when the directory exists and is readable and writable, and either
		// AndroidEnvironment.SDK is at least 14 or /proc/mounts lists it as a mount point. The
		// platform external directory becomes the internal base and the card the removable one,
		// sharing one GLOBAL index that uses the internal base as cache.
		if (sdcardExt.exists() && sdcardExt.canRead() && sdcardExt.canWrite() && (AndroidEnvironment.SDK >= 14 || mounts.getDevice(MNT_SDCARD_EXT) != null)) {
			// Removable card mounted at /mnt/sdcard-ext beside the primary external storage directory.
			StorageBase userStorageInternal = new StorageBase(StorageBase.Type.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
			StorageBase userStoragePrimaryRemovable = new StorageBase(StorageBase.Type.USER_EXTERNAL, sdcardExt.getAbsolutePath());

			alternateStorageConfigurationSet = true;
			USER_FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable};
			FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable, ROOT};
			MEDIA_INDICES = new MediaIndex[] {
				new MediaIndex(MediaIndex.Type.GLOBAL, null, new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable}, userStorageInternal)};
		}
		
		if (!alternateStorageConfigurationSet) {
			File emmc = new File(MNT_EMMC);
			// Unlike the first probe, a mount entry is always required here. In this layout the
			// emmc partition is the internal base and the platform external directory is the
			// removable one.
			if (emmc.exists() && emmc.canRead() && emmc.canWrite() && mounts.getDevice(MNT_EMMC) != null) {
				StorageBase userStorageInternal = new StorageBase(StorageBase.Type.USER_INTERNAL, emmc.getAbsolutePath());
				StorageBase userStoragePrimaryRemovable = new StorageBase(StorageBase.Type.USER_EXTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
	
				alternateStorageConfigurationSet = true;
				USER_FILE_STORAGE = new StorageBase[] {
					userStorageInternal,
					userStoragePrimaryRemovable	
				};
				FILE_STORAGE = new StorageBase[] {
					userStorageInternal,
					userStoragePrimaryRemovable,
					ROOT
				};
				MEDIA_INDICES = new MediaIndex[2];
				// Separate media indices for the emmc partition and the external storage directory.
				MEDIA_INDICES[0] = new MediaIndex(MediaIndex.Type.INTERNAL, "phoneStorage", userStorageInternal);
				// A null volume name makes this index use the external content URIs, while the
				// internal one uses the phoneStorage volume.
				MEDIA_INDICES[1] = new MediaIndex(MediaIndex.Type.EXTERNAL, null, userStoragePrimaryRemovable);
			}
		}

		if (!alternateStorageConfigurationSet) {
			File sdcardExternalSD = new File(MNT_SDCARD_EXTERNAL_SD);
			// This probe and the next check only existence and a mount entry, not read or write
			// access; both build the same layout as the sdcard-ext branch.
			if (sdcardExternalSD.exists() && mounts.getDevice(MNT_SDCARD_EXTERNAL_SD) != null) {
				StorageBase userStorageInternal = new StorageBase(StorageBase.Type.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
				StorageBase userStoragePrimaryRemovable = new StorageBase(StorageBase.Type.USER_EXTERNAL, sdcardExternalSD.getAbsolutePath());

				alternateStorageConfigurationSet = true;
				USER_FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable};
				FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable, ROOT};
				MEDIA_INDICES = new MediaIndex[] {
					new MediaIndex(MediaIndex.Type.GLOBAL, null, new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable}, userStorageInternal)
				};
			}
		}

		if (!alternateStorageConfigurationSet) {
			File sdcardExternalSD_underscore = new File(MNT_SDCARD__EXTERNALSD);
			if (sdcardExternalSD_underscore.exists() && mounts.getDevice(MNT_SDCARD__EXTERNALSD) != null) {
				StorageBase userStorageInternal = new StorageBase(StorageBase.Type.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
				StorageBase userStoragePrimaryRemovable = new StorageBase(StorageBase.Type.USER_EXTERNAL, sdcardExternalSD_underscore.getAbsolutePath());

				alternateStorageConfigurationSet = true;
				USER_FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable};
				FILE_STORAGE = new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable, ROOT};
				MEDIA_INDICES = new MediaIndex[] {
					new MediaIndex(MediaIndex.Type.GLOBAL, null, new StorageBase[] {userStorageInternal, userStoragePrimaryRemovable}, userStorageInternal)
				};
			}
		}

		
		if (!alternateStorageConfigurationSet) {
			// Single storage device: the platform's external storage directory.
			boolean primaryRemovable = Device.isExternalStorageRemovable();

			// Type follows Device.isExternalStorageRemovable, which reports removable when the
			// platform cannot answer.
			StorageBase userStoragePrimary = new StorageBase(primaryRemovable ? StorageBase.Type.USER_EXTERNAL : StorageBase.Type.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
			USER_FILE_STORAGE = new StorageBase[] {userStoragePrimary};
			FILE_STORAGE = new StorageBase[] {userStoragePrimary, ROOT};
			MEDIA_INDICES = new MediaIndex[1];
			MEDIA_INDICES[0] = new MediaIndex(MediaIndex.Type.GLOBAL, null, userStoragePrimary);
		}
		
		this.FILE_STORAGE = FILE_STORAGE;
		this.MEDIA_INDICES = MEDIA_INDICES;
		this.USER_FILE_STORAGE = USER_FILE_STORAGE;

		// Every branch puts a user base first and ROOT last, so the default is always a user
		// location, never the root.
		this.DEFAULT = this.FILE_STORAGE[0];
	}

	/**
	 * Finds a media index containing the specified storage base.  If only one
	 * media index exists, it is returned.
	 * 
	 * @param storageBase The storage base to search for.
	 * @return The matching media index, or <b>null</b> if none found.
	 */
	public MediaIndex findMediaIndex(StorageBase storageBase) {
		MediaIndex result = null;
		// With a single index it is returned for any argument, even ROOT. Otherwise bases are
		// matched with StorageBase.equals on type and path; e.g. in the emmc layout the
		// USER_EXTERNAL base of the external directory yields the second index, while ROOT yields
		// null. storageBase must be non-null in that case.
		if (MEDIA_INDICES.length == 1) {
			result = MEDIA_INDICES[0];
		} else for (MediaIndex index: MEDIA_INDICES) {
			StorageBase[] indexBases = index.getStorageBases();
			for (StorageBase testBase: indexBases) {
				if (storageBase.equals(testBase)) {
					result = index;
					break;
				}
			}
			if (result != null) {
				break;
			}
		}
		
		return result;
	}

	/**
	 * Returns the first file storage base, which serves as the default
	 * user storage location.
	 * 
	 *  @return Reference to the default user storage.
	 */
	public StorageBase getDefaultUserStorage() {
		return DEFAULT;
	}
	
	public StorageBase[] getFileStorage() {
		return FILE_STORAGE;
	}
	
	public MediaIndex[] getMediaIndices() {
		return MEDIA_INDICES;
	}

	public StorageBase getRootFileStorage() {
		return ROOT;
	}
	
	public StorageBase[] getUserFileStorage() {
		return USER_FILE_STORAGE;
	}
}
