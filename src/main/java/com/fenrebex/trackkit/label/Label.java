package com.fenrebex.trackkit.label;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * A map mark that belongs to no track. Its sound (sound.m4a) and images (stored by name) live in
 * labels/<labelId>/ under the TrackKit directory. LabelManager keeps all labels as Gson JSON; a new
 * label that is not yet in that list travels as a Parcelable. equals is left as identity.
 */
public class Label implements Parcelable {

    private int labelId = 0;
    private String name = null;
    private String note = null;
    private LatLng coordinate = null;
    private Date createDate = null;
    /**
     * 1-based: the icon shown is icon_<type>.
     */
    private int type = 1;
    private boolean audioRecord = false;
    private String url = null;
    private ArrayList<String> images = null;

    /**
     * Constructs the label with the create date set to now and the first icon.
     */
    public Label(LatLng coordinate, int labelId) {
        this.coordinate = coordinate;
        this.labelId = labelId;
        this.createDate = new Date();
    }

    public int getLabelId() {
        return labelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isAudioRecord() {
        return audioRecord;
    }

    public void setAudioRecord(boolean audioRecord) {
        this.audioRecord = audioRecord;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getImageCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Gets the file name of the image at the index, inside labels/<labelId>/.
     */
    public String getImage(int index) {
        return images.get(index);
    }

    public void addImage(String imageName) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(imageName);
    }

    /**
     * Removes only the name; the caller deletes the file.
     */
    public void deleteImage(int index) {
        if (images != null && images.size() > index) {
            images.remove(index);
        }
    }

    /**
     * Deletes the label's folder labels/<labelId>/ with its sound and images. May run more than
     * once.
     */
    public void deleteContent() {
        try {
            File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels/" + labelId);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(labelId);
        out.writeString(name);
        out.writeString(note);
        out.writeParcelable(coordinate, flags);
        out.writeLong(createDate.getTime());
        out.writeInt(type);
        out.writeInt(audioRecord ? 1 : 0);
        out.writeString(url);
        out.writeStringList(images);
    }

    private Label(Parcel in) {
        labelId = in.readInt();
        name = in.readString();
        note = in.readString();
        coordinate = in.readParcelable(LatLng.class.getClassLoader());
        createDate = new Date(in.readLong());
        type = in.readInt();
        audioRecord = in.readInt() != 0;
        url = in.readString();
        images = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Label> CREATOR = new Parcelable.Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel in) {
            return new Label(in);
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };
}
