package com.brabezo.keepalive;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** SmtCService's binder: a ping that answers while its process lives. */
public interface IKeepAlive extends IInterface {
    String DESCRIPTOR = "com.brabezo.keepalive.IKeepAlive";

    void ping() throws RemoteException;

    abstract class Stub extends Binder implements IKeepAlive {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            ping();
            reply.writeNoException();
            return true;
        }
    }
}
