package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the strip box LD, type 11 (USeed-V3-...): service fff0, JSON written to fff2 and
 * notified on fff1. Type 3 asks version and battery, 5 the history (one record a reply, each
 * acknowledged by Type 1 with its Param), 2 sets the date, 105 the state, 107 clears.
 */
public class StripBoxLd implements SimDevice.Responder {
    public static final UUID ADVERTISED = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE = SmartThermometer.uuid16("fff0");
    public static final UUID NOTIFY = SmartThermometer.uuid16("fff1");
    public static final UUID WRITE = SmartThermometer.uuid16("fff2");

    public String app = "V3.2";
    public String battery = "3";
    public String date;
    public String mode = "100";
    public final List<JsonObject> records = new ArrayList<>();
    public final List<String> echoes = new ArrayList<>();
    private int cursor = -1;

    /**
     * A history record as the box keeps it.
     */
    public static JsonObject record(String date, String item, String result) {
        JsonObject record = new JsonObject();
        record.addProperty("Date", date);
        record.addProperty("Item", item);
        record.addProperty("Result", result);
        return record;
    }

    @Override
    public List<BluetoothGattService> services() {
        return List.of(SimDevice.service(SERVICE, SimDevice.characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                SimDevice.characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)));
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        JsonObject command = new Gson().fromJson(new String(value, StandardCharsets.UTF_8), JsonObject.class);
        JsonObject reply = new JsonObject();
        String type = command.get("Type").getAsString();
        reply.addProperty("Type", type);
        switch (type) {
            case "3":
                reply.addProperty("HARDWARE", "LD-1");
                reply.addProperty("APP", app);
                reply.addProperty("BATT", battery);
                break;
            case "5":
                cursor = 0;
                sendRecord(device);
                return;
            case "1":
                echoes.add(command.get("Param").getAsString());
                // The echo of a record asks for the next one; the last record ends the transfer.
                if (cursor >= 0 && command.get("Param").getAsString().startsWith("h")) {
                    if (cursor < records.size()) {
                        sendRecord(device);
                    } else {
                        cursor = -1;
                    }
                }
                return;
            case "2":
                date = command.get("Date").getAsString();
                break;
            case "105":
                state(device, mode, null);
                return;
            case "107":
                records.clear();
                break;
            default:
                break;
        }
        send(device, reply);
    }

    private void sendRecord(SimDevice device) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Type", "5");
        reply.addProperty("Max", records.size());
        if (cursor < records.size()) {
            JsonObject record = records.get(cursor);
            for (String key : record.keySet()) {
                reply.add(key, record.get(key));
            }
            reply.addProperty("Cur", ++cursor);
            reply.addProperty("Param", "h" + cursor);
        } else {
            reply.addProperty("Param", "");
        }
        send(device, reply);
    }

    /**
     * A state report (Type 4); a result (mode 105) carries its item, result and date.
     */
    public void state(SimDevice device, String mode, JsonObject result) {
        this.mode = mode;
        JsonObject reply = new JsonObject();
        reply.addProperty("Type", "4");
        reply.addProperty("mode", mode);
        reply.addProperty("Countdown", "45");
        reply.addProperty("Param", "s" + mode);
        if (result != null) {
            for (String key : result.keySet()) {
                reply.add(key, result.get(key));
            }
        }
        send(device, reply);
    }

    private static void send(SimDevice device, JsonObject reply) {
        device.notify(NOTIFY, reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
