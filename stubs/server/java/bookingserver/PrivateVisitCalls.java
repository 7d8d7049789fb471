// Stands in for the booking server's calls of issue 11 (Private visits: lib.pgm).
package bookingserver;

/** Issue 11's calls; see NavigationCalls for the style. */
final class PrivateVisitCalls {

    private PrivateVisitCalls() {
    }

    static void register(BookingServer s) {
    }
}
