/*
 * Client-side Binder glue for a remote service that registers progress and config callbacks,
 * reports errors, and starts or cancels an update. asInterface picks between the in-process object
 * and a BundleServiceProxy. The proxy turns each call into a Parcel that starts with the
 * descriptor token, then sends it synchronously under a fixed transaction code from 1 to 5 and
 * reads back any remote exception. When transact returns false and a static default implementation
 * has been set, the call is repeated on that object instead.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method maps, in declaration order, to transaction codes 1 through 5 used by the proxy
 * below.
 */
public interface BundleService extends IInterface {

    void registerProgressCallback(ProgressCallback callback) throws RemoteException;

    void registerConfigsCallback(ResponseConfigsCallback callback) throws RemoteException;

    void reportError(int errorCode, String info) throws RemoteException;

    void startUpdate(String romNumber, String packagePath) throws RemoteException;

    void cancelUpdate() throws RemoteException;

    abstract class BundleServiceStub extends Binder implements BundleService {


        /**
         * A null binder gives null. queryLocalInterface returns the object attached under this
         * descriptor when the binder lives in the same process, so calls skip parceling. Any other
         * binder is wrapped in a new proxy.
         */
        public static BundleService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                return iin != null && iin instanceof BundleService ? (BundleService) iin : new BundleServiceProxy(obj);
            }
        }

        /**
         * Returns the static fallback shared by all proxies. It is null until something assigns
         * BundleServiceProxy.defaultImpl.
         */
        public static BundleService getDefaultImpl() {
            return BundleServiceProxy.defaultImpl;
        }

        private static class BundleServiceProxy implements BundleService {

            /**
             * Binder of the remote object, which receives every transact call.
             */
            private IBinder remote;

            BundleServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Static, so one fallback serves every proxy instance. Each method uses it only when
             * transact reports false.
             */
            public static BundleService defaultImpl;

            @Override
            public void registerProgressCallback(ProgressCallback callback) throws RemoteException {
                // Both parcels come from the platform pool and must go back through recycle in the
                // finally block.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token must come first and must match the descriptor that the receiving
                    // side checks with enforceInterface.
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // A null callback is sent as a null binder rather than skipped, so the
                    // receiver still reads one binder slot.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make a blocking call that waits for the reply parcel.
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    // A false status means the receiver did not handle code 1. The call is then
                    // forwarded to the default implementation, and the reply is never read.
                    if (!_status && BundleServiceStub.getDefaultImpl() != null) {
                        BundleServiceStub.getDefaultImpl().registerProgressCallback(callback);
                        return;
                    }

                    // Rethrows an exception that the remote side wrote into the reply; a success
                    // marker passes silently.
                    _reply.readException();
                } finally {

                    // Runs on every path, including the early return and thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void registerConfigsCallback(ResponseConfigsCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 2; the payload layout matches registerProgressCallback.
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if (!_status && BundleServiceStub.getDefaultImpl() != null) {
                        BundleServiceStub.getDefaultImpl().registerConfigsCallback(callback);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void reportError(int errorCode, String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // The int comes before the string; the receiver must read them in the same
                    // order.
                    _data.writeInt(errorCode);
                    _data.writeString(info);
                    boolean _status = this.remote.transact(3, _data, _reply, 0);
                    if (!_status && BundleServiceStub.getDefaultImpl() != null) {
                        BundleServiceStub.getDefaultImpl().reportError(errorCode, info);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void startUpdate(String romNumber, String packagePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    _data.writeString(romNumber);
                    _data.writeString(packagePath);
                    // Code 4 carries two strings in order: romNumber, then packagePath.
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && BundleServiceStub.getDefaultImpl() != null) {
                        BundleServiceStub.getDefaultImpl().startUpdate(romNumber, packagePath);
                        return;
                    }

                    _reply.readException();
                } finally {

                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void cancelUpdate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // Code 5 carries only the token, with no arguments.
                    boolean _status = this.remote.transact(5, _data, _reply, 0);
                    if (!_status && BundleServiceStub.getDefaultImpl() != null) {
                        BundleServiceStub.getDefaultImpl().cancelUpdate();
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
