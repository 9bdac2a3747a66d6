/*
 * Listener that ignores every event, installed by resetListener so events raised while the
 * connection winds down reach nobody.
 */
package unnamed;

final class NoOpHandler implements ByteStream {

    private NoOpHandler(byte ignored) {
    }

    NoOpHandler() {
        this((byte) 0);
    }

    public final void postFlags(boolean idle, boolean running) {
    }

    public final void postAccessDenied() {
    }

    public final void postConnecting() {
    }

    public final void postIdle() {
    }

    public final void postUnknownClient() {
    }

    public final void postLogin() {
    }

    public final void postRepaint() {
    }

    public final void postTarget(int i, ByteStream stream) {
    }
}
