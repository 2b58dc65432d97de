package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.AkyThermometer;
import stubs.SimDevice;

public class ConnectionTest extends SdkTestBase {

    @Test
    public void scanReportsAdvertisingDevices() throws Exception {
        initBehindLicence();
        SimDevice thermometer = device("YC-K399B-01", "AA:BB:CC:00:00:05", AkyThermometer.SERVICE, new AkyThermometer());
        List<List<ScPeripheral>> reports = new ArrayList<>();
        ScPeripheralManager.getInstance().startScan(new ScanResultListener() {
            @Override
            public void onScannerResult(List<ScPeripheral> resultList) {
                reports.add(resultList);
            }
        });
        thermometer.advertise(app);
        idle(1000);
        assertEquals(1, reports.size());
        ScPeripheral found = reports.get(0).get(0);
        assertEquals("YC-K399B-01", found.getDeviceName());
        assertEquals(5, found.getDeviceType());
        assertEquals("AA:BB:CC:00:00:05", found.getMacAddress());
        assertEquals(-58, found.getRssi());
    }

    @Test
    public void connectReportsConnected() throws Exception {
        initBehindLicence();
        SimDevice thermometer = device("YC-K399B-01", "AA:BB:CC:00:00:05", AkyThermometer.SERVICE, new AkyThermometer());
        connect(thermometer);
        assertEquals(2, ScPeripheralManager.getInstance().getConnectState(thermometer.mac));
        assertEquals(5, ScPeripheralManager.getInstance().getConnectDevice(thermometer.mac).getDeviceType());
        waitFor(() -> recorder.has("5/0/1.04"));
    }
}
