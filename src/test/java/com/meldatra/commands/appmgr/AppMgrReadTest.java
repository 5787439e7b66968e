/*
 * Checks AppMgr's public read calls against the stream layout they expect. Each Parcelable is
 * written to an ObjectOutputStream as an int byte count followed by its marshalled parcel bytes,
 * and an array is preceded by an int element count. One test writes a component, a two-element
 * component array and an intent filter, then reads them back in that order. The other cuts a
 * parcel short and expects an EOFException.
 */
package com.meldatra.commands.appmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public read calls, on framework objects stored as length-prefixed parcels. */
@RunWith(RobolectricTestRunner.class)
public class AppMgrReadTest {
    /**
     * Fresh for each test, since JUnit makes a new instance per test method; input() reads back
     * whatever it holds.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Test
    public void readsComponentsAndIntentFilter() throws IOException {
        ComponentName main = new ComponentName("com.example", "com.example.Main");
        ComponentName receiver = new ComponentName("com.example", "com.example.Receiver");
        // Closing the stream at the end of the try block flushes its buffered block data into
        // bytes, so the block must end before input() is called.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            writeParcel(out, main);
            // Element count that readComponentArray reads before the two parcels that follow.
            out.writeInt(2);
            writeParcel(out, main);
            writeParcel(out, receiver);
            writeParcel(out, new IntentFilter(Intent.ACTION_VIEW));
        }
        AppMgr appMgr = new AppMgr();
        ObjectInputStream in = input();
        assertEquals(main, appMgr.readComponentName(in));
        assertArrayEquals(new ComponentName[] {main, receiver}, appMgr.readComponentArray(in));
        IntentFilter filter = appMgr.readIntentFilter(in);
        assertEquals(1, filter.countActions());
        assertEquals(Intent.ACTION_VIEW, filter.getAction(0));
    }

    @Test(expected = EOFException.class)
    public void parcelStreamEndingEarlyThrows() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Announces 16 bytes but supplies only 8, so reading runs out of input partway through
            // the parcel.
            out.writeInt(16);
            out.write(new byte[8]);
        }
        new AppMgr().readParcel(input());
    }

    private static void writeParcel(ObjectOutputStream out, Parcelable value) throws IOException {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        // The bytes are already copied into data, so the parcel can be recycled before they are
        // written out.
        parcel.recycle();
        out.writeInt(data.length);
        out.write(data);
    }

    private ObjectInputStream input() throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
