/*
 * Declares a Binder callback with two results, success or failure with an int code, and the code
 * that carries those calls between processes. Stub receives incoming transactions and dispatches
 * them to the local implementation, while Proxy packs each call into a Parcel and sends it through
 * a remote IBinder. asInterface picks between the two. A process-wide default implementation can
 * be set once, and Proxy uses it when transact returns false. Default is an implementation that
 * does nothing.
 */
package com.samsung.android.voicewakeup.network;

public interface IDownloadResultListener extends android.os.IInterface {

    void onSuccess() throws android.os.RemoteException;

    void onFail(int i) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IDownloadResultListener {

        /**
         * Proxy writes these codes and onTransact switches on them, so both sides must use the
         * same number for each method.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFail = 2;
        /**
         * Proxy writes this descriptor as the interface token of every call, and onTransact checks
         * it with enforceInterface before it dispatches.
         */
        private static final String DESCRIPTOR = "com.samsung.android.voicewakeup.network.IDownloadResultListener";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by this process gives back the local object, so
         * the call skips parcelling. Any other binder is wrapped in a new Proxy.
         */
        public static IDownloadResultListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadResultListener))) {
                return ((IDownloadResultListener) iin);
            }
            return new IDownloadResultListener.Stub.Proxy(obj);
        }

        /**
         * Only the first non-null implementation is stored. A null argument, or any call after one
         * has been stored, returns false and leaves the current value unchanged.
         */
        public static boolean setDefaultImpl(IDownloadResultListener impl) {
            if (IDownloadResultListener.Stub.Proxy.sDefaultImpl == null && impl != null) {
                IDownloadResultListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDownloadResultListener getDefaultImpl() {
            return IDownloadResultListener.Stub.Proxy.sDefaultImpl;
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
                case TRANSACTION_onSuccess: {
                    // enforceInterface rejects a parcel whose token is not this descriptor, so the
                    // method never runs for a caller that speaks a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The int is read right after the token, in the same order Proxy.onFail writes
                    // it.
                    _arg0 = data.readInt();
                    this.onFail(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDownloadResultListener {
            /**
             * Static, so one fallback is shared by every proxy of this interface in the process.
             */
            public static IDownloadResultListener sDefaultImpl;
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
            public void onSuccess() throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in the finally block, so they go back
                // to the pool even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    // When the remote side does not handle the call and a default is set, the call
                    // goes to the default and the reply is not read.
                    if (!_status && IDownloadResultListener.Stub.getDefaultImpl() != null) {
                        IDownloadResultListener.Stub.getDefaultImpl().onSuccess();
                        return;
                    }
                    // Rethrows any exception the remote side wrote with writeNoException's
                    // counterpart, so failures reach the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFail(int errorCode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The code follows the token, and this order must match what onTransact reads.
                    _data.writeInt(errorCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFail, _data, _reply, 0);
                    if (!_status && IDownloadResultListener.Stub.getDefaultImpl() != null) {
                        IDownloadResultListener.Stub.getDefaultImpl().onFail(errorCode);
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
     * Every method is a no-op, and asBinder returns null because nothing here is backed by a
     * Binder.
     */
    class Default implements IDownloadResultListener {
        @Override
        public void onSuccess() throws android.os.RemoteException {
        }

        @Override
        public void onFail(int code) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
