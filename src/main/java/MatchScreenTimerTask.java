import java.util.TimerTask;

class MatchScreenTimerTask extends TimerTask {

    private final MatchScreen owner;

    MatchScreenTimerTask(MatchScreen owner) {
        this.owner = owner;
    }

    public void run() {
        // linked is checked on every run, so changing it switches the handler from the next tick
        // on.
        if (owner.linked) {
            owner.tickSynced();
        } else {
            owner.tick();
        }
    }
}
