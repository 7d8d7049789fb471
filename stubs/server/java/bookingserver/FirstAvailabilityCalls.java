// Stands in for the booking server's calls of issue 8 (First availabilities: visPrDisp.pgm, preparation PDFs).
package bookingserver;

/** Issue 8's calls; see NavigationCalls for the style. */
final class FirstAvailabilityCalls {

    private FirstAvailabilityCalls() {
    }

    static void register(BookingServer s) {
    }
}
