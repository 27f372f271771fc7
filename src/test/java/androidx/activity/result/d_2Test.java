/*
 * Checks under Robolectric that a d_2 built by d_2.b_2 from an IntentSender survives writeToParcel
 * and d_2.CREATOR.createFromParcel. After the round trip d(), b() and c() must be unchanged, d()
 * must equal the sender given to the builder, and a() must be null.
 */
package androidx.activity.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.IntentSender;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class d_2Test {
  @Test
  public void parcelRoundTripKeepsEveryField() {
    // Backing the IntentSender with a Binder gives the parcel a binder it can write and read back.
    IntentSender sender = new IntentSender((IBinder) new Binder());
    d_2 sent = new d_2.b_2(sender).a();
    Parcel parcel = Parcel.obtain();
    sent.writeToParcel(parcel, 0);
    // The parcel must be rewound to position 0 so that CREATOR reads from the start of what was
    // written.
    parcel.setDataPosition(0);
    d_2 read = d_2.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertEquals(sent.d(), read.d());
    assertEquals(sender, read.d());
    assertNull(read.a());
    assertEquals(sent.b(), read.b());
    assertEquals(sent.c(), read.c());
  }
}
