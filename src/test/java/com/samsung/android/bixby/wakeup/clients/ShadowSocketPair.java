package com.samsung.android.bixby.wakeup.clients;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;

/**
 * Host side: Robolectric's socket pair cannot be written, so the pair is backed by its pipe.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSocketPair extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createReliableSocketPair() throws IOException {
        return ParcelFileDescriptor.createPipe();
    }
}
