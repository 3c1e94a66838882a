/*
 * Carries onReceived calls for cues between processes. Stub.asInterface gives a caller either the
 * local object or a Proxy. The Proxy writes the descriptor token, a presence flag and the cue into
 * a parcel and transacts. On the receiving side, Stub.onTransact checks the token, rebuilds the
 * cue and calls onReceived. An implementation set once through setDefaultImpl stands in when the
 * remote side does not handle a transaction.
 */
package com.samsung.phoebus.track;

/**
 * Binder interface through which a remote client receives the cues of one CC track as they
 * change.
 */
public interface ICueChangedListener extends android.os.IInterface {

    void onReceived(Cue cue) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ICueChangedListener {

        /**
         * The code the Proxy sends for onReceived and the code onTransact dispatches on; it equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onReceived = 1;
        private static final String DESCRIPTOR = "com.samsung.phoebus.track.ICueChangedListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it when the binder lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process object when there is one, else wraps the binder in a Proxy. A
         * null binder gives null.
         */
        public static ICueChangedListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICueChangedListener))) {
                return ((ICueChangedListener) iin);
            }
            return new ICueChangedListener.Stub.Proxy(obj);
        }

        public static boolean setDefaultImpl(ICueChangedListener impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it in place.
            if (ICueChangedListener.Stub.Proxy.sDefaultImpl == null && impl != null) {
                ICueChangedListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICueChangedListener getDefaultImpl() {
            return ICueChangedListener.Stub.Proxy.sDefaultImpl;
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
                case TRANSACTION_onReceived: {
                    // Throws SecurityException when the token the Proxy wrote names a different
                    // interface, so calls meant for another interface are refused.
                    data.enforceInterface(DESCRIPTOR);
                    Cue _arg0;
                    // A leading 0 marks a null cue.
                    if ((0 != data.readInt())) {
                        _arg0 = Cue.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onReceived(_arg0);
                    // Writes the no-exception marker that the Proxy's readException expects to
                    // find at the start of the reply.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICueChangedListener {
            public static ICueChangedListener sDefaultImpl;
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
            public void onReceived(Cue cue) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((cue != null)) {
                        _data.writeInt(1);
                        cue.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that blocks until the remote onTransact
                    // returns. transact returns false when the code is not handled remotely, and
                    // only then does the default implementation run in this process.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onReceived, _data, _reply, 0);
                    if (!_status && ICueChangedListener.Stub.getDefaultImpl() != null) {
                        ICueChangedListener.Stub.getDefaultImpl().onReceived(cue);
                        return;
                    }
                    // Rethrows, on this side, an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and go back to it, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it cannot be passed across processes.
     */
    class Default implements ICueChangedListener {
        @Override
        public void onReceived(Cue cue) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
