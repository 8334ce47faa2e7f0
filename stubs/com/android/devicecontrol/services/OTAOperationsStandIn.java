/*
 * Stand-in for the Device Control app's OTAOperationsService (another app on the box, not to be
 * had here); see README.md. It plays the other side of app.aidl.BundleService: the app's own proxy
 * carries every call here through onTransact, and the answers go back through the callback binders
 * it is handed, by their codes, as between two apps.
 */
package com.android.devicecontrol.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class OTAOperationsStandIn extends Binder {

    private final boolean verificationEnabled;
    private final int interval;
    private final boolean inTimeWindow;
    private final boolean allowLocal;
    /** The ROM JSON it answers registerProgressCallback with (null: no update); may be changed between checks. */
    public String romJson;

    /** What reportError, startUpdate and cancelUpdate received, one line a call, for the caller to read. */
    public final List<String> received = new ArrayList<>();

    /**
     * The configs it answers registerConfigsCallback with, and the first ROM JSON.
     */
    public OTAOperationsStandIn(boolean verificationEnabled, int interval, boolean inTimeWindow,
                                boolean allowLocal, String romJson) {
        this.verificationEnabled = verificationEnabled;
        this.interval = interval;
        this.inTimeWindow = inTimeWindow;
        this.allowLocal = allowLocal;
        this.romJson = romJson;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 5) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
        switch (code) {
            case 1: // registerProgressCallback: ProgressCallback code 1 with the ROM bundle or null
                answer(data.readStrongBinder(), 1, "com.wetek.wbcotalibrary.aidl.IProgressCallback", out -> {
                    if (romJson == null) {
                        out.writeInt(0);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("JSON_RESPONSE", romJson);
                        out.writeInt(1);
                        bundle.writeToParcel(out, 0);
                    }
                });
                break;
            case 2: // registerConfigsCallback: ResponseConfigsCallback code 1, four ints
                answer(data.readStrongBinder(), 1, "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback", out -> {
                    out.writeInt(verificationEnabled ? 1 : 0);
                    out.writeInt(interval);
                    out.writeInt(inTimeWindow ? 1 : 0);
                    out.writeInt(allowLocal ? 1 : 0);
                });
                break;
            case 3:
                received.add("reportError " + data.readInt() + " " + data.readString());
                break;
            case 4:
                received.add("startUpdate " + data.readString() + " " + data.readString());
                break;
            default:
                received.add("cancelUpdate");
                break;
        }
        reply.writeNoException();
        return true;
    }

    private interface Arguments {
        void write(Parcel out);
    }

    private static void answer(IBinder callback, int code, String descriptor, Arguments arguments)
            throws RemoteException {
        Parcel out = Parcel.obtain();
        Parcel in = Parcel.obtain();
        try {
            out.writeInterfaceToken(descriptor);
            arguments.write(out);
            callback.transact(code, out, in, 0);
            in.readException();
        } finally {
            in.recycle();
            out.recycle();
        }
    }
}
