package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset vendor's service connector (service check and billing), which cannot
 * be had. It is not the vendor's code: the service check answers with the flag the game passes to
 * getInstance, unless a test has set it first, and billing always answers unpaid and charges
 * nothing.
 */
public final class ServiceClient {
    private static ServiceClient instance;
    private boolean enabled;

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

    /** Billing request for a fee and an item: answers unpaid. */
    public boolean play(int fee, byte item) {
        System.out.println("ServiceClient: billing request fee " + fee + ", item " + item + ": unpaid");
        return false;
    }

    /** For tests only: the service check answers this from now on. */
    public static void setEnabled(boolean enabled) {
        getInstance(null, enabled).enabled = enabled;
    }
}
