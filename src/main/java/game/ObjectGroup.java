/*
 * Reads a group record from a packed byte array and, on the first load after
 * resetTypeCounts(true), builds per-stage lookup tables for the battle map. load reads a count,
 * loads any listed palettes, reads the origin and then one entry per object. The read helpers
 * advance the static cursor, while loadPalette keeps its own paletteCursor, so loading palettes
 * between those reads leaves cursor untouched. When countsDirty is set, load tallies entry classes
 * into six buckets, fills typeIndexes, records min and max line positions for buckets 2 to 4, and
 * sorts those buckets by line. It then creates the stage's Target objects and MapObject pool.
 * Nested entries are loaded last as their own groups in UiHelper.objects.
 */
package game;

public final class ObjectGroup
{
	public short count;
	public int originX;
	public int originY;
	public int[] indices;
	public int[] types;
	public boolean[] nested;
	public byte[] subtypes;
	public short xs[];
	public short ys[];
	public boolean hasClasses;
	public byte classes[];
	public boolean hasMeta;
	public byte meta[];
	private static boolean countsDirty;
	public static short typeCounts[];
	public static short typeIndexes[][];
	public static byte minPos[];
	public static byte maxPos[];
	private static int cursor;
	private static int paletteCursor;
	
	public ObjectGroup()
	{
	}
	
