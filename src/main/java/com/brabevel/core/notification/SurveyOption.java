/*
 * Describes one answer choice of a survey notification, which Gson fills from "id", "text", "type"
 * and "allowBlank" and which is parceled inside NotificationModel's options list. The no-arg
 * constructor leaves every field null for Gson to fill. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.brabevel.core.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SurveyOption implements Parcelable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("text")
    private String text;

    @SerializedName("type")
    private String type;

    @SerializedName("allowBlank")
    private Boolean allowBlank;

    public SurveyOption() {}

    public String getText() {
        return text;
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Boolean getAllowBlank() {
        return allowBlank;
    }

    protected SurveyOption(Parcel in) {
        // Boxed fields use readValue so that null ids, types and flags survive; allowBlank comes
        // back as null, not false, when it was absent.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        text = in.readString();
        type = (String) in.readValue(String.class.getClassLoader());
        allowBlank = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(text);
        dest.writeValue(type);
        dest.writeValue(allowBlank);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SurveyOption> CREATOR = new Parcelable.Creator<SurveyOption>() {
        @Override
        public SurveyOption createFromParcel(Parcel in) {
            return new SurveyOption(in);
        }

        @Override
        public SurveyOption[] newArray(int size) {
            return new SurveyOption[size];
        }
    };

}
