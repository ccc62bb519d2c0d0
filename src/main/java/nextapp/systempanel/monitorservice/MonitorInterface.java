/*
 * Binder interface for the monitor service that declares no calls of its own. Stub is the
 * service-side Binder and registers itself under DESCRIPTOR. asInterface hands callers either that
 * local object or a Proxy that wraps a remote binder. The only transaction handled here is the
 * interface-descriptor query, and every other code falls through to Binder's default handling.
 */
package nextapp.systempanel.monitorservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MonitorInterface extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements MonitorInterface {
        /**
         * Both sides must use this same string, because queryLocalInterface and the
         * INTERFACE_TRANSACTION reply both identify the interface by it.
         */
        private static final String DESCRIPTOR = "nextapp.systempanel.monitorservice.MonitorInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an MonitorInterface interface,
         * generating a proxy if needed.
         */
        public static MonitorInterface asInterface(IBinder obj) {
            // A null binder gives null. A binder in the same process whose local interface is a
            // MonitorInterface is returned as it is. Any other binder is wrapped in a new Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null && iin instanceof MonitorInterface)) {
                return ((MonitorInterface) iin);
            }
            return new MonitorInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
	                    return true;
	                }
	            }
	            return super.onTransact(code, data, reply, flags);
	        }

	        /**
	         * Proxy implementation
	         */
	        private static class Proxy implements MonitorInterface {
	            /**
	             * The binder behind this proxy, returned unchanged by asBinder; the proxy adds no
	             * calls of its own.
	             */
	            private IBinder mRemote;

	            Proxy(IBinder remote) {
	                mRemote = remote;
	            }

	            @Override
	            public IBinder asBinder() {
	                return mRemote;
	            }

	            public String getInterfaceDescriptor() {
	                return DESCRIPTOR;
	            }

	        }
	    }
	}
