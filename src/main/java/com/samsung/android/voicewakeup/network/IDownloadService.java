/*
 * Declares a Binder service interface with four calls: registering an IDownloadResultListener, and
 * three calls that take no arguments and return nothing. Stub unpacks incoming transactions and
 * calls the local implementation. Proxy packs calls into Parcels for a remote IBinder, and
 * asInterface chooses between the two. The listener travels as a binder and is turned back into an
 * interface on the receiving side, so a remote listener is reached through its own proxy. A single
 * process-wide default implementation serves as the fallback when transact returns false.
 */
package com.samsung.android.voicewakeup.network;

public interface IDownloadService extends android.os.IInterface {

    void registerResultListener(IDownloadResultListener listener) throws android.os.RemoteException;

    void backup() throws android.os.RemoteException;

    void checkRestoreAvailable() throws android.os.RemoteException;

    void restore() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IDownloadService {

        /**
         * Codes 1 to 4 tie each Proxy method to its case in onTransact. Renumbering one side alone
         * would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_registerResultListener = 1;
        static final int TRANSACTION_backup = 2;
        static final int TRANSACTION_checkRestoreAvailable = 3;
        static final int TRANSACTION_restore = 4;
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact.
         */
        private static final String DESCRIPTOR = "com.samsung.android.voicewakeup.network.IDownloadService";

        public Stub() {
            // Lets queryLocalInterface in this process find this object, so asInterface can return
            // it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder in this process, and
         * otherwise a new Proxy around the binder.
         */
        public static IDownloadService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadService))) {
                return ((IDownloadService) iin);
            }
            return new IDownloadService.Stub.Proxy(obj);
        }

        /**
         * Stores the fallback only once and only when it is non-null. Otherwise it returns false
         * and keeps the existing value.
         */
        public static boolean setDefaultImpl(IDownloadService impl) {
            if (IDownloadService.Stub.Proxy.sDefaultImpl == null && impl != null) {
                IDownloadService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDownloadService getDefaultImpl() {
            return IDownloadService.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadResultListener _arg0;
                    // A null binder in the parcel becomes a null listener through asInterface. A
                    // binder from another process becomes an IDownloadResultListener proxy, and
                    // one from this process becomes the local object.
                    _arg0 = IDownloadResultListener.Stub.asInterface(data.readStrongBinder());
                    this.registerResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_backup: {
                    data.enforceInterface(DESCRIPTOR);
                    this.backup();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkRestoreAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    this.checkRestoreAvailable();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_restore: {
                    data.enforceInterface(DESCRIPTOR);
                    this.restore();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDownloadService {
            /**
             * Shared by all proxies of this interface, and read through Stub.getDefaultImpl.
             */
            public static IDownloadService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerResultListener(IDownloadResultListener listener) throws android.os.RemoteException {
                // Both parcels are recycled in finally, whether the call returns normally, falls
                // back to the default, or throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder. Otherwise its binder goes across,
                    // so the receiver can call back into the listener's process.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerResultListener, _data, _reply, 0);
                    // If the remote side reports the code as unhandled and a default exists, the
                    // same listener is passed to the default instead.
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().registerResultListener(listener);
                        return;
                    }
                    // Throws any exception the remote implementation recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void backup() throws android.os.RemoteException {
                // Same pattern as the other calls: the token only, then transact, falling back to
                // the default when transact returns false.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_backup, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().backup();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkRestoreAvailable() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, and the matching case in onTransact reads
                    // none.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_checkRestoreAvailable, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().checkRestoreAvailable();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void restore() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A default exists only if setDefaultImpl stored one. Without it, a false
                    // status is ignored and the reply is read as usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_restore, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().restore();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * All four calls do nothing, and asBinder returns null.
     */
    class Default implements IDownloadService {
        @Override
        public void registerResultListener(IDownloadResultListener listener) throws android.os.RemoteException {
        }

        @Override
        public void backup() throws android.os.RemoteException {
        }

        @Override
        public void checkRestoreAvailable() throws android.os.RemoteException {
        }

        @Override
        public void restore() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
