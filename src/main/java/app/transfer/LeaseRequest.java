package app.transfer;

import android.content.Context;

import com.pritabex.app.service.SyncForegroundService;
import app.ui.files.AppUtils;

import kotlin.jvm.functions.Function0;

/** Deferred request to the service's lease registry for a foreground transfer lease. */
public final class LeaseRequest implements Function0<Object> {
    private final ForegroundTransferLease lease; private final app.auth.AuthSessionSnapshot request; private final Context context; private final int scale;
    public LeaseRequest(ForegroundTransferLease lease, app.auth.AuthSessionSnapshot request, Context context, int scale) { this.lease = lease; this.request = request; this.context = context; this.scale = scale; }
    /**
     * The lease is keyed by lease.operationId, with the request converted by AppUtils.toConfig.
     * Context, lease and scale go only into the callback passed to acquire.
     */
    @Override public Object invoke() { return SyncForegroundService.leases.acquire(lease.operationId, AppUtils.toConfig(request), new androidx.compose.foundation.d0(context, lease, scale, 5)); }
}
