package com.tallania.update;

public interface GameUpdater extends AutoCloseable
{
    enum Stage {CHECKING, CURRENT, AVAILABLE, DOWNLOADING, RESTARTING, ERROR, DISABLED}

    record Status(Stage stage, String version, int percent, String message)
    {
        /**
         * Only AVAILABLE, DOWNLOADING, RESTARTING and ERROR are shown; CHECKING, CURRENT and
         * DISABLED stay hidden.
         */
        public boolean visible()
        {
            return stage == Stage.AVAILABLE || stage == Stage.DOWNLOADING || stage == Stage.RESTARTING
                    || stage == Stage.ERROR;
        }

        public String label()
        {
            return switch (stage)
            {
                case AVAILABLE -> "Update v" + version;
                case DOWNLOADING -> "Updating... " + percent + "%";
                case RESTARTING -> "Restarting...";
                case ERROR -> "Update failed - Retry";
                // The hidden stages get an empty label, which matches visible() returning false
                // for them.
                default -> "";
            };
        }
    }

    Status status();

    void check();

    void update(Runnable exitGame);

    @Override
    default void close() {}

    /**
     * NONE's status is DISABLED, so its indicator is never visible.
     */
    GameUpdater NONE = new GameUpdater()
    {
        public Status status() {return new Status(Stage.DISABLED, "", 0, "");}

        public void check() {}

        public void update(Runnable exitGame) {}
    };
}
