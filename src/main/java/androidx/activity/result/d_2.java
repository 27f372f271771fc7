/*
 * Carries an IntentSender, an Intent and two ints across process boundaries as a Parcelable. The
 * Parcel constructor reads the fields in the same order that writeToParcel writes them: sender,
 * intent, c, then d. The nested b_2 builds instances from a PendingIntent or an IntentSender.
 */
package androidx.activity.result;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public final class d_2 implements Parcelable {
    private final IntentSender sender;
    private final Intent intent;
    private final int c;
    private final int d;

    /**
     * Package-private, so outside code gets instances through b_2 or CREATOR.
     */
    d_2(IntentSender sender, Intent intent, int c, int d) {
        this.sender = sender;
        this.intent = intent;
        this.c = c;
        this.d = d;
    }

    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel parcel) {
            return new d_2(parcel);
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };

    /**
     * The read order must match writeToParcel, or the two parcelables and the two ints would be
     * swapped between fields.
     */
    d_2(Parcel parcel) {
        sender = parcel.readParcelable(IntentSender.class.getClassLoader());
        intent = parcel.readParcelable(Intent.class.getClassLoader());
        c = parcel.readInt();
        d = parcel.readInt();
    }

    /**
     * The getter names do not line up with the fields: a() returns the Intent and d() returns the
     * sender.
     */
    public Intent a() {
        return intent;
    }

    public int b() {
        return c;
    }

    public int c() {
        return d;
    }

    public IntentSender d() {
        return sender;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(sender, flags);
        parcel.writeParcelable(intent, flags);
        parcel.writeInt(c);
        parcel.writeInt(d);
    }

    public static final class b_2 {
        private Intent intent;
        private int c;
        private int d;
        private IntentSender sender;

        public b_2(PendingIntent pendingIntent) {
            this(pendingIntent.getIntentSender());
        }

        /**
         * Only the sender is stored here, so in this class intent, c and d stay null, 0 and 0 when a()
         * builds the result.
         */
        public b_2(IntentSender sender) {
            this.sender = sender;
        }

        public d_2 a() {
            return new d_2(sender, intent, c, d);
        }
    }
}
