package com.samsung.android.mdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.google.android.gms.wearable.Wearable;
import com.samsung.android.Waits;
import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * M3: with Bluetooth on and the phone's Wear node connected, the watch advertises itself and
 * reads a peer's adverts from the scanner (a GATT server and an alliance that woke up, which wins);
 * in the next round it connects to the peer's GATT server and sends its competitor there, while a
 * phone's competitor written to the watch's own GATT server wins that round.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleCompeteTest.ShadowServerBluetoothManager.class, BleCompeteTest.ShadowAdvertiser.class})
public class BleCompeteTest {
    private static final String PEER = "AA:BB:CC:DD:EE:01";

    /** Keeps the GATT servers the app opens, so the test can play a client writing to them. */
    @Implements(BluetoothManager.class)
    public static class ShadowServerBluetoothManager extends ShadowBluetoothManager {
        static final List<BluetoothGattServer> sServers = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport) {
            BluetoothGattServer server = super.openGattServer(context, callback, transport);
            sServers.add(server);
            return server;
        }
    }

    /** Keeps what is on air, advert and scan response joined (the stock shadow keeps only short adverts). */
    @Implements(BluetoothLeAdvertiser.class)
    public static class ShadowAdvertiser extends ShadowBluetoothLeAdvertiser {
        static final List<String> sOnAir = new CopyOnWriteArrayList<>();

        @Filter(order = Filter.Order.AFTER)
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
                AdvertiseData scanResponse, AdvertiseCallback callback) {
            sOnAir.add(text(advertiseData) + text(scanResponse));
        }

        private static String text(AdvertiseData data) {
            byte[] bytes = data == null ? null : data.getManufacturerSpecificData().get(DefBle.Scan.Manufacture.Id);
            return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private final WifiPeer.Results mResults = new WifiPeer.Results();

    /** Manufacturer data 117 of a scan record, as it is on air. */
    private static void putManufacturerData(ByteArrayOutputStream record, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        record.write(bytes.length + 3);
        record.write(0xFF);
        record.write(DefBle.Scan.Manufacture.Id);
        record.write(0);
        record.write(bytes, 0, bytes.length);
    }

    /** The scanner hears a peer's advert: its first 19 characters in the advert, the rest in the scan response. */
    private static void hear(ScanCallback scan, BluetoothDevice peer, String msg) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        putManufacturerData(record, "MD:" + msg.substring(0, Math.min(19, msg.length())));
        if (msg.length() >= 20) {
            putManufacturerData(record, msg.substring(19) + "#");
        }
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(peer, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime()));
    }

    @Test
    public void peerAdvertWinsThenGattCarriesCompetitors() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Wearable.connectNode("phone-node", true);
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        try {
            MdwManager mdw = MdwManager.getInstance();
            assertTrue(mdw.init(mResults));
            Waits.until(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
            ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            long now = System.currentTimeMillis();
            hear(scan, peer, "D:pe00001#K:" + now + "#G:S#");
            hear(scan, peer, "D:pe00002#N:&#K:" + now + "#P:11#");
            mdw.start(DefBargeIn.Clear);
            MdwResult first = mResults.poll(60, TimeUnit.SECONDS);
            assertEquals(DefResult.Type.Lost, first.getSimplifiedResult());
            assertEquals("pe00002", first.getWinner().getDeviceShortenId());
            String mine = mdw.getMdw().getMyCompetitor().getDeviceShortenId();
            // the watch advertises its GATT server and itself with its awaken score, under its id
            Waits.until(() -> ShadowAdvertiser.sOnAir.stream().anyMatch(a -> a.matches("MD:D:" + mine + "#K:\\d+#G:S##")));
            Waits.until(() -> ShadowAdvertiser.sOnAir.stream().anyMatch(a -> a.startsWith("MD:D:" + mine + "#N:%#K:")));

            // the next round connects to the peer's GATT server
            assertTrue(mdw.init(mResults));
            Waits.until(() -> !shadowOf(peer).getBluetoothGatts().isEmpty());
            BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
            BluetoothGattService service = new BluetoothGattService(DefBle.Gatt.Uuid.Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rw = new BluetoothGattCharacteristic(DefBle.Gatt.Uuid.CharReadWrite,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(rw);
            service.addCharacteristic(new BluetoothGattCharacteristic(DefBle.Gatt.Uuid.CharNotify,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(PEER);

            // a phone writes its competitor to the watch's GATT server
            Competitor phone = WifiPeer.phone(99999);
            phone.setDeviceId("gatt-phone-0002");
            String written = new JSONObject().put("competitor", new JsonComposer().getCompetitor(phone)).toString();
            BluetoothGattServer server = ShadowServerBluetoothManager.sServers.get(ShadowServerBluetoothManager.sServers.size() - 1);
            assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 1, rw, false, false, 0,
                    written.getBytes(StandardCharsets.UTF_8)));
            mdw.start(DefBargeIn.Clear);
            MdwResult second = mResults.poll(60, TimeUnit.SECONDS);
            assertEquals("gatt-phone-0002", second.getWinner().getDeviceId());
            // from the next round on, the watch sends its competitor to the connected peer
            String mineId = mdw.getMdw().getMyCompetitor().getDeviceId();
            assertTrue(mdw.init(mResults));
            Waits.until(() -> shadowOf(gatt).getLatestWrittenBytes() != null
                    && new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8).contains(mineId));
        } finally {
            Wearable.disconnectNode("phone-node");
        }
    }
}
