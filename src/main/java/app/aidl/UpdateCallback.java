/*
 * Carries OTAUpdateService2's result, progress and error reports to a client over Binder, whether
 * the client is in the same process or not. asInterface picks the stub itself when the binder is
 * local or a proxy when it is not. The proxy writes the token and the arguments into a parcel and
 * sends them with one synchronous transact. The stub's onTransact reads them back in the same
 * order and calls the matching method, so both sides must keep codes 1 to 3 and their argument
 * order in step.
 */
package app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What OTAUpdateService2 reports to its client. Codes 1 to 3 follow the method order below.
 */
public interface UpdateCallback extends IInterface {

    /**
     * bundle may arrive as null; the proxy sends a presence int of 0 for it and the stub turns
     * that back into null.
     */
    void onResult(Bundle bundle) throws RemoteException;

    /**
     * progress is passed through as a bare int with no range check on either side.
     */
    void onProgress(int progress) throws RemoteException;

    void onError(String message, int code) throws RemoteException;

    abstract class UpdateCallbackStub extends Binder implements UpdateCallback {

        public UpdateCallbackStub() {
            // Lets asInterface find this object again through queryLocalInterface, so in-process
            // callers skip marshalling.
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IUpdateCallback");
        }

        /**
         * Returns the local stub when the binder is in-process, otherwise a marshalling proxy. A
         * null binder yields null.
         */
        public static UpdateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
            // A binder with no local interface for this descriptor, such as one from another
            // process or a plain Binder that only forwards transact, always gets a proxy.
            return iin instanceof UpdateCallback ? (UpdateCallback) iin : new UpdateCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Reports the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
                    return true;
                // Code 1 carries a presence int, then the bundle when it is nonzero.
                case 1:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
                    this.onResult(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
                    this.onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                // Code 3 carries the message, then the error code.
                case 3:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
                    String message = data.readString();
                    int errorCode = data.readInt();
                    this.onError(message, errorCode);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds the remote binder and turns each interface call into a parcel sent with the
         * matching code.
         */
        private static class UpdateCallbackProxy implements UpdateCallback {

            private IBinder remote;

            UpdateCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                Parcel _data = obtainData();
                // The presence int must come before the bundle because the stub reads it first to
                // decide whether a bundle follows.
                if (bundle != null) {
                    _data.writeInt(1);
                    bundle.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // Code 1 matches the stub's onResult case; changing it here alone would route the
                // call to the wrong method.
                call(1, _data);
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel _data = obtainData();
                _data.writeInt(progress);
                call(2, _data);
            }

            @Override
            public void onError(String message, int code) throws RemoteException {
                Parcel _data = obtainData();
                // The message is written before the code, which is the order the stub's case 3
                // reads them.
                _data.writeString(message);
                _data.writeInt(code);
                call(3, _data);
            }

            // The interface token must precede the arguments, because the receiver checks it
            // before reading anything.
            private static Parcel obtainData() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IUpdateCallback");
                return _data;
            }

            // Rethrows any exception the remote wrote into the reply. Both parcels are recycled on
            // every path.
            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so it blocks until the remote's
                    // onTransact has finished and filled the reply.
                    this.remote.transact(code, _data, _reply, 0);
                    // Throws here if the remote wrote an exception into the reply instead of the
                    // success marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
