/*
 * Packs three unrelated deferred actions behind one Function0, so each can be passed where a thunk
 * is expected. The constructor sets kind, and the shared payload, target and count fields carry
 * that action's arguments. Any Throwable, checked ones included, leaves invoke unchanged through
 * sneakyThrow.
 */
package app.transfer;

import android.content.Intent;
import com.pritabex.app.data.repository.RepositoryLambda;
import com.pritabex.app.service.SyncForegroundService;

import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.descriptors.StructureKind;
import kotlinx.serialization.internal.EnumDescriptor;

/**
 * Deferred actions selected by kind: 0 handles a service start command, 1 builds one descriptor
 * per element name, other kinds write a byte range to a stream.
 */
public final class DeferredAction2 implements Function0<Object> {
    private final int kind, count; private final Object payload; private final Object target;
    /**
     * Builds kind 1: count is how many element names are read from spec, and prefix is the
     * qualifier put before each name.
     */
    public DeferredAction2(int size, String prefix, EnumDescriptor spec) { kind = 1; count = size; payload = prefix; target = spec; }
    public DeferredAction2(Object payload, Object target, int count, int kind) { this.kind = kind; this.payload = payload; this.target = target; this.count = count; }
    /**
     * For kind 1, each descriptor is named prefix, a dot and element i's name. With prefix "Mode"
     * and element 0 named "A", keys[0] is "Mode.A". Each descriptor is built with no child
     * descriptors. Kind 2 and above write the first count bytes of the array to the stream.
     */
    @Override public Object invoke() { try { switch (kind) { case 0: return SyncForegroundService.handleStartCommand((Intent) payload, (SyncForegroundService) target, count); case 1: { String prefix = (String) payload; EnumDescriptor spec = (EnumDescriptor) target; SerialDescriptor[] keys = new SerialDescriptor[count]; for (int i = 0; i < keys.length; i++) keys[i] = SerialDescriptorsKt.buildSerialDescriptor(prefix + "." + spec.getElementName(i), StructureKind.OBJECT.INSTANCE, new SerialDescriptor[0], (kotlin.jvm.functions.Function1) new RepositoryLambda(24)); return keys; } default: ((OutputStream) payload).write((byte[]) target, 0, count); return Unit.INSTANCE; } } catch (Throwable thrown) { throw sneakyThrow(thrown); } }
    /** Rethrows checked exceptions (such as IOException from the stream) unchanged. */
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
