/*
 * Base for Binder objects that serve their own interface: the constructor registers the object
 * under a descriptor, and each incoming transaction is checked and then handed to dispatchTransact
 * for decoding.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceBinder extends Binder implements IInterface {
    public final int transactMode;

    public InterfaceBinder(String interfaceDescriptor) {
        this.transactMode = 1;
        // Registering lets queryLocalInterface return this object for the same descriptor, so
        // callers in the same process can skip parceling.
        attachInterface(this, interfaceDescriptor);
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    public boolean dispatchTransact(int code, Parcel data, Parcel reply) {
        return false;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (this.transactMode) {
            case 1:
                // Codes above 16777215 go to Binder's built-in handling first, and
                // dispatchTransact sees them only if that handling declines.
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return dispatchTransact(code, data, reply);
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
