package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset vendor's service connector (service check and billing), which cannot
 * be had. It is not the vendor's code: it answers the service check with the flag the game passes
 * to getInstance, and its billing answers unpaid and charges nothing. Only a test's own call may
 * change either answer.
 */
public final class ServiceClient {
    private static ServiceClient instance;
    private boolean enabled;
    private boolean paid;

    private ServiceClient(boolean enabled) {
        this.enabled = enabled;
    }

    public static ServiceClient getInstance(MIDlet midlet, boolean enabled) {
        if (instance == null) {
            instance = new ServiceClient(enabled);
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Billing request for a fee and an item; answers whether it was paid. */
    public boolean play(int fee, byte item) {
        System.out.println("ServiceClient: billing request fee " + fee + ", item " + item + ", paid " + paid);
        return paid;
    }

    /** For tests only: sets the answers of the service check and of billing. */
    public static void setAnswers(boolean serviceEnabled, boolean billingPaid) {
        getInstance(null, serviceEnabled).enabled = serviceEnabled;
        instance.paid = billingPaid;
    }
}
