/*
 * Carries the two calls of this interface across processes over Binder. On the calling side, Proxy
 * writes the interface token and the arguments into a Parcel and sends them with a transaction
 * code. On the receiving side, Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the real implementation and writes back an exception marker followed by any result.
 * asInterface decides which side a caller gets: the object itself when it lives in the same
 * process, otherwise a Proxy. When the remote reports a code as unhandled, the proxies fall back
 * to one process-wide default implementation, which can be set only once.
 */
package com.samsung.phoebus.track;

/**
 * Binder interface handed to the agent with a wake-up: getFd gives the read end of the audio
 * stream, and registerListener subscribes a listener, by track name, to that CC track's cues.
 */
public interface IMultiTrackProvider extends android.os.IInterface {

    android.os.ParcelFileDescriptor getFd() throws android.os.RemoteException;

    void registerListener(String name, ICueChangedListener listener) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IMultiTrackProvider {

        /**
         * The Proxy sends these codes and onTransact dispatches on them, so both sides must agree;
         * renumbering them breaks callers built against the old values.
         */
        static final int TRANSACTION_getFd = 1;
        static final int TRANSACTION_registerListener = 2;
        /**
         * Written as the interface token of every call and checked by enforceInterface on arrival;
         * it is also the key that attachInterface and queryLocalInterface use.
         */
        private static final String DESCRIPTOR = "com.samsung.phoebus.track.IMultiTrackProvider";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object in its own
            // process, so asInterface skips the Proxy and calls go direct.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process object when there is one, else wraps the binder in a Proxy. A
         * null binder gives null.
         */
        public static IMultiTrackProvider asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface is non-null only for a Binder in this process that attached
            // DESCRIPTOR; any other binder is remote and gets wrapped.
            if (((iin != null) && (iin instanceof IMultiTrackProvider))) {
                return ((IMultiTrackProvider) iin);
            }
            return new IMultiTrackProvider.Stub.Proxy(obj);
        }

        /**
         * Set-once: returns true only for the first non-null impl. Later calls, and any null,
         * return false and leave the first one in place.
         */
        public static boolean setDefaultImpl(IMultiTrackProvider impl) {
            if (IMultiTrackProvider.Stub.Proxy.sDefaultImpl == null && impl != null) {
                IMultiTrackProvider.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMultiTrackProvider getDefaultImpl() {
            return IMultiTrackProvider.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers a descriptor query from the framework with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getFd: {
                    // Throws SecurityException when the caller's token differs, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    android.os.ParcelFileDescriptor _result = this.getFd();
                    // The no-exception marker must come before the result, because the Proxy's
                    // readException consumes it before reading the 1/0 flag.
                    reply.writeNoException();
                    // A leading 0 marks a null descriptor.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // With this flag the descriptor is closed on this side once it has been
                        // written into the reply.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ICueChangedListener _arg1;
                    // A null binder in the parcel comes back from asInterface as a null listener.
                    _arg1 = ICueChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here are left to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IMultiTrackProvider {
            /**
             * Static, so one fallback serves every Proxy; only setDefaultImpl writes it.
             */
            public static IMultiTrackProvider sDefaultImpl;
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
            public android.os.ParcelFileDescriptor getFd() throws android.os.RemoteException {
                // Pooled Parcels; the finally recycles both on every path, including the early
                // fallback return and a thrown RemoteException.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFd, _data, _reply, 0);
                    // transact returns false when the remote did not handle the code. The call
                    // then goes to the default implementation if one is set; if none is set, the
                    // reply is read as usual.
                    if (!_status && IMultiTrackProvider.Stub.getDefaultImpl() != null) {
                        return IMultiTrackProvider.Stub.getDefaultImpl().getFd();
                    }
                    // Rethrows an exception the remote wrote in place of a result, so a failing
                    // getFd never reads the flag.
                    _reply.readException();
                    // Reads the marker written by onTransact: nonzero means a descriptor follows,
                    // 0 means null.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerListener(String name, ICueChangedListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    // A null listener is sent as a null binder, which onTransact turns back into
                    // null.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerListener, _data, _reply, 0);
                    if (!_status && IMultiTrackProvider.Stub.getDefaultImpl() != null) {
                        IMultiTrackProvider.Stub.getDefaultImpl().registerListener(name, listener);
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
     * No-op implementation whose asBinder returns null, so it cannot be passed across processes.
     */
    class Default implements IMultiTrackProvider {
        @Override
        public android.os.ParcelFileDescriptor getFd() throws android.os.RemoteException {
            return null;
        }

        @Override
        public void registerListener(String name, ICueChangedListener listener) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
