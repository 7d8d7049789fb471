// Stands in for the booking server's calls of issue 10 (White prescriptions: ssndema.pgm, ssnrilas.pgm).
package bookingserver;

/** Issue 10's calls; see NavigationCalls for the style. */
final class WhitePrescriptionCalls {

    private WhitePrescriptionCalls() {
    }

    static void register(BookingServer s) {
    }
}