	/**
	 * resetTypeCounts must have run first so that typeCounts exists, and minPos and maxPos need
	 * three slots allocated before classes 2 to 4 appear. The argument i is the start offset.
	 * count is a big-endian short when wideCount is true, otherwise one unsigned byte.
	 */
	public final void load(byte[] data, int i, int flags, short[] paletteA, short[] paletteB, boolean wideCount)
	{
		cursor = i;
		if(wideCount) count = readShort(data, cursor);
		else count = (short)readUnsignedByte(data, cursor, false);
		// paletteB is looked at only when paletteA is non-null, and negative entries in either
		// array are skipped.
		if(paletteA != null)
		{
			for(int j = 0; j < paletteA.length; j++)
			{
				i = paletteA[j];
				if(i >= 0) loadPalette(i);
			}
			
			if(paletteB != null)
			{
				for(int k = 0; k < paletteB.length; k++)
				{
					i = paletteB[k];
					if(i >= 0) loadPalette(i);
				}
			}
		}
		originX = readShortAsInt(data, cursor);
		originY = readShortAsInt(data, cursor);
		indices = new int[count];
		types = new int[count];
		nested = new boolean[count];
		subtypes = new byte[count];
		xs = new short[count];
		ys = new short[count];
		// Bit 0 of flags adds a class byte to each entry and bit 1 a meta byte; they are read in
		// that order after the subtype.
		if(hasClasses = (flags & 1) > 0) classes = new byte[count];
		if(hasMeta = (flags & 2) > 0) meta = new byte[count];
		for(int l = 0; l < count; l++)
		{
			// packed entry: index in the low 12 bits, type in bits 12-14, nested flag in bit 15
			i = readShortAsInt(data, cursor);
			indices[l] = i & 0xfff;
			types[l] = i >> 12 & 7;
			// For example, 0x9005 gives index 5, type 1 and nested true.
			nested[l] = (i & 0x8000) == 32768;
			subtypes[l] = readByte(data, cursor);
			if(hasClasses)
			{
				classes[l] = readByte(data, cursor);
				i = l;
				if(countsDirty)
				{
					// Classes 8 and 9 and anything above 17 fall in no bucket, so they are neither
					// counted nor indexed.
					switch(classes[i])
					{
						case 0: // '\0'
						case 6: // '\006'
						case 10: // '\n'
						case 11: // '\013'
						case 12: // '\f'
						case 13: // '\r'
						case 14: // '\016'
						case 15: // '\017'
						case 16: // '\020'
						case 17: // '\021'
							typeCounts[0]++;
							break;
		
						case 1: // '\001'
						case 7: // '\007'
							typeCounts[1]++;
							break;
							
						case 2: // '\002'
							typeCounts[2]++;
							break;
							
						case 3: // '\003'
							typeCounts[3]++;
							break;
							
						case 4: // '\004'
							typeCounts[4]++;
							break;
							
						case 5: // '\005'
							typeCounts[5]++;
							break;
					}
				}
			}
			if(hasMeta) meta[l] = readByte(data, cursor);
			xs[l] = readShort(data, cursor);
			ys[l] = readShort(data, cursor);
		}

		byte slot;
		short index;
		if(countsDirty)
		{
			countsDirty = false;
			short filled[] = new short[6];
			for(slot = 0; slot < 6; slot++)
			{
				// Buckets with no entries keep a null array, and sortByType returns early on
				// those.
				if(typeCounts[slot] > 0) typeIndexes[slot] = new short[typeCounts[slot]];
				filled[slot] = 0;
			}

			for(index = 0; index < count; index++)
				switch(classes[index])
				{
					case 0: // '\0'
					case 6: // '\006'
					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					case 13: // '\r'
					case 14: // '\016'
					case 15: // '\017'
					case 16: // '\020'
					case 17: // '\021'
						typeIndexes[0][filled[0]++] = index;
						break;

					case 1: // '\001'
					case 7: // '\007'
						typeIndexes[1][filled[1]++] = index;
						break;

					case 2: // '\002'
					case 3: // '\003'
					case 4: // '\004'
						// For classes 2 to 4, range is 0 to 2 and slot equals the class. The first
						// entry of a bucket seeds both min and max, so the range covers only the
						// lines actually used.
						byte range = (byte)(classes[index] - 2);
						slot = (byte)(range + 2);
						if(filled[slot] == 0)
						{
							minPos[range] = getLinePos(slot, index);
							maxPos[range] = minPos[range];
						}
						else
						{
							minPos[range] = (byte)Math.min(minPos[range], getLinePos(slot, index));
							maxPos[range] = (byte)Math.max(maxPos[range], getLinePos(slot, index));
						}
						typeIndexes[slot][filled[slot]++] = index;
						break;

					case 5: // '\005'
						typeIndexes[5][filled[5]++] = index;
						break;
				}

			// Bucket 3 is sorted before the pool below is sized, because sortByType(3) creates the
			// stage's Target array, whose piece counts are added to the base capacity of 3.
			sortByType((byte)2);
			sortByType((byte)3);
			sortByType((byte)4);
			// The MapObject pool is created once per stage and kept for later loads.
			if(BattleScene.gates[BattleScene.stageIndex] == null)
			{
				int capacity = 3;
				if(BattleScene.tileObjects[BattleScene.stageIndex] != null)
				{
					for(int i1 = 0; i1 < BattleScene.tileObjects[BattleScene.stageIndex].length; i1++)
						capacity += BattleScene.tileObjects[BattleScene.stageIndex][i1].getPieceCount();

				}
				BattleScene.gates[BattleScene.stageIndex] = new MapObject[capacity];
				for(int k1 = 0; k1 < BattleScene.gates[BattleScene.stageIndex].length; k1++)
					BattleScene.gates[BattleScene.stageIndex][k1] = new MapObject();

			}
		}
		// This runs after all reads of this record, so the recursive load can reset the shared
		// cursor without disturbing this one. A group already present in UiHelper.objects is not
		// loaded again, and nested loads pass no flags, so they never read class or meta bytes.
		for(int j = 0; j < count; j++)
			if(nested[j] && UiHelper.objects[indices[j]] == null)
			{
				UiHelper.objects[indices[j]] = new ObjectGroup();
				UiHelper.objects[indices[j]].load(UiHelper.dataPack.getData(), UiHelper.dataPack.getOffset(indices[j]), 0, null, null, false);
			}

	}

	/**
	 * The bucket arrays are allocated on the first call. Passing true zeroes the counts, drops the
	 * old index arrays and makes the next load rebuild the tables; false only turns rebuilding
	 * off.
	 */
	public static final void resetTypeCounts(boolean flag)
	{
		if(typeCounts == null)
		{
			typeCounts = new short[6];
			typeIndexes = new short[6][];
		}
		countsDirty = flag;
		if(flag)
		{
			for(int i = 0; i < 6; i++)
			{
				typeCounts[i] = 0;
				typeIndexes[i] = null;
			}

		}
	}

	/**
	 * Only types 2 to 4 have a range. The check overwrites UiHelper.clipRect's position and
	 * includes both ends.
	 */
	public static final boolean isInTypeRange(byte type, int i)
	{
		applyTypeRange(type);
		return UiHelper.isInRange(i, UiHelper.clipRect.getMin(), UiHelper.clipRect.getMax());
	}

