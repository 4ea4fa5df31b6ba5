package app.transfer;

import android.content.Context;
import android.content.Intent;

import com.pritabex.app.service.SyncForegroundService;
import com.pritabex.app.session.ServiceOwnersKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Deferred progress report for a foreground transfer lease, sent to the service while the lease is registered. */
public final class LeaseRequest implements Function0<Object> {
    private final ForegroundTransferLease lease; private final app.auth.AuthSessionSnapshot request; private final Context context; private final int scale;
    public LeaseRequest(ForegroundTransferLease lease, app.auth.AuthSessionSnapshot request, Context context, int scale) { this.lease = lease; this.request = request; this.context = context; this.scale = scale; }
    /**
     * The lease is looked up by lease.operationId for the request's owner. Only then is the
     * progress (scale, in percent) sent to the service; returns whether it was.
     */
    @Override public Object invoke() { return SyncForegroundService.Companion.getLeases().withCurrent(lease.getOperationId(), ServiceOwnersKt.toServiceOwner(request), current -> { context.startService(new Intent(context, SyncForegroundService.class).setAction(SyncForegroundService.ACTION_UPDATE_PROGRESS).putExtra("operation_id", lease.getOperationId()).putExtra(SyncForegroundService.EXTRA_PROGRESS, scale)); return Unit.INSTANCE; }); }
}
