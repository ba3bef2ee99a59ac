package com.brabezo.keepalive;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** SmtServService's binder, which SmtCService binds to keep the two processes linked (no calls beyond the link). */
public interface IRemoteService extends IInterface {
    String DESCRIPTOR = "com.brabezo.keepalive.IRemoteService";

    abstract class Stub extends Binder implements IRemoteService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteService ? (IRemoteService) local : () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
