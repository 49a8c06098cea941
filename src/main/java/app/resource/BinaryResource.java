/*
 * Loads a packed resource file and hands out frame bytes and images built from them. The file
 * opens with a one-byte key, then a frame count with the key added, then one int per frame with
 * key times index added. The constructors call readHeader, which either stops after the offset
 * table or also reads a leading part of the data and removes the key from it. The one-argument
 * constructor then reads the whole body itself. The image getters share loadCachedImage, which
 * keeps a small least-recently-used cache when imageCount is above zero and otherwise builds a
 * fresh image on each call.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.UiHelper;

public final class BinaryResource{

	private String resourceName;

	private int frameCount = 0;
	/**
	 * Number of leading frames the first constructor keeps in data; frames at or past it are not
	 * in memory.
	 */
	private int loadIndex = 0;

	private byte[] data;
	private int[] offsets;

	/**
	 * Image returned by the latest loadCachedImage call; clearCache resets it to null.
	 */
	public Image image;

	private DataInputStream stream;

	/**
	 * First byte of the file; readHeader takes it off the count, off each offset scaled by index
	 * and off each loaded data byte.
	 */
	private int offsetKey = 0;
	private short imageCount = 0;

	private Image[] images;
	private short[] cachedFrame;
	/**
	 * Recency rank per cache slot, kept as a permutation of 0 to imageCount - 1, where 0 marks the
	 * slot to evict next.
	 */
	private short[] cacheAge;
	private short[] cachedMode;
	private short[] cachedParam1;
	private short[] cachedParam2;
	
	public BinaryResource(String resourceName, int loadIndex, int imageCount) throws IOException {
		this.resourceName = resourceName;
		this.loadIndex = loadIndex;
		this.imageCount = (short) imageCount;
		// The stream stays open after construction until openFrame or closeStream closes it.
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
		
		this.readHeader();
		
		new StringBuffer().append("Bin Files ").append(resourceName).append(" OK").toString();
	}

	public BinaryResource(String resourceName)
	throws IOException {
		this.resourceName = resourceName;
		this.loadIndex = 0;
		this.imageCount = 0;
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
		
		this.readHeader();
		// loadIndex is 0 here, so readHeader returned right after the offset table; the body up to
		// offsets[frameCount - 1] is read as stored, without taking off the key.
		this.data = new byte[this.offsets[this.frameCount - 1]];
		this.stream.readFully(this.data);
		this.stream.close();
		
		new StringBuffer().append("Bin Files ").append(resourceName).append(" OK").toString();
	}

	public final int getOffset(int idx) {
		return (idx >= 0 && idx < this.frameCount) ? this.offsets[idx] : -1;
	}

	public final byte[] getData() {
		return this.data;
	}

	public final void release() {
		this.clearCache();

		this.data = null;
		this.offsets = null;
	}


	private void readHeader()
	throws IOException {
		this.offsetKey = this.stream.readUnsignedByte();
		// Example: key 5 and stored count 15 give 10 frames, and the stored int for entry 3 has 15
		// taken off.
		this.frameCount = this.stream.readUnsignedShort() - this.offsetKey;
		this.offsets = new int[this.frameCount];

		for (int i = 0; i < this.frameCount; i++) {
			this.offsets[i] = this.stream.readInt() - this.offsetKey * i;
		}

		// A loadIndex of 0 or less leaves data unread and the cache arrays unallocated.
		if (this.loadIndex <= 0) {
			return;
		}
		this.data = new byte[this.offsets[this.loadIndex]];
		this.stream.readFully(this.data);

		for (int i = 0; i < this.data.length; i++) {
			// The byte cast wraps, so a stored 2 with key 5 becomes -3, the same bits as 253.
			this.data[i] = (byte) (this.data[i] - this.offsetKey);
		}

		if (this.imageCount > 0) {
			this.images = new Image[this.imageCount];
			this.cachedFrame = new short[this.imageCount];
			this.cacheAge = new short[this.imageCount];
			this.cachedMode = new short[this.imageCount];
			this.cachedParam1 = new short[this.imageCount];
			this.cachedParam2 = new short[this.imageCount];

			clearCache();
		}
	}

	public final DataInputStream openFrame(int frameIndex)
	throws IOException {
		closeStream();

		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceName));
		// Skips the header, which is 1 key byte, 2 count bytes and 4 bytes per offset, and then
		// the frame's offset; with 10 frames that is 43 bytes plus offsets[frameIndex].
		this.stream.skip((this.frameCount << 2) + 3 + this.offsets[frameIndex]);

		return this.stream;
	}

	public final void closeStream() {
		try {
			this.stream.close();
		} catch (Exception e) {}

		this.stream = null;
	}

	public final int getLength(int frameIndex) {
		// Needs frameIndex + 1 below frameCount, because the length is the gap to the next offset.
		return this.offsets[(frameIndex + 1)] - this.offsets[frameIndex];
	}

	public final void clearCache() {
		this.image = null;
		// With imageCount 0 the loop never runs, so the unallocated cache arrays are never
		// touched.
		for (short i = 0; i < this.imageCount; i++) {
			this.cachedFrame[i] = -1;
			this.cacheAge[i] = i;
			this.cachedMode[i] = -1;
			this.cachedParam1[i] = -1;
			this.cachedParam2[i] = -1;
			this.images[i] = null;
		}
	}

	public final Image getGrayImage(int idx) {
		return loadCachedImage(idx, (short) -2, (short) -1, (short) -1);
	}

	public final Image getImageTinted(int idx, short mode, short param) {
		// param goes into the second parameter slot here but into the first in getImageRecolored,
		// so tinted and recolored images never share a cache key.
		return (mode >= 0) ? loadCachedImage(idx, mode, (short) -1, param) :
			getImageRaw(idx);
	}

	public final Image getImageRecolored(int idx, short mode, short param) {
		return ((mode >= 0 && param >= 0) || mode == -2) ? loadCachedImage(idx, mode,
				param, (short) -1) : getImageRaw(idx);
	}

	public final Image getImageRaw(int idx) {
		return loadCachedImage(idx, (short) -1, (short) -1, (short) -1);
	}

	private Image loadCachedImage(int idx, short mode, short param1, short param2) {
		int useSlot = 0;
		this.image = null;

		if (this.imageCount > 0) {
			search:
			{
				for (int s = 0; s < this.imageCount; s++) {
					if (this.cachedFrame[s] == idx && this.cachedMode[s] == mode
							&& this.cachedParam1[s] == param1
							&& this.cachedParam2[s] == param2) {
						useSlot = s;
						break search;
					}
				}

				// not cached yet: reuse the least recently used slot
				short slot = 0;
				for (short s = 0; s < this.imageCount; s++) {
					// Ranks form a permutation, so exactly one slot has rank 0 and this search
					// always finds it.
					if (this.cacheAge[s] == 0) {
						slot = s;
						break;
					}
				}
				this.images[slot] = createImage(idx, mode, param1, param2);

				this.cachedFrame[slot] = (short) idx;
				this.cachedMode[slot] = mode;
				this.cachedParam1[slot] = param1;
				this.cachedParam2[slot] = param2;
				useSlot = slot;
			}

			// Example with three slots ranked 0, 1, 2: using slot 0 sets it to 3, then every rank
			// above 0 drops by one, giving 2, 0, 1, so slot 1 is evicted next.
			short old = this.cacheAge[useSlot];
			this.cacheAge[useSlot] = this.imageCount;

			for (short s = 0; s < this.imageCount; s++) {
				if (this.cacheAge[s] > old) {
					this.cacheAge[s]--;
				}
			}
			this.image = this.images[useSlot];
		} else {
			this.image = createImage(idx, mode, param1, param2);
		}

		return this.image;
	}

	private Image createImage(int idx, short mode, short param1, short param2) {
		Image result = null;
		try {
			int start = this.offsets[idx];
			// An index at or past the last offset throws inside the try, and the method then
			// returns null.
			int len = this.offsets[(idx + 1)] - this.offsets[idx];
			if (len == 0) {
				return null;
			}

			// Mode -1 decodes straight from data; the other modes first copy the frame into its
			// own array for the UiHelper conversions.
			if (mode == -1) {
				result = Image.createImage(this.data, start, len);
			} else {
				byte[] raw = new byte[len];
				System.arraycopy(this.data, start, raw, 0, len);
				if (mode == -2) {
					result = UiHelper.createGrayImage(raw);
				} else if (param1 < 0) {
					result = UiHelper.createImage(raw, UiHelper.palettes[mode],
														   UiHelper.colorList[param2]);
				} else {
					result = UiHelper.createRecoloredImage(raw, UiHelper.palettes[mode],
														   UiHelper.palettes[param1]);
				}

			}

		} catch (Exception e) {
			new StringBuffer().append("ERR ").append(this.resourceName).toString();
			new StringBuffer().append("createRawTemp @ ").append(idx).toString();
		}

		return result;
	}

	// big-endian int stored at bytes 20..23 of the frame
	public final int getFrameHeight(int frameIndex) {
		// Only frames below loadIndex were loaded into data, so every other frame reports 0.
		if (frameIndex >= this.loadIndex) {
			return 0;
		}
		int start = this.offsets[frameIndex];
		
		return
			(this.data[(start + 20)] & 0xFF) << 24 |
                		(this.data[(start + 21)] & 0xFF) << 16 |
                		(this.data[(start + 22)] & 0xFF) << 8 |
                		this.data[(start + 23)] & 0xFF;
	}

	// big-endian int stored at bytes 16..19 of the frame
	public final int getFrameWidth(int frameIndex) {
		if (frameIndex >= this.loadIndex) {
			return 0;
		}
		int start = this.offsets[frameIndex];
		
		return
			(this.data[(start + 16)] & 0xFF) << 24 |
                		(this.data[(start + 17)] & 0xFF) << 16 |
                		(this.data[(start + 18)] & 0xFF) << 8 |
                		this.data[(start + 19)] & 0xFF;
	}
	
}
