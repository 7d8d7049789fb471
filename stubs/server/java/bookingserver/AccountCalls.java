// Stands in for the booking server's calls of issue 7 (Account: register.pgm, profilo.pgm tasks, cupauto.pgm, segnal.pgm, the privacy PDF).
package bookingserver;

/** Issue 7's calls; see NavigationCalls for the style. */
final class AccountCalls {

    private AccountCalls() {
    }

    static void register(BookingServer s) {
    }
}
