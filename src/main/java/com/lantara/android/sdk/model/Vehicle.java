package com.lantara.android.sdk.model;

/** A vehicle: the driver's own (user set) or a company's fleet vehicle. */
public class Vehicle {

    private String id;
    private String color;
    private String licensePlate;
    private String make;
    private String model;
    private String year;
    private String type;
    private int seats;
    private boolean luxury;
    private boolean taxi;
    private boolean wav;
    private String photo;
    private String user;
    private String vehicleNumber;
    private int approvalStatus;

    public Vehicle() {
    }

    public Vehicle(String color, String licensePlate, String make, String model, String year, String type, int seats) {
        this.color = color;
        this.licensePlate = licensePlate;
        this.make = make;
        this.model = model;
        this.year = year;
        this.type = type;
        this.seats = seats;
    }

    public String getId() { return id; }

    public String getLicensePlate() { return licensePlate; }

    public String getMake() { return make; }

    public String getModel() { return model; }

    public String getYear() { return year; }

    public String getType() { return type; }

    public boolean isLuxury() { return luxury; }

    public void setLuxury(boolean luxury) { this.luxury = luxury; }

    public boolean isTaxi() { return taxi; }

    public void setTaxi(boolean taxi) { this.taxi = taxi; }

    /** Wheelchair accessible. */
    public boolean isWav() { return wav; }

    public void setWav(boolean wav) { this.wav = wav; }

    /** The photo's URL. */
    public String getPhoto() { return photo; }

    /** The owner's user id; empty for a fleet vehicle. */
    public String getUser() { return user; }

    public String getVehicleNumber() { return vehicleNumber; }

    /** One of the {@link ApprovalStatus} values. */
    public int getApprovalStatus() { return approvalStatus; }

    /** Where the company's review of the vehicle stands. */
    public enum ApprovalStatus {
        Approved(1), Pending(2), Rejected(3);

        private final int mValue;

        ApprovalStatus(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }
}
