/*
 * Runnable that runs one TvStartupGateController step on a captured controller. Kind 0 runs the
 * manual source commit check, kind 1 the missing-source failure, and any other kind the startup
 * commit check.
 */
package com.drasaza.app.tv;

public final class StartupGateTask implements Runnable {
    
    public final int kind;
    public final TvStartupGateController controller;

    public StartupGateTask(final TvStartupGateController controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                TvStartupGateController.failStartupCandidateMissingSource(controller);
                break;
        case 0:
            TvStartupGateController.runManualSourceCommitCheck(controller);
            break;
        default:
            TvStartupGateController.runStartupCommitCheck(controller);
            break;
        }
    }
}
