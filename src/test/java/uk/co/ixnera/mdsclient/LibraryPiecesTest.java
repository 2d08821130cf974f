/*
 * Exercises the helper classes bundled with the app in a single Robolectric test, each through a
 * short round trip. It covers versioned parcel fields, file storage through Okio, stream settings
 * and frame handling, thread and provider factories, a delegating item, hex and distinguished-name
 * parsing, and lifecycle reporting on an activity. The blocks share only the temporary folder, and
 * each checks just the values its own calls return.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import app.api.ApiUrlBuilder;
import app.concurrent.NamedThreadFactory;
import app.concurrent.ProviderFactory;
import app.item.DelegatingItem;
import app.parcel.ParcelableVersionedParcel;
import app.storage.FileStore;
import app.ui.LifecycleActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import okhttp3.EventListener;
import okio.BufferedSink;
import okio.Buffer;
import okio.Okio;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stream.control.FrameHandler;
import stream.control.Settings;

/** The library pieces the app bundles. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundledPiecesWorkWhenCalled() throws Exception {
        Parcel parcel = Parcel.obtain();
        ParcelableVersionedParcel out = new ParcelableVersionedParcel(parcel);
        out.setOutputField(1);
        out.writeInt(42);
        out.setOutputField(2);
        out.writeString("name");
        out.setOutputField(3);
        out.writeByteArray(new byte[]{1, 2});
        out.closeField();
        // Rewinding lets a second reader walk the same bytes. readField(2) skips field 1, and
        // readField(4) returns false because field 4 was never written.
        parcel.setDataPosition(0);
        ParcelableVersionedParcel in = new ParcelableVersionedParcel(parcel);
        assertTrue(in.readField(2));
        assertEquals("name", in.readString());
        assertTrue(in.readField(3));
        assertArrayEquals(new byte[]{1, 2}, in.readByteArray());
        assertFalse(in.readField(4));

        File file = new File(folder.getRoot(), "a/b/file");
        // The parent folders a/b are created first. openOutput then writes "ab" and openAppend
        // adds "cd", giving a length of 4.
        FileStore.DEFAULT.createDirectory(file.getParentFile());
        try (BufferedSink sink = Okio.buffer(FileStore.DEFAULT.openOutput(file))) {
            sink.writeUtf8("ab");
        }
        try (BufferedSink sink = Okio.buffer(FileStore.DEFAULT.openAppend(file))) {
            sink.writeUtf8("cd");
        }
        assertEquals(4, FileStore.DEFAULT.length(file));
        File renamed = new File(folder.getRoot(), "renamed");
        FileStore.DEFAULT.rename(file, renamed);
        assertFalse(FileStore.DEFAULT.exists(file));
        assertEquals("abcd", Okio.buffer(FileStore.DEFAULT.openInput(renamed)).readUtf8());
        FileStore.DEFAULT.delete(renamed);
        assertFalse(FileStore.DEFAULT.exists(renamed));

        Settings settings = new Settings().set(1, 10).set(7, 99);
        // The merge overwrites id 1 with 5 and keeps id 7 at 99, while id 12 has no slot among the
        // ten values. The window size comes from id 7 and falls back to 65535 when the settings
        // are empty.
        settings.merge(new Settings().set(1, 5).set(12, 3));
        assertArrayEquals(new int[]{0, 5, 0, 0, 0, 0, 0, 99, 0, 0}, settings.values);
        assertEquals(99, settings.getWindowSize());
        assertEquals(65535, new Settings().getWindowSize());

        Buffer frame = new Buffer().writeUtf8("abcdef");
        // Handling 4 bytes of the six-byte frame consumes them, leaving "ef" in the buffer.
        assertTrue(FrameHandler.DEFAULT.onData(1, frame, 4, false));
        assertEquals("ef", frame.readUtf8());
        assertTrue(FrameHandler.DEFAULT.onHeaders(1, null) && FrameHandler.DEFAULT.onHeadersFinished(1, null, true));

        Thread thread = new NamedThreadFactory("guide", true).newThread(() -> { });
        assertEquals("guide", thread.getName());
        assertTrue(thread.isDaemon());
        // ProviderFactory hands back the one listener it was given, even for a null argument.
        assertSame(EventListener.NONE, new ProviderFactory(EventListener.NONE).create(null));
        AtomicInteger calls = new AtomicInteger();
        DelegatingItem item = new DelegatingItem(() -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        }, "label", false, "item", true);
        // getDuration returns -1, and the supplied function has run exactly once by then. toString
        // gives the fourth constructor argument.
        assertEquals(-1L, item.getDuration());
        assertEquals(1, calls.get());
        assertEquals("item", item.toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Blanks and newlines between hex pairs are skipped: " a1 \n0F\n" writes the two bytes
        // 0xA1 and 0x0F and returns their count. A non-hex pair throws IOException.
        assertEquals(2, new ApiUrlBuilder().writeHex(" a1 \n0F\n", bytes));
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x0F}, bytes.toByteArray());
        try {
            new ApiUrlBuilder().writeHex("zz", bytes);
            fail();
        } catch (IOException expected) {
        }
        // A value starting with # is read as encoded bytes, while a backslash-escaped # stays
        // literal text. Each addOid call appends one RDN to holder.
        ApiUrlBuilder name = new ApiUrlBuilder(BCStyle.INSTANCE).addOid(BCStyle.CN, "#0c0548656c6c6f").addOid(BCStyle.O, "\\#literal");
        assertEquals("Hello", ((RDN) ((Vector) name.holder).get(0)).getFirst().getValue().toString());
        assertEquals("#literal", ((RDN) ((Vector) name.holder).get(1)).getFirst().getValue().toString());

        LifecycleActivity activity = Robolectric.buildActivity(LifecycleActivity.class).setup().get();
        // setup() runs the activity through its lifecycle, after which the lifecycle report
        // fragment is registered under this tag.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag"));
    }
}
