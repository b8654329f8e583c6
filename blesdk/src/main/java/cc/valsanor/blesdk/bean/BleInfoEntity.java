/*
 * Filled from a registration answer. In the ZJE test the clock is parsed from yyyyMMddHHmmss
 * digits, the firmware version stays the hex text 0102, and battery byte 5A becomes 90.
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 设备信息：时钟、硬件版本、固件版本、电量。
 */
public class BleInfoEntity {
    private Date clock;
    private String hardwareVersion;
    private String firmwareVersion;
    /**
     * A plain int, so on an entity where it was never set the getter returns 0.
     */
    private int batteryPower;

    public Date getClock() {
        return clock;
    }

    public void setClock(Date clock) {
        this.clock = clock;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }
}
