/*
 * Runs each service call and its listener callback through the stubs two ways: directly, where
 * asInterface returns the stub itself, and through forwarding binders that stand in for another
 * process. The service and the listener both append to calls, so the list's order shows each
 * callback landing before the next service call is made.
 */
package com.samsung.android.voicewakeup.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J16: the download service and its result listener: asInterface gives the object itself in
 * process, and a Proxy that carries the calls from another process.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final List<String> calls = new ArrayList<>();

    private final IDownloadResultListener.Stub listener = new IDownloadResultListener.Stub() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFail(int code) {
            calls.add("fail " + code);
        }
    };

    private final IDownloadService.Stub service = new IDownloadService.Stub() {
        // Set only by registerResultListener; the other methods call it, so registration must come
        // first, as callAll does.
        private IDownloadResultListener mListener;

        @Override
        public void registerResultListener(IDownloadResultListener listener) {
            mListener = listener;
        }

        @Override
        public void backup() throws RemoteException {
            calls.add("backup");
            mListener.onSuccess();
        }

        @Override
        public void checkRestoreAvailable() throws RemoteException {
            calls.add("check");
            mListener.onFail(404);
        }

        @Override
        public void restore() throws RemoteException {
            calls.add("restore");
            mListener.onSuccess();
        }
    };

    /** The binder another process holds: it only carries transactions to the object. */
    private static IBinder remote(Binder local) {
        // A plain Binder with no attached interface, so asInterface on it finds no local object
        // and builds a Proxy; its onTransact hands each transaction to the real binder, whose Stub
        // decodes it.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private void callAll(IDownloadService download, IDownloadResultListener results) throws RemoteException {
        download.registerResultListener(results);
        download.backup();
        download.checkRestoreAvailable();
        download.restore();
    }

    @Test
    public void callsReachTheServiceAndResultsTheListenerAcrossProcesses() throws RemoteException {
        // Each call is followed by its callback, e.g. check is followed by fail 404, because
        // checkRestoreAvailable answers through onFail(404).
        List<String> expected = Arrays.asList("backup", "success", "check", "fail 404", "restore", "success");
        assertSame(service, IDownloadService.Stub.asInterface(service));
        IDownloadService proxy = IDownloadService.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);
        // The listener is wrapped as well, so callbacks also travel through a Proxy.
        callAll(proxy, IDownloadResultListener.Stub.asInterface(remote(listener)));
        assertEquals(expected, calls);
    }
}
