/*
 * Receiving side of a callback through which a remote service delivers configuration values. The
 * stub registers itself under its descriptor, then onTransact decodes each incoming parcel and
 * calls one of two abstract methods that a subclass implements. Both transactions put booleans on
 * the wire as ints.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResponseConfigsCallback extends IInterface {

    /**
     * The four-value form carries isInTimeWindow; onConfigsResponse is the same call without it.
     */
    void onConfigsResponseExtended(boolean isVerificationEnabled, int interval, boolean isInTimeWindow, boolean allowLocal);

    void onConfigsResponse(boolean isVerificationEnabled, int interval, boolean allowLocal);

    abstract class ResponseConfigsCallbackStub extends Binder implements ResponseConfigsCallback {
        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so this object itself crosses the process boundary.
            return this;
        }

        public ResponseConfigsCallbackStub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it for
            // callers in the same process.
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Reports the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    return true;
                // Code 1 carries four ints in this order: isVerificationEnabled, interval,
                // isInTimeWindow, allowLocal. Any nonzero flag means true.
                case 1:
                    // Throws if the sender's token does not match the descriptor, before any
                    // argument is read.
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    boolean isVerificationEnabled = data.readInt() != 0;
                    // The interval is passed through unchecked; any int, including zero or a
                    // negative value, reaches the callback.
                    int interval = data.readInt();
                    boolean isInTimeWindow = data.readInt() != 0;
                    boolean allowLocal = data.readInt() != 0;
                    this.onConfigsResponseExtended(isVerificationEnabled, interval, isInTimeWindow, allowLocal);
                    // Writes the success marker that the caller's readException expects.
                    reply.writeNoException();
                    return true;
                // Code 2 is the three-int form without isInTimeWindow.
                case 2:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    boolean isVerificationEnabled2 = data.readInt() != 0;
                    int interval2 = data.readInt();
                    boolean allowLocal2 = data.readInt() != 0;
                    this.onConfigsResponse(isVerificationEnabled2, interval2, allowLocal2);
                    reply.writeNoException();
                    return true;
                default:
                    // Binder's base handling covers the standard system codes and returns false
                    // for any other unknown code.
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }
}
