/*
 * Pairs a numeric id with a name, read from JSON by Gson and sent across processes as a
 * Parcelable. The parcel format is the int id followed by the name string. toString renders the
 * object as JSON through the shared Gson.
 */
package app.config.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.json.GsonProvider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EarlyProgram implements Parcelable {


    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Must read in the same order as writeToParcel: id first, then name.
     */
    protected EarlyProgram(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    /**
     * Needed so that AppConfig can rebuild EarlyProgram elements from its parcel.
     */
    public static final Creator<EarlyProgram> CREATOR = new Creator<EarlyProgram>() {
        @Override
        public EarlyProgram createFromParcel(Parcel in) {
            return new EarlyProgram(in);
        }

        @Override
        public EarlyProgram[] newArray(int size) {
            return new EarlyProgram[size];
        }
    };

    @Override
    public String toString() {
        return GsonProvider.getInstance().getGson().toJson(this);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

}
