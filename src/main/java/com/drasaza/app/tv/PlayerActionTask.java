/*
 * Runnable that calls one of three static TorboxTvPlayerActivity methods with a captured activity,
 * index and message.
 */
package com.drasaza.app.tv;

public final class PlayerActionTask implements Runnable {
    /**
     * 0 selects handleIndexedMessage and 1 selects applyIndexedMessage, while every other value
     * selects updateIndexedMessage.
     */
    public final int variant;
    public final TorboxTvPlayerActivity activity;
    public final Integer index;
    public final String message;

    /**
     * The index and message are fixed at construction, so a later run still uses the values from
     * when the task was built.
     */
    public PlayerActionTask(final TorboxTvPlayerActivity activity, final Integer index,
            final String message, final int variant) {
        this.variant = variant;
        this.activity = activity;
        this.index = index;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (variant) {
        case 0:
            TorboxTvPlayerActivity.handleIndexedMessage(activity, index, message);
            break;
        case 1:
            TorboxTvPlayerActivity.applyIndexedMessage(activity, index, message);
            break;
        default:
            TorboxTvPlayerActivity.updateIndexedMessage(activity, index, message);
            break;
        }
    }
}
