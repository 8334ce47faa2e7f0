/*
 * Describes one help video by name, URL and image, filled from JSON and passed through parcels. An
 * extra text field has no JSON annotations and is carried through the parcel between url and
 * image. The parcel order therefore differs from the declaration order, and the constructor and
 * writeToParcel must stay aligned.
 */
package app.config.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.json.GsonProvider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HelpVideo implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("image")
    @Expose
    private String image;

    /**
     * Has no SerializedName; in the parcel it sits third, before image.
     */
    private String extraText;

    /**
     * Order is name, url, extraText, image, matching writeToParcel rather than the field
     * declarations.
     */
    protected HelpVideo(Parcel in) {
        name = in.readString();
        url = in.readString();
        extraText = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(extraText);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by AppConfig's createTypedArrayList to rebuild each video.
     */
    public static final Creator<HelpVideo> CREATOR = new Creator<HelpVideo>() {
        @Override
        public HelpVideo createFromParcel(Parcel in) {
            return new HelpVideo(in);
        }

        @Override
        public HelpVideo[] newArray(int size) {
            return new HelpVideo[size];
        }
    };

    @Override
    public String toString() {
        return  GsonProvider.getInstance().getGson().toJson(this);
    }
}
