/*
 * Tests recording with encoders from Device.addEncoder, which pass their input straight to output.
 * The written file therefore holds the converted frames and audio bytes exactly. Frames are built
 * as RGBA buffers, and the expected output is YUV 4:2:0 bytes from the BT.601 constants. Pauses
 * must drop frames and audio ticks, and encoder choice must follow the colour layouts the muxer
 * writes and the board.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	// BT.601: Y, U, V of solid red, green and white.
	private static final byte[] RED = {82, 90, (byte) 240};
	private static final byte[] GREEN = {(byte) 144, 54, 34};
	private static final byte[] WHITE = {(byte) 235, (byte) 128, (byte) 128};

	@Before
	public void setUp() {
		Device.start();
		// boardChecked is static, so resetting it makes each test run the board check again.
		ReflectionHelpers.setStaticField(VideoWriter.class, "boardChecked", false);
	}

	/** A 4x2 RGBA frame of one colour, or quadrants of four colours for a 4x4 one. */
	private static EncodedPacket frame(int size, int... rgb) {
		ByteBuffer pixels = ByteBuffer.allocate(size * 4);
		for (int p = 0; p < size; ++p) {
			// For one colour every pixel uses index 0; for four, p / 8 picks the top or bottom
			// half of a 4x4 frame and (p % 4) / 2 the left or right half, so pixel 6 (row 1,
			// column 2) gets c = 3, the second colour.
			int c = rgb.length == 3 ? 0 : 3 * ((p / 8) * 2 + (p % 4) / 2);
			pixels.put(new byte[] {(byte) rgb[c], (byte) rgb[c + 1], (byte) rgb[c + 2], (byte) 255});
		}
		return new EncodedPacket(pixels);
	}

	private static boolean write(int r, int g, int b) {
		return Norratia.writeFrame(() -> frame(8, r, g, b), 40);
	}

	/** A solid 4x2 frame in the planar layout: 8 Y, 2 U, 2 V. */
	private static byte[] planar(byte[] yuv) {
		byte[] out = new byte[12];
		for (int i = 0; i < 12; ++i) {
			// Indexes 0 to 7 take Y, 8 and 9 take U, 10 and 11 take V, since 4:2:0 keeps one
			// chroma pair per 2x2 block.
			out[i] = yuv[i < 8 ? 0 : i < 10 ? 1 : 2];
		}
		return out;
	}

	@Test
	public void recordsTheFramesHandedOnOutsidePauses() throws Exception {
		Device.addEncoder("OMX.device.avc", "video/avc", 4096, CodecCapabilities.COLOR_FormatYUV420Planar);
		assertTrue(Norratia.startRecording(4, 2, null));
		assertTrue(write(255, 0, 0));
		assertTrue(write(0, 255, 0));
		Norratia.pauseRecording();
		// The frame offered while paused is refused and never reaches the file.
		assertFalse(write(0, 0, 255));
		Norratia.resumeRecording();
		assertTrue(write(255, 255, 255));
		Video video = Norratia.stopRecording();

		assertEquals(3, video.frameCount);
		// Three 12-byte frames, 36 bytes in all, in the order written, without the blue one.
		ByteBuffer expected = ByteBuffer.allocate(36).put(planar(RED)).put(planar(GREEN)).put(planar(WHITE));
		assertArrayEquals(expected.array(), Files.readAllBytes(video.file.toPath()));
	}

	@Test
	public void recordsTheSoundOfTicksOutsidePauses() throws Exception {
		Device.addEncoder("OMX.device.avc", "video/avc", 4096, CodecCapabilities.COLOR_FormatYUV420Planar);
		Device.addEncoder("OMX.device.aac", "audio/mp4a-latm", 4096);
		int[] skipped = {0};
		// An 8000 Hz mono source that writes 160 zero bytes per read and counts its skips.
		AudioSource sound = new AudioSource() {
			public int getSampleRate() {
				return 8000;
			}

			public int getNumChannels() {
				return 1;
			}

			public int read(ByteBuffer buffer) {
				buffer.put(new byte[160]);
				return 160;
			}

			public void skip() {
				++skipped[0];
			}
		};
		assertTrue(Norratia.startRecording(4, 2, sound));
		write(255, 0, 0);
		Norratia.onAudioTick(0);
		Norratia.pauseRecording();
		// The tick during the pause calls skip instead of reading.
		Norratia.onAudioTick(20);
		Norratia.resumeRecording();
		Norratia.onAudioTick(40);
		Video video = Norratia.stopRecording();

		assertEquals(1, skipped[0]);
		// One 12-byte video frame plus two 160-byte audio reads, from the ticks at 0 and 40.
		assertEquals(12 + 2 * 160, video.file.length());
	}

	@Test
	public void convertsToTheCodecsLayoutAndSize() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 2, 2);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		MediaCodec codec = Device.startedEncoder("OMX.test.avc", format);
		Muxer muxer = new Muxer();
		// A 2x2 semi-planar encoder fed 4x4 frames, so the muxer must both scale down and convert
		// the layout.
		muxer.configure(new CodecSession(codec, format, new VideoSize(2, 2)), new VideoSize(4, 4));
		muxer.startInput();
		// Quadrants red, green / blue, white, scaled to one pixel each; chroma from the top left.
		assertTrue(muxer.encodeFrame(frame(16, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255), 40));
		// Four Y bytes, one per quadrant, then one interleaved U, V pair taken from the top-left
		// colour, which matches RED's U and V.
		assertArrayEquals(new byte[] {82, (byte) 144, 41, (byte) 235, 90, (byte) 240}, Device.output(codec));
	}

	/** The color format of the video encoder that configures. */
	private static int chosenEncoder() {
		VideoWriter writer = new VideoWriter();
		writer.configure(new Muxer(), new VideoSize(64, 36), null, null);
		// Reads back the colour format the writer configured, which tells which encoder was
		// chosen.
		return writer.videoCodec.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
	}

	@Test
	public void triesOnlyEncodersOfALayoutTheMuxerWritesAndOnQualcommOnlyItsOwn() {
		// A device whose one encoder takes only a surface: the game is told no.
		Device.addEncoder("OMX.surface.avc", "video/avc", 4096, CodecCapabilities.COLOR_FormatSurface);
		// A surface-only encoder offers no layout the muxer writes, so starting fails.
		assertFalse(Norratia.startRecording(64, 36, null));

		// Clears the codec list so the next lookup sees only the encoders added after it.
		ShadowMediaCodecList.reset();
		Device.addEncoder("OMX.surface.avc", "video/avc", 4096, CodecCapabilities.COLOR_FormatSurface);
		Device.addEncoder("OMX.device.avc", "video/avc", 4096, CodecCapabilities.COLOR_FormatYUV420Planar);
		assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, chosenEncoder());

		// The board's own encoder, in its semi-planar layout, rather than the listed one.
		ReflectionHelpers.setStaticField(Build.class, "BOARD", "apq8064");
		// The board is checked once and remembered, so the flag must be reset after BOARD changes.
		ReflectionHelpers.setStaticField(VideoWriter.class, "boardChecked", false);
		// Semi-planar is chosen here even though only a surface and a planar encoder are listed.
		assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, chosenEncoder());
	}
}
