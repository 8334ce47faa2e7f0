/*
 * Receives Device Control's replies to an update check over Binder; subclasses supply the two
 * methods. onTransact checks the interface token on each call, reads the arguments in the order
 * the sender wrote them, and hands them to onResult or onError. It only receives, with no proxy
 * for sending, so a sender must write the token, then the arguments in the same order the switch
 * reads them.
 */
package app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Device Control's answer to an update check. Codes 1 and 2 follow the method order below.
 */
public interface ProgressCallback extends IInterface {

    /**
     * romBundle is null whenever the sender wrote a zero presence int, so implementations must
     * accept null.
     */
    void onResult(Bundle romBundle) throws RemoteException;

    void onError(String message, int errorCode) throws RemoteException;

    abstract class ProgressCallbackStub extends Binder implements ProgressCallback {

        public ProgressCallbackStub() {
            // Makes queryLocalInterface on this binder return this object under the same
            // descriptor that the transaction cases enforce.
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IProgressCallback");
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
                    reply.writeString("com.wetek.wbcotalibrary.aidl.IProgressCallback");
                    return true;
                // Code 1 carries a presence int, then the bundle when it is nonzero.
                case 1:
                    // Rejects a parcel whose token names another descriptor before any argument is
                    // read.
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IProgressCallback");
                    Bundle romBundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onResult(romBundle);
                    // Writes a success marker so a caller that reads the reply with readException
                    // returns normally.
                    reply.writeNoException();
                    return true;
                // Code 2 carries the message, then the error code.
                case 2:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IProgressCallback");
                    String message = data.readString();
                    int errorCode = data.readInt();
                    this.onError(message, errorCode);
                    reply.writeNoException();
                    return true;
                // Codes other than the ones above fall through to Binder, which handles its own
                // built-in codes and otherwise reports the code as unknown.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
