package com.lantara.android.sdk.model;

/** A company (group) the driver drives for, with its settings. */
public class Company {

    private String id;
    private String name;
    private CompanySettings companySettings;

    public String getId() { return id; }

    public String getName() { return name; }

    public CompanySettings getCompanySettings() { return companySettings; }

    /** The company's settings as the driver's app sees them. */
    public static class CompanySettings {
        private String emailBanner;
        private Zendrive zendrive;
        private BillingSettings billingSettings;
        private DriverPermissions driverPermissions;

        /** The banner image's URL. */
        public String getEmailBanner() { return emailBanner; }

        public Zendrive getZendrive() { return zendrive; }

        public BillingSettings getBillingSettings() { return billingSettings; }

        public DriverPermissions getDriverPermissions() { return driverPermissions; }
    }

    /** The company's driving-analytics key. */
    public static class Zendrive {
        private String apiKey;

        public String getApiKey() { return apiKey; }
    }

    /** How the company bills rides. */
    public static class BillingSettings {
        private MultiTransaction multiTransaction;

        public MultiTransaction getMultiTransaction() { return multiTransaction; }
    }

    /** Whether rides are charged through the company (the company-scoped charge request). */
    public static class MultiTransaction {
        private boolean enabled;

        public boolean getEnabled() { return enabled; }
    }

    /** What the company lets its drivers do. */
    public static class DriverPermissions {
        private boolean canUseDriverVehicles;

        public boolean isCanUseDriverVehicles() { return canUseDriverVehicles; }
    }
}