	// orders the indexes of one object type by their line position
	private void sortByType(byte type)
	{
		if(typeIndexes[type] == null)
			return;
		// For each line from min to max, the pending copy is scanned and entries on that line are
		// appended and marked -1. Entries on the same line keep their original order, and the cost
		// is the number of lines times the entry count.
		short pending[] = new short[typeIndexes[type].length];
		System.arraycopy(typeIndexes[type], 0, pending, 0, pending.length);
		applyTypeRange(type);
		int i = UiHelper.clipRect.getMin();
		int placed = 0;
		byte linePos = 0;
		while(i <= UiHelper.clipRect.getMax()) 
		{
			for(int j = 0; j < pending.length; j++)
				if(pending[j] >= 0)
				{
					switch(type)
					{
						case 2: // '\002'
						case 4: // '\004'
							linePos = getFixedLinePos(pending[j]);
							break;

						case 3: // '\003'
							linePos = getTypedLinePos(pending[j]);
							break;
					}
					if(i == linePos)
					{
						typeIndexes[type][placed++] = pending[j];
						pending[j] = -1;
						if(placed >= pending.length)
						{
							pending = null;
							break;
						}
					}
				}

			i++;
		}
		// Targets are built only the first time bucket 3 is sorted for a stage, in the order of
		// the sorted bucket.
		if(type == 3 && BattleScene.tileObjects[BattleScene.stageIndex] == null)
		{
			BattleScene.tileObjects[BattleScene.stageIndex] = new Target[typeIndexes[type].length];
			for(int k = 0; k < BattleScene.tileObjects[BattleScene.stageIndex].length; k++)
			{
				BattleScene.tileObjects[BattleScene.stageIndex][k] = new Target();
				Target target = BattleScene.tileObjects[BattleScene.stageIndex][k];
				// Shifting meta right by one drops bit 0 to give the target kind.
				byte targetKind = (byte)(meta[typeIndexes[type][k]] >> 1);
				short index = typeIndexes[type][k];
				short x = xs[index];
				int l;
				// With typedLayout the x is mirrored about originX, using a width chosen by meta:
				// originX 200, x 50 and meta 4 give 200 - (50 + 36) = 114. Any other meta value
				// gives 0.
				if(BattleScene.typedLayout)
				{
					switch(meta[index])
					{
						case 0: // '\0'
						case 2: // '\002'
							l = originX - (xs[index] + 78);
							break;

						case 4: // '\004'
							l = originX - (xs[index] + 36);
							break;

						case 6: // '\006'
						case 10: // '\n'
							l = originX - (xs[index] + 26);
							break;

						case 8: // '\b'
							l = originX - (xs[index] + 22);
							break;

						case 16: // '\020'
							l = originX - (xs[index] + 34);
							break;

						default:
							String s = (new StringBuffer()).append("Warning: Group.getMapActiveObjectFlipX() - Unassigned typeEx:").append(meta[index]).toString();
							l = 0;
							break;
					}
				}
				else l = x;
				target.setup(targetKind, l, ys[typeIndexes[type][k]]);
			}

		}
	}

	/**
	 * Stores the type's min and max line in clipRect's x and y; the type must be 2, 3 or 4 to
	 * index minPos and maxPos.
	 */
	private static final void applyTypeRange(byte type)
	{
		int i = type - 2;
		UiHelper.clipRect.setPosition(minPos[i], maxPos[i]);
	}

	public final byte getLinePos(byte tile, int i)
	{
		switch(tile)
		{
			case 2: // '\002'
			case 4: // '\004'
				return getFixedLinePos(i);

			case 3: // '\003'
				return getTypedLinePos(i);
		}
		String s = (new StringBuffer()).append("Warning: Group.getMapObjectLinePos() - Unassigned mapTile:").append(tile).toString();
		return 0;
	}

	private byte getTypedLinePos(int i)
	{
		// Adds the Target offset for the kind in meta's upper bits, subtracts 4 and shifts right
		// by 3: y 100 with offset 12 gives 108 >> 3 = 13.
		return (byte)(ys[i] + Target.getVerticalOffset((meta[i] & 0xfe) >> 1) - 4 >> 3);
	}

