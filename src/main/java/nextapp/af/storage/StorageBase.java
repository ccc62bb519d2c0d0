/*
 * Pairs a filesystem path with a Type that says whether the location holds user files and whether
 * it is removable. Equality and hashing use both type and path, and instances are parcelled as the
 * type ordinal followed by the path.
 */
package nextapp.af.storage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates information about a location where files are
 * explored.
 */
public class StorageBase implements Parcelable {
	public static enum Type {
		SYSTEM_ROOT(false, false),
		USER_INTERNAL(true, false),
		USER_EXTERNAL(true, true);

		private boolean user;
		
		private boolean removable;
		
		Type(boolean user, boolean removable) {
			this.user = user;
			this.removable = removable;
		}
	}
	
	public static final Parcelable.Creator<StorageBase> CREATOR = new Parcelable.Creator<StorageBase>() {
		@Override
		public StorageBase createFromParcel(Parcel in) {
			// A parcel whose ordinal matches no constant is read back as USER_EXTERNAL.
			Type type = Type.USER_EXTERNAL;
			int typeOrdinal = in.readInt();
			for (Type testType: Type.values()) {
				if (testType.ordinal() == typeOrdinal) {
					type = testType;
					break;
				}
			}
			String path = in.readString();
			return new StorageBase(type, path);
		}
		
		@Override
		public StorageBase[] newArray(int size) {
			return new StorageBase[size];
		}
	};
	
	private Type type;
	private String path;
	
	/**
	 * Both arguments are required so equals and hashCode can dereference them without checks.
	 */
	public StorageBase(Type type, String path) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		this.type = type;
		this.path = path;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StorageBase)) {
			return false;
		}
		
		StorageBase that = (StorageBase) o;
		return (this.type.equals(that.type) && this.path.equals(that.path));
	}
	
	public String getPath() {
		return path;
	}
	
	public Type getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		// XOR of the two hashes stays consistent with equals, which compares the same two fields.
		return type.hashCode() ^ path.hashCode();
	}
	
	public boolean isRemovable() {
		return type.removable;
	}

	public boolean isUser() {
		return type.user;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Must stay in the order CREATOR reads: ordinal, then path.
		parcel.writeInt(type.ordinal());
		parcel.writeString(path);
	}
}
