/*
 * Carries one notification that Gson decodes from JSON keys such as "title", "body" and "options",
 * and lets it travel between Android components as a Parcelable. Values arrive through Gson or the
 * all-fields constructor and leave only through getters, since the class has no setters.
 * writeToParcel and the Parcel constructor must keep the same field order, because the parcel
 * holds no field names. CREATOR is how a Parcel reader rebuilds instances. Survey choices are
 * nested SurveyOption objects, parceled as a typed list.
 */
package com.brabevel.core.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationModel implements Parcelable {

     public enum Type {
        internal, external
    }

    public enum Category {
        text, textimage, texturl, textimageurl,
        /**
         * Gson matches these constants by the hyphenated annotation names, so JSON "survey-yesno"
         * maps to surveyyesno; unannotated constants such as textimage match their own names.
         */
        @SerializedName("survey-yesno")
        surveyyesno,
        @SerializedName("survey-5stars")
        survey5stars,
        @SerializedName("survey-acceptdecline")
        surveyacceptdecline,
        @SerializedName("survey-multichoice")
        surveymultichoice,
        @SerializedName("survey-custom")
        surveycustom
    }

    @SerializedName("id")
    private Integer id;

    /**
     * The JSON key "title" fills the subject field, which getSubject() returns.
     */
    @SerializedName("title")
    private String subject;

    @SerializedName("body")
    private String body;

    @SerializedName("imageURL")
    private String imageUrl;

    @SerializedName("webURL")
    private String webUrl;

    @SerializedName("category")
    private Category category;

    @SerializedName("type")
    private Type type;

    @SerializedName("sound")
    private String sound;

    @SerializedName("badge")
    private String badge;

    @SerializedName("dueDate")
    private String dueDate;

    @SerializedName("isResponseMandatory")
    private Boolean isResponseMandatory;

    @SerializedName("options")
    private List<SurveyOption> surveyOptions;

    /**
     * The raw "extraData" value is kept as a string and is not parsed here.
     */
    @SerializedName("extraData")
    private String extras;

    /**
     * Stores every argument as given, nulls included; the options list reference is kept, not
     * copied.
     */
    public NotificationModel(Integer id, String subject, String body, String imageUrl, String webUrl, Category category,
                             Type type, String sound, String badge, String dueDate, Boolean isResponseMandatory,
                             List<SurveyOption> surveyOptions, String extras) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.imageUrl = imageUrl;
        this.webUrl = webUrl;
        this.category = category;
        this.type = type;
        this.sound = sound;
        this.badge = badge;
        this.dueDate = dueDate;
        this.isResponseMandatory = isResponseMandatory;
        this.surveyOptions = surveyOptions;
        this.extras = extras;
    }

    public String getDueDate() {
        return dueDate;
    }

    public Boolean getIsResponseMandatory() {
        return isResponseMandatory;
    }

    public List<SurveyOption> getSurveyOptions() {
        return surveyOptions;
    }

    public String getExtras() {
        return extras;
    }

    public Integer getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Category getCategory() {
        return category;
    }

    public Type getType() {
        return type;
    }

    public String getSound() {
        return sound;
    }

    public String getBadge() {
        return badge;
    }

    protected NotificationModel(Parcel in) {
        // readValue pairs with writeValue and records a null marker, so a missing id comes back as
        // null, not 0.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        subject = in.readString();
        body = in.readString();
        imageUrl = in.readString();
        webUrl = in.readString();
        // Enums travel as ordinals with -1 for null: textimage is written as 1 and read back
        // through Category.values()[1]. Reordering or inserting constants changes what an ordinal
        // means.
        int categoryIndex = in.readInt();
        category = categoryIndex == -1 ? null : Category.values()[categoryIndex];
        int typeIndex = in.readInt();
        type = typeIndex == -1 ? null : Type.values()[typeIndex];
        sound = in.readString();
        badge = in.readString();
        dueDate = (String) in.readValue(String.class.getClassLoader());
        // This is a tri-state Boolean: -1 means null, 1 means true and 0 means false, matching the
        // int that writeToParcel writes.
        int isResponseMandatoryIsNull = in.readInt();
        isResponseMandatory = isResponseMandatoryIsNull == -1 ? null : isResponseMandatoryIsNull == 1;
        // Rebuilds the options through SurveyOption.CREATOR, mirroring writeTypedList in
        // writeToParcel.
        surveyOptions = in.createTypedArrayList(SurveyOption.CREATOR);
        extras = in.readString();
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them, so a new field must go
     * at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(imageUrl);
        dest.writeString(webUrl);
        dest.writeInt(category == null ? -1 : category.ordinal());
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(sound);
        dest.writeString(badge);
        dest.writeValue(dueDate);
        // Encodes the Boolean as -1, 1 or 0 so that null survives the round trip.
        dest.writeInt(isResponseMandatory == null ? -1 : isResponseMandatory ? 1 : 0);
        dest.writeTypedList(surveyOptions);
        dest.writeString(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use this to rebuild one instance through the protected Parcel constructor or
     * to allocate a typed array.
     */
    public static final Parcelable.Creator<NotificationModel> CREATOR = new Parcelable.Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
}
