/*
 * Runnable that, when run, reports through the service whether its zzcd flag is set, and stops the
 * service if it is not.
 */
package com.google.android.gms.cast;

final class StartCheckRunnable implements Runnable {
    private final CastRemoteDisplayLocalService service;

    StartCheckRunnable(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$2700(this.service, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(this.service.zzcd).toString());
        // An unset zzcd means the service is shut down with stopSelf after a second report.
        if (!this.service.zzcd) {
            CastRemoteDisplayLocalService.access$3000(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
