package com.velrotia.darbukarhythms.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subscription of a catalogue category: the store SKU, its title and its price as the
 * server gives them. Passed to Purch_dialog in the "subs" argument, hence Parcelable.
 */
public class Subscription implements Parcelable {
    private final String subscriptionId;
    private final String title;
    private final String price;

    public Subscription(String subscriptionId, String title, String price) {
        this.subscriptionId = subscriptionId;
        this.title = title;
        this.price = price;
    }

    /**
     * Must read in the order writeToParcel writes: id, title, price.
     */
    protected Subscription(Parcel in) {
        subscriptionId = in.readString();
        title = in.readString();
        price = in.readString();
    }

    /**
     * Parcelable requires this to rebuild the object, for example when the "subs" argument is read
     * back.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /** The store SKU of the subscription. */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so there are no special flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. Swapping two writes would silently swap the
        // fields, since all three are strings.
        dest.writeString(subscriptionId);
        dest.writeString(title);
        dest.writeString(price);
    }
}
