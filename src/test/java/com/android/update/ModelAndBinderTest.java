/*
 * Tests the config model's JSON and parcel formats, and checks that the binder interfaces deliver
 * every call the same way in process and across processes. throughParcel and parse move models
 * between JSON and parcels, and toString prints them as JSON for comparison. otherApp hides a
 * local binder so that calls go through the proxy and onTransact. The last test also sends raw
 * parcels built with token and send to check each callback's code and argument order.
 */
package com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.aidl.BundleService;
import app.aidl.ProgressCallback;
import app.aidl.ResponseConfigsCallback;
import app.aidl.UpdateCallback;
import app.aidl.UpdateService;
import app.config.model.AppConfig;
import app.config.model.HelpVideo;
import app.config.model.RomInfo;
import app.json.GsonProvider;

import com.android.devicecontrol.services.OTAOperationsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 10 and 11: the config model and the binder interfaces, with the formats they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelAndBinderTest {

    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start, since reading from the write position would find no data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static AppConfig parse(String json) {
        return GsonProvider.getInstance().getGson().fromJson(json, AppConfig.class);
    }

    @Test
    public void configModelParsesTravelsThroughParcelsAndPrintsAsJson() {
        AppConfig config = parse("{\"logoUrl\":\"logo\",\"earlyPrograms\":[{\"id\":7,\"name\":\"beta\"}],"
                + "\"helpVideos\":[{\"name\":\"Setup\",\"url\":\"http://v\",\"image\":\"http://i\"}]}");
        // Only toString output is compared, so the round trip counts as lossless when the printed
        // JSON matches field for field.
        String json = throughParcel(config, AppConfig.CREATOR).toString();
        assertEquals(config.toString(), json);
        assertTrue(json, json.startsWith("{\"logoUrl\":\"logo\",\"earlyPrograms\":[{\"id\":7,\"name\":\"beta\"}],"
                + "\"helpVideos\":[{\"name\":\"Setup\",\"url\":\"http://v\",\"image\":\"http://i\"}]"));

        // Box.rom's JSON is parsed as RomInfo and must print the same after a round trip through a
        // parcel.
        RomInfo rom = GsonProvider.getInstance().getGson().fromJson(Box.rom(1, "http://h/u.zip", "b2", true), RomInfo.class);
        assertEquals(rom.toString(), throughParcel(rom, RomInfo.CREATOR).toString());
    }

    @Test
    public void earlyProgramsParseAsStringsAsObjectsOrStayAsGiven() {
        // earlyPrograms given as strings stay strings, both when printed and after a parcel round
        // trip.
        assertTrue(parse("{\"earlyPrograms\":[\"beta\",\"alpha\"]}").toString().contains("\"earlyPrograms\":[\"beta\",\"alpha\"]"));
        assertTrue(throughParcel(parse("{\"earlyPrograms\":[\"beta\"]}"), AppConfig.CREATOR).toString()
                .contains("\"earlyPrograms\":[\"beta\"]"));
        // An object holding only an id prints as just that id, an empty list prints as [], and an
        // absent field is left out entirely.
        assertTrue(parse("{\"earlyPrograms\":[{\"id\":3}]}").toString().contains("\"earlyPrograms\":[{\"id\":3}]"));
        assertTrue(parse("{\"earlyPrograms\":[]}").toString().contains("\"earlyPrograms\":[]"));
        assertEquals(-1, parse("{\"logoUrl\":\"l\"}").toString().indexOf("earlyPrograms"));
    }

    @Test
    public void parcelFormatsKeepNullsAndFieldOrder() {
        // An unset status prints as null after a parcel round trip while 0 prints as 0, so the
        // parcel format keeps null apart from zero.
        assertTrue(throughParcel(new RomInfo(), RomInfo.CREATOR).toString().startsWith("Rom{status=null,"));
        RomInfo zero = GsonProvider.getInstance().getGson().fromJson("{\"status\":0}", RomInfo.class);
        assertTrue(throughParcel(zero, RomInfo.CREATOR).toString().startsWith("Rom{status=0,"));

        AppConfig flags = parse("{\"remoteSupportEnabled\":true,\"remoteSupportConsentRequired\":false}");
        String json = throughParcel(flags, AppConfig.CREATOR).toString();
        assertTrue(json, json.contains("\"remoteSupportEnabled\":true,\"remoteSupportConsentRequired\":false,"));
        // A flag absent from the JSON stays absent after the round trip instead of turning into
        // false.
        assertEquals(-1, json.indexOf("remoteSupportShowToasts"));

        Parcel parcel = Parcel.obtain();
        // The parcel order is name, url, extra text, image, while the printed JSON order is name,
        // url, image, extraText, so the two formats order fields differently.
        for (String field : new String[]{"name", "url", "extra", "image"}) {
            parcel.writeString(field);
        }
        parcel.setDataPosition(0);
        HelpVideo video = HelpVideo.CREATOR.createFromParcel(parcel);
        assertEquals("{\"name\":\"name\",\"url\":\"url\",\"image\":\"image\",\"extraText\":\"extra\"}",
                throughParcel(video, HelpVideo.CREATOR).toString());
    }

    /** A binder of another app: no local interface, so calls reach the target only through transact. */
    private static IBinder otherApp(IBinder target) {
        // This Binder never calls attachInterface, so queryLocalInterface finds nothing and
        // asInterface builds a proxy; onTransact forwards the same parcels to the target,
        // exercising both marshalling and unmarshalling.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Records each call and answers through the callback it receives, so in the cross-process case
     * the answers also pass through the UpdateCallback proxy.
     */
    private static class UpdateServiceLog extends UpdateService.UpdateServiceStub {
        final List<String> calls = new ArrayList<>();

        public void addCallback(UpdateCallback callback) throws RemoteException {
            calls.add("add");
            callback.onResult(null);
        }

        public void startDownload(String url, boolean wipeData, UpdateCallback callback) throws RemoteException {
            calls.add("download " + url + " " + wipeData);
            Bundle bundle = new Bundle();
            bundle.putString("JSON_RESPONSE", url);
            callback.onResult(bundle);
            callback.onProgress(42);
        }

        public void startInstall(String url, boolean wipeData, UpdateCallback callback) throws RemoteException {
            calls.add("install " + url + " " + wipeData);
            callback.onError("no space", 7);
        }

        public void removeCallback(UpdateCallback callback) {
            calls.add("remove " + (callback != null));
        }
    }

    private static class CallbackLog extends UpdateCallback.UpdateCallbackStub {
        final List<String> calls = new ArrayList<>();

        public void onResult(Bundle bundle) {
            calls.add("result " + (bundle == null ? null : bundle.getString("JSON_RESPONSE")));
        }

        public void onProgress(int progress) {
            calls.add("progress " + progress);
        }

        public void onError(String message, int code) {
            calls.add("error " + message + " " + code);
        }
    }

    private static List<String> useUpdateService(boolean betweenApps) throws RemoteException {
        UpdateServiceLog service = new UpdateServiceLog();
        CallbackLog callback = new CallbackLog();
        // Only the service's own list and the callback's list are joined, so the result has all
        // service calls first and then all callback calls, not their interleaving.
        UpdateService proxy = UpdateService.UpdateServiceStub.asInterface(betweenApps ? otherApp(service) : service);
        // The callback is wrapped separately, so it is marshalled as a binder argument and turned
        // back into an interface on the service side.
        UpdateCallback sent = UpdateCallback.UpdateCallbackStub.asInterface(betweenApps ? otherApp(callback) : callback);
        proxy.addCallback(sent);
        proxy.startDownload("http://h/u.zip", true, sent);
        proxy.startInstall("/sdcard/u.zip", false, sent);
        proxy.removeCallback(sent);
        List<String> calls = new ArrayList<>(service.calls);
        calls.addAll(callback.calls);
        return calls;
    }

    @Test
    public void binderInterfacesCarryEachCallAlikeBetweenAppsAndWithinOne() throws RemoteException {
        List<String> calls = useUpdateService(true);
        assertEquals(List.of("add", "download http://h/u.zip true", "install /sdcard/u.zip false", "remove true",
                "result null", "result http://h/u.zip", "progress 42", "error no space 7"), calls);
        // Without wrapping, asInterface returns the objects themselves and the calls are direct,
        // yet the recorded lists must match.
        assertEquals(calls, useUpdateService(false));

        List<String> answers = new ArrayList<>();
        OTAOperationsStandIn deviceControl = new OTAOperationsStandIn(true, 45, false, true, "{\"status\":0}");
        // Device Control's object is given directly, so BundleService calls reach it in process.
        BundleService bundleService = BundleService.BundleServiceStub.asInterface(deviceControl);
        ResponseConfigsCallback configs = new ResponseConfigsCallback.ResponseConfigsCallbackStub() {
            public void onConfigsResponseExtended(boolean required, int status, boolean toasts, boolean updated) {
                answers.add("configs " + required + " " + status + " " + toasts + " " + updated);
            }

            public void onConfigsResponse(boolean required, int status, boolean toasts) {
                answers.add("configs " + required + " " + status + " " + toasts);
            }
        };
        ProgressCallback progress = new ProgressCallback.ProgressCallbackStub() {
            public void onResult(Bundle romBundle) {
                answers.add("rom " + romBundle.getString("JSON_RESPONSE"));
            }

            public void onError(String message, int errorCode) {
                answers.add("rom error " + message + " " + errorCode);
            }
        };
        // Per the expected list, registering each callback makes Device Control answer at once:
        // the extended configs form first, then the ROM JSON it was built with.
        bundleService.registerConfigsCallback(configs);
        bundleService.registerProgressCallback(progress);
        // Code 2 with ints 1, 30, 0 gives required true, status 30 and toasts false, which shows
        // code 2 is onConfigsResponse and that nonzero ints read as true.
        send(configs.asBinder(), 2, "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback", 1, 30, 0);
        // The message is written before the int to match ProgressCallback's case 2, which yields
        // "rom error offline 5".
        Parcel error = token("com.wetek.wbcotalibrary.aidl.IProgressCallback");
        error.writeString("offline");
        error.writeInt(5);
        progress.asBinder().transact(2, error, Parcel.obtain(), 0);
        bundleService.reportError(1, "full");
        bundleService.startUpdate("b2", "http://h/u.zip");
        bundleService.cancelUpdate();

        assertEquals(List.of("configs true 45 false true", "rom {\"status\":0}", "configs true 30 false", "rom error offline 5"), answers);
        // Device Control records the calls made on it in order, with their arguments.
        assertEquals(List.of("reportError 1 full", "startUpdate b2 http://h/u.zip", "cancelUpdate"), deviceControl.received);
    }

    private static Parcel token(String descriptor) {
        Parcel data = Parcel.obtain();
        // The token goes first because each stub's enforceInterface reads it before any argument.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    private static void send(IBinder binder, int code, String descriptor, int... ints) throws RemoteException {
        Parcel data = token(descriptor);
        for (int value : ints) {
            // Ints are written in argument order, since the receiving stub reads them in that same
            // order.
            data.writeInt(value);
        }
        binder.transact(code, data, Parcel.obtain(), 0);
    }
}
