public final class ResourceTask implements Runnable {
    int index;
    int value;
    boolean enabled;

    public final void run() {
        GameUtils.startSound(index, value, enabled);
    }
}
