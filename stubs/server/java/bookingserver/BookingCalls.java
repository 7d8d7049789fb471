// Stands in for the booking server's calls of issue 12 (Booking management: visprest.pgm, cancel, move, reprint).
package bookingserver;

/** Issue 12's calls; see NavigationCalls for the style. */
final class BookingCalls {

    private BookingCalls() {
    }

    static void register(BookingServer s) {
    }
}
