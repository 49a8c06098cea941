/*
 * Models a stationary battle target whose type selects its sprite sheet, anchors, animation limits
 * and lives in setup. takeHit checks whether the battle unit's current attack reaches the target
 * and removes a life. tick advances each type's animation and behavior, and drawIdle and drawState
 * render the result. Types 2 to 4 drop items from the stage's gate objects when destroyed. Type 6
 * charges up, draws a line toward the battle unit and then damages it. Once a target turns
 * inactive, freeCells releases the map tiles it covered.
 */
package game;

public final class Target
extends Entity
{
	/**
	 * Picks the branch in every switch; types 0 and 1 share all logic, and type 1 is drawn
	 * flipped.
	 */
	private byte targetType;
	private boolean wasHit;
	
	private byte frame;
	/**
	 * Last live animation frame plus one: a frame at or past it means the target is dying.
	 */
	private byte frameLimit;
	/**
	 * Frame at which the dying sequence ends and the target deactivates; for types 8 and 9 it is
	 * the bound their cycle wraps at.
	 */
	private byte endFrame;
	private byte lives;
	/**
	 * A hit sets it to 4 or -4, and tick moves it one step toward 0; while it is nonzero takeHit
	 * ignores hits.
	 */
	public byte recoil;
	/**
	 * Used by type 6 only: 0 to 100 counts the charge, 101 draws the line to the battle unit, and
	 * above 102 the damage is dealt.
	 */
	private byte state;

	public static final int getVerticalOffset(int targetType) {
		switch(targetType){
			case 0:
			case 1: return 89;
			
			case 2: return 34;
			case 3: return 33;
			case 4: return 58;
			case 5: return 78;
			case 6: return 103;
			case 7: return 51;
			case 8: return 25;
			case 9: return 76;
			case 10: return 96;
			default: new StringBuffer().append("Warning: Target.getTargetVerticalOffset() - Unassigned Target Type:").append(targetType).toString(); break;
		}
		// Unknown types fall back to an offset of 0; setup subtracts a further 4.
		return 0;
	}

	public final void setup(byte targetType, int x, int y) {
		
		// On screen 6, types 0 and 1 return before active is set, so they stay inactive.
		if( MainScreen.currentScreen == 6 ){
			switch(targetType){
				case 0:
				case 1:return;
			}
		}
			

		this.active = true;
		int partCount = 1;
		short[] frameIndexA = null;
		short[] frameIndexB = null;
		
		int offsetX;
		switch(targetType){
			case 0:
			case 1:
				offsetX = 35;
				break;
			case 2:
			case 4:
			case 6:
				offsetX = 0;
				break;
			case 3:
			case 5:
				offsetX = 1;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				offsetX = 0;
				break;
			default:
				new StringBuffer().append("Warning: Target.getTargetHorizontalOffset() - Unassigned Target Type:").append(targetType).toString();
				offsetX = 0;
				break;
		}
		int drawX = x + offsetX;
		// Example: type 2 at y 100 gives drawY 100 + 34 - 4 = 130; types 0 and 1 are also shifted
		// 35 px right.
		int drawY = y + (getVerticalOffset(targetType) - 4);

		this.anchorX = 0;
		this.anchorY = 0;
		this.wasHit = false;
		this.frame = 0;
		this.lives = 1;
		this.recoil = 0;
		this.frameLimit = 1;
		this.targetType = targetType;

		int spriteResId;
		switch(targetType){
			case 0:
			case 1: {
				// The type passed in is replaced by the saved level: levels 6 and 8 give the
				// flipped type 1, all others give 0.
				switch(MainMenuScreen.savedLevel){
					case 6:
					case 8:
						this.targetType = 1; break;
					default: 
						this.targetType = 0; break;
				}
				spriteResId = 176;
				partCount = 3;
				frameIndexA = new short[2];
				frameIndexB = new short[2];
				for (int i = 0; i < 2; i++) {
					frameIndexA[i] = (short) (i + 77);
					frameIndexB[i] = (short) (i + 79);
				}
				this.anchorX = 43;
				this.anchorY = 6;
				this.frameLimit = 6;
				// Types 0 and 1 get five lives and a dying sequence over frames 6 to 9.
				this.endFrame = ((byte) (this.frameLimit + 4));
				this.lives = 5;
				break;
			}

			case 2: {
				spriteResId = 177;
				this.anchorX = 3;
				this.anchorY = 4;
				this.endFrame = ((byte) (this.frameLimit + 9));
				break;
			}
			case 3: {
				spriteResId = 180;
				this.anchorX = 9;
				this.anchorY = 2;
				this.endFrame = ((byte) (this.frameLimit + 9));
				break;
			}
			case 4: {
				spriteResId = 184;
				this.anchorX = 8;
				this.anchorY = 2;
				this.endFrame = ((byte) (this.frameLimit + 9));
				break;
			}
			// Types 5, 7 and 10 leave endFrame as it was; their tick and draw paths never read it.
			case 5: {
				spriteResId = 193;
				this.frameLimit = 6;
				break;
			}
			case 6: {
				spriteResId = 183;
				this.anchorX = 7;
				this.anchorY = 6;
				this.endFrame = ((byte) (this.frameLimit + 9));
				this.lives = 10;
				this.state = 0;
				break;
			}
			case 7: {
				spriteResId = 179;
				this.anchorX = 4;
				this.frameLimit = 16;
				break;
			}
			case 8: {
				spriteResId = 178;
				this.anchorX = 6;
				this.anchorY = 31;
				this.frameLimit = 120;
				// frameLimit 120 gives endFrame 124 and a start frame of 60; 124 still fits in a
				// byte.
				this.endFrame = ((byte) (this.frameLimit + 4));
				this.frame = ((byte) (this.frameLimit - 60));
				break;
			}
			case 9: {
				spriteResId = 182;
				this.anchorX = 2;
				this.anchorY = 1;
				this.frameLimit = 120;
				this.endFrame = ((byte) (this.frameLimit + 6));
				this.frame = ((byte) (this.frameLimit - 60));
				break;
			}
			case 10: {
				spriteResId = 181;
				this.frameLimit = 102;
				this.frame = 80;
				flash = false;
				break;
			}
			default: {
				new StringBuffer().append("Warning: Target.reset() - Unassigned Target Type:").append(this.targetType).toString();
				spriteResId = 0;
				break;
			}
		}
		this.posX = (short) drawX;
		this.posY = (short) drawY;
		super.updateRow();

		int idx = getSpriteIndex();
		// The first target to use an index loads the shared sheet; type 1 maps to index 0, so it
		// reuses the type 0 sheet.
		if (sprites[idx] == null) {
			sprites[idx] = new ImageGroup(spriteResId, (byte) partCount, frameIndexA, frameIndexB);
		}
	}
	

	public final void takeHit(byte hitType, int actionFrame) {
		if (!this.active) {
			return;
		}

		switch(targetType){
			case 0:
			case 1:
				if( BattleScene.isTutorialActive() )
					return;
				break;

			// Types 5 and 7 to 10 ignore every hit.
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
				return;
		}

		// Ignores hits while recoiling or dying; for types 2 to 4 frameLimit is 1, so any frame
		// past 0 already counts as dying.
		if (this.recoil != 0 || this.frame >= this.frameLimit ) {
			return;
		}

		// The battle unit's row must lie between row + 2 and row - 2 - getReach(), taller targets
		// reaching further.
		if( !UiHelper.isInRange(BattleScene.battleField.row, row + 2, row - (2 + this.getReach())) ){
			return;
		}

		// posX and the unit's posX both pass through shiftDown3, so the target's span and the
		// attack ranges are compared in the same units.
		int leftColumn = UiHelper.shiftDown3(posX);

		UiHelper.clipRect.setPosition(leftColumn, leftColumn+getSpan() );

		int rangeBack = BattleScene.battleField.getAttackRange(actionFrame, (byte) 3);
		int rangeFront = BattleScene.battleField.getAttackRange(actionFrame, (byte) 1);
		int unitColumn = UiHelper.shiftDown3(BattleScene.battleField.posX);
		// Facing right, the front range extends to the larger-x side of the unit; facing left the
		// two ranges swap sides.
		if(
			! UiHelper.clipRect.overlaps(
				unitColumn - (BattleScene.battleField.facingRight ? rangeBack : rangeFront),
				unitColumn + (BattleScene.battleField.facingRight ? rangeFront : rangeBack)
			)    ){
			return;
		}

		if (--this.lives <= 0) {
			// Setting frame to frameLimit - 1 makes tick, which advances frames once lives reaches
			// 0, start the death sequence from the last live frame.
			this.frame = ((byte) (this.frameLimit - 1));
		}
		// Example: hitType 0 with the unit facing right gives true XOR true, which is false, so
		// recoil is +4; any other hitType while facing right gives -4.
		this.recoil = ((byte) ((hitType == 0) ^ (BattleScene.battleField.facingRight) ? -4
				: 4));
		return;
	}

	private int getReach() {
		switch(this.targetType){
			case 2: return 2;
			case 6: return 3;
		}
		return 1;
	}

	private int getSpan() {
		switch(this.targetType){
			case 2: return 5;
			case 3: case 4: return 3;
			case 6: return 8;
		}
		return 1;
	}

	private int getSpriteIndex() {
		switch(this.targetType){
			case 1: return 0;
		}
		return this.targetType;
	}


	public final void drawIdle() {
		if (!this.active) {
			return;
		}

		switch(this.targetType){
			case 0:
			case 1:
				drawSprite(false,
						this.frame < this.frameLimit ? ((BattleScene.actionTimer % 4 < 2 ? 29 : 30)) : 127,
						true, 31);
				break;
		}
		return;
	}

	protected final void drawState() {
		if (!this.active) {
			return;
		}

		switch(this.targetType){
			case 0:
			case 1:
				// While alive, frames 0 to 5 map to sprites 21 to 23, two frames each; dying
				// frames 6 and 7 give 27 and frames 8 and 9 give 28, since the shift applies to
				// frame - frameLimit.
				drawSprite(this.targetType == 1,
						this.frame < this.frameLimit ? (21 + (this.frame >> 1)) : (27 + (this.frame - this.frameLimit >> 1)),
						true, this.targetType != 1 && this.frame < this.frameLimit ? 24 + (this.frame >> 1) : 127);
				break;

			case 2:
			case 3:
			case 4:
				// Frame 0 is the intact target with no overlay; after the hit, frames 1 and 2 show
				// 22 and later frames show 23 with overlay 24.
				this.drawSprite(
						false,
						this.frame == 0 ? 21 :
								this.frame <= 2 ? 22 : 23,
						true,
						this.frame == 0 ?
								 127 :
								 24);
				break;
			case 5:
				this.drawSprite(
						false,
						0,
						true,
						21 + (this.frame >> 1));
				break;
			case 8:
				// At frame 120 the overlay is 22, and frames 122 and 123 pass 23 and 24 as the
				// last argument.
				this.drawSpriteOffset(
						false,
						0,
						true,
						this.frame == this.frameLimit ? 22 : 21,
								(this.frame > (this.frameLimit+1)) ? (23 + this.frame - (this.frameLimit+2) )  : 127
				);
				break;
			case 9:
				this.drawSpriteOffset(
						false,
						0,
						true,
						this.frame >= this.frameLimit ? 22 : 21,
								this.frame == this.frameLimit ? 23 : 127
				);
				break;
			case 10: {
				boolean showOverlay = false;
				// Type 10 draws nothing at frames 2, 7 and 10 and adds overlay 22 at frames 0, 1,
				// 6 and 9.
				switch (this.frame) {
					case 0:
					case 1:
					case 6:
					case 9:
						showOverlay = true;
						break;
					case 2:
					case 7:
					case 10:
						return;
				}
				this.drawSprite(
						false,
						21,
						true,
						showOverlay ? 22 : 127
				);
				break;
			}

			case 7: {
				int displayState = 0;
				// frame >> 2 splits the 16-frame cycle into quarters: frames 0 to 3 give 21, 8 to
				// 11 give 23, and 4 to 7 and 12 to 15 give 22.
				if (this.frame >> 2 == 0) {
					displayState = 21;
				} else if (this.frame >> 2 == 2) {
					displayState = 23;
				} else{
					displayState = 22;
				}
				this.drawSpriteOffset(
						false,
						displayState,
						true,
						127,
						127);
				break;
			}

			case 6: {
				int displayState = 0;
				displayState = this.frame == 0 ? 21 :
						this.frame <= 2 ? 22 : 23;
				this.drawSprite(
						false,
						displayState,
						true,
						0);
				break;
			}
			default: break;
		}
	}

	private void drawSprite(boolean flipX, int sprite, boolean animating, int lastFrame) {
		drawSpriteOffset(flipX, sprite, true, lastFrame, 127);
	}

	private void drawSpriteOffset(boolean reverse, int sprite, boolean loop, int colorIndex, int sizeMode) {

		int offsetX = 0;

		int x1 = 0;
		int y1 = 0;

		int x2 = 0;
		int y2 = 0;

		switch(this.targetType){
			case 6:
				// line from the target towards the battle unit, split in thirds
				if (this.state == 101) {
					// Example: posX 69 and posY 100 give a start of (100, 35); a unit at (160, 99)
					// aims at (160, 67), giving steps of 20 and 10, so the middle third runs from
					// (120, 45) to (140, 55).
					int startX = this.posX + 31;
					int startY = this.posY - 65;

					int stepX = (BattleScene.battleField.posX - startX) / 3;
					int stepY = (BattleScene.battleField.posY - 32 - startY) / 3;

					x2 = startX + (stepX << 1);
					y2 = startY + (stepY << 1);

					x1 = startX + stepX;
					y1 = startY + stepY;
					// When the unit stands higher than the target the line is drawn before the
					// sprite, otherwise after it at the end, so it layers toward the unit's side.
					if( BattleScene.battleField.posY < this.posY) {
						UiHelper.drawColorLine(false, 16777215, x1, y1, x2, y2);
					}
				}

			// Type 6 falls through into this case, so it also gets the recoil shift.
			case 0:
			case 1:
				// The sprite shifts 3 px toward the recoil's sign while the recoil's size is 2 or
				// more.
				if (Math.abs(this.recoil) > 1) {
					offsetX = this.recoil > 0 ? 3 : -3;
				}
				break;
		}
		sprites[getSpriteIndex()].drawExtended(reverse, false, false, false, this.posX - anchorX + offsetX,
							   this.posY + anchorY, 36,
							   0, sprite, loop, colorIndex, sizeMode);

		switch(this.targetType){
			case 6:
				if (this.state == 101 && BattleScene.battleField.posY >= this.posY ) {
					UiHelper.drawColorLine(false, 16777215, x1, y1, x2, y2);
				}
				break;
		}
	}

	private int findTargetY(boolean side) {
		// The first dropped piece uses posY as is; later pieces scan getSpan() tiles 8 px apart on
		// the row at posY - 8.
		if (side) {
			return this.posY;
		}
		int y = 0;
		int max = getSpan() ;
		int cx = this.posX;
		int cy = this.posY - 8;
		while (y < max) {
			if (BattleScene.isSolid(BattleScene.toTileIndex(cx, cy))) {
				return this.posY + 8;
			}
			y++;
			cx += 8;
		}

		return this.posY - 8;
	}

	protected final void update() {
	}

	protected final void tick() {

		if (!this.active) {
			return;
		}

		if (this.recoil != 0) {
			if (this.recoil > 0) {
				this.recoil -= 1;
			} else {
				this.recoil += 1;
			}
		}

		switch(this.targetType){
			case 2:
			case 3:
			case 4:
				// Types 2 to 4 count frames only after death; with frame set to 0 by the hit and
				// endFrame 10, they deactivate on the tenth tick after it.
				if (this.lives <= 0 && ++this.frame >= this.endFrame) {
					// No items drop on screen 6, although the target still deactivates.
					if( MainScreen.currentScreen != 6 ){

						int spawnEgg = this.getPieceCount();
						for (int k=0; k < spawnEgg; k ++) {

							// Each piece activates the gate object that MapObject.cycleIndex
							// selects for the current stage.
							MapObject object = BattleScene.gates[ BattleScene.stageIndex ][
								   MapObject.cycleIndex[ BattleScene.stageIndex ] ];

							byte itemID;
							switch(this.targetType){
								case 2:
									itemID = UiHelper.chance(3) ?
										(
											UiHelper.chance(4) ?
										   		(byte) 5 : (byte) 4 ) :
											(
												UiHelper.chance(5) ?
													(byte) 2 : (

														UiHelper.chance(2) ?
															(byte) 0 :
															(
																UiHelper.chance(4) ?
																	(byte) 3 :
																	(byte) 1
															)

													)
												);
									break;
								case 3:
									itemID = (byte) UiHelper.randomStep(
										20,
										17,
										26
									);
									break;
								case 4:
									itemID =
										UiHelper.chance(2) ?
										(byte) UiHelper.randomStep(
											20,
											17,
											26
										) :
										(
											UiHelper.chance(3) ?
											(
												UiHelper.chance(4) ?
												(byte) 5 : (byte) 4 ) :
											(
												UiHelper.chance(5) ?
												(byte) 2 : (

													UiHelper.chance(2) ?
													(byte) 0 :
													(
														UiHelper.chance(4) ?
														(byte) 3 :
														(byte) 1
													)

												)
											)
										);
									break;
								default:
									new StringBuffer().append("Warning: Target.getFoodType() - Unassigned TargetType:").append(this.targetType).toString();
									itemID = 0;
									break;
							}

							// The first piece lands at posX + span * 4 and later ones 8 px to
							// either side; type 3 with span 3 puts them at posX + 12 and at posX +
							// 4 or posX + 20.
							int cx = this.posX + (this.getSpan() << 2) +
								( k == 0 ? 0 : ( UiHelper.chance(2) ? 8 : (  -8) ) );

							object.activate(
								itemID,
								cx,
								this.findTargetY( k == 0 ),
								-1
							);
						}
					}
					this.active = false;
				}
				break;
			case 6:
				if (this.lives <= 0) {
					if( ++this.frame >= this.endFrame) {
						this.active = false;
					}
					break;
				}
				// While BattleScene.waitingInput is set, the charge and the release both pause.
				if( BattleScene.waitingInput ){
					break;
				}
				// State 101 lasts one tick, which is the only tick the line is drawn; the next
				// tick makes it 102, and the one after that reaches 103, deals the damage and
				// resets the state to 0.
				if (this.state > 100) {
					if( ++this.state > 102 ){
						if( ! BattleScene.battleField.inSkill ){
							// Damage is savedLevel * 100, so level 3 costs 300 hp; inSkill is then
							// set, and it also stops the charge in the else branch.
							BattleScene.battleField.loseHp(
								MainMenuScreen.savedLevel * 100 );
							BattleScene.battleField.inSkill = true;

							if (BattleScene.battleField.hp <= 0 ) {
								BattleScene.battleField.playAction((byte) 7);
							}else{
								BattleScene.battleField.playAction((byte) 9);
								BattleScene.battleField.effectTimer = 1;
							}

							// Turns the unit toward the target's center at posX + 31; when the
							// unit stands exactly there, reversed becomes the opposite of
							// facingRight.
							if( BattleScene.battleField.posX == this.posX + 31 ) {
								BattleScene.battleField.reversed =
									!BattleScene.battleField.facingRight;
							} else {
								BattleScene.battleField.reversed =
									( BattleScene.battleField.posX > this.posX + 31);
							}
						}
						this.state = 0;
					}
				}else{
					// The charge only advances while the unit is not in a skill and is within 96
					// px horizontally of posX + 31 and 64 px vertically of posY - 8.
					boolean grounded = (!BattleScene.battleField.inSkill)
							&& (Math.abs(BattleScene.battleField.posX - (this.posX + 31)) <= 96)
							&& (Math.abs(BattleScene.battleField.posY - (this.posY - 8)) <= 64);

					if( grounded ){
						this.state = (byte) UiHelper.clampDirection(true, this.state,
												1, 100);
						// Past a charge of 70, the release test passes 100 - state to
						// UiHelper.chance, tying it to the current charge.
						if ((this.state > 70)
								&& (UiHelper.chance(100 - this.state))) {
							this.state = 101;
						}
					}
				}
				break;

			case 5:
			case 7:
				this.frame = ((byte) UiHelper.wrapIndex(
					false,
					this.frame,
					0,
					this.frameLimit - 1, 1));
				break;
				
			case 0:
			case 1:
				if (this.lives > 0) {
					this.frame = ((byte) UiHelper.wrapIndex(
						false,
						this.frame,
						0,
						this.frameLimit - 1, 1
					));
				}else{
					// Since drawing subtracts anchorX from posX, this moves the wreck 10 px toward
					// the recoil's sign when the frame is frameLimit + 1.
					if( this.frame == this.frameLimit + 1 ) {
						this.anchorX += ( this.recoil > 0 ? -10 : 10 );
					}

					if( ++this.frame >= this.endFrame) {
						this.active = false;
					}
				}
				break;
			case 10:
				// This looks ahead to the next frame so that flash changes together with the
				// frames skipped in drawState.
				switch(this.frame + 1){
					case 2: case 7: case 10:
						flash = true;
						break;
					case 3: case 8: case 11:
						flash = false;
						break;
				}
				this.frame = ((byte) UiHelper.wrapIndex(
					false,
					this.frame,
					0,
					this.frameLimit - 1, 1));
				break;

			case 8:
			case 9:
				// These types wrap at endFrame rather than frameLimit, so the frames past
				// frameLimit that drawState uses are reached.
				this.frame = ((byte) UiHelper.wrapIndex(
					false,
					this.frame,
					0,
					this.endFrame - 1, 1));
				break;
		}
		// tick returns early for inactive targets, so this frees cells only on the tick that
		// deactivates the target.
		freeCells();
	}

	public final void freeCells(){
		if(this.active) {
			return;
		}

		boolean isGate = false;
		switch(this.targetType){
			case 0:
			case 1:
				isGate = true;
				break;
		}

		int columns = this.getSpan();
		int rows = this.getReach();

		int at = BattleScene.toTileIndex(
			this.posX, this.posY
		);
		// Starts at the tile at posX, posY and moves up one map row per pass by subtracting
		// mapWidth; type 6 frees 3 rows of 8 cells.
		for (int k = 0; k < rows; k++, at -= BattleScene.mapWidth) {
			for (int l = 0, idx = at; l < columns; l++, idx++) {
				BattleScene.freeCell(isGate, idx);
			}
		}
	}


	/**
	 * Types 2 and 4 drop one item and type 3 drops two; every other type returns 0.
	 */
	public final int getPieceCount() {
		switch(targetType) {

			case 2:
			case 4:
				return 1;

			case 3:
				return 2;
		}
		return 0;
	}

	/**
	 * Sheets indexed by getSpriteIndex and shared by every target; setup fills a slot only while
	 * it is empty.
	 */
	public static ImageGroup[] sprites;

	/**
	 * Shared by all type 10 targets: setup of a type 10 clears it, and tick sets and clears it
	 * from the frame count.
	 */
	public static boolean flash;
	
}
