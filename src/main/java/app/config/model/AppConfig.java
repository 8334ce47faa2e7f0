/*
 * Holds application settings: support contacts and URLs, remote-support switches, help videos, and
 * a list of early programs. An AppConfig is built from JSON through AppConfigDeserializer and
 * passed between components as a Parcelable. The deserializer fills the fields with a plain Gson,
 * then re-parses earlyPrograms so that it holds either Strings or EarlyProgram objects, depending
 * on the shape of the first array element. writeToParcel and the Parcel constructor must keep the
 * same field order and encodings, including a three-state byte for each nullable Boolean.
 */
package app.config.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.json.GsonProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppConfig implements Parcelable{

    @Expose
    @SerializedName("logoUrl")
    private String logoUrl;

    @Expose
    @SerializedName("supportEmail")
    private String supportEmail;

    @Expose
    @SerializedName("supportContactNumber")
    private String supportContactNumber;

    @Expose
    @SerializedName("supportContactNumberAbroad")
    private String supportContactNumberAbroad;

    @Expose
    @SerializedName("faqUrl")
    private String faqUrl;

    @Expose
    @SerializedName("tcUrl")
    private String tcUrl;

    @Expose
    @SerializedName("userManualUrl")
    private String userManualUrl;

    /**
     * Raw List, because its elements are either String or EarlyProgram. With no SerializedName,
     * the JSON key is the field name.
     */
    @Expose
    private List earlyPrograms;

    @Expose
    @SerializedName("remoteSupportEnabled")
    private Boolean remoteSupportEnabled;

    @Expose
    @SerializedName("remoteSupportConsentRequired")
    private Boolean remoteSupportConsentRequired;

    @Expose
    @SerializedName("remoteSupportShowToasts")
    private Boolean remoteSupportShowToasts;

    @Expose
    @SerializedName("helpVideos")
    private List<HelpVideo> helpVideos;

    /**
     * Plain flags that travel only through the parcel, each written as a 1/0 byte after
     * helpVideos.
     */
    private boolean parcelFlag1, parcelFlag2, parcelFlag3, parcelFlag4, parcelFlag5;



    public void setEarlyPrograms(List earlyPrograms) {
        this.earlyPrograms = earlyPrograms;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    protected AppConfig(Parcel in) {
        logoUrl = in.readString();
        supportEmail = in.readString();
        supportContactNumber = in.readString();
        supportContactNumberAbroad = in.readString();
        faqUrl = in.readString();
        tcUrl = in.readString();
        userManualUrl = in.readString();
        // EarlyProgram's class loader lets Parcelable elements be rebuilt; String elements come
        // back as strings.
        earlyPrograms = in.readArrayList(EarlyProgram.class.getClassLoader());
        byte remoteSupportEnabledVal = in.readByte();
        // Byte 0 means null, 1 means true, and any other value (2 is written) means false.
        remoteSupportEnabled = remoteSupportEnabledVal == 0 ? null : remoteSupportEnabledVal == 1;
        byte remoteSupportConsentRequiredVal = in.readByte();
        remoteSupportConsentRequired = remoteSupportConsentRequiredVal == 0 ? null : remoteSupportConsentRequiredVal == 1;
        byte remoteSupportShowToastsVal = in.readByte();
        remoteSupportShowToasts = remoteSupportShowToastsVal == 0 ? null : remoteSupportShowToastsVal == 1;
        // Pairs with writeTypedList and rebuilds each element through HelpVideo.CREATOR.
        helpVideos = in.createTypedArrayList(HelpVideo.CREATOR);
        parcelFlag1 = in.readByte() != 0;
        parcelFlag2 = in.readByte() != 0;
        parcelFlag3 = in.readByte() != 0;
        parcelFlag4 = in.readByte() != 0;
        parcelFlag5 = in.readByte() != 0;
    }



    @Override
    public String toString() {
        // Serializes with the shared Gson. The registered adapter is only a deserializer, so
        // output uses reflection on all fields.
        return GsonProvider.getInstance().getGson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order here is the parcel's wire format and must match the Parcel constructor field for
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(logoUrl);
        dest.writeString(supportEmail);
        dest.writeString(supportContactNumber);
        dest.writeString(supportContactNumberAbroad);
        dest.writeString(faqUrl);
        dest.writeString(tcUrl);
        dest.writeString(userManualUrl);
        // Strings or EarlyProgram objects, as AppConfigDeserializer left them.
        dest.writeList(earlyPrograms);
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        dest.writeByte((byte) (remoteSupportEnabled == null ? 0 : remoteSupportEnabled ? 1 : 2));
        dest.writeByte((byte) (remoteSupportConsentRequired == null ? 0 : remoteSupportConsentRequired ? 1 : 2));
        dest.writeByte((byte) (remoteSupportShowToasts == null ? 0 : remoteSupportShowToasts ? 1 : 2));
        dest.writeTypedList(helpVideos);
        dest.writeByte((byte) (parcelFlag1 ? 1 : 0));
        dest.writeByte((byte) (parcelFlag2 ? 1 : 0));
        dest.writeByte((byte) (parcelFlag3 ? 1 : 0));
        dest.writeByte((byte) (parcelFlag4 ? 1 : 0));
        dest.writeByte((byte) (parcelFlag5 ? 1 : 0));
    }

    /**
     * Lets the platform rebuild instances from a parcel and create typed arrays.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };


    /**
     * Registered in GsonProvider, so every parse of AppConfig through the shared Gson goes through
     * this method.
     */
    public static class AppConfigDeserializer implements JsonDeserializer<AppConfig> {


        @Override
        public AppConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A fresh Gson without the adapter avoids calling this deserializer again. It fills
            // every field, with earlyPrograms as a generic list that is replaced below when the
            // array is non-empty.
            AppConfig options = new Gson().fromJson(json, AppConfig.class);
            JsonObject jsonObject = json.getAsJsonObject();

            if (jsonObject.has("earlyPrograms")) {
                JsonElement elem = jsonObject.get("earlyPrograms");
                if (elem != null && !elem.isJsonNull()) {
                    JsonArray array = elem.getAsJsonArray();
                    // An empty array keeps the generic list from the first pass.
                    if(array.size() > 0) {
                        try {
                            JsonElement innerElement = array.get(0);
                            // Only the first element decides the type of the whole list.
                            // getAsString succeeds for a primitive and throws for an object. For
                            // example, ["a","b"] or [1,2] becomes a List<String> ("1","2"), while
                            // [{"id":1,"name":"x"}] falls to the catch.
                            innerElement.getAsString();
                            //If success we know elements are strings
                            Log.i("Test", "Elements are strings: ");
                            Type type = new TypeToken<ArrayList<String>>() {}.getType();
                            List<String> stringOptions = new Gson().fromJson(array, type);
                            options.setEarlyPrograms(stringOptions);
                        } catch (Exception e) {
                            Log.i("Test", "Elements are not strings: "+ e.getMessage());
                            // Reached when the first element is not a primitive; the array is then
                            // parsed as EarlyProgram objects.
                            Type type = new TypeToken<ArrayList<EarlyProgram>>() {}.getType();
                            List<EarlyProgram> nonStringOptions = new Gson().fromJson(array, type);
                            options.setEarlyPrograms(nonStringOptions);
                        }
                    }
                }
            }
            return options;
        }

    }



}