	// vertical offset of each fixed object kind, turned into a line of 8 pixels
	private byte getFixedLinePos(int i)
	{
		int offset;
		// Bit 0 of meta is masked off, so each odd value picks the same offset as the even value
		// below it.
		switch(meta[i] & 0xfe)
		{
			case 0: // '\0'
				offset = 109;
				break;

			case 2: // '\002'
				offset = 96;
				break;

			case 4: // '\004'
				offset = 48;
				break;

			case 6: // '\006'
				offset = 14;
				break;

			case 8: // '\b'
				offset = 19;
				break;

			case 10: // '\n'
				offset = 33;
				break;

			case 12: // '\f'
				offset = 29;
				break;

			case 14: // '\016'
				offset = 17;
				break;

			case 16: // '\020'
				offset = 18;
				break;

			case 18: // '\022'
				offset = 34;
				break;

			case 20: // '\024'
				offset = 28;
				break;

			case 22: // '\026'
				offset = 31;
				break;

			case 24: // '\030'
				offset = 35;
				break;

			case 26: // '\032'
				offset = 24;
				break;

			case 28: // '\034'
				offset = 58;
				break;

			case 30: // '\036'
			case 32: // ' '
			case 52: // '4'
			case 56: // '8'
				offset = 38;
				break;

			case 34: // '"'
				offset = 0;
				break;

			case 36: // '$'
				offset = 155;
				break;

			case 38: // '&'
				offset = 53;
				break;

			case 40: // '('
				offset = 29;
				break;

			case 42: // '*'
				offset = 48;
				break;

			case 44: // ','
				offset = 27;
				break;

			case 46: // '.'
			case 48: // '0'
				offset = 27;
				break;

			case 50: // '2'
				offset = 63;
				break;

			case 54: // '6'
				offset = 30;
				break;

			case 58: // ':'
				offset = 80;
				break;

			case 60: // '<'
				offset = 81;
				break;

			case 62: // '>'
				offset = 66;
				break;

			case 64: // '@'
				offset = 89;
				break;

			case 66: // 'B'
				offset = 71;
				break;

			case 68: // 'D'
				offset = 81;
				break;

			case 70: // 'F'
				offset = 43;
				break;

			case 72: // 'H'
				offset = 156;
				break;

			case 74: // 'J'
				offset = 92;
				break;

			case 76: // 'L'
				offset = 62;
				break;

			case 78: // 'N'
				offset = 243;
				break;

			case 80: // 'P'
				offset = 81;
				break;

			case 82: // 'R'
				offset = 34;
				break;

			case 84: // 'T'
				offset = 38;
				break;

			case 86: // 'V'
				offset = 16;
				break;

			case 88: // 'X'
				offset = 63;
				break;

			case 90: // 'Z'
			case 92: // '\\'
				offset = 55;
				break;

			case 94: // '^'
				offset = 51;
				break;

			default:
				String s = (new StringBuffer()).append("Warning: Group.getFixedObjectLinePos() - Unassigned Fixed Object Offset:").append(meta[i] & 0xfe).toString();
				offset = 0;
				break;
		}
		// Same rule as the typed case: meta 5 masks to 4, giving offset 48, and y 40 gives 84 >> 3
		// = 10.
		return (byte)(ys[i] + offset - 4 >> 3);
	}

	// palette entries are stored as three bytes each (RGB)
	public static final void loadPalette(int i)
	{
		// A non-null entry means the palette is already loaded, so each palette is read at most
		// once.
		if(UiHelper.palettes[i] != null)
			return;
		byte data[] = UiHelper.palettePack.getData();
		paletteCursor = UiHelper.palettePack.getOffset(i);
		// The first unsigned byte is the entry count, and it is paletteCursor, not cursor, that
		// moves past it.
		UiHelper.palettes[i] = new int[readUnsignedByte(data, paletteCursor, true)];
		for(int j = 0; j < UiHelper.palettes[i].length; j++)
		{
			int palette[] = UiHelper.palettes[i];
			int k = paletteCursor;
			paletteCursor += 3;
			// Three bytes pack into 0xRRGGBB: 0x10, 0x20 and 0x30 give 0x102030.
			palette[j] = (data[k] & 0xff) << 16 | (data[k + 1] & 0xff) << 8 | data[k + 2] & 0xff;
		}

	}

	
	/**
	 * Each reader returns the value at the offset it is given and advances cursor. Callers pass
	 * cursor itself, so the argument is the old position and each read lines up with its advance.
	 */
	private static byte readByte(byte[] data, int i)
	{
		cursor += 1;
		return data[i];
	}
	
	private static int readUnsignedByte(byte[] data, int i, boolean paletteData)
	{
		if(paletteData) paletteCursor += 1;
		else cursor += 1;
		return data[i] & 0xff;
	}

	private static short readShort(byte[] data, int i)
	{
		cursor += 2;
		// Big-endian: the bytes 0x12 and 0x34 give 0x1234.
		return (short)(data[i] << 8 | data[i + 1] & 0xff);
	}

	private static int readShortAsInt(byte[] data, int i)
	{
		short value;
		// Widening keeps the sign, so 0x9005 becomes a negative int, yet the masks in load still
		// pick out the right bits.
		return value = readShort(data, i);
	}
}
