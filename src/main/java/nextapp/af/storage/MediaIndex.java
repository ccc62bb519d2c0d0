/*
 * Describes one media-store index: its kind, the storage bases it covers, a cache base, and a
 * volume name that decides which MediaStore content URIs its getters build. A null volume name
 * makes each URI getter return the platform's EXTERNAL_CONTENT_URI constant, while a non-null name
 * is passed to getContentUri. Instances travel between components through Parcel, with
 * writeToParcel and the private Parcel constructor sharing one field order.
 */
package nextapp.af.storage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Indicates information about a location containing indexed media
 * (pictures, audio files and video files).  A <code>null</code>
 * volume name refers to the 'external' volume.
 */
public class MediaIndex implements Parcelable {
	public static enum Type {
		/**
		 * The <code>MediaIndex</code> encapsulates a global
		 * media index, possibly covering several storage bases.
		 * 
		 * This type is also used for the single media index
		 * present on an Android device using a single physical
		 * storage device.
		 */
		GLOBAL,
		
		/**
		 * The <code>MediaIndex</code> object represents
		 * a unique media index on an internal partition.
		 */
		INTERNAL,
		
		/**
		 * The <code>MediaIndex</code> object represents
		 * a unique media index on an external storage device.
		 */
		EXTERNAL
	}
	
	/**
	 * Rebuilds instances through the private Parcel constructor, so any change to writeToParcel
	 * must be mirrored there.
	 */
	public static Parcelable.Creator<MediaIndex> CREATOR = new Parcelable.Creator<MediaIndex>() {
		@Override
		public MediaIndex createFromParcel(Parcel in) {
			return new MediaIndex(in);
		}
		
		@Override
		public MediaIndex[] newArray(int length) {
			return new MediaIndex[length];
		}
	};
	
	private static final String EXTERNAL_VOLUME_NAME =
		"external"; // <-- matches literal value MediaStore.VOLUME_EXTERNAL

	/**
	 * Base the index designates for cache use; the single-base constructor sets it to that same
	 * base.
	 */
	private StorageBase cacheStorageBase;
	
	private Type type = Type.GLOBAL;
	
	private String volumeName;
	
	/**
	 * Order is kept as given and sets the order of the paths from getCameraRollImageFolders.
	 */
	private StorageBase[] storageBases;
	
	public MediaIndex(Type type, String volumeName, StorageBase storageBase) {
		this(type, volumeName, new StorageBase[] {storageBase}, storageBase);
	}
	
	public MediaIndex(Type type, String volumeName, StorageBase[] storageBases, StorageBase cacheStorageBase) {
		this.type = type;
		this.volumeName = volumeName;
		this.storageBases = storageBases;
		this.cacheStorageBase = cacheStorageBase;
	}

	/**
	 * Reads in the order writeToParcel writes: type ordinal, volume name, base count, each base,
	 * then the cache base. The type field initializer has already set GLOBAL, so an ordinal that
	 * matches no constant leaves the index GLOBAL.
	 */
	private MediaIndex(Parcel in) {
		int typeOrdinal = in.readInt();
		
		volumeName = in.readString();
		
		storageBases = new StorageBase[in.readInt()];
		for (int i = 0; i < storageBases.length; i++) {
			storageBases[i] = in.readParcelable(StorageBase.class.getClassLoader());
		}
		cacheStorageBase = in.readParcelable(StorageBase.class.getClassLoader());
				
		for (Type type: Type.values()) {
			if (type.ordinal() == typeOrdinal) {
				this.type = type;
				break;
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public StorageBase getCacheStorageBase() {
		return cacheStorageBase;
	}
	
	/**
	 * Builds one path per storage base by appending DCIM, e.g. a base at /mnt/sdcard gives
	 * /mnt/sdcard/DCIM; an empty base array gives an empty result.
	 */
	public String[] getCameraRollImageFolders() {
		String[] result = new String[this.storageBases.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new File(this.storageBases[i].getPath(), "DCIM").getAbsolutePath();
		}
		
		return result;
	}
	
	public Uri getAudioAlbumsUri() {
		return (volumeName == null ? android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Audio.Albums.getContentUri(volumeName));
	}
	
	public Uri getAudioArtistsUri() {
		return (volumeName == null ? android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Audio.Artists.getContentUri(volumeName));
	}
	
	public Uri getAudioMediaUri() {
		return (volumeName == null ? android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Audio.Media.getContentUri(volumeName));
	}

	/**
	 * Members URIs are built from a volume name plus a playlist id rather than a fixed constant,
	 * so a null volume is replaced by the literal external name here.
	 */
	public Uri getAudioPlaylistsMembersUri(int playlistId) {
		return (android.provider.MediaStore.Audio.Playlists.Members.getContentUri((volumeName == null ? EXTERNAL_VOLUME_NAME : volumeName), playlistId));
	}
	
	public Uri getAudioPlaylistsUri() {
		return (volumeName == null ? android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Audio.Playlists.getContentUri(volumeName));
	}
	
	/**
	 * Same URI as getImagesMediaUri with the query parameter distinct set to true appended.
	 */
	public Uri getImagesBucketsUri() {
		return (getImagesMediaUri().buildUpon().appendQueryParameter("distinct", "true").build());
	}
	
	public Uri getImagesMediaUri() {
		return (volumeName == null ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Images.Media.getContentUri(volumeName));
	}
	
	public StorageBase[] getStorageBases() {
		return storageBases;
	}
	
	public Type getType() {
		return type;
	}
	
	public Uri getVideoMediaUri() {
		return (volumeName == null ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI : android.provider.MediaStore.Video.Media.getContentUri(volumeName));
	}
	
	@Override
	public String toString() {
		// Prints the class name and the effective volume, e.g.
		// nextapp.af.storage.MediaIndex:external when the volume name is null.
		return getClass().getName() + ":" + (volumeName == null ? EXTERNAL_VOLUME_NAME : volumeName);
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Type goes out as its ordinal, so reordering the Type constants changes how earlier
		// written parcels are read back.
		parcel.writeInt(type.ordinal());
		parcel.writeString(volumeName);

		parcel.writeInt(storageBases.length);
		for (StorageBase storageBase: storageBases) {
			parcel.writeParcelable(storageBase, flags);
		}

		parcel.writeParcelable(cacheStorageBase, flags);
	}
}
