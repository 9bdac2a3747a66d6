package unnamed;

final class NoOpHandler implements ByteStream {

    private NoOpHandler(byte ignored) {
    }

    NoOpHandler() {
        this((byte) 0);
    }

    public final void postFlags(boolean idle, boolean running) {
    }

    public final void postEvent7() {
    }

    public final void postEvent1() {
    }

    public final void postIdle() {
    }

    public final void postEvent41() {
    }

    public final void postEvent3() {
    }

    public final void postRepaint() {
    }

    public final void postTarget(int i, ByteStream stream) {
    }
}
