package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResponseConfigsCallback extends IInterface {

    void onConfigsResponseExtended(boolean isRequired, int status, boolean showToasts, boolean configsUpdated);

    void onConfigsResponse(boolean isRequired, int status, boolean showToasts);

    /**
     * Binder-side receiver. The descriptor must match the token the sender writes, or
     * enforceInterface throws.
     */
    abstract class ResponseConfigsCallbackStub extends Binder implements ResponseConfigsCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public ResponseConfigsCallbackStub() {
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION: report the descriptor
                case 1598968902:
                    reply.writeString("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    return true;
                // Code 1 carries four ints in this order: required, status, showToasts,
                // configsUpdated. Any nonzero flag means true.
                case 1:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    boolean required = data.readInt() != 0;
                    int status = data.readInt();
                    boolean toasts = data.readInt() != 0;
                    boolean configsUpdated = data.readInt() != 0;
                    this.onConfigsResponseExtended(required, status, toasts, configsUpdated);
                    reply.writeNoException();
                    return true;
                // Code 2 is the three-int form without configsUpdated.
                case 2:
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback");
                    boolean required2 = data.readInt() != 0;
                    int status2 = data.readInt();
                    boolean toasts2 = data.readInt() != 0;
                    this.onConfigsResponse(required2, status2, toasts2);
                    reply.writeNoException();
                    return true;
                // Unknown codes go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }
}
