/*
 * Tests the playlist model through its public surface. PlaylistExpander turns parallel arrays of
 * URIs, titles, descriptions and type tokens into a Playlist. PlaylistLoader writes a playlist to
 * an app-private JSON file and reads it back into a new Playlist. Playlist moves its current index
 * according to the shuffle and repeat modes. Robolectric provides real Context file storage and
 * Parcel on the JVM. The save and load tests pass files between two separate loaders by file name,
 * and every test builds its own playlist, so no playlist state carries over from one test to the
 * next.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quavonix.arabic.ws.Playlist.AdvanceReason;
import quavonix.arabic.ws.Playlist.PlaylistExpander;
import quavonix.arabic.ws.Playlist.PlaylistLoader;
import quavonix.arabic.ws.Playlist.RepeatMode;
import quavonix.arabic.ws.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application. It serves as the file store for openFileOutput and openFileInput,
     * and as the owner whose class name the Context-based expander records.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds an n-track playlist with titles, descriptions and type tokens all left null. With n =
     * 3 the files are t0.mp3, t1.mp3 and t2.mp3. The navigation tests depend on the modes this
     * leaves at their defaults.
     */
    private static Playlist list(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
        }
        return new PlaylistExpander("Radio61811/p", "P").expand(files, null, null, null).build();
    }

    @Test
    public void expandBuildsOneItemPerFileWithTypeTokens() {
        // Built from a Context, so the owner class name comes from ctx's class, and the id comes
        // from the path field set on the next line.
        PlaylistExpander e = new PlaylistExpander(ctx);
        e.path = "Radio61811/radio_playlist";
        // The arrays are matched by position even though their lengths differ: three URIs and
        // titles, one description and two type tokens. The asserts show that item 1 gets no
        // description, item 2 ends up typed FILE, and the "live" token on an http URI makes a
        // live-stream item.
        Playlist p = e.expand(new String[] {"http://s/live", "a.mp3", "b.mp3"}, new String[] {"L", "A", "B"},
                new String[] {"d"}, new String[] {"live", "file"}).build();
        assertEquals(3, p.size());
        assertEquals("Radio61811/radio_playlist", p.id);
        // When the expander is built from a Context and a path, folder is the same value as id.
        assertEquals(p.id, p.folder);
        assertEquals(ctx.getClass().getName(), p.ownerClassName);
        assertTrue(p.getItem(0).type.isLiveStream());
        assertFalse(p.getItem(1).type.isLiveStream());
        assertNull(p.getItem(1).description);
        assertEquals(AudioItem.TrackType.FILE, p.getItem(2).type);
        assertEquals("B", p.getItem(2).title);
    }

    @Test
    public void saveThenLoadKeepsHeaderItemsAndTimestamp() throws IOException {
        PlaylistExpander e = new PlaylistExpander("Radio61811/p", "Name");
        e.shuffleMode = ShuffleMode.SHUFFLE;
        e.repeatMode = RepeatMode.ALL_TRACKS;
        e.ownerClassName = "quavonix.arabic.ws.Radio61811";
        Playlist p = e.expand(new String[] {"http://s/live", "x.mp3"}, new String[] {"L", "X"},
                new String[] {"dl", "dx"}, new String[] {"live", "file"}).build();
        p.getItem(1).artist = "Ar";
        // Taken before the save so that the loaded timestamp can be bounded. It must fall between
        // this instant and the moment of the check, which shows that save records the current
        // time.
        long before = System.currentTimeMillis();
        PlaylistLoader writer = new PlaylistLoader(p);
        writer.save(ctx, "Radio61811_playlist.json");

        PlaylistLoader reader = new PlaylistLoader();
        reader.load(ctx, "Radio61811_playlist.json");
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        // The reader's timestamp must equal the writer's. This shows that load restores the stored
        // value and does not stamp a fresh one.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist q = reader.createPlaylist(ctx);
        // isSamePlaylist is true for the reloaded copy while isEqualTo is false, so the two
        // methods compare different things. The test fixes only that split.
        assertTrue(q.isSamePlaylist(p));
        assertFalse(q.isEqualTo(p));
        assertEquals("Name", q.name);
        assertEquals(p.folder, q.folder);
        // A playlist that came from an expander and was then reloaded reports AUTOMATIC as its
        // source.
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("quavonix.arabic.ws.Radio61811", q.ownerClassName);
        assertEquals(2, q.size());
        assertTrue(q.getItem(0).type.isLiveStream());
        // Per-item fields survive the round trip. A field that was never set, such as item 0's
        // artist, comes back null.
        assertTrue(q.getItem(1).isSameAs(p.getItem(1)));
        assertEquals("dx", q.getItem(1).description);
        assertEquals("Ar", q.getItem(1).artist);
        assertNull(q.getItem(0).artist);
    }

    @Test
    public void loadReportsMissingAndBadFiles() throws IOException {
        try {
            // A name with no file behind it must fail with FileNotFoundException.
            new PlaylistLoader().load(ctx, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A JSON object holding only an id is readable JSON but not a complete playlist. Load must
        // therefore fail with a plain IOException, not the not-found subtype.
        OutputStream out = ctx.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{\"id\":\"x\"}".getBytes());
        out.close();
        PlaylistLoader loader = new PlaylistLoader();
        try {
            loader.load(ctx, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            // After a failed load, the loader reports the failure through hasFailed.
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void loadStopsWhenCancelledFromOutside() throws IOException {
        // A 3-track playlist is saved so that the load below has real content to read.
        new PlaylistLoader(list(3)).save(ctx, "c.json");
        final PlaylistLoader loader = new PlaylistLoader();
        // Wraps the context so that every read from the file first sets the loader's state to
        // CANCELLED, as an outside caller would do mid-load. Load must then return without
        // throwing.
        Context cancelling = new ContextWrapper(ctx) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // getFileStreamPath gives the same file that openFileInput would open, so the
                // bytes read are exactly the saved ones.
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        loader.state = PlaylistLoader.LoaderState.CANCELLED;
                        return super.read(b, off, len);
                    }
                };
            }
        };
        loader.load(cancelling, "c.json");
        assertTrue(loader.isCancelled());
        try {
            // A cancelled loader has nothing to build, so createPlaylist throws IOException
            // instead of returning a partial list.
            loader.createPlaylist(ctx);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void cancelledExpanderAddsNothingAndBuildsNothing() {
        PlaylistExpander e = new PlaylistExpander("id", "n");
        // A newly made expander starts out pending.
        assertTrue(e.isPending());
        e.cancel();
        // After cancel, expand returns the expander still in the cancelled state, build returns
        // null, and the expander is neither pending nor running.
        assertTrue(e.expand(new String[] {"a"}, null, null, null).isCancelled());
        assertNull(e.build());
        assertFalse(e.isPending() || e.isRunning());
    }

    @Test
    public void sequentialNextAndPreviousFollowRepeatMode() {
        Playlist p = list(3);
        // On a fresh list the first next moves to index 0.
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.next(AdvanceReason.COMPLETED)); // OFF stops at the end
        assertEquals(2, p.getCurrentIndex());
        // With ONE_TRACK, a COMPLETED advance stays on index 2, but a MANUAL next still moves on,
        // here wrapping from 2 to 0.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous from index 0 returns false and leaves the index unchanged.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerRound() {
        Playlist p = list(6);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Three rounds of six COMPLETED advances under SHUFFLE with ALL_TRACKS. Each round must
        // reach all six indexes exactly once, so a fresh round starts after the sixth step.
        for (int round = 0; round < 3; round++) {
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < 6; i++) {
                int before = p.getCurrentIndex();
                assertTrue(p.next(AdvanceReason.COMPLETED));
                assertTrue(seen.add(p.getCurrentIndex()));
                // From the second step on, previous must retrace the shuffled order back to the
                // track that was current before the step. The MANUAL next then moves forward
                // again, and the round must still produce six distinct indexes.
                if (i > 0) {
                    p.previous();
                    assertEquals(before, p.getCurrentIndex());
                    p.next(AdvanceReason.MANUAL);
                }
            }
        }
        // From here on repeat is OFF, so the end of a shuffled round stops instead of starting a
        // new one.
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex((p.getCurrentIndex() + 1) % 6); // a new round starting at the picked track
        for (int i = 0; i < 5; i++) {
            assertTrue(p.next(AdvanceReason.MANUAL));
        }
        // Five MANUAL steps reach the other five tracks. The sixth finds the round used up and,
        // with OFF, returns false.
        assertFalse(p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void audioItemParcelsAndClassifiesItsUri() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.TrackType.LIVE);
        item.year = "1999";
        // Round trip through a Parcel: write, rewind to position 0, read back with AudioItem's
        // class loader, then recycle the pooled parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // The copy counts as the same item, and extra fields such as year come through.
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("1999", copy.year);
        assertTrue(copy.type.isLiveStream());
        assertTrue(copy.isRemote());
        // A remote LIVE item is not downloadable, while the same URI typed FILE is. The change of
        // type also makes areSame false, so type takes part in that comparison.
        assertFalse(copy.isDownloadable());
        copy.type = AudioItem.TrackType.FILE;
        assertTrue(copy.isDownloadable());
        assertFalse(AudioItem.areSame(item, copy));
        // A relative path counts as an asset. An absolute path or a file: URI does not.
        assertTrue(new AudioItem("s/a.mp3", null, null, null).isAsset());
        assertFalse(new AudioItem("/sdcard/a.mp3", null, null, null).isAsset());
        assertFalse(new AudioItem("file:a.mp3", null, null, null).isAsset());
        // Empty items are never the same as each other, and two nulls are not the same either, so
        // missing data never counts as a match.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, null));
    }

    @Test
    public void onlyListsWithWebTracksAreExpandable() {
        // A list with one web URI (https or rtsp here) among local ones is expandable, whatever
        // its type tokens say. A list of only local paths is not.
        assertTrue(Playlist.isExpandable(new String[] {"file", "file"}, new String[] {"a.mp3", "https://h/b.mp3"}));
        assertTrue(Playlist.isExpandable(new String[] {"live"}, new String[] {"rtsp://h/s"}));
        assertFalse(Playlist.isExpandable(new String[] {"file", "file"}, new String[] {"a.mp3", "/sdcard/b.mp3"}));
    }
}
