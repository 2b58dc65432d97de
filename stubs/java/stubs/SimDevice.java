package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for one Bluetooth LE device under Robolectric. It advertises its name and service to
 * the scans that are running, takes the SDK's connection through Robolectric's Bluetooth shadows,
 * hands each write to its family's Responder, and posts the device's notifications to the main
 * looper. Reads are answered by Robolectric from the characteristic values the responder sets.
 */
public class SimDevice {
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A device family: its GATT services and its answers to writes.
     */
    public interface Responder {
        List<BluetoothGattService> services();

        void onWrite(SimDevice device, UUID characteristic, byte[] value);
    }

    public final String name;
    public final String mac;
    public final UUID advertisedService;
    public final Responder responder;
    public final BluetoothDevice device;
    public int rssi = -58;
    public BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public SimDevice(Context context, String name, String mac, UUID advertisedService, Responder responder) {
        this.name = name;
        this.mac = mac;
        this.advertisedService = advertisedService;
        this.responder = responder;
        device = adapter(context).getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
    }

    public static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    public static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * One advertisement: every running callback scan gets it, and every PendingIntent scan gets
     * it through its intent.
     */
    public void advertise(Context context) throws PendingIntent.CanceledException {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter(context).getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        // This stub hands the result to every registered callback and every PendingIntent scan
        // without looking at their ScanFilters or ScanSettings, and always as a single
        // onScanResult with CALLBACK_TYPE_ALL_MATCHES. Android behaves differently: a scan only
        // gets results that match its filters, and a scan with a report delay gets them in batches
        // through onBatchScanResults.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.pendingIntent() != null) {
                ArrayList<ScanResult> results = new ArrayList<>();
                results.add(result);
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
                intent.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                scan.pendingIntent().send(context, 0, intent);
            }
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long[] halves = {advertisedService.getLeastSignificantBits(), advertisedService.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                out.write((int) (half >> (8 * i)));
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        characteristics.clear();
        for (BluetoothGattService service : responder.services()) {
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characteristics.put(characteristic.getUuid(), characteristic);
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
        }
        sdkCallback = shadowOf(newGatt).getGattCallback();
        // Robolectric answers inside the call; a device answers later, so the answers are posted.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdkCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> sdkCallback.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> sdkCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                main.post(() -> sdkCallback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                main.post(() -> sdkCallback.onCharacteristicRead(g, characteristic, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] value = characteristic.getValue().clone();
                final UUID uuid = characteristic.getUuid();
                main.post(() -> {
                    sdkCallback.onCharacteristicWrite(g, characteristic, status);
                    responder.onWrite(SimDevice.this, uuid, value);
                });
            }
        });
        main.post(() -> shadowOf(newGatt).notifyConnection(mac));
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    /**
     * Posts a notification of value on the characteristic to the main looper.
     */
    public void notify(UUID uuid, byte[] value) {
        main.post(() -> {
            BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
            characteristic.setValue(value);
            sdkCallback.onCharacteristicChanged(gatt, characteristic);
        });
    }

    /**
     * The six date bytes the devices use (year - 2000, month, day, hour, minute, second) of a
     * "yyyy-MM-dd HH:mm:ss" text.
     */
    public static byte[] dateBytes(String date) {
        String[] parts = date.split("[- :]");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) (Integer.parseInt(parts[i]) - (i == 0 ? 2000 : 0));
        }
        return bytes;
    }

    /**
     * The date bytes of a clock that runs offsetSeconds ahead of the phone's.
     */
    public static byte[] clockBytes(long offsetSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + offsetSeconds * 1000);
        return new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)};
    }

    public static long secondsOf(byte[] date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + date[0], date[1] - 1, date[2], date[3], date[4], date[5]);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The device drops the link.
     */
    public void disconnect() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(mac));
    }
}
