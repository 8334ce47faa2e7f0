/*
 * Describes one firmware build offered for update: its status, build identifiers, package path,
 * release notes, and force and wipe switches. Gson fills it from JSON keys that partly differ from
 * the field names, and it travels between components as a Parcelable. status is nullable, so the
 * parcel writes a presence byte before it, and the two booleans are written as single bytes.
 */
package app.config.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RomInfo implements Parcelable {

    @SerializedName("status")
    @Expose
    private Integer status;

    @SerializedName("build")
    @Expose
    private String build;

    @SerializedName("path")
    @Expose
    private String path;

    @SerializedName("releaseNotes")
    @Expose
    private String releaseNotes;

    @SerializedName("buildNumber")
    @Expose
    private String buildNumber;

    /**
     * The JSON key "force" maps here.
     */
    @SerializedName("force")
    @Expose
    private boolean forceUpdate;

    /**
     * The JSON key "wipe" maps here.
     */
    @SerializedName("wipe")
    @Expose
    private boolean wipeData;

    /**
     * No-argument constructor for Gson and for callers.
     */
    public RomInfo() {
    }

    protected RomInfo(Parcel in) {
        // A 0 byte means status was null and no int follows; otherwise the int comes next.
        if (in.readByte() == 0) {
            status = null;
        } else {
            status = in.readInt();
        }
        build = in.readString();
        path = in.readString();
        releaseNotes = in.readString();
        buildNumber = in.readString();
        // Any nonzero byte is true; writeToParcel writes 1 or 0.
        forceUpdate = in.readByte() != 0;
        wipeData = in.readByte() != 0;
    }

    public boolean getForceUpdate() { return forceUpdate; }
    public boolean getWipeData() { return wipeData; }

    public String getBuildNumber() { return buildNumber; }

    public Integer getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }

    /**
     * Lets callers replace the path after parsing.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getReleaseNotes() { return releaseNotes; }

    @Override
    public String toString() {
        return "Rom{" +
                "status=" + status +
                ", build='" + build + '\'' +
                ", path='" + path + '\'' +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", forceUpdate=" + forceUpdate +
                ", wipeData=" + wipeData +
                 '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a presence byte before status so that a null survives the round trip; for
        // example, status 5 is written as bytes 1 then int 5.
        if (status == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(status);
        }
        dest.writeString(build);
        dest.writeString(path);
        dest.writeString(releaseNotes);
        dest.writeString(buildNumber);
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
        dest.writeByte((byte) (wipeData ? 1 : 0));
    }

    public static final Creator<RomInfo> CREATOR = new Creator<RomInfo>() {
        @Override
        public RomInfo createFromParcel(Parcel in) {
            return new RomInfo(in);
        }

        @Override
        public RomInfo[] newArray(int size) {
            return new RomInfo[size];
        }
    };
}
