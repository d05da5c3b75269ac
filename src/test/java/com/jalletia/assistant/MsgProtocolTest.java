/*
 * Checks the frame format against fixed bytes, then splitting joined and partial arrays with
 * AnalysisStream, then reading frames from a chunked stream through StreamLib.GetMessage and a
 * DataStreamContainer, and finally the per-IP password store. The header ends with the count of
 * type, action and body bytes, and every frame ends with two 0x77 bytes.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/** The frame rules that every connection rests on, and the password store. */
@RunWith(RobolectricTestRunner.class)
public class MsgProtocolTest {

	/**
	 * Puts b after a in a new array, for a stream holding two frames.
	 */
	private static byte[] join(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void framesCarryLengthTypeActionBodyAndEndMark() {
		// "abc" is three bytes; with type and action that makes the 5 before 3 and 1, and a null
		// body gives 2.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 5, 3, 1, 'a', 'b', 'c', 0x77, 0x77 },
				MsgProtocol.createMessage((byte) 3, (byte) 1, "abc".getBytes()));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 2, 7, 1, 0x77, 0x77 },
				MsgProtocol.createMessage((byte) 7, (byte) 1, null));
		// intToBytes is big-endian: the most significant byte comes first.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Transfer.intToBytes(0x01020304));
	}

	@Test
	public void analysisTakesTheFirstFrameAndKeepsTheRest() throws Exception {
		byte[] one = MsgProtocol.createMessage((byte) 5, (byte) 2, "12".getBytes());
		byte[] two = MsgProtocol.createMessage((byte) 1, (byte) 1, null);
		AnalysisResult r = MsgProtocol.AnalysisStream(join(one, two));
		assertEquals(5, r.msg.Type);
		assertEquals(2, r.msg.Action);
		assertEquals("12", new String(r.msg.Body));
		// What remains after the first frame is exactly the second frame.
		assertArrayEquals(two, r.RemainStream);
		r = MsgProtocol.AnalysisStream(r.RemainStream);
		// A frame made with a null body reads back with a null body, not an empty array.
		assertNull(r.msg.Body);
		assertEquals(0, r.RemainStream.length);

		// One byte short of a whole frame: no message, and all bytes are kept for the next
		// attempt.
		byte[] part = Arrays.copyOf(one, one.length - 1);
		r = MsgProtocol.AnalysisStream(part);
		assertNull(r.msg);
		assertArrayEquals(part, r.RemainStream);

		byte[] badEnd = one.clone();
		badEnd[badEnd.length - 1] = 0;
		// A wrong end byte, or a nonzero first header byte, yields no message.
		assertNull(MsgProtocol.AnalysisStream(badEnd).msg);
		assertNull(MsgProtocol.AnalysisStream(new byte[] { 1, 0, 0, 0, 0, 2, 1, 1, 0x77, 0x77 }).msg);
	}

	/** Hands out the given chunks, one per read, as a socket may. */
	private static InputStream chunks(final byte[]... parts) {
		// Each read copies a whole part and ignores len, so each part must fit the caller's
		// buffer; single-byte reads are not expected.
		return new InputStream() {
			int next = 0;

			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// -1 after the last part marks the end of the stream.
				if (next == parts.length) {
					return -1;
				}
				byte[] p = parts[next++];
				System.arraycopy(p, 0, b, off, p.length);
				return p.length;
			}
		};
	}

	@Test
	public void streamReadsSplitAndJoinedFramesOneAtATime() throws Exception {
		byte[] one = MsgProtocol.createMessage((byte) 1, (byte) 1, null);
		byte[] two = MsgProtocol.createMessage((byte) 5, (byte) 1, new byte[2000]);
		byte[] both = join(one, two);
		DataStreamContainer c = new DataStreamContainer();
		// Frame one is 10 bytes and frame two 2010, so the cuts give half a header, then frame one
		// plus the start of frame two, then the rest of frame two.
		InputStream in = chunks(Arrays.copyOf(both, 5), Arrays.copyOfRange(both, 5, 1024),
				Arrays.copyOfRange(both, 1024, both.length));
		// Five bytes are not a frame, so this call returns null instead of reading on.
		assertNull(StreamLib.GetMessage(in, c));
		assertEquals(1, StreamLib.GetMessage(in, c).Type);
		LJYMessage m = StreamLib.GetMessage(in, c);
		assertEquals(5, m.Type);
		assertEquals(2000, m.Body.length);
		// Once the parts run out the next call must throw rather than return null, which tells a
		// closed stream from a partial frame.
		try {
			StreamLib.GetMessage(in, c);
			fail("the end of the stream was not reported");
		} catch (Exception expected) {
		}

		c = new DataStreamContainer();
		in = chunks(join(one, one));
		// Both frames arrive in one read, so the second must come from the bytes kept in the
		// container, as the stream holds nothing more.
		assertEquals(1, StreamLib.GetMessage(in, c).Action);
		assertEquals(1, StreamLib.GetMessage(in, c).Action);
	}

	@Test
	public void passwordStoreInsertsThenUpdatesOneRowPerIp() {
		StorageHelper store = new StorageHelper(RuntimeEnvironment.getApplication());
		// An IP with no row reads back as "".
		assertEquals("", store.getPassword("127.0.0.1"));
		store.setPassword("127.0.0.1", "first");
		store.setPassword("127.0.0.2", "other");
		// Setting the same IP again replaces its row, since IP is the primary key, and leaves the
		// other IP alone.
		store.setPassword("127.0.0.1", "second");
		assertEquals("second", store.getPassword("127.0.0.1"));
		assertEquals("other", store.getPassword("127.0.0.2"));
	}
}
