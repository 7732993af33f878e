/*
 * Holds one recorded violation: its type, the warden string, a time value and approved and used
 * flags, all set once at construction and read through getters.
 */
package ru.velrira.mviolations.data;

public class Violation {
    private int id;
    private ViolationType type;
    private String warden;
    private boolean approved;
    private long time;
    private boolean used;

    /**
     * Arguments are stored as given with no checks; note that time comes before the approved and
     * used flags in the parameter order.
     */
    public Violation(ViolationType type, String warden, long time, boolean approved, boolean used) {
        this.type = type;
        this.warden = warden;
        this.time = time;
        this.approved = approved;
        this.used = used;
    }

    public long getTime() {
        return time;
    }

    public boolean isUsed() {
        return used;
    }

    public int getId() {
        return id;
    }

    public ViolationType getType() {
        return type;
    }

    public String getWarden() {
        return warden;
    }

    public boolean isApproved() {
        return approved;
    }



}
