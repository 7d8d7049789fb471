// Stands in for the booking server's calls of issue 9 (Red prescription booking: CUPAUTCOM.pgm, ssn.pgm, dispope.pgm, the calendar links).
package bookingserver;

/** Issue 9's calls; see NavigationCalls for the style. */
final class RedPrescriptionCalls {

    private RedPrescriptionCalls() {
    }

    static void register(BookingServer s) {
    }
}
