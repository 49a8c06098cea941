/*
 * Loads a group of map pieces from an entry of UiHelper.dataPack into an ObjectGroup and draws
 * them from sprite packs, choosing recolour ids, flips, shakes and filled or tiled blocks per
 * piece. Each constructor calls load, which turns single palette orders into one-element arrays,
 * stores the id arrays either on the instance or in static slots shared by palleteType, and then
 * parses the entry. The public draw methods all end in drawNodes; it hands each piece to
 * drawPiece, which places the frame and folds two transforms into one, and then to drawClipped,
 * which recolours and blits. paintLayer and paintSprites walk the static ObjectGroup.typeIndexes
 * lists with shared frameCursors, which initCursors creates and resetCursor rewinds. initArrays
 * must run before any palleteType from 0 to 10 is used.
 */
package game;

import app.resource.BinaryResource;
import app.engine.core.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class ImageGroup
{
	/**
	 * Null until load finds a non-empty entry, and null again after release.
	 */
	public ObjectGroup mapData;
	/**
	 * Id tables shared by every ImageGroup and indexed by palleteType. A slot is filled only by
	 * the first load that passes that type, and later loads with the same type keep those ids.
	 * initArrays creates each table with 11 slots.
	 */
	private static short[][] typeZeroIds;
	private static short[][] typeOneIds;
	private static short[][] typeTwoIds;
	/**
	 * Per-instance id arrays, used whenever palleteType is outside 0 to 10. Each load that
	 * supplies an array replaces them.
	 */
	private short[] defaultZeroIds;
	private short[] defaultOneIds;
	private short[] defaultTwoIds;
	/**
	 * Read by isPaletted. 0 recolours only pieces with an odd positive meta, 1 and 2 always
	 * recolour, and 2 also makes drawNodes derive the palette order from subtype and image id.
	 */
	private byte usePaletteType;
	/**
	 * Compared against Role data id ranges by drawNodes when a subtype 1 piece needs a palette
	 * index.
	 */
	private short dataId;
	/**
	 * Flat size tables for tiled block classes 10 to 16. drawNodes reads the width at index meta,
	 * less 64 for a flipped class 15 piece, and reads the height at the next index.
	 */
	private static final short[] sizeTable0 = { 336,316,360,316, 268,316,288,370, 318,316,360,240, 480,240,360,38, 120,103,360,103, 143,38,360,87, 186,214,262,110, 126,191,320,364, 320,324,306,324, 360,275,343,189, 201,128,114,228,
								               122,266,432,264, 360,302,388,301, 432,348,336,324, 360,412,77,347, 78,292,72,228, 360,40,149,67, 372,244,344,284, 281,280,360,82, 408,87,120,90,
								               24,145,20,388, 360,95,69,221, 129,119,222,27, 9,112,81,119, 186,27,93,119 };
	private static final short[] sizeTable1 = { 92,316,68,428, 44,36,20,32, 292,48,172,48, 157,72,136,76, 93,324,360,38, 82,133,54,117, 354,52,98,182, 432,86,48,29, 221,83,291,75, 257,30,107,177, 59,180,274,77,
								               82,186,29,37, 158,24,51,214, 432,45,432,30, 373,22,100,57, 310,24,106,16, 139,30,88,254, 48,42,432,60, 97,33,95,44, 480,24,208,300, 102,84,272,24, 101,97,384,49,
								               40,275,344,24, 408,83,408,9 };
	private static final short[] sizeTable2 = { 144,347,144,292,117,87,286,121,360,96,83,125,324,97,120,103,96,48 };
	private static final short[] sizeTable3 = { 360,139,126,388,96,203,144,202,129,138,186,92 };
	private static final short[] sizeTable4 = { 432,72,432,24,24,48,312,72,120,24,288,24,432,48 };
	private static final short[] sizeTable5 = { 432,72,432,24,432,56,432,23 };
	private static final short[] sizeTable6 = { 412,75 };
	/**
	 * Indexed by piece class minus 10, so the seven tables cover classes 10 to 16 in order.
	 */
	private static final short[][] sizeTables = { sizeTable0,sizeTable1,sizeTable2,sizeTable3,sizeTable4,sizeTable5,sizeTable6 };
	/**
	 * frameCursors holds one read position per layered list. paintLayer uses slot id minus 2 and
	 * paintSprites uses slot 1. The three colours fill class 6 and 7 blocks in drawNodes.
	 */
	private static short[] frameCursors;	private static int colorDark = UiHelper.packRgb( 0,6,5 );	private static final int colorMid = UiHelper.packRgb( 130,25,25 );	private static final int colorLight = UiHelper.packRgb( 179,255,255 ); 

	/**
	 * Passes -1 for order C and no arrays, so at most orders A and B become one-element id arrays.
	 * palleteType -1 keeps them on the instance.
	 */
	public ImageGroup( boolean flagged, int id, byte id2, int palleteOrderA, int palleteOrderB, int palleteOrderC, byte paletteType )
	{ load( flagged, id, id2, palleteOrderA, palleteOrderB, -1, null, null, null, paletteType, (byte)-1 ); }
	
	/**
	 * usePaletteType is 0 and palleteType is -1, so the arrays go to the instance defaults. Orders
	 * B and C replace arrays B and C, but order A is used only when array A is null.
	 */
	public ImageGroup( int id, byte id2, int palleteOrderA, int palleteOrderB, int palleteOrderC, short[] palleteArrayA, short[] palleteArrayB, short[] palleteArrayC )
	{ load( false, id, id2, palleteOrderA, palleteOrderB, palleteOrderC, palleteArrayA, palleteArrayB, palleteArrayC, (byte)0, (byte)-1 ); }

	/**
	 * Full form. A palleteType of 0 to 10 stores the ids in the shared static slots instead of on
	 * the instance.
	 */
	public ImageGroup( boolean flagged, int id, byte id2, int palleteOrderA, int palleteOrderB, int palleteOrderC, short[] palleteArrayA, short[] palleteArrayB, short[] palleteArrayC, byte paletteType, byte palleteType )
	{ load( flagged, id, id2, palleteOrderA, palleteOrderB, palleteOrderC, palleteArrayA, palleteArrayB, palleteArrayC, paletteType, palleteType ); }
	
	/**
	 * All orders are -1, so the given arrays are stored as they are.
	 */
	public ImageGroup( int id, byte id2, short[] palleteArrayA, short[] palleteArrayB )
	{ load( false, id, id2, -1, -1, -1, palleteArrayA, palleteArrayB, null, (byte)0, (byte)-1 ); }
	
	
	public static final void initArrays()
	{
		// Only typeZeroIds is checked because all three tables are created together. Repeated
		// calls keep the slots that are already filled.
		if( typeZeroIds == null )
		{
			typeZeroIds = new short[ 11 ][];
			typeOneIds = new short[ 11 ][];
			typeTwoIds = new short[ 11 ][];
		}
	}
	
	
	/**
	 * Picks the shared slot when palleteType is accepted as 0 to 10, and the instance default
	 * otherwise. The result can be null when that array was never set, and an idType other than 0,
	 * 1 or 2 also gives null.
	 */
	private short[] getIdArray( byte idType, byte palleteType )
	{
		boolean flag = UiHelper.isInRange( palleteType, 0, 10 );
		
		switch( idType )
		{
		case 0:	return( flag ? typeZeroIds[ palleteType ] : defaultZeroIds );
		case 1: return( flag ? typeOneIds[ palleteType ] : defaultOneIds );
		case 2: return( flag ? typeTwoIds[ palleteType ] : defaultTwoIds );
		default: new StringBuffer().append( "Warning: ImageGroup.getIDArray() - Unassigned idType:" ).append( idType ).toString(); return null;
		}
	}
	
	
	/**
	 * Chooses the array in the same way as getIdArray and then reads palleteOrder from it, so the
	 * caller must keep palleteOrder inside that array. An unknown idType gives 0.
	 */
	private short getId( byte idType, byte palleteType, int palleteOrder )
	{
		boolean flag = UiHelper.isInRange( palleteType, 0, 10 );
		
		switch( idType )
		{
		case 0: return( flag ? typeZeroIds[ palleteType ][ palleteOrder ] : defaultZeroIds[ palleteOrder ] );
		case 1: return( flag ? typeOneIds[ palleteType ][ palleteOrder ] : defaultOneIds[ palleteOrder ] );
		case 2: return( flag ? typeTwoIds[ palleteType ][ palleteOrder ] : defaultTwoIds[ palleteOrder ] );
		default: new StringBuffer().append( "Warning: ImageGroup.getID() - Unassigned idType:" ).append( idType ).toString(); return 0;
		}
	}
	
	
	private void load( boolean flagged, int dataId, byte mapType, int palleteOrderA, int palleteOrderB, int palleteOrderC, short[] palleteArrayA, short[] palleteArrayB, short[] palleteArrayC, byte usePaletteType, byte palleteType )
	{
		// A zero-length entry returns before any field is set, so mapData stays null and dataId
		// keeps its default of 0.
		if( 0 == UiHelper.dataPack.getLength( dataId ) )
		{ return; }
		
		// Narrowed to short, so an id above 32767 is kept in wrapped form.
		this.dataId = (short)dataId;
		
		// A lone order A becomes a one-element array. For example, palleteOrderA 3 with a null
		// array gives {3}.
		if( palleteArrayA == null && palleteOrderA >= 0 )
		{
			palleteArrayA = new short[ 1 ];
			palleteArrayA[ 0 ] = (short)palleteOrderA;
		}
		// Orders B and C are applied only when there is an array A, and a non-negative order
		// replaces any array passed for B or C.
		if( palleteArrayA != null )
		{
			if( palleteOrderB >= 0 )
			{
				palleteArrayB = new short[ 1 ];
				palleteArrayB[ 0 ] = (short)palleteOrderB;
			}
			if( palleteOrderC >= 0 )
			{
				palleteArrayC = new short[ 1 ];
				palleteArrayC[ 0 ] = (short)palleteOrderC;
			}
		}
		
		mapData = new ObjectGroup();
		boolean flag = UiHelper.isInRange( palleteType, 0, 10 );

		// Nothing is stored without array A, so arrays B and C given on their own are dropped.
		if( palleteArrayA != null )
		{
			if( flag )
			{
				// The shared slot is written only while it is empty, so a second group with the
				// same palleteType keeps the first group's ids. The copy lets the caller reuse its
				// own array.
				if( typeZeroIds[ palleteType ] == null )
				{
					typeZeroIds[ palleteType ] = new short[ palleteArrayA.length ];
					System.arraycopy( palleteArrayA, 0, typeZeroIds[ palleteType ], 0, typeZeroIds[ palleteType ].length );
				}
			}
			else
			{
				// Replaced on every load that has array A, unlike the shared slots.
				defaultZeroIds = new short[ palleteArrayA.length ];
				System.arraycopy( palleteArrayA, 0, defaultZeroIds, 0, defaultZeroIds.length );
			}
			
			if( palleteArrayB != null )
			{
				if( flag )
				{
					if( typeOneIds[ palleteType ] == null )
					{
						typeOneIds[ palleteType ] = new short[ palleteArrayB.length ];
						System.arraycopy( palleteArrayB, 0, typeOneIds[ palleteType ], 0, typeOneIds[ palleteType ].length );
					}
				}
				else
				{
					defaultOneIds = new short[ palleteArrayB.length ];
					System.arraycopy( palleteArrayB, 0, defaultOneIds, 0, defaultOneIds.length );
				}
			}
			
			if( palleteArrayC != null )
			{
				if( flag )
				{
					if( typeTwoIds[ palleteType ] == null )
					{
						typeTwoIds[ palleteType ] = new short[ palleteArrayC.length ];
						System.arraycopy( palleteArrayC, 0, typeTwoIds[ palleteType ], 0, typeTwoIds[ palleteType ].length );
					}
				}
				else
				{
					defaultTwoIds = new short[ palleteArrayC.length ];
					System.arraycopy( palleteArrayC, 0, defaultTwoIds, 0, defaultTwoIds.length );
				}
			}
		}
		
		// Set before parsing, so isPaletted sees the new mode even when the parse below fails and
		// returns.
		this.usePaletteType = usePaletteType;
		
		// Only id arrays 0 and 1 go to ObjectGroup; array 2 is used only for flagged drawing.
		try
		{ mapData.load( UiHelper.dataPack.getData(), UiHelper.dataPack.getOffset( dataId ), mapType, getIdArray( (byte)0,palleteType ), getIdArray( (byte)1,palleteType ), flagged ); }
		catch( Exception e )
		{ GameCanvas.logException(); return; }
	}


	/**
	 * Anchors the position with the anchor flags, then tests a rect that uses mapData.originX and
	 * originY as its width and height.
	 */
	public final boolean isVisible( boolean clipMode, int posX, int posY, int anchor )
	{
		UiHelper.clipRect.set( anchorX( mapData, posX, anchor ), anchorY( mapData, posY, anchor ), mapData.originX, mapData.originY );
		return( UiHelper.isRectVisible( clipMode, UiHelper.clipRect, 0 ) );
	}
	
	
	/**
	 * A piece whose class equals kindFilter returns false at once. Otherwise the result is whether
	 * the class is one of kind1 to kind5, flipped by negate, and callers skip the piece when it is
	 * true. With negate true and every kind 127, any class other than 127 gives true.
	 */
	private boolean matchesKind( int index, int kindFilter, boolean negate, int kind1, int kind2, int kind3, int kind4, int kind5 )
	{
		if( mapData.classes[ index ] == kindFilter )
		{ return( false ); }
		
		return( negate ^ (mapData.classes[ index ] == kindFilter || mapData.classes[ index ] == kind1 || mapData.classes[ index ] == kind2 || mapData.classes[ index ] == kind3 || mapData.classes[ index ] == kind4 || mapData.classes[ index ] == kind5) );
	}
	
	
	/**
	 * Bit 32 subtracts the full originY and bit 2 subtracts half of it. For example, originY 50
	 * with flag 2 gives y-25. Anchor 20 sets neither bit, so y passes through.
	 */
	private static int anchorY( ObjectGroup map, int y, int flag )
	{
		if( (flag&32) > 0 )
		{ y -= map.originY; }
		if( (flag&2) > 0 )
		{ y -= (map.originY>>1); }

		return( y );
	}

	
	/**
	 * Bit 8 subtracts the full originX and bit 1 subtracts half of it. For example, originX 100
	 * with flag 1 gives x-50. Anchor 20 sets neither bit.
	 */
	private static int anchorX( ObjectGroup map, int x, int flag )
	{
		if( (flag&8) > 0 )
		{ x -= map.originX; }
		if( (flag&1) > 0 )
		{ x -= (map.originX>>1); }
		
		return( x );
	}

	
	/**
	 * Only ids 2 to 4 map into the three cursor slots. The method returns false and leaves every
	 * cursor alone when that layer has no index list.
	 */
	public static final boolean resetCursor( byte id )
	{
		if( ObjectGroup.typeIndexes[id] == null )
		{ return( false ); }
		
		frameCursors[ id-2 ] = 0;
		return( true );
	}

	
	/**
	 * Creates three cursors set to 0. This must run before painting or resetCursor, which index
	 * this array.
	 */
	public static final void initCursors()
	{ frameCursors = new short[ 3 ]; }

	
	/**
	 * Draws the layer 3 tile objects whose line position is at most y, in list order, using cursor
	 * slot 1. The object drawn is picked by its position in the list rather than by the piece id.
	 */
	public final void paintSprites( Graphics g, int y )
	{
		// Returns when ObjectGroup.isInTypeRange rejects y for layer 3, which leaves the cursor
		// unchanged.
		if( !ObjectGroup.isInTypeRange( (byte)3,y ) )
		{ return; }

		// The cursor only advances, so each sprite is drawn once per pass until resetCursor is
		// called. Entries past y are left for a later call.
		while( frameCursors[ 1 ] < ObjectGroup.typeIndexes[ 3 ].length )
		{
			short id = ObjectGroup.typeIndexes[ 3 ][ frameCursors[ 1 ] ];
			if( mapData.getLinePos( (byte)3,id ) > y )
			{ break; }

			BattleScene.tileObjects[ BattleScene.stageID ][ frameCursors[ 1 ] ].drawState();
			frameCursors[ 1 ]++;
		}
	}

	
	/**
	 * Walks layer id's index list from its cursor and draws pieces whose axis-2 line position is
	 * at most x. The cursor stops at the first piece past x, so the next call resumes there.
	 */
	public final void paintLayer( byte id, int x, int y, int limitL, int limitM )
	{
		if( !ObjectGroup.isInTypeRange( id, x ) )
		{ return; }

		// Id 2 uses slot 0 and id 4 uses slot 2. Id 3 uses slot 1, the same slot paintSprites
		// advances.
		int l = id-2;
		
		while( frameCursors[ l ] < ObjectGroup.typeIndexes[ id ].length )
		{
			short index = ObjectGroup.typeIndexes[ id ][ frameCursors[ l ] ];
			if( mapData.getLinePos( (byte)2,index ) > x )
			{ break; }
			
			// Nested pieces draw their referenced object group through drawFixed at offset (0,-4).
			if( mapData.nested[ index ] )
			{
				drawFixed( mapData, 0, -4, index, limitM );
			}
			else if( mapData.meta[ index ] != 12 || BattleScene.loaded )
			{
				// This value is passed to drawPiece as the frame id. A meta 12 piece is drawn only
				// once BattleScene.loaded is set.
				int paletteType = mapData.indices[ index ];
				
				switch( mapData.meta[ index ] )
				{
				case 12:
					{
						// Steps to the next frame on two of every four timer ticks. Timer 6 gives
						// the frame plus 1, and timer 4 gives the base frame.
						if( BattleScene.actionTimer%4 > 1 ) 
						{ paletteType++; }

						break;
					}
				}
				
				switch( mapData.meta[ index ] )
				{
				case 52:
				case 54:
					{
						// Metas 52 and 54 clip to a strip 240 wide and 49 or 30 rows high,
						// starting 4 above the piece. The strip is in screen space: the camera
						// offset is removed and getSoundState is added to y.
						GameCanvas.graphics.setClip( mapData.xs[ index ] -UiHelper.cameraRect.getLeft(), (mapData.ys[ index ] -4) -UiHelper.cameraRect.getTop() +UiHelper.getSoundState(), 240, (mapData.meta[ index ] == 52 ? 49 : 30) );
						break;
					}
				}
				
				// Uses origin (0,-4), the x mirrored by getFlipOffset, the map size as the area,
				// and the piece type as the frame transform. The requested transform is 0, so only
				// the frame's own transform applies.
				drawPiece( (byte)-1, false, false, false, isPaletted( false,mapData,index ), mapData.subtypes[ index ], paletteType, 0, 0, getFlipOffset( false,mapData,index,limitM ), mapData.ys[ index ], 0, -4, mapData.originX, mapData.originY, mapData.types[ index ], 0 );
												
				switch( mapData.meta[ index ] )
				{
				case 52:
				case 54:
					{
						// Restores the full clip so that later draws are not trimmed to the strip.
						GameCanvas.graphics.setClip( 0, 0, 240, 320 );
						break;
					}
				}
			}
			
			// Advances even for a meta 12 piece skipped before loading, so that piece is not
			// retried until resetCursor runs.
			frameCursors[ l ]++;
		}
	}
	

	/**
	 * Anchor 40 has bits 32 and 8, so x and y are taken as the group's bottom-right corner. For
	 * example, originX 100 and x 150 start the group at 50. clipMode is fixed to true.
	 */
	public final void drawSimple( boolean skipPalette, boolean flagged, boolean silhouette, boolean clipMode, int x, int y, int w, int h )
	{ drawFlagged( false, 0, false, -1, silhouette, true, x, y, 40, 0, 0, true, 127, 127, 127, 127, 127, (byte)-1 ); }

	
	/**
	 * w is passed on as the anchor flags, h as the transform, and margin as the layer that
	 * matchesKind treats as the class filter.
	 */
	public final void drawOffset( boolean skipPalette, boolean flagged, boolean silhouette, boolean clipMode, int x, int y, int w, int h, int margin )
	{ drawFlagged( skipPalette, 0, false, -1, false, clipMode, x, y, w, h, margin, true, 127, 127, 127, 127, 127, (byte)-1 ); }

	
	/**
	 * Anchor 36 only has bit 32 among the bits checked, so y becomes the bottom edge and x stays
	 * the left edge. clipMode is false.
	 */
	public final void drawExtended( boolean skipPalette, boolean flagged, boolean silhouette, boolean clipMode, int x, int y, int w, int h, int margin, boolean negate, int kind1, int kind2 )
	{ drawFlagged( skipPalette, 0, false, -1, false, false, x, y, 36, h, margin, negate, kind1, kind2, 127, 127, 127, (byte)-1 ); }

	
	/**
	 * Unlike the shorter forms, this one passes flagged through, which lets paletteType2 replace
	 * order B.
	 */
	public final void drawFull( boolean skipPalette, boolean flagged, boolean silhouette, boolean clipMode, int x, int y, int w, int h, int margin, boolean negate, int kind1, int kind2, int kind3, int kind4 )
	{ drawFlagged( skipPalette, 0, flagged, -1, false, clipMode, x, y, w, h, margin, negate, kind1, kind2, kind3, kind4, 127, (byte)-1 ); }

	
	/**
	 * A non-layered pass over mapData. When flagged is true and paletteType2 is 0 or more,
	 * paletteType2 replaces order B for each piece.
	 */
	public final void drawFlagged( boolean skipPalette, int paletteType, boolean flagged, int paletteType2, boolean silhouette, boolean clipMode, int x, int y, int w, int h, int margin, boolean negate, int kind1, int kind2, int kind3, int kind4, int kind5, byte palleteType )
	{ drawNodes( skipPalette, paletteType, flagged, paletteType2, silhouette, clipMode, false, false, 0, x, y, w, h, margin, negate, kind1, kind2, kind3, kind4, kind5, palleteType ); }
	
	
	/**
	 * Draws layer limitM from ObjectGroup.typeIndexes at (0,-4) with anchor 20. The paletteType
	 * argument is passed on as the transform.
	 */
	public final void drawPlain( int index, int x, int y, int paletteType, int limitM)
	{ drawNodes( false, 0, false, -1, false, false, true, false, 0, 0, -4, 20, paletteType, limitM, true, 127, 127, 127, 127, 127, (byte)-1 ); }
	
	
	/**
	 * Mirrors x only for limitM 2: the result is originX minus (x plus a per-kind amount). For
	 * example, originX 400, x 100 and meta 4 give 400-109 = 291. Any other transform returns x
	 * unchanged, and an unlisted kind returns 0.
	 */
	private static int getFlipOffset( boolean nested, ObjectGroup map, int index, int limitM )
	{
		int xOffsets = map.xs[ index ];
		int mapWidth = map.originX;

		if( limitM == 2 )
		{
			int sign = 0;
		
			if( nested )
			{
				switch( map.indices[ index ] )
				{
				case 0: sign = 62; break;
				case 1: sign = 49; break;
				case 17: sign = 78; break;
				case 19: sign = 18; break;
				case 20: sign = 32; break;
				default: new StringBuffer().append( "Warning: ImageGroup.getMapFixedObjectHorizontalFlipX() - Unassigned nested image block type:" ).append( map.indices[ index ] ).toString(); return( 0 );
				}
			}
			else
			{
				switch( map.meta[ index ] )
				{
				case 2: sign = 50; break;
				case 4: sign = 9; break;
				case 6: sign = 18; break;
				case 8:	case 10: sign = 26; break;
				default: new StringBuffer().append( "Warning: ImageGroup.getMapFixedObjectHorizontalFlipX() - Unassigned image block type:" ).append( map.meta[ index ] ).toString(); return( 0 );
				}
			}

			return( mapWidth -(xOffsets +sign) );
		}
		else
		{ return( xOffsets ); }
	}
	
	
	/**
	 * Draws UiHelper.objects[indices[index]] as a whole group, offset by the mirrored x and the
	 * piece y, with anchor 20 and layer 0. Its own pieces use transform 0, and nested pieces
	 * inside it recurse through here.
	 */
	private void drawFixed( ObjectGroup map, int offsetX, int offsetY, int index, int limitM )
	{ drawNodes( false, 0, false, -1, false, false, false, true, map.indices[ index ],offsetX +getFlipOffset( true,map,index,limitM ), offsetY +map.ys[ index ], 20, 0, 0, true, 127, 127, 127, 127, 127, (byte)-1 ); }
	
	
	/**
	 * Picks mapData or a shared object group, anchors the position, and returns when the group
	 * rect is off view. It then walks the pieces from last to first, so the first piece is painted
	 * last and covers the others. Layered mode reads the index list of that layer; other modes
	 * read every piece.
	 */
	private void drawNodes( boolean skipPalette, int paletteType, boolean flagged, int paletteType2, boolean silhouette, boolean clipMode, boolean layered, boolean useObject, int objectIndex, int x, int y, int limitL, int limitM, int layer, boolean negate, int kind1, int kind2, int kind3, int kind4, int kind5, byte palleteType )
	{
		ObjectGroup map = useObject ? UiHelper.objects[ objectIndex ] : mapData;
		int coordX = anchorX( map, x, limitL );
		int coordY = anchorY( map, y, limitL );

		// Anchor 20 leaves the anchored coordinates unchanged, so the test uses them as they are.
		if( !isVisible( clipMode,coordX,coordY,20 ) )
		{ return; }

		final int count = layered ? ObjectGroup.typeCounts[ layer ] : map.count;
		// These stay 0 except in a layered layer 5 pass, where each piece that reaches the shake
		// code sets both before drawing.
		int shakeX = 0;
		int shakeY = 0;
		
		for( int node=count-1; node >= 0; node-- )
		{
			int index = layered ? ObjectGroup.typeIndexes[ layer ][ node ] : node;

			if( map.nested[ index ] )
			{
				// In layered mode nested pieces always draw. Otherwise they draw only when
				// matchesKind returns false.
				if( layered || !matchesKind( index,layer,negate,kind1,kind2,kind3,kind4,kind5 ) )
				{ drawFixed( map, coordX, coordY, index, limitM ); }
			}
			else
			{
				if( map.hasClasses )
				{
					if( layered )
					{
						boolean handled = false;
						int blockWidth = 0;
						int blockHeight = 0;
						int spriteID = -1;
						boolean tall = false;
						
						// Classes 6 and 7 become solid rectangles, and classes 10 to 16 become
						// tiled blocks. Both are drawn here instead of through drawPiece.
						switch( map.classes[ index ] )
						{
						case 6: case 7:
							{
								int color;

								switch( map.meta[ index ] )
								{
								// Meta 0 fills the large block black or white depending on
								// Target.flash; the other metas use black unless a colour is set
								// for them. A meta not listed keeps a 0 by 0 size.
								case 0: blockWidth = 408; blockHeight = 324; color = Target.flash ? 0xffffff : colorDark; break;
								default:
									{
										color = 0x000000;

										switch( map.meta[ index ] )
										{
										case 1: blockWidth = 432; blockHeight = 16; break;
										case 2: blockWidth = 6; blockHeight = 47; break;
										case 3: blockWidth = 8; blockHeight = 289; break;
										case 4: blockWidth = 12; blockHeight = 96; break;
										case 5: blockWidth = 293; blockHeight = 16; break;
										case 6: blockWidth = 139; blockHeight = 63; break;
										case 7: blockWidth = 163; blockHeight = 11; break;
										case 8: blockWidth = 24; blockHeight = 29; break;
										case 9: blockWidth = 12; blockHeight = 279; break;
										case 10: blockWidth = 432; blockHeight = 52; color = colorMid; break;
										case 12: blockWidth = 52; blockHeight = 169; color = colorMid; break;
										case 20: blockWidth = 408; blockHeight = 19; color = colorLight; break;
										}
										break;
									}
								}

								// In mirrored stages the rect is reflected across originX. For
								// example, originX 432, drawX 20 and width 12 give 400.
								int drawX = coordX +map.xs[ index ];
								
								if( BattleScene.mirrored )
								{ drawX = map.originX -(drawX +blockWidth); }

								UiHelper.fillColorRect( false, color, drawX, coordY +map.ys[ index ], blockWidth, blockHeight );
								handled = true;
								break;
							}

						default:
							{
								if( UiHelper.isInRange( map.classes[ index ], 10, 16 ) )
								{
									// Class 10 reads table 0 and class 16 reads table 6.
									int table = map.classes[ index ] -10;
									// A class 15 piece with meta 64 or more is drawn with
									// transform 7 and reads its size at meta minus 64. For
									// example, meta 66 gives width 432 and height 24 from table 5.
									boolean flippedTile = map.classes[ index ] == 15 && map.meta[ index ] >= 64;
									int entry = flippedTile ? map.meta[ index ]-64 : map.meta[ index ];

									blockWidth = sizeTables[ table ][ entry++ ];
									blockHeight = sizeTables[ table ][ entry ];

									// Each class fixes one frame id. Classes 11 and 16 are tall.
									switch( map.classes[ index ] )
									{
									case 10: spriteID = 134; break;
									case 11: tall = true; spriteID = 150; break;
									case 12: spriteID = 0; break;
									case 13: spriteID = 2; break;
									case 14: spriteID = 38; break;
									case 15: spriteID = 39; break;
									case 16: tall = true; spriteID = 155; break;
									}

									int baseX = coordX +map.xs[ index ];
									int baseY = coordY +map.ys[ index ];
									int drawY = baseY;
									
									// Once actionTimer reaches 4, a tall block starts 4 pixels
									// higher and grows by 4, so its bottom edge stays in place.
									if( tall && BattleScene.actionTimer >= 4 )
									{
										drawY = baseY -4;
										blockHeight += 4;
									}

									int drawX = BattleScene.mirrored ? map.originX -(baseX +blockWidth) : baseX;
									UiHelper.clipRect.set( drawX, drawY, blockWidth, blockHeight );
									
									if( UiHelper.isOnCamera( false, UiHelper.clipRect ) )
									{
										boolean tilePaletted = isPaletted( false,map,index );
										byte tileBin = map.subtypes[ index ];
										
										// The clip uses screen space: the world x minus the camera
										// left, and y also adds getSoundState. It trims the tiles
										// that overhang the block.
										GameCanvas.graphics.setClip( drawX -UiHelper.cameraRect.getLeft(), baseY -UiHelper.cameraRect.getTop() +UiHelper.getSoundState(), blockWidth, blockHeight );
										
										// Tall blocks start the grid at (-4,-8), so the first row
										// and column overhang the block and are trimmed by the
										// clip.
										int tileX = tall ? -4 : 0;
										int tileY = tall ? -8 : 0;

										// fill the block with 24x24 tiles; tall blocks shift every other column
										while( tileX < blockWidth )
										{
											for( ; tileY < blockHeight; tileY += 24 )
											{
												UiHelper.clipRect.set( drawX+tileX, drawY+tileY, 24, 24 );
												
												if( UiHelper.isOnCamera( false, UiHelper.clipRect ) )
												{
													// The rect is set again before drawing because
													// isOnCamera receives clipRect and may leave it
													// changed.
													UiHelper.clipRect.set( drawX+tileX, drawY+tileY, 24, 24 );
													// Each tile uses clipRect as its placement. Flipped
													// class 15 tiles use transform 7.
													drawClipped( (byte)-1, false, false, false, tilePaletted, tileBin, spriteID, 0, 0, UiHelper.clipRect, flippedTile ? 7 : 0 );
												}
											}

											tileX += 24;
											// A tall column restarts y from wrapIndex applied to
											// the last tileY, and other columns restart at 0.
											tileY = tall ? UiHelper.wrapIndex( false,tileY,-8,0,4 ) : 0;
										}

										// Resets to the full clip so that drawing outside this
										// block is not trimmed.
										GameCanvas.graphics.setClip( 0, 0, 240, 320 );
									}

									// Counts as handled even when the block is off camera, so the
									// piece never falls through to drawPiece.
									handled = true;
								}

								break;
							}
						}

						// Classes other than 6, 7 and 10 to 16 continue to the normal piece draw
						// below.
						if( handled )
						{ continue; }

						if( layer == 5 )
						{
							// In mirrored stages, odd directions (1 and 3) are swapped through 4
							// minus meta so that the bonus bit matches the mirrored side. Pieces
							// whose bit is clear in openExits are skipped.
							if( (BattleScene.openExits[ BattleScene.stageID ] & (1 << (BattleScene.mirrored && (map.meta[ index ] & 1) != 0 ? 4-map.meta[ index ] : map.meta[ index ]))) == 0 )
							{ continue; }

							byte direction = map.meta[ index ];
							// limitM 2 reverses the sideways nudges below.
							boolean flip = limitM == 2;

							// actionTimer>>1 of 1 or 3, meaning timer 2 or 3 and 6 or 7, moves
							// direction 1 and 3 pieces 2 pixels sideways in opposite senses. For
							// example, timer 2 with direction 1 and no flip gives +2, and timer 6
							// gives -2. All other timer values give 0.
							switch( BattleScene.actionTimer>>1 )
							{
							case 1:
								{
									switch( direction )
									{
									case 1: shakeX = flip ? -2 : 2; break;
									case 3: shakeX = flip ? 2 : -2; break;
									default: shakeX = 0; break;
									}
									
									break;
								}

							case 3:
								{
									switch( direction )
									{
									case 1: shakeX = flip ? 2 : -2; break;
									case 3: shakeX = flip ? -2 : 2; break;
									default: shakeX = 0; break;
									}

									break;
								}

							default: shakeX = 0; break;
							}

							// The same timing moves direction 0 and 2 pieces 2 pixels vertically.
							// Timer 2 gives direction 0 a shift of -2, and timer 6 gives it +2.
							switch( BattleScene.actionTimer>>1 )
							{
							case 1:
								{
									switch( direction )
									{
									case 0: shakeY = -2; break;
									case 2: shakeY = 2; break;
									default: shakeY = 0; break;
									}
									
									break;
								}

							case 3:
								{
									switch( direction )
									{
									case 0: shakeY = 2; break;
									case 2: shakeY = -2; break;
									default: shakeY = 0; break;
									}

									break;
								}

							default: shakeY = 0; break;
							}
						}
					}
					else if( matchesKind( index,layer,negate,kind1,kind2,kind3,kind4,kind5 ) )
					{ continue; }
				}
				
				boolean paletted = isPaletted( skipPalette,map,index );
				// Both orders start at paletteType and are overridden below by meta bits or by the
				// usePaletteType 2 table.
				int orderA = paletteType;
				int orderB = paletteType;
				
				// For non-layered paletted pieces with meta, the low bit of meta is dropped. A
				// remaining value of 64 or more sets flagged, and the rest halved gives order B.
				// For example, meta 71 gives 70, flagged, and (70-64)>>1 = 3. flagged is the
				// method argument, so the new value carries on to later pieces.
				if( paletted && !layered && map.hasMeta )
				{
					int metaBits = map.meta[ index ]&0xfe;
					flagged = metaBits >= 64;
					orderB = (metaBits -(flagged ? 64 : 0)) >>1;
				}
				
				// Mode 2 derives one palette index from the subtype, the image id range and
				// paletteType, and uses it for both orders.
				if( usePaletteType == 2 )
				{
					int imageId = map.indices[ index ];
					int paletteIndex;

					switch( map.subtypes[ index ] )
					{
					case 1:
						{
							int group = 0;

							// group is the first Role type, 2, 3 or 4, whose data id range
							// contains dataId according to UiHelper.isWithinStep.
							if( UiHelper.isWithinStep( dataId,Role.getFirstDataID( (byte)2 ), Role.getActionNum( (byte)2 ) -1 ) )
							{ group = 2; }
							else if( UiHelper.isWithinStep( dataId,Role.getFirstDataID( (byte)3 ), Role.getActionNum( (byte)3 ) -1 ) )
							{ group = 3; }
							else if( UiHelper.isWithinStep( dataId,Role.getFirstDataID( (byte)4 ), Role.getActionNum( (byte)4 ) -1 ) )
							{ group = 4; }
							
							switch( group )
							{
							case 2:
								{
									// Five indices per paletteType. For example, paletteType 1
									// with imageId 16 gives 5+1 = 6. An image outside the listed
									// ranges gives -1.
									int base = paletteType*5;
									paletteIndex = UiHelper.isInRange( imageId,0,9 ) ?		base : UiHelper.isInRange( imageId,15,20 ) ? base +1 : UiHelper.isInRange( imageId,21,23 ) ? base +2 : UiHelper.isInRange( imageId,27,30 ) ? base +3 : UiHelper.isInRange( imageId,39,57 ) ? base +4 : -1;
									break;
								}

							case 3:
								{
									// Fixed indices per image range, and most ranges allow only
									// some paletteType values. For example, imageId 40 with
									// paletteType 2 gives 9, and imageId 60 with paletteType 1
									// gives -1.
									paletteIndex = UiHelper.isInRange( imageId,60,63 ) ? paletteType==0 ? 0 : -1 : UiHelper.isInRange( imageId,73,76 ) ? paletteType==0 ? 1 : -1 : UiHelper.isInRange( imageId,10,12 ) ? paletteType==0 ? 2 : -1 : UiHelper.isInRange( imageId,35,38 ) ? paletteType==0 ? 3 : paletteType==1 ? 5 : paletteType==2 ? 8 : -1 : UiHelper.isInRange( imageId,39,57 ) ? paletteType==0 ? 4 : paletteType==1 ? 7 : paletteType==2 ? 9 : paletteType==4 ? 11 : -1 : UiHelper.isInRange( imageId,66,67 ) ? paletteType<=1 ? 6 : -1 : imageId==72 ? paletteType!=3&&paletteType!=0 ? -1 : 10 : -1;
									break;
								}

							case 4:
								{
									// From paletteType 2 on, the base is one less. For example,
									// paletteType 2 gives base 9, so imageId 22 gives 11.
									int base = paletteType*5 -(paletteType<2 ? 0 : 1);
									paletteIndex = UiHelper.isInRange( imageId,0,9 ) ?	base : UiHelper.isInRange( imageId,15,20 ) ? base +1 : UiHelper.isInRange( imageId,21,23 ) ? base +2 : UiHelper.isInRange( imageId,39,57 ) ? base +(paletteType==0 ? 4 : 3) : UiHelper.isInRange( imageId,31,34 ) ? paletteType==0 ? 3 : -1 : -1;
									break;
								}

							default:
								{
									new StringBuffer().append( "Warning: ImageGroup.getPaletteArrayIndex() - Unprocessed DataID:" ).append( dataId ).toString();
									paletteIndex = -1;
									break;
								}
							}

							break;
						}

					// Subtype 2 is never recoloured in this mode.
					case 2: paletteIndex = -1; break;

					case 5:
						{
							int base = paletteType*5;
							// For example, paletteType 2 with imageId 12 gives 10+1 = 11.
							paletteIndex = UiHelper.isInRange( imageId,2,9 ) ?		base : UiHelper.isInRange( imageId,10,14 ) ? base +1 : UiHelper.isInRange( imageId,15,18 ) ? base +2 : UiHelper.isInRange( imageId,19,21 ) ? base +3 : UiHelper.isInRange( imageId,22,40 ) ? base +4 : -1;
							break;
						}

					case 6:
						{
							int base = paletteType*5;
							// For images 22 to 37 the step is 4 for paletteType 0 and 3 otherwise.
							// For example, paletteType 1 with imageId 30 gives 8.
							paletteIndex = UiHelper.isInRange( imageId,0,10 ) ?		base : UiHelper.isInRange( imageId,11,15 ) ? base +1 : UiHelper.isInRange( imageId,16,18 ) ? base +2 : UiHelper.isInRange( imageId,19,21 ) ? base +3 : UiHelper.isInRange( imageId,22,37 ) ? base +(paletteType==0 ? 4 : 3) : -1;
							break;
						}

					case 7:
						{
							// paletteType 1 gives -1 except for images 55 to 58. From paletteType
							// 2 the index moves by 5 per type. For example, paletteType 3 with
							// imageId 20 gives 8+5 = 13.
							paletteIndex = UiHelper.isInRange( imageId,6,17 ) ? paletteType==0 ? 0 : paletteType==1 ? -1 : 7+((paletteType-2)*5) : UiHelper.isInRange( imageId,18,22 ) ? paletteType==0 ? 1 : paletteType==1 ? -1 : 8+((paletteType-2)*5) : UiHelper.isInRange( imageId,23,27 ) ? paletteType==0 ? 2 : paletteType==1 ? -1 : 9+((paletteType-2)*5) : UiHelper.isInRange( imageId,28,31 ) ? paletteType==0 ? 3 : paletteType==1 ? -1 : 10+((paletteType-2)*5) : UiHelper.isInRange( imageId,32,35 ) ? paletteType==0 ? 4 : -1 : UiHelper.isInRange( imageId,36,52 ) ? paletteType==0 ? 5 : paletteType==1 ? -1 : 11+((paletteType-2)*5) : UiHelper.isInRange( imageId,55,58 ) ? paletteType<=1 ? 6 : -1 : -1;
							break;
						}

					case 9:
						{
							// The index depends on the image id alone. For example, imageId 13
							// gives 1.
							paletteIndex = UiHelper.isInRange( imageId,0,11 ) ? 0 : UiHelper.isInRange( imageId,12,14 ) ? 1 : UiHelper.isInRange( imageId,15,17 ) ? 2 : UiHelper.isInRange( imageId,18,28 ) ? 3 : -1;
							break;
						}

					case 10:
						{
							// Any paletteType other than 0 uses the second index set. For example,
							// imageId 10 with paletteType 1 gives 5.
							paletteIndex = UiHelper.isInRange( imageId,0,8 ) ? paletteType==0 ? 0 : 4 : UiHelper.isInRange( imageId,9,12 ) ? paletteType==0 ? 1 : 5 : UiHelper.isInRange( imageId,13,14 ) ? paletteType==0 ? 2 : -1 : UiHelper.isInRange( imageId,15,24 ) ? paletteType==0 ? 3 : 6 : UiHelper.isInRange( imageId,25,27 ) ? 7 : -1;
							break;
						}

					default:
						{
							new StringBuffer().append( "Warning: ImageGroup.getPaletteArrayIndex() - Unassigned BinType:" ).append( map.subtypes[ index ] ).toString();
							paletteIndex = -1;
							break;
						}
					}

					orderA = paletteIndex;

					// A negative index turns recolouring off for this piece.
					if( paletteIndex < 0 )
					{
						paletted = false;
						orderB = -1;
					}
					else
					{ orderB = orderA; }
				}

				// The shake offsets shift the piece only inside its own placement, before
				// drawPiece applies the transform.
				drawPiece( palleteType, flagged, silhouette, clipMode, paletted, map.subtypes[ index ], map.indices[ index ], orderA, flagged && paletteType2 >= 0 ? paletteType2 : orderB, map.xs[ index ] +shakeX, map.ys[ index ] +shakeY, coordX, coordY, map.originX, map.originY, map.types[ index ], limitM );
			}
		}
	}
		
	
	/**
	 * Places frameID of bin binType inside a width by height area at the origin, moves the
	 * position for the requested transform, and folds frameTransform and transform into one code
	 * for drawClipped.
	 */
	private void drawPiece( byte palleteType, boolean flagged, boolean silhouette, boolean clipMode, boolean paletted, byte binType, int frameID, int palleteOrderA, int palleteOrderB, int x, int y, int originX, int originY, int width, int height, int frameTransform, int transform )
	{
		final int lineWidth = getBin( binType ).getFrameWidth( frameID );
		final int lineHeight = getBin( binType ).getFrameHeight( frameID );
		Rect rect = UiHelper.clipRect;
		int coordX2 = originX +x;
		int coordY2 = originY +y;
		int sizeX, sizeY;

		switch( frameTransform )
		{
		// Codes 4 to 7 swap the axes, so the frame covers height by width on screen.
		case 4: case 5: case 6: case 7: sizeX = lineHeight; sizeY = lineWidth; break;
		default: sizeX = lineWidth; sizeY = lineHeight; break;
		}
		
		switch( transform )
		{
		// Code 1 mirrors vertically inside the area. For example, originY 0, height 100, y 10 and
		// sizeY 20 give 70. Code 2 does the same horizontally, and code 3 does both.
		case 1: coordY2 = originY +height -y -sizeY; break;
		case 2: coordX2 = originX +width -x -sizeX; break;
		case 3: coordX2 = originX +width -x -sizeX; coordY2 = originY +height -y -sizeY; break;
		// Codes 4 to 7 swap x and y, and codes 5 to 7 also mirror one or both swapped axes.
		case 4: coordX2 = originX +y; coordY2 = originY +x; break;
		case 5: coordX2 = originX +height -y -sizeY; coordY2 = originY +x; break;
		case 6: coordX2 = originX +y; coordY2 = originY +width -sizeX -x; break;
		case 7: coordX2 = originX +height -y -sizeY; coordY2 = originY +width -x -sizeX; break;
		}
		
		// The rect keeps the frame's unrotated width and height, and reverseOrder travels with it
		// to the visibility test and the draw.
		rect.set( coordX2, coordY2, lineWidth, lineHeight );

		// combine the frame's own transform with the requested one
		int reverseOrder;

		if( frameTransform == 0 )
		{ reverseOrder = transform; }
		else if( transform == 0 )
		{ reverseOrder = frameTransform; }
		else
		{
			// Each table entry is the single code equal to applying both transforms. For example,
			// 1 then 2 gives 3, 5 with 5 gives 3, and codes 1 to 4 and 7 applied twice give 0. The
			// sum is kept only for codes outside 0 to 7.
			reverseOrder = frameTransform +transform;

			switch( frameTransform )
			{
			case 1:
				switch( transform ) { case 1: reverseOrder = 0; break; case 2: reverseOrder = 3; break; case 3: reverseOrder = 2; break; case 4: reverseOrder = 5; break; case 5: reverseOrder = 4; break; case 6: reverseOrder = 7; break; case 7: reverseOrder = 6; break; }
				break;
			case 2:
				switch( transform ) { case 1: reverseOrder = 3; break; case 2: reverseOrder = 0; break; case 3: reverseOrder = 1; break; case 4: reverseOrder = 6; break; case 5: reverseOrder = 7; break; case 6: reverseOrder = 4; break; case 7: reverseOrder = 5; break; }
				break;
			case 3:
				switch( transform ) { case 1: reverseOrder = 2; break; case 2: reverseOrder = 1; break; case 3: reverseOrder = 0; break; case 4: reverseOrder = 7; break; case 5: reverseOrder = 6; break; case 6: reverseOrder = 5; break; case 7: reverseOrder = 4; break; }
				break;
			case 4:
				switch( transform ) { case 1: reverseOrder = 6; break; case 2: reverseOrder = 5; break; case 3: reverseOrder = 7; break; case 4: reverseOrder = 0; break; case 5: reverseOrder = 2; break; case 6: reverseOrder = 1; break; case 7: reverseOrder = 3; break; }
				break;
			case 5:
				switch( transform ) { case 1: reverseOrder = 7; break; case 2: reverseOrder = 4; break; case 3: reverseOrder = 6; break; case 4: reverseOrder = 1; break; case 5: reverseOrder = 3; break; case 6: reverseOrder = 0; break; case 7: reverseOrder = 2; break; }
				break;
			case 6:
				switch( transform ) { case 1: reverseOrder = 4; break; case 2: reverseOrder = 7; break; case 3: reverseOrder = 5; break; case 4: reverseOrder = 2; break; case 5: reverseOrder = 0; break; case 6: reverseOrder = 3; break; case 7: reverseOrder = 1; break; }
				break;
			case 7:
				switch( transform ) { case 1: reverseOrder = 5; break; case 2: reverseOrder = 6; break; case 3: reverseOrder = 4; break; case 4: reverseOrder = 3; break; case 5: reverseOrder = 1; break; case 6: reverseOrder = 2; break; case 7: reverseOrder = 0; break; }
				break;
			}
		}

		drawClipped( palleteType, flagged, silhouette, clipMode, paletted, binType, frameID, palleteOrderA, palleteOrderB, UiHelper.clipRect, reverseOrder );
	}
	
	
	/**
	 * Returns when the rect is not visible under reverseOrder. Otherwise it recolours the frame
	 * from the chosen bin and draws bin.image at the rect's top left with anchor 20.
	 */
	private void drawClipped( byte palleteType, boolean flagged, boolean silhouette, boolean clipMode, boolean paletted, byte binType, int frameID, int palleteOrderA, int palleteOrderB, Rect rect, int reverseOrder )
	{
		if( !UiHelper.isRectVisible( clipMode, rect, reverseOrder ) )
		{ return; }

		final BinaryResource bin = getBin( binType );

		// Flagged pieces take the type 0 and type 2 ids. -1 is passed for the first id when the
		// piece is not paletted or order A is negative.
		if( flagged )
		{ bin.getImageTinted( frameID, paletted && palleteOrderA >= 0 ? getId( (byte)0,palleteType,palleteOrderA ) : (short)-1, paletted ? getId( (byte)2,palleteType,palleteOrderB ) : (short)-1 ); }
		else
		{
			// A silhouette passes the fixed ids -2 and -1 and ignores the palette orders.
			if( silhouette )
			{ bin.getImageRecolored( frameID, (short)-2, (short)-1 ); }
			else
			{ bin.getImageRecolored( frameID, paletted && palleteOrderA >= 0 ? getId( (byte)0,palleteType,palleteOrderA ) : (short)-1, paletted && getIdArray( (byte)1,palleteType ) != null ? getId( (byte)1,palleteType,palleteOrderB ) : (short)-1  ); }
		}

		UiHelper.drawImageAligned( clipMode, bin.image, rect.getLeft(), rect.getTop(), 20, reverseOrder );
	}
	

	/**
	 * skipPalette forces false. Mode 0 needs instance defaults, meta data and an odd positive
	 * meta, so meta 3 qualifies and meta 4 does not. Modes 1 and 2 always return true, and any
	 * other mode returns false.
	 */
	private boolean isPaletted( boolean skipPalette, ObjectGroup map, int index )
	{
		boolean flag = false;
		
		if( skipPalette )
		{ return( flag ); }
		
		switch( usePaletteType )
		{
		case 0: if( defaultZeroIds != null && map.hasMeta && map.meta[ index ] > 0 && (map.meta[ index ]&1) == 1 ) flag = true; break;
		case 1: case 2: flag = true; break;
		default: new StringBuffer().append( "Warning: ImageGroup.isPaletted() - Unassigned UsePaletteType:" ).append( usePaletteType ).toString(); return( flag );
		}
		
		return( flag );
	}
	

	/**
	 * Types 0 and 4 pick the main menu effect sprites while MainScreen.currentScreen is 4, and
	 * heroPack otherwise. An unlisted type returns null.
	 */
	private static BinaryResource getBin( byte type )
	{
		switch( type )
		{
		case 0: case 4: return( MainScreen.currentScreen == 4 ? (type==0 ? MainMenuScreen.effectSpriteB : MainMenuScreen.effectSpriteA) : UiHelper.heroPack ); 
		case 1: return( UiHelper.pack5 ); 
		case 2: return( UiHelper.miscPack );
		case 3: return( UiHelper.pack4 );
		case 5: return( UiHelper.pack6 );
		case 6: return( UiHelper.pack7 );
		case 7: return( UiHelper.pack8 );
		case 8: return( UiHelper.pack9 );
		case 9: return( UiHelper.pack10 );
		case 10: return( UiHelper.pack11 );
		case 11: return( UiHelper.pack12 );
		case 100: return( MainMenuScreen.mainSprite );
		case 101: return( UiHelper.pltPack );
		case 102: return( UiHelper.menuPack );
		default:
			{ new StringBuffer().append( "Warning: ImageGroup.getBin() - Unassigned Bin type value:" ).append( type ).toString(); return( null );
			}
		}
	}

	
	/**
	 * Clears the instance id arrays and the ObjectGroup arrays but keeps the shared per-type
	 * slots. A second call finds mapData null and only clears the defaults again.
	 */
	public final void release()
	{
		defaultZeroIds = defaultOneIds = defaultTwoIds = null;

		if( mapData != null )
		{
			ObjectGroup map = mapData;

			map.indices = null;
			map.types = null;
			map.nested = null;
			map.subtypes = null;
			map.xs	= null;
			map.ys = null;
			map.classes = null;
			map.meta = null;
	
			mapData = null;
		}
	}
	
}
