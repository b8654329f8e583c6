/*
 * Result object of getLockState, handed to the app as the ResultBean obj, with each field decoded
 * from one byte of the answer. All three are enums, so a field that was never set reads as null,
 * not UNKNOWN.
 */
package cc.valsanor.blesdk.bean;

/**
 * 锁具状态：门状态、锁舌状态、门磁状态。
 */
public class LockStateEntity {
    private Door doorStat;
    private SpringBolt springBoltStat;
    private DoorSensor doorSensorStat;

    public Door getDoorStat() {
        return doorStat;
    }

    public void setDoorStat(Door doorStat) {
        this.doorStat = doorStat;
    }

    public SpringBolt getSpringBoltStat() {
        return springBoltStat;
    }

    public void setSpringBoltStat(SpringBolt springBoltStat) {
        this.springBoltStat = springBoltStat;
    }

    public DoorSensor getDoorSensorStat() {
        return doorSensorStat;
    }

    public void setDoorSensorStat(DoorSensor doorSensorStat) {
        this.doorSensorStat = doorSensorStat;
    }
}
