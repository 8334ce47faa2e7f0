/*
 * Both ends of a Binder interface for downloading and installing update packages and managing
 * listener callbacks. On the client side, asInterface returns either the in-process stub or an
 * UpdateServiceProxy. The proxy writes the descriptor token and then the arguments, and transacts
 * under codes 1 to 4. On the receiving side, the stub's onTransact checks the token, reads the
 * arguments back in the same order, and calls the abstract method that a subclass implements. A
 * boolean travels as an int (1 or 0), a callback as a strong binder. When the remote side returns
 * false for a code, the proxy falls back to a static default implementation if one was set.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdateService extends IInterface {

    void addCallback(UpdateCallback callback) throws RemoteException;

    void startDownload(String url, boolean wipeData, UpdateCallback callback) throws RemoteException;

    void startInstall(String url, boolean wipeData, UpdateCallback callback) throws RemoteException;

    void removeCallback(UpdateCallback callback) throws RemoteException;

    /**
     * Subclasses implement the four service methods; remote callers reach them through onTransact.
     */
    abstract class UpdateServiceStub extends Binder implements UpdateService {


        public UpdateServiceStub() {
            // Lets queryLocalInterface return this object, so in-process callers bypass parceling.
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IWBCOTAService");
        }

        /**
         * A null binder gives null. A local stub is returned as-is. Any other binder is wrapped in
         * a proxy that marshals each call.
         */
        public static UpdateService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                return (iin != null) && (iin instanceof UpdateService) ? (UpdateService) iin : new UpdateServiceStub.UpdateServiceProxy(obj);
            }
        }

        public IBinder asBinder() {
            // The stub itself is the binder that clients receive.
            return this;
        }

        /**
         * Each case reads fields in exactly the order the matching proxy method wrote them;
         * reordering either side corrupts the arguments.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Reports the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    return true;
                case 1: {
                    // Throws if the caller's token does not match, so no arguments are read from a
                    // foreign parcel.
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    // The callback binder is converted through UpdateCallbackStub.asInterface; a
                    // null binder written by the proxy arrives here as null.
                    UpdateCallback _arg0 = UpdateCallback.UpdateCallbackStub.asInterface(data.readStrongBinder());
                    this.addCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    String _arg0 = data.readString();
                    // The proxy writes 1 or 0; any nonzero value counts as true.
                    boolean _arg1 = data.readInt() != 0;
                    // The callback comes last, after the url and the flag.
                    UpdateCallback _arg2 = UpdateCallback.UpdateCallbackStub.asInterface(data.readStrongBinder());
                    this.startDownload(_arg0, _arg1, _arg2);
                    // Success marker read by the proxy's readException.
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    String _arg0 = data.readString();
                    boolean _arg1 = data.readInt() != 0;
                    UpdateCallback _arg2 = UpdateCallback.UpdateCallbackStub.asInterface(data.readStrongBinder());
                    this.startInstall(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    UpdateCallback _arg0 = UpdateCallback.UpdateCallbackStub.asInterface(data.readStrongBinder());
                    this.removeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Standard system codes go to Binder; any other unknown code returns false,
                    // which triggers the proxy's default-implementation fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static UpdateService getDefaultImpl() {
            // Null unless UpdateServiceProxy.defaultImpl has been assigned.
            return UpdateServiceProxy.defaultImpl;
        }

        private static class UpdateServiceProxy implements UpdateService {

            /**
             * Target binder for all four transactions.
             */
            private IBinder remote;

            UpdateServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * One static fallback shared by every proxy, used only after transact returns false.
             */
            public static UpdateService defaultImpl;


            @Override
            public void addCallback(UpdateCallback callback) throws RemoteException {
                // Pooled parcels; the finally block returns both to the pool.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token must lead the payload so that the stub's enforceInterface accepts
                    // it.
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 1 is addCallback in the stub's switch; flags 0 wait for the reply.
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    // On a false status the call is repeated on the default implementation, and
                    // the reply is not read.
                    if (!_status && UpdateServiceStub.getDefaultImpl() != null) {
                        UpdateServiceStub.getDefaultImpl().addCallback(callback);
                        return;
                    }

                    // Rethrows an exception that the stub side wrote; returns quietly after
                    // writeNoException.
                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startDownload(String url, boolean wipeData, UpdateCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    _data.writeString(url);
                    // Encodes the flag as 1 or 0, which the stub decodes with a nonzero test.
                    _data.writeInt(wipeData ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 2 is startDownload on the receiving side.
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if (!_status && UpdateService.UpdateServiceStub.getDefaultImpl() != null) {
                        UpdateService.UpdateServiceStub.getDefaultImpl().startDownload(url, wipeData, callback);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startInstall(String url, boolean wipeData, UpdateCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    _data.writeString(url);
                    _data.writeInt(wipeData ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 3 is startInstall; the payload layout is identical to startDownload's.
                    boolean _status = this.remote.transact(3, _data, _reply, 0);
                    if (!_status && UpdateServiceStub.getDefaultImpl() != null) {
                        UpdateServiceStub.getDefaultImpl().startInstall(url, wipeData, callback);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void removeCallback(UpdateCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 4 is removeCallback; the callback is sent as a binder, the same way
                    // addCallback sends it.
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && UpdateServiceStub.getDefaultImpl() != null) {
                        UpdateServiceStub.getDefaultImpl().removeCallback(callback);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
