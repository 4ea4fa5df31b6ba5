/*
 * Immutable pair of a payload and a LockedState, compared and hashed on both fields together with
 * HistoryHealth.DEFAULT, a single static value that is the same for every instance.
 */
package app.event;

import app.payload.Payload;

public final class Event {
    public final Payload payload;
    public final LockedState productData;

    public Event(Payload payload, LockedState productData) {
        this.payload = payload;
        this.productData = productData;
    }

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }
        Event event = (Event) o;
        // A null payload or productData on this object throws NullPointerException here and in
        // hashCode.
        return this.payload.equals(event.payload) && HistoryHealth.DEFAULT.equals(HistoryHealth.DEFAULT) && this.productData.equals(event.productData);
    }

    public final int hashCode() {
        return (((((1000003 * 1000003) ^ this.payload.hashCode()) * 1000003) ^ HistoryHealth.DEFAULT.hashCode()) * 1000003) ^ this.productData.hashCode();
    }

    public final String toString() {
        return "Event{code=null, payload=" + this.payload + ", priority=" + HistoryHealth.DEFAULT + ", productData=" + this.productData + "}";
    }
}
