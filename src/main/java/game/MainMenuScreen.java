/*
 * Runs the game's front end as a screen state machine: the sound prompt, the intro animation, the
 * title, the main menu, the screens that prepare a battle, and the settings, help and records
 * screens. Two ids steer it. MainScreen.currentScreen picks the outer phase (sound prompt, block
 * fade, intro/title, menus), and this class's static currentScreen picks the sub-screen inside a
 * phase. Code queues a switch through nextScreen or setNextScreen. At the start of its next tick,
 * onUpdate applies the switch, records previousScreen, runs entry setup for the new screen and
 * then reads keys. onPaint draws from that state, and it also handles the sound prompt's keys and
 * ends the block fade. Cursors, counters and timers live in UiHelper's shared arrays (animPos,
 * animEnd, counts), so each screen's entry code must reinitialise them before its per-frame code
 * reads them. Progress, settings and records are static; they are written through UiHelper save
 * calls followed by GameCanvas.commitSave.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.GameCanvas;
import app.engine.core.PaySession;
import app.resource.BinaryResource;

/**
 * MainMenuScreen — sound prompt, intro animation, title, main menu,
 * mode / level select, weapon and item setup, settings, help and records.
 *
 * Screen IDs (currentScreen):
 *    0 = main menu
 *    1 = intro animation
 *    2 = title slide-in
 *    3 = title ("press any key")
 *    4 = title fade into main menu
 *    5 = weapon type select (from main menu)
 *    6 = level select
 *    7 = level story text
 *    8 = pre-battle hub (weapons / items / start)
 *    9 = weapon list
 *   10 = item slots
 *   11 = settings (sound / difficulty / clear records)
 *   12 = help
 *   13 = challenge mode select
 *   14 = records
 *   15 = weapon type select (from challenge mode)
 *  126 = last image / exit screen
 */
public final class MainMenuScreen extends BattleScene {

	// =========================================================================
	// ---- Fields: resources & flags -----------------------------------------
	// =========================================================================

	private static boolean initialized = false;

	private int frameCounter = 0;

	/** Set true after the player starts the battle from the hub */
	private boolean exitRequested;

	/** True when the sound prompt and intro animation are shown */
	private static boolean introEnabled;

	// ---- Binary resources --------------------------------------------------
	private BinaryResource loadSprite;           // "load"
	/**
	 * Static so the static draw helpers (drawHeader, drawRecords) can read it. onLeave releases it
	 * and sets it to null, so those helpers work only while this screen is alive.
	 */
	public static BinaryResource mainSprite;     // "mainmenu"
	/**
	 * Loaded when screen 5 or 15 is first entered and kept until onLeave. If that load throws,
	 * both fields can stay null.
	 */
	public static BinaryResource effectSpriteA;  // "aa"
	public static BinaryResource effectSpriteB;  // "ab"

	// ---- Image groups ------------------------------------------------------
	private ImageGroup[] buttons;
	/**
	 * Created in the constructor. drawButtonRow draws it as the level banner, with frames offset
	 * by the level index.
	 */
	private ImageGroup titleBar;
	/**
	 * Drawn only while scrollOffset is between 30 and 43, so it flashes once per scrollOffset
	 * cycle on the title and main menu.
	 */
	private ImageGroup selectorBar;

	// ---- Player progress data ----------------------------------------------
	public static byte savedLevel;
	/**
	 * Values above 1 let the level-select cursor move and show its arrows. The value also sizes
	 * the level-select cursor range.
	 */
	public static byte unlockLevel;
	/**
	 * Volume step 0 to 4. Everywhere it is applied, soundVolume = volume * 80 >> 2, so 4 gives 80,
	 * 2 gives 40 and 0 mutes.
	 */
	public static byte volume;
	/**
	 * Difficulty 0 to 2, copied from the settings cursor and shown by drawSettings as one of three
	 * labels.
	 */
	public static byte difficulty;

	// ---- Main menu state ---------------------------------------------------
	/** true: cursor is on the item slots, false: cursor is on the item list */
	private boolean inSlotSelect = false;
	/** Animation counter for the selector bar */
	private byte scrollOffset = -1;

	// ---- Records -----------------------------------------------------------
	public static short[] killCounts;
	/**
	 * Per-rank record values for the second challenge mode. drawRecords reads ranks 0 to 4 and
	 * shows the no-record text for a value of zero or below.
	 */
	public static short[] comboCounts;

	/**
	 * Per-rank wave counts for the third challenge mode, read the same way as killCounts.
	 */
	public static byte[] waveCounts;

	/**
	 * Per-rank counts for the fourth challenge mode, read the same way as killCounts.
	 */
	public static byte[] slainCounts;

	/**
	 * Read at index mode * 5 + rank to pick which of two hero names prints beside a record; mode
	 * 2, rank 3 reads entry 13.
	 */
	public static boolean[] recordByZhaoYun;

	// ---- Screen ID state ---------------------------------------------------
	private static int currentScreen;
	/**
	 * Holds the screen that was current before the last switch, or -1 right after construction.
	 * Entry code uses it to restore cursors and to decide whether to restart music.
	 */
	private static int previousScreen;
	/**
	 * A value of -1 means no switch is pending. Any value of 0 or more is consumed once at the
	 * start of the next onUpdate.
	 */
	private static int nextScreen;
	/**
	 * The constructor jumps straight here when the intro is skipped. It is set to 0 before the
	 * exit screen and to 5 when backing out of level select.
	 */
	public static int resumeScreen;

	// ---- Settings: clear-records confirmation shown ------------------------
	private static boolean confirmDelete;

	// ---- Scroll / animation offsets ----------------------------------------
	private short rollX;
	/**
	 * Five copies of sprite image 65, scaled with arguments 12, 24, 36, 48 and 60. Slot 4 is the
	 * title emblem that most later screens draw.
	 */
	private Image[] loadFrames;
	/**
	 * Four copies of sprite image 74, scaled with arguments 20 to 80. The slide-in draws them
	 * growing and the title fade draws them shrinking.
	 */
	private Image[] heroFrames;

	// =========================================================================
	// ---- Fields: UI layout constants & static data arrays ------------------
	// =========================================================================

	// Y offsets for the intro slide-in frames
	private static final byte[] rowOffsets = {-9, 9, -6, -13, 8};

	// Y offsets for the intro bounce frames
	private static final byte[] slideOffsets =
		{0, 19, -8, 21, -13, 13, 1, -17, 12, -11, 10, -11, 10};

	// X positions of the first menu entry (7 entries / 5 entries)
	private static final int menuRowStartA = UiHelper.computeOffset(120, 7, 21, 10) + 10;
	/**
	 * drawModeSelect steps 31 pixels per entry from these starts; the main menu uses seven entries
	 * and the challenge list five.
	 */
	private static final int menuRowStartB = UiHelper.computeOffset(120, 5, 21, 10) + 10;

	// Descriptions of the challenge modes
	private static final String[] hintTexts = {
		"在生命值耗尽前挑战斩杀敌兵的最大数量",
		"在生命值耗尽前挑战最多的连击次数",
		"在生命值耗尽前挑战抵御敌兵最多进攻波次",
		"在生命值耗尽前挑战斩杀敌将的最大数量"
	};

	// Pixel width of the current description, -1 = not measured yet
	private int hintWidth;

	// X offset of the horizontally scrolling description
	private int hintScrollX;

	// Y of the first settings row, and of its arrows
	private static final int optionsRowY = UiHelper.computeOffset(160, 3, 18, 9);
	/**
	 * Settings rows are 27 pixels apart, so row i sits at optionsRowY + i * 27 and its arrows at
	 * optionsRowY2 + i * 27.
	 */
	private static final int optionsRowY2 = optionsRowY + 9;

	// X of the settings labels
	public static final int textX = 30;

	// Y baseline of the volume bars
	private static final int volumeBarY = optionsRowY2 + 7;

	// X origin of the volume bars
	public static final int volumeBarX = UiHelper.computeOffset(180, 4, 4, 4);

	// --- Colour palette and layout positions ---------------------------------
	public static final int normalColor    = UiHelper.packRgb(92, 60, 4);
	public static final int highlightColor       = UiHelper.packRgb(255, 237, 119);
	public static final int errorColor       = UiHelper.packRgb(255, 0, 0);
	public static final int backgroundColor         = UiHelper.packRgb(120, 56, 0);
	public static final int borderColor      = UiHelper.packRgb(255, 236, 98);
	public static final int goldColor        = UiHelper.packRgb(223, 173, 33);
	private static final int darkBrownColor  = UiHelper.packRgb(87, 53, 12);
	private static final int leftPanelX      = UiHelper.ceilDiv(44, 240);
	private static final int subPanelX = UiHelper.ceilDiv(23, 136);
	private static final int imageDrawX      = UiHelper.ceilDiv(40, 240);
	private static final int bottomPanelY   = UiHelper.ceilDiv(40, 234);
	public static final int brownColor       = UiHelper.packRgb(128, 72, 6);
	private static final int menuPanelY  = UiHelper.ceilDiv(40, 142);
	/**
	 * The hub draws three rows starting here, 25 pixels apart.
	 */
	private static final int menuRowY     = UiHelper.computeOffset(241, 3, 22, 3);
	private static final int hintColor = UiHelper.packRgb(255, 170, 43);
	private static final int titleY    = UiHelper.ceilDiv(23, 234);
	/**
	 * The weapon slots are 43 pixels apart. The cursor frame starts at rankIconX, 2 pixels left of
	 * the slot fill, and is 4 pixels larger.
	 */
	private static final int ranksX    = UiHelper.computeOffset(120, 4, 36, 7) + 2;
	private static final int rankIconX    = UiHelper.computeOffset(120, 4, 36, 7);
	private static final int rankTextX    = rankIconX + 18;
	private static final int lockedColor = UiHelper.packRgb(98, 88, 76);
	private static final int activeSlotColor  = UiHelper.packRgb(163, 96, 17);
	private static final int inactiveSlotColor = UiHelper.packRgb(87, 53, 12);
	private static final int cursorColor = UiHelper.packRgb(0, 255, 255);
	public static final int darkGoldColor    = UiHelper.packRgb(63, 37, 6);
	public static final int paleYellowColor  = UiHelper.packRgb(255, 236, 98);
	/**
	 * Weapon detail rows start here, 22 pixels apart.
	 */
	private static final int listStartY      = UiHelper.computeOffset(229, 4, 18, 4);
	private static final int brightColor  = UiHelper.packRgb(252, 255, 175);
	public static final int highlightTextColor           = UiHelper.packRgb(255, 190, 98);
	/**
	 * The weapon list compares this colour by value to choose between the not-obtained and
	 * obtained text. It must differ from highlightTextColor, or a missing material reads as
	 * obtained.
	 */
	private static int normalTextColor           = UiHelper.packRgb(255, 159, 17);
	private static final int titleBarY      = UiHelper.ceilDiv(23, 90);
	/**
	 * Equipped slots are 47 pixels apart; their 24-pixel cursor frames start 12 pixels left of
	 * each slot centre.
	 */
	private static final int leftColumnX = UiHelper.computeOffset(120, 4, 24, 23) + 12;
	/**
	 * The owned-item grid has rows 37 pixels apart and columns 34 pixels apart; the icon offsets
	 * below place 22-pixel cursor frames around each centre.
	 */
	private static final int rowY = UiHelper.computeOffset(135, 2, 22, 15) + 11;
	private static final int columnX = UiHelper.computeOffset(120, 4, 22, 12) + 11;
	private static final int leftColumnIconX = leftColumnX - 12;
	private static final int columnIconX = columnX - 11;
	private static final int rowIconY = rowY - 11;
	/**
	 * Item name, level and effect lines start here, 24 pixels apart.
	 */
	private static final int wordsStartY = UiHelper.computeOffset(242, 3, 18, 6);
	private static final int darkLineColor       = UiHelper.packRgb(84, 39, 0);
	// X of the record names
	private static final int textLeftX = 30;
	// Record text colour
	private static final int textColor = UiHelper.packRgb(255, 159, 17);
	// Record table alternating row background colour
	private static final int rowBackgroundColor = UiHelper.packRgb(101, 44, 0);

	// =========================================================================
	// ---- Constructor -------------------------------------------------------
	// =========================================================================

	public MainMenuScreen(boolean showIntro) {
		// Any exception from the resource loads is swallowed, which leaves the field whose load
		// failed unset.
		try {
			introEnabled = showIntro;
			if (showIntro) {
				// The "load" sprite is needed only by the sound prompt, which draws its image 7.
				BinaryResource r = new BinaryResource("load", 8, 1);
				this.loadSprite = r;
				r.closeStream();
			}

			mainSprite = new BinaryResource("mainmenu", 76, 76);
			mainSprite.closeStream();
		} catch (Exception ex) { }

		// With all three ids at -1, no screen is current and none is pending, so onUpdate does
		// nothing until nextScreen is set, either below or through setNextScreen.
		currentScreen  = -1;
		previousScreen = -1;
		nextScreen     = -1;

		if (this.titleBar == null) {
			ImageGroup img = new ImageGroup(false, 101, (byte) 1, 81, 82, -1, (byte) 1);
			this.titleBar = img;
		}
		this.exitRequested = false;

		ImageGroup selBar = new ImageGroup(164, (byte) 1, -1, -1, -1, null, null, null);
		this.selectorBar = selBar;
		// -1 marks the selector animation as not started; entering the title or main menu moves it
		// to 10.
		this.scrollOffset = -1;

		// The slots are filled during the first ticks of the title slide-in.
		this.loadFrames = new Image[5];
		this.heroFrames = new Image[4];

		// Skipping the intro builds only the emblem in slot 4, which is the frame the menu screens
		// draw, and then queues resumeScreen as the first screen.
		if (!showIntro) {
			// Skip the intro: prepare the full-size title image and resume
			this.loadFrames[4] = MainScreen.scaleImage(
				mainSprite.getImageRaw(65), 60);
			MainMenuScreen.nextScreen = MainMenuScreen.resumeScreen;
			return;
		}
	}

	// =========================================================================
	// ---- Painting ----------------------------------------------------------
	// =========================================================================

	protected final void onPaint(Graphics g) {
		// Once the hub has started a battle, this instance draws nothing more.
		if (this.exitRequested) return;

		// The outer phase chooses the drawing: 0 sound prompt, 2 block fade, 3 intro and title, 4
		// menu screens. Any other value draws nothing.
		switch (MainScreen.currentScreen) {
			case 0: {  // sound on/off prompt
				GameCanvas.fillScreen(0);
				UiHelper.drawImage(true, this.loadSprite.getImageRaw(7), 120, 160, 33);
				UiHelper.drawShadowText(true, "开启声音？", 16777215, 120, 165, 17);
				UiHelper.drawSoftKeyLabel(false, "是", 0, 16777215);
				UiHelper.drawSoftKeyLabel(true, "否", 0, 16777215);
				if (UiHelper.isKeyConfirm() || UiHelper.isKeyRightSoft()) {
					if (UiHelper.isKeyConfirm()) {
						// Yes keeps a stored non-zero volume, or uses 4 when it was 0. With 4,
						// soundVolume becomes 4 * 80 >> 2 = 80.
						GameCanvas.soundVolume = (volume = volume > 0 ? volume : (byte) 4) * 80 >> 2;
					} else {
						GameCanvas.soundVolume = 0;
						volume = 0;
					}
					// The choice goes into the save data and is committed before the title phase
					// is requested, so the prompt's answer persists.
					UiHelper.saveSettings();
					GameCanvas.commitSave();
					MainScreen.requestScreen(3);
				}
				break;
			}

			case 2: {  // block fade-out
				GameCanvas.fillScreen(16777215);
				GameCanvas.graphics.setColor(0);
				boolean done = true;

				for (int col = 0; col < 9; col++) {
					for (int row = 0; row < 11; row++) {
						// Each cell of the 9 by 11 grid gets a black block that shrinks as
						// fadeStep grows; cells further down and right shrink later. At fadeStep
						// 10, cell (0,0) gets 23 by 25 and cell (8,10) still fills its 30 by 32
						// cell.
						int eff30 = col + row + 30 - MainScreen.fadeStep + 3;
						int eff32 = col + row + 32 - MainScreen.fadeStep + 3;

						// eff32 is always eff30 + 2, so a cell is skipped exactly when eff30 is
						// negative.
						if (eff30 < 0 || eff32 < 0) continue;
						if (eff30 > 30) eff30 = 30;
						if (eff32 > 32) eff32 = 32;

						// Half the size difference centres the shrinking block inside its 30 by 32
						// cell.
						GameCanvas.graphics.fillRect(
							col * 30 + (30 - eff30 >> 1),
							(row << 5) + (32 - eff32 >> 1),
							eff30, eff32);
						// done stays true only when every cell was skipped. The last cell, (8,10),
						// first goes negative at fadeStep 52.
						done = false;
					}
				}
				MainScreen.fadeStep++;
				// The counter is advanced even on the final frame. requestScreen is expected to
				// reset fadeStep before the next fade.
				if (done) MainScreen.requestScreen(3);
				break;
			}

			case 3: {  // intro / title
				switch (currentScreen) {
					case 1: {  // intro animation
						// The screen is cleared only at these phase boundaries. Between them,
						// frames that return early leave the previous picture on screen.
						switch (UiHelper.counts[1]) {
							case 0:
							case 36:
							case 62:
							case 105:
								GameCanvas.fillScreen(0);
								break;
						}
						// counts[1] is the intro tick that onUpdate advances to 141. Ticks 10 to
						// 35 show image 58 behind a shutter, drawn on even ticks only.
						if (UiHelper.isInRange(UiHelper.counts[1], 10, 35)) {
							// odd frames are skipped
							if ((UiHelper.counts[1]) % 2 == 1) return;
							UiHelper.drawImage(true, mainSprite.getImageRaw(58), 120, 160, 3);
							boolean visible = true;
							boolean side = false;
							if (!UiHelper.isInRange(UiHelper.counts[1], 10, 17)) {
								if (UiHelper.isInRange(UiHelper.counts[1], 28, 35)) {
									side = true;
								} else {
									visible = false;
								}
							}
							if (visible) {
								// The shutter value falls from 80 to 20 over ticks 10 to 16 and
								// rises back over ticks 28 to 34; e.g. tick 14 gives 20 + (3 >> 1)
								// * 20 = 40. Ticks 18 to 27 show the image alone.
								int slotY = 20 + ((side
									? (UiHelper.counts[1]) - 28 >> 1
									: 17 - (UiHelper.counts[1]) >> 1) * 20);
								GameCanvas.drawShutter(0, 42, 240, 236, 0, slotY);
							}
						} else if (UiHelper.isInRange(UiHelper.counts[1], 46, 61)) {
							int offY = 42;
							int offX0 = 0;
							// Ticks 47 to 51 bounce the pair vertically using rowOffsets[tick -
							// 47]; tick 47 lifts it by 9 and tick 51 lowers it by 8.
							if (UiHelper.isInRange(UiHelper.counts[1], 47, 51)) {
								int deltaY = rowOffsets[(UiHelper.counts[1]) - 46 - 1];
								offY += deltaY;
							} else if (UiHelper.isInRange(UiHelper.counts[1], 54, 61)) {
								// images move apart horizontally
								int cyc = (UiHelper.counts[1]) - 54;
								// Ticks 54 to 61 draw on even ticks only. The step number 0 to 3
								// gives a triangular sum 1, 3, 6 or 10, times 21 pixels.
								if (cyc % 2 == 1) {
									return;
								}
								cyc >>= 1;
								int acc = 0;
								for (int i = 0; i < cyc + 1; i++) {
									acc += i + 1;
								}
								// For example, tick 58 gives cyc 2, acc 6 and spread 126, so image
								// 60 sits 126 pixels left and image 61 126 pixels right of their
								// start.
								int spread = acc * 21;
								offX0 = spread;
								GameCanvas.fillScreen(0);
							}
							UiHelper.drawImage(true, mainSprite.getImageRaw(60),
								240 - offX0, offY - 41, 24);
							UiHelper.drawImage(true, mainSprite.getImageRaw(61),
								offX0 + 240, offY, 24);
							// Images 63 and 64 appear only at ticks 50, 51 and 52, each tick at
							// its own fixed pair of positions.
							int px = 0, py = 0, cx = 0, cy = 0;
							boolean ok = true;
							switch (UiHelper.counts[1]) {
								case 50: px = 30; py = 258; cx = 48; cy = 231; break;
								case 51: px = 137; py = 162; cx = 128; cy = 154; break;
								case 52: px = 199; py = 102; cx = 225; cy = 58; break;
								default: ok = false; break;
							}
							if (ok) {
								UiHelper.drawImage(true, mainSprite.getImageRaw(63), cx, cy, 24);
								UiHelper.drawImage(true, mainSprite.getImageRaw(64), px, py, 20);
							}
						} else if (UiHelper.isInRange(UiHelper.counts[1], 72, 84)) {
							// Ticks 72 to 84 index slideOffsets by tick - 72. Ticks up to 78 shake
							// image 59, and later ticks shake the pair of images 60 and 61.
							if (UiHelper.counts[1] < 79) {
								UiHelper.drawImage(true, mainSprite.getImageRaw(59),
									0, slideOffsets[(UiHelper.counts[1]) - 72], 20);
							} else {
								UiHelper.drawImage(true, mainSprite.getImageRaw(60),
									0, 42 + slideOffsets[(UiHelper.counts[1]) - 72] - 41, 20);
								UiHelper.drawImage(true, mainSprite.getImageRaw(61),
									0, 42 + slideOffsets[(UiHelper.counts[1]) - 72], 20);
							}
						} else if (UiHelper.isInRange(UiHelper.counts[1], 85, 104)) {
							if (((UiHelper.counts[1]) - 85) % 2 == 1) { return; }
							// Ticks 85 to 104 draw on even ticks and alternate every other drawn
							// tick between image 59 and the image pair, both at fixed offsets.
							if (((UiHelper.counts[1]) - 85) % 4 < 2) {
								UiHelper.drawImage(true, mainSprite.getImageRaw(59),
									0, slideOffsets[6], 20);
							} else {
								int offY = 42 + slideOffsets[12];
								UiHelper.drawImage(true, mainSprite.getImageRaw(60),
									0, offY - 41, 20);
								UiHelper.drawImage(true, mainSprite.getImageRaw(61),
									0, offY, 20);
							}
						} else if (UiHelper.isInRange(UiHelper.counts[1], 115, 123)) {
							if (((UiHelper.counts[1]) - 115) % 2 == 1) { return; }
							UiHelper.drawImage(true, mainSprite.getImageRaw(58), 120, 160, 3);
							// Ticks 115 to 122 reopen the shutter over image 58, from 20 + 3 * 20
							// = 80 at tick 115 down to 20 at tick 121. Tick 123 shows the image
							// alone.
							if (UiHelper.counts[1] < 123) {
								GameCanvas.drawShutter(0, 42, 240, 236, 0,
									20 + (122 - (UiHelper.counts[1]) >> 1) * 20);
							}
						} else if ((UiHelper.counts[1]) >= 133) {
							if (((UiHelper.counts[1]) - 133) % 2 == 1) return;
							// pixelate the image with a growing block size
							int sat = 8 + ((UiHelper.counts[1]) - 133 >> 1);
							// From tick 133 the block size grows by one every two ticks: tick 133
							// gives 8 pixels and 30 by 30 blocks, tick 139 gives 11 pixels and 22
							// by 22 blocks. Partial blocks at the edges are counted.
							int numCols = (240 / sat) + ((240 % sat == 0) ? 0 : 1);
							int numRows = (236 / sat) + ((236 % sat == 0) ? 0 : 1);
							// numCols never exceeds 240, so numRows * 240 entries cover all
							// numRows * numCols samples.
							int[] rgbBuf = new int[numRows * 240];
							int cx = sat >> 1;
							// The call is made to load image 58 into mainSprite.image, which the
							// getRGB sampling below reads.
							mainSprite.getImageRaw(58);
							int bufIdx = 0;
							for (int row = 0; row < numRows; row++) {
								for (int col = 0; col < numCols; col++) {
									// Each block takes the colour of its centre pixel, clamped to
									// the 240 by 236 image.
									int sx = Math.min(cx + col * sat, 239);
									int sy = Math.min(cx + row * sat, 235);
									mainSprite.image.getRGB(
										rgbBuf, bufIdx, 1, sx, sy, 1, 1);
									bufIdx++;
								}
							}
							for (int row = 0; row < numRows; row++) {
								for (int col = 0; col < numCols; col++) {
									// Blocks are painted from y 42 to match where image 58 is
									// drawn between the letterbox bars.
									UiHelper.fillColorRect(true, rgbBuf[col + row * numCols],
										col * sat, 42 + row * sat, sat, sat);
								}
							}
						}
						// letterbox bars
						UiHelper.fillColorRect(true, 0, 0, 0, 240, 42);
						// The bottom bar uses a negative height, so it covers the 42 rows above y
						// 320; the top bar covers rows 0 to 41.
						UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);
						break;
					}
					case 2: {  // title slide-in
						// Frames 0–2 only blank the screen, because onUpdate builds the scaled
						// frames during those ticks.
						if (UiHelper.counts[1] < 3) GameCanvas.fillScreen(16777215);
						else if (UiHelper.counts[1] < 35) {
							// Image 62 is drawn twice, the second copy 334 pixels to the right and
							// mirrored, so the two copies scroll left together as rollX falls.
							mainSprite.getImageRaw(62);
							UiHelper.drawImage(true, mainSprite.image, rollX, 42, 20);
							UiHelper.drawImageAligned(true, mainSprite.image,
								rollX + 335 - 1, 42, 20, 2);
						} else {
							if (((UiHelper.counts[1]) - 35) % 2 == 1) return;
							UiHelper.drawImage(true, mainSprite.getImageRaw(62), 0, 42, 20);
							// The emblem grows through loadFrames 0 to 4 on even ticks from tick
							// 35; tick 43 and later use slot 4.
							UiHelper.drawImage(true, loadFrames[
								Math.min(4, (UiHelper.counts[1]) - 35 >> 1)],
								120, 160, 3);
							// From tick 45 the hero grows through heroFrames 0 to 3, two ticks per
							// frame, and from tick 53 the full image 74 is drawn. onUpdate leaves
							// at tick 57.
							if ((UiHelper.counts[1]) >= 45) {
								UiHelper.drawImage(true,
									(UiHelper.counts[1]) < 53
										? heroFrames[(UiHelper.counts[1]) - 45 >> 1]
										: mainSprite.getImageRaw(74),
									120, 160, 3);
							}
						}
						UiHelper.fillColorRect(true, 0, 0, 0, 240, 42);
						UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);
						break;
					}
					case 3: {  // title
						// onUpdate raises counts[1] to 16 and holds it there. Ticks 1 to 15 draw
						// nothing, so the last slide-in frame stays until the counter reaches 16.
						if (!UiHelper.isInRange(UiHelper.counts[1], 1, 15)) {
							UiHelper.drawImage(true, mainSprite.getImageRaw(62), 0, 42, 20);
							UiHelper.drawImage(true, loadFrames[4], 120, 160, 3);
							UiHelper.drawImage(true, mainSprite.getImageRaw(74), 120, 160, 3);
							if (UiHelper.isInRange(scrollOffset, 30, 43)) {
								selectorBar.drawOffset(false, false, false, true,
									237, 38, 24, 0, 21 + (scrollOffset - 30));
							}
							// blinking "press key" hint
							if (UiHelper.counts[1] == 16 && introEnabled
								&& UiHelper.isInRange(UiHelper.counts[0], 0, 3)) {
								// counts[0] cycles 0 to 7 once the title is idle, so the hint
								// shows for the first four ticks of each cycle.
								UiHelper.drawImage(true, mainSprite.getImageRaw(36),
									120, 260, 17);
							}
							UiHelper.fillColorRect(true, 0, 0, 0, 240, 42);
							UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);
						}
						break;
					}
					default:
						break;
				}
				break;
			}

			case 4: {  // menu screens
				switch (currentScreen) {
					case 0:
					case 4:
						this.drawModeSelect();
						break;
					case 5:
					case 15: {  // weapon type select
						drawHeader(true);
						drawSpriteMenuRow(66, 136, subPanelX);

						UiHelper.menuPack.getImageRaw(26);
						UiHelper.drawCornerImage(true, UiHelper.menuPack.image, 120, 64, 24, 2, 120, 134);

						// Screen 5 keeps its cursor in animPos[0] and screen 15 in animPos[1], the
						// slots their entry code initialised.
						int mode = (currentScreen == 5) ? 0 : 1;
						// The family under the cursor draws its label in colour and the other
						// family in grey.
						if ((UiHelper.animPos[mode]) == 0) {
							UiHelper.menuPack.getImageRaw(34);
						} else {
							UiHelper.menuPack.getGrayImage(34);
						}
						UiHelper.drawImage(true, UiHelper.menuPack.image, 80, 252, 3);
						UiHelper.miscPack.getImageRaw(40);
						UiHelper.drawImage(true, UiHelper.miscPack.image, 80, 162, 3);
						UiHelper.drawImage(true, UiHelper.miscPack.image, 160, 162, 3);

						// onUpdate animates only the counter whose index equals the cursor, so
						// only the selected family's button switches frames, at count 4 of its 0
						// to 7 cycle.
						boolean isLeft = (UiHelper.counts[0] < 4);
						ImageGroup btnVal = this.buttons[isLeft ? 0 : 1];
						btnVal.drawSimple(false, false, UiHelper.animPos[mode] == 1, true,
							80 + (isLeft ? 24 : 26), 162 + (isLeft ? 2 : 3), 40, 0);

						if ((UiHelper.animPos[mode]) == 1) {
							UiHelper.menuPack.getImageRaw(35);
						} else {
							UiHelper.menuPack.getGrayImage(35);
						}
						UiHelper.drawImage(true, UiHelper.menuPack.image, 160, 252, 3);
						boolean isLeft2 = (UiHelper.counts[1] < 4);
						ImageGroup btnVal2 = this.buttons[isLeft2 ? 2 : 3];
						btnVal2.drawSimple(false, false, UiHelper.animPos[mode] == 0, true,
							160 + (isLeft2 ? 34 : 33), 163, 40, 0);

						drawBottomButtons(true, (byte) 0);
						drawBottomButtons(false, (byte) 1);
						break;
					}
					case 6: {  // level select
						// The level banner shows the live cursor here, and the arrows below wobble
						// only when more than one level is unlocked.
						this.drawButtonRow(63, 234, bottomPanelY, 137);
						drawHeader(false);
						mainSprite.getImageRaw(5);
						UiHelper.drawImage(true, mainSprite.image, 40, 265, 24);
						UiHelper.drawImageAligned(true, mainSprite.image, 200, 265, 20, 2);
						UiHelper.drawColorLine(true, darkBrownColor, 40, 265, 200, 265);
						UiHelper.drawColorLine(true, darkBrownColor, 40, 292, 200, 292);
						UiHelper.drawColorLine(true, borderColor, 40, 266, 200, 266);
						UiHelper.drawColorLine(true, borderColor, 40, 291, 200, 291);
						UiHelper.drawColorLine(true, goldColor, 40, 267, 200, 267);
						UiHelper.drawColorLine(true, goldColor, 40, 290, 200, 290);
						UiHelper.fillColorRect(true, brownColor, 40, 268, 161, 22);
						// With one level unlocked the name tile is always tile 0, because the
						// cursor is not moved on this screen.
						UiHelper.drawTileImage(true, UiHelper.menuPack.getImageRaw(25),
							unlockLevel > 1 ? UiHelper.animPos[0] : 0, 89, 18, 120, 279, 3, 0);
						if (unlockLevel > 1 && UiHelper.animEnd[0] > 1) {
							// arrows wobble with the frame counter
							int dir = 0;
							// counts[0] cycles 0 to 7, so the phase counts[0] >> 1 runs 0 to 3 and
							// nudges both arrows one pixel inward at phase 1 and outward at phase
							// 3.
							switch (UiHelper.counts[0] >> 1) {
								case 1: dir = -1; break;
								case 3: dir = 1; break;
							}
							mainSprite.getImageRaw(41);
							UiHelper.drawImage(true, mainSprite.image, dir + 69, 279, 10);
							UiHelper.drawImageAligned(true, mainSprite.image, -dir + 171, 279, 6, 2);
						}
						drawBottomButtons(true, (byte) 0);
						drawBottomButtons(false, (byte) 1);
						break;
					}
					case 7:
					case 8: {  // level story / pre-battle hub
						this.drawButtonRow(155, 142, menuPanelY, 91);
						drawHeader(false);
						drawBottomButtons(true, (byte) 0);
						drawBottomButtons(false, (byte) 1);
						if (currentScreen == 8) {
							// Each hub row reuses image 42's tiles from tile 1, because tile 0 is
							// the header's default tab; the arrow marks the row in animPos[0].
							for (int i = 0, y = menuRowY; i < 3; i++, y += 25) {
								UiHelper.drawImage(true, mainSprite.getImageRaw(3), 120, y, 17);
								UiHelper.drawTileImage(true, mainSprite.getImageRaw(42),
									i + 1, 70, 18, 120, y + 2, 17, 0);
								if (i == UiHelper.animPos[0]) {
									UiHelper.drawImageAligned(true, mainSprite.getImageRaw(41),
										66, y + 11, 10, 2);
								}
							}
						} else {
							UiHelper.drawMenu();
							// The hint blinks for 8 of the 16 ticks of counts[0] and is hidden
							// once isHeldNum5 reports true.
							if (!UiHelper.isHeldNum5() && UiHelper.counts[0] < 8) {
								// The hint is drawn at y 319, just above the bottom edge, over the
								// story text drawn by drawMenu.
								UiHelper.drawShadowText(true, "按【5】键快放", hintColor, 120, 319, 33);
							}
						}
						break;
					}
					case 9: {  // weapon list
						drawImageStrip(UiHelper.menuPack.getImageRaw(27), 142, 44, 23, titleY);
						drawHeader(false);
						drawBottomPanel(155);
						for (int i = 0; i < 4; i++) {
							int slotColor;
							// Bit i of weaponFlags means weapon i is unlocked, and bit i + 4 means
							// it is equipped. Locked slots get the grey colour and a dimmed icon.
							if ((BattleScreen.weaponFlags & 1 << i) > 0) {
								// Locked slots keep lockedColor, which also selects the grey icon
								// below.
								slotColor = (BattleScreen.weaponFlags & 1 << i + 4) > 0
									? activeSlotColor : inactiveSlotColor;
							} else {
								slotColor = lockedColor;
							}
							UiHelper.fillColorRect(true, slotColor, ranksX + i * 43, 75, 32, 32);
							UiHelper.drawImage(true, mainSprite.getImageRaw(47), rankTextX + i * 43, 91, 3);
							// kongMing selects the second weapon family, icons 43–46 instead of
							// 48–51.
							int iconId = (BattleScreen.kongMing ? 43 : 48) + i;
							// The grey icon is chosen by comparing colours, so lockedColor must
							// stay distinct from both slot colours.
							if (slotColor == lockedColor) {
								mainSprite.getGrayImage(iconId);
							} else {
								mainSprite.getImageRaw(iconId);
							}
							UiHelper.drawImage(true, mainSprite.image, rankTextX + i * 43, 91, 3);
							if (i == UiHelper.animPos[0]) {
								UiHelper.drawRectFrame(true, cursorColor, rankIconX + i * 43, 73, 36, 36);
							}
						}
						UiHelper.fillColorRect(true, paleYellowColor, 0, 320, 240, -2);
						UiHelper.drawColorLine(true, darkGoldColor, 0, 319, 240, 319);
						UiHelper.menuPack.getImageRaw(0);
						UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 320, 40, 1);
						UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 320, 36, 3);
						UiHelper.drawTileImage(true, UiHelper.menuPack.getImageRaw(5), 0, 22, 22, 120, 288, 3, 0);
						UiHelper.drawNumber(true, UiHelper.menuPack.getImageRaw(29),
							BattleScreen.mp, 7, 10, 120, 315, 33, 1);
						// The detail rows below all describe the weapon under the cursor.
						int sel = UiHelper.animPos[0];
						boolean unlocked = (BattleScreen.weaponFlags & 1 << sel) > 0;
						int rowColor = brightColor;
						for (int row = 0; row < 4; row++) {
							int y = listStartY + row * 22;
							switch (row) {
								case 0: {
									// Weapon names take one character for slot 0 and two for the
									// others: slot 0 reads [0,1), slot 1 [1,3), slot 2 [3,5), slot
									// 3 [5,7), followed by the family's suffix character.
									int from = sel == 0 ? 0 : 1 + (sel - 1 << 1);
									int to = from + (sel == 0 ? 1 : 2);
									UiHelper.drawShadowText(true,
										BattleScreen.kongMing
											? "羽神炎玄武穹雷".substring(from, to) + "扇"
											: "银火龙寒铁五雷".substring(from, to) + "枪",
										rowColor, 120, y, 17);
									break;
								}
								case 1:
									rowColor = highlightTextColor;
									UiHelper.drawShadowText(true, "等级", rowColor, 66, y, 17);
									// Locked weapons show the not-open text instead of a level.
									UiHelper.drawShadowText(true,
										unlocked ? String.valueOf(BattleScreen.weaponLevels[sel]) + "级" : "未开放",
										rowColor, 174, y, 17);
									break;
								case 2:
									if (unlocked) {
										rowColor = highlightTextColor;
										UiHelper.drawShadowText(true, "攻击", rowColor, 66, y, 17);
										UiHelper.drawShadowText(true,
											String.valueOf(BattleScreen.getWeaponAttack(false, sel)), rowColor, 174, y, 17);
										break;
									}
									// material needed to unlock
									rowColor = (BattleScreen.unlockedFlags & 1 << sel) > 0
										? highlightTextColor : normalTextColor;
									UiHelper.drawShadowText(true, "原料", rowColor, 66, y, 17);
									// Material names are two characters each, except the third,
									// which is three: slot 1 reads [0,2), slot 2 [2,4), slot 3
									// [4,7).
									UiHelper.drawShadowText(true,
										"精钢陨铁轩辕石".substring(sel - 1 << 1, (sel << 1) + (sel == 3 ? 1 : 0)),
										rowColor, 120, y, 17);
									UiHelper.drawShadowText(true,
										(rowColor == normalTextColor ? "未" : "已") + "获得",
										rowColor, 174, y, 17);
									break;
								case 3:
									if (unlocked) {
										rowColor = highlightTextColor;
										UiHelper.drawShadowText(true, "暴击", rowColor, 66, y, 17);
										UiHelper.drawShadowText(true,
											"+" + BattleScreen.getCritChance(false) + "%", rowColor, 174, y, 17);
										break;
									}
									// mana needed to unlock
									rowColor = BattleScreen.mp >= unlockCost(sel)
										? highlightTextColor : normalTextColor;
									// unlockCost gives 800 for slot 1, 1500 for slot 2 and 3000
									// otherwise; the row turns highlighted once mp covers it.
									UiHelper.drawShadowText(true, "灵力", rowColor, 66, y, 17);
									UiHelper.drawShadowText(true, String.valueOf(unlockCost(sel)), rowColor, 174, y, 17);
									break;
							}
						}
						drawBottomButtons(false, (byte) 1);
						// The confirm label is offered only for a weapon that is not equipped:
						// type 0 to equip an unlocked one, type 2 to unlock one whose mana and
						// material are both available. These are the same tests onUpdate applies.
						if ((BattleScreen.weaponFlags & 1 << sel + 4) == 0) {
							if ((BattleScreen.weaponFlags & 1 << sel) > 0) {
								drawBottomButtons(true, (byte) 0);
							} else if (BattleScreen.mp >= unlockCost(sel)
								&& (BattleScreen.unlockedFlags & 1 << sel) > 0) {
								drawBottomButtons(true, (byte) 2);
							}
						}
						break;
					}
					case 10:
						this.drawItemSlots();
						break;
					case 11:
						this.drawSettings();
						break;
					case 12:
						drawHelp();
						break;
					case 13:
						this.drawModeSelect();
						break;
					case 14:
						drawRecords();
						break;
					case 126: {  // last image
						// The image is loaded once and cached in MainScreen.lastImage.
						if (MainScreen.lastImage == null) {
							try {
								Image img = Image.createImage("/last.png");
								MainScreen.lastImage = img;
							} catch (Exception ex) { }
						}
						// The overlay may read MainScreen.lastImage. A failed load leaves it null, and
						// the overlay is still painted.
						GameCanvas.mainScreen.paintExitDialog(g);
						break;
					}
				}
				break;
			}
		}
	}

	// =========================================================================
	// ---- Releases the resources held by this screen -------------------------
	// =========================================================================

	protected final void onLeave() {
		// Releases every sprite and image group this screen loaded and clears the frame arrays, so
		// no images stay referenced once the screen is gone.
		if (this.loadSprite != null) {
			this.loadSprite.release();
			this.loadSprite = null;
		}
		// mainSprite is released without a null check, so it must be loaded when onLeave runs.
		mainSprite.release();
		mainSprite = null;
		if (MainMenuScreen.effectSpriteA != null) {
			MainMenuScreen.effectSpriteA.release();
			MainMenuScreen.effectSpriteA = null;
		}
		if (MainMenuScreen.effectSpriteB != null) {
			MainMenuScreen.effectSpriteB.release();
			MainMenuScreen.effectSpriteB = null;
		}

		// The shared menuPack only has its cache cleared, because UiHelper owns it and other
		// screens use it.
		UiHelper.menuPack.clearCache();
		UiHelper.releaseTiles(this.buttons);
		this.buttons = null;

		if (this.titleBar != null) {
			this.titleBar.release();
			this.titleBar = null;
		}
		// The slots are cleared one by one before the arrays themselves are dropped.
		for (int i = 0; i < this.loadFrames.length; i++) {
			this.loadFrames[i] = null;
		}
		this.loadFrames = null;

		for (int j = 0; j < this.heroFrames.length; j++) {
			this.heroFrames[j] = null;
		}
		this.heroFrames = null;

		if (this.selectorBar != null) {
			this.selectorBar.release();
			this.selectorBar = null;
		}
	}

	protected final void onLoad() {
		UiHelper.loadPalette();
	}

	/** Requests a switch to the given screen on the next update. */
	public static void setNextScreen(int newScreen) {
		// The switch happens at the start of the next onUpdate; a second call before then replaces
		// the first.
		MainMenuScreen.nextScreen = newScreen;
	}

	// =========================================================================
	// ---- Per-frame update: applies a pending screen switch, then input -----
	// =========================================================================

	protected final void onUpdate() {
		// The pending switch runs before the input code of the same tick, so a new screen's first
		// input tick already sees its initialised cursors and counters.
		if (MainMenuScreen.nextScreen >= 0) {
			previousScreen = currentScreen;
			currentScreen = MainMenuScreen.nextScreen;
			MainMenuScreen.nextScreen = -1;

			// Entry setup for the screen just switched to.
			switch (MainMenuScreen.currentScreen) {
				case 0:
					break;
				// The title clears the sprite cache and starts the selector at 10, then falls
				// through. The intro adds music 0, and all three reset the counters.
				case 3:
					mainSprite.clearCache();
					System.gc();
					scrollOffset = 10;
					// fall through
				case 1:
					if (MainMenuScreen.currentScreen == 1) {
						UiHelper.startMusic(0);
					}
					// fall through
				case 2:
					mainSprite.clearCache();
					System.gc();
					UiHelper.resetCounts(-1);
					break;
				case 4: {
					// counts[0] restarts at -1; the title fade's update raises it by one per tick
					// and leaves for the main menu once it reaches 19.
					UiHelper.setCount(0, -1);
					break;
				}
				case 5:
				case 15: {
					UiHelper.startMusic(10);
					// Screen 5 sets up cursor slot 0 and screen 15 cursor slot 1, with two entries
					// each.
					int ammoIdx = (MainMenuScreen.currentScreen == 5) ? 0 : 1;
					UiHelper.initAnim(2, (byte) 0, 0, true, ammoIdx);
					// The cursor starts on the weapon family already chosen (kongMing).
					UiHelper.animPos[ammoIdx] = BattleScreen.kongMing ? 1 : 0;
					UiHelper.resetCounts(-1);
					// Buttons and both effect sprites are loaded once and kept until onLeave, so
					// moving between screens 5 and 15 does not reload them. A load failure leaves
					// the effect sprites null.
					if (this.buttons == null) {
						// The effect sprites and the four buttons are loaded only while buttons is
						// null, so moving between screens 5 and 15 reuses them.
						try {
							BinaryResource s = new BinaryResource("aa", 85, 85);
							effectSpriteA = s;
							s.closeStream();
							BinaryResource s2 = new BinaryResource("ab", 79, 79);
							effectSpriteB = s2;
							s2.closeStream();
						} catch (Exception ex) { }
						this.buttons = new ImageGroup[4];
						for (int i = 0; i < this.buttons.length; i++) {
							int styleVal;
							switch (i) {
								// Buttons 0 and 1 use styles 319 and 320, and buttons 2 and 3 use
								// styles 162 and 163.
								case 0: case 1: styleVal = i + 319; break;
								default: styleVal = i + 162 - 2; break;
							}
							ImageGroup btn = new ImageGroup(styleVal, (byte) 0, null, null);
							this.buttons[i] = btn;
						}
					}
					break;
				}
				case 6: {
					// From the family screen the chosen family is stored, from the story the story
					// menu is closed, and from any other screen music 10 is started.
					switch (previousScreen) {
						default:
							UiHelper.startMusic(10);
							break;
						case 5:
							BattleScreen.kongMing = (UiHelper.animPos[0] == 1);
							break;
						case 7:
							UiHelper.closeMenu();
							break;
					}
					UiHelper.setCount(0, -1);
					// The level cursor spans the unlocked levels and starts on the level chosen
					// last time.
					UiHelper.initAnim(MainMenuScreen.unlockLevel, (byte) 0, 0, true, 0);
					UiHelper.animPos[0] = MainMenuScreen.savedLevel;
					break;
				}
				case 7: {
					UiHelper.setCount(0, -1);
					// Only a pick made on level select is stored. With one level unlocked the pick
					// is forced to 0, because that cursor never moves.
					if (previousScreen == 6) {
						MainMenuScreen.savedLevel =
							(byte) ((MainMenuScreen.unlockLevel > 1) ? UiHelper.animPos[0] : 0);
					}
					// Opens the story text for the stored level.
					UiHelper.openMenu((byte) 0, 4, MainMenuScreen.savedLevel, 188, 107);
					break;
				}
				case 8: {
					UiHelper.initAnim(3, (byte) 1, 0, true, 0);
					// The hub cursor returns to the entry that was opened: 0 from the weapon list,
					// 1 from the item slots, 2 from the story.
					switch (previousScreen) {
						case 7:
							UiHelper.animPos[0] = 2;
							UiHelper.closeMenu();
							break;
						case 9:
							UiHelper.animPos[0] = 0;
							break;
						case 10:
							UiHelper.animPos[0] = 1;
							break;
					}
					if (previousScreen != 7) {
						UiHelper.startMusic(10);
					}
					// Battle data is reloaded on each hub entry, so the weapon and item screens
					// reached from here show saved values.
					BattleScreen.loadSave();
					break;
				}
				case 9: {
					UiHelper.initAnim(4, (byte) 0, 0, true, 0);
					// start on the equipped weapon
					for (int i = 0; i < 4; i++) {
						// Bits 4 to 7 of weaponFlags mark the equipped weapon. If none is set, the
						// cursor stays where initAnim put it.
						if (((BattleScreen.weaponFlags >> i + 4) & 1) > 0) {
							UiHelper.animPos[0] = i;
							break;
						}
					}
					break;
				}
				case 10: {
					// The item screen opens with the cursor on the four equipped slots; animPos[1]
					// holds the cursor over the eight owned items.
					this.inSlotSelect = true;
					UiHelper.initAnim(4, (byte) 0, 0, true, 0);
					UiHelper.initAnim(8, (byte) 4, 4, true, 1);
					break;
				}
				case 11: {
					confirmDelete = false;
					// Timer 0 runs from 110 while the panel opens; drawSettings waits for
					// isTimerDone and the input code for isTimerNegative.
					UiHelper.setTimerValue(0, (short) 110);
					UiHelper.initAnim(3, (byte) 1, 0, true, 0);
					UiHelper.initAnim(5, (byte) 0, 0, false, 1);
					// The volume and difficulty cursors start from the stored values, so leaving
					// without changes keeps them.
					UiHelper.animPos[1] = MainMenuScreen.volume;
					UiHelper.initAnim(3, (byte) 0, 0, true, 2);
					UiHelper.animPos[2] = MainMenuScreen.difficulty;
					break;
				}
				case 12: {
					UiHelper.menuSaved = 0;
					// menuSaved is reset before the help menu is opened; the cursor then spans the
					// help menu's menuCount entries.
					UiHelper.openMenuSimple((byte) 2, 1);
					UiHelper.initAnim(UiHelper.menuCount, (byte) 1, 0, true, 1);
					break;
				}
				case 13: {
					// The description scroll restarts, and a width of -1 makes drawModeSelect
					// measure the text again.
					this.hintScrollX = 0;
					this.hintWidth = -1;

					UiHelper.initAnim(5, (byte) 0, 0, true, 0);
					// previousScreen is -1 only when this is the first screen since construction;
					// the cursor then goes to StatusScreen.stage. From the main menu it starts at
					// 0, and from other screens it is not changed here.
					switch (previousScreen) {
						case -1:
							UiHelper.animPos[0] = StatusScreen.stage;
							break;
						case 0:
							UiHelper.animPos[0] = 0;
							break;
					}
					break;
				}
				case 14: {
					UiHelper.initAnim(4, (byte) 0, 0, true, 0);
					UiHelper.initAnim(5, (byte) 1, 0, false, 1);
					// counts[0] is set to 0 for the mode arrows' wobble.
					UiHelper.setCount(0, 0);
					break;
				}
				case 126: {
					GameCanvas.mainScreen.stage = 0;
					break;
				}
			}

			if (MainMenuScreen.currentScreen == 0) {
				// The main menu has seven entries, matching the confirm cases below.
				UiHelper.initAnim(7, (byte) 0, 0, true, 0);
				// put the cursor back on the entry we came from
				int lastCol = 0;
				// The cursor returns to the entry that led away: settings 4, help 5, challenge 1,
				// records 2. Any other origin puts it on 0.
				switch (previousScreen) {
					case 11: lastCol = 4; break;
					case 12: lastCol = 5; break;
					case 13: lastCol = 1; break;
					case 14: lastCol = 2; break;
				}
				UiHelper.animPos[0] = lastCol;
				// scrollOffset is below zero only when no title screen has set it.
				if (scrollOffset < 0) scrollOffset = 10;
			}
		}

		switch (currentScreen) {
			case 0: {  // main menu
				// The selector counter cycles between 0 and 50 on each main menu tick, driving its
				// flash.
				scrollOffset = (byte) UiHelper.wrapIndex(
					false, scrollOffset, 0, 50, 1);

				if (UiHelper.isKeyConfirm()) {
					UiHelper.playSound(2);
					// The cursor is read before this tick's stepAnim, so confirm acts on the entry
					// highlighted when the key was pressed.
					switch (UiHelper.animPos[0]) {
						case 0:
							MainMenuScreen.nextScreen = 5;
						break;
						case 1:
							MainMenuScreen.nextScreen = 13;
						break;
						case 2:
							MainMenuScreen.nextScreen = 14;
						break;
						case 3:
							// sound is switched on for the duration of the request
							boolean resume = false;
							if (MainMenuScreen.volume == 0) {
								MainMenuScreen.volume = 1;
								resume = true;
							}
							// The URL is opened while the sound is switched on and exitRequested
							// is cleared; the stored volume is put back afterwards.
							MainScreen.exitRequested = false;
							MainScreen.openUrl("http://games.example/gamecms/go/jpgd");
							if (resume) MainMenuScreen.volume = 0;
						break;
						case 4:
							MainMenuScreen.nextScreen = 11;
						break;
						case 5:
							MainMenuScreen.nextScreen = 12;
						break;
						case 6:
							// Returning from the exit screen lands on the main menu.
							MainMenuScreen.resumeScreen = 0;
							MainMenuScreen.nextScreen = 126;
						break;
					}
				}
				UiHelper.stepAnim(0, true);
				break;
			}
			case 1: {  // intro animation
				// The intro runs 141 ticks. counts[1] starts at -1, so the first tick draws tick
				// 0.
				if (++UiHelper.counts[1] >= 141) {
					MainMenuScreen.nextScreen = 2;
				}
				break;
			}
			case 2: {  // title slide-in
				// The slide-in runs 57 ticks before the title.
				if (++UiHelper.counts[1] >= 57) {
					MainMenuScreen.nextScreen = 3;
				} else {
					// The scaled frames are built over two ticks: tick 0 makes the five emblem
					// sizes and tick 1 the four hero sizes. Painting only blanks the screen until
					// tick 3.
					if (UiHelper.counts[1] < 3) {
						// prepare the scaled title frames
						if ((UiHelper.counts[1]) == 0) {
							mainSprite.getImageRaw(65);
							for (int i = 0; i < this.loadFrames.length; i++) {
								this.loadFrames[i] = MainScreen.scaleImage(mainSprite.image,
									12 + i * 12);
							}
						} else if ((UiHelper.counts[1]) == 1) {
							mainSprite.getImageRaw(74);
							for (int i = 0; i < this.heroFrames.length; i++) {
								this.heroFrames[i] = MainScreen.scaleImage(mainSprite.image,
									20 + i * 20);
							}
						}
					} else if (UiHelper.isInRange(UiHelper.counts[1], 3, 34)
						&& ((UiHelper.counts[1]) - 3) % 2 != 1) {
						// rollX restarts at 0 on tick 3 and drops 25 on each even tick through 33:
						// 16 steps, ending at -400.
						if ((UiHelper.counts[1]) == 3) rollX = 0;
						rollX -= 25;
					}
				}
				break;
			}
			case 3: {  // title
				if (!MainMenuScreen.introEnabled) {
					// Without introEnabled a key press is injected, so the title continues on its own
					// to the menu.
					GameCanvas.pendingKey = -6;
				}
				// The counter stops at 16, where painting and the idle animations begin, and only
				// then does a key move on.
				if (UiHelper.counts[1] < 16) {
					UiHelper.counts[1]++;
				} else {
					scrollOffset = (byte) UiHelper.wrapIndex(
						false, scrollOffset, 0, 50, 1);
					UiHelper.counts[0] = UiHelper.wrapIndex(
						false, UiHelper.counts[0], 0, 7, 1);
					if (UiHelper.isAnyKeyPressed()) {
						// Two ids are set: MainScreen's outer phase 4, which is the menu drawing,
						// and this class's sub-screen 4, which is the title fade.
						MainScreen.requestScreen(4);
						MainMenuScreen.nextScreen = 4;
					}
				}
				break;
			}
			case 4: {  // title fade
				scrollOffset = (byte) UiHelper.wrapIndex(
					false, scrollOffset, 0, 50, 1);
				// Counting from -1, the fade lasts 20 ticks before the main menu.
				UiHelper.counts[0]++;
				if (UiHelper.counts[0] >= 19) {
					MainMenuScreen.nextScreen = 0;
				}
				break;
			}
			case 5:
			case 15: {  // weapon type select
				// mode is 1 on screen 5 and 0 on screen 15, the reverse of the paint code, so cur
				// = mode ^ 1 selects animPos[0] on 5 and animPos[1] on 15.
				int mode = (MainMenuScreen.currentScreen == 5) ? 1 : 0;
				int cur = mode ^ 1;
				UiHelper.stepAnim(cur, false);
				// Only the counter indexed by the cursor's value advances, which animates the
				// highlighted family's button.
				UiHelper.counts[UiHelper.animPos[cur]] =
					UiHelper.wrapIndex(false, UiHelper.counts[
						UiHelper.animPos[cur]], 0, 7, 1);
				if (UiHelper.isKeyConfirm()) {
					// On screen 15 the family is stored and saved, and play goes to MainScreen
					// phase 6. On screen 5 level select follows, whose entry code stores the
					// family.
					if (mode == 0) {
						BattleScreen.kongMing = (UiHelper.animPos[1] == 1);
						BattleScreen.loadSave();
						MainScreen.requestScreen(6);
						UiHelper.saveMode();
						GameCanvas.commitSave();
					} else {
						MainMenuScreen.nextScreen = 6;
					}
				} else if (UiHelper.isKeyRightSoft()) {
					UiHelper.playSound(2);
					// Back leads to the challenge list from screen 15 and to the main menu from
					// screen 5.
					MainMenuScreen.nextScreen = (mode == 0) ? 13 : 0;
				}
				break;
			}
			case 6: {  // level select
				// With one level unlocked the cursor stays at 0.
				if (MainMenuScreen.unlockLevel > 1) {
					UiHelper.stepAnim(0, false);
				}
				UiHelper.counts[0] = UiHelper.wrapIndex(
					false, UiHelper.counts[0], 0, 7, 1);
				if (UiHelper.isKeyConfirm()) {
					MainMenuScreen.nextScreen = 7;
				} else if (UiHelper.isKeyRightSoft()) {
					// Backing out sets resumeScreen as well, so a later resume returns to the
					// family select.
					MainMenuScreen.resumeScreen = 5;
					MainMenuScreen.nextScreen = 5;
				}
				break;
			}
			case 7: {  // level story text
				// While key 5 is held the hint counter pauses; the hint is hidden then anyway.
				if (!UiHelper.isHeldNum5()) {
					UiHelper.counts[0] = UiHelper.wrapIndex(
						false, UiHelper.counts[0], 0, 15, 1);
				}
				// The hub follows on the left soft key, on the select key, or when moveMenuCursor
				// returns false. Only while it returns true can the right soft key lead back to
				// level select.
				if (!UiHelper.isKeyLeftSoft()
					&& !UiHelper.isKeySelect()
					&& UiHelper.moveMenuCursor()) {
					if (UiHelper.isKeyRightSoft()) {
						MainMenuScreen.nextScreen = 6;
					}
				} else {
					MainMenuScreen.nextScreen = 8;
				}
				break;
			}
			case 8: {  // pre-battle hub
				UiHelper.stepAnim(0, false);
				if (UiHelper.isKeyConfirm()) {
					UiHelper.playSound(2);
					switch (UiHelper.animPos[0]) {
						case 0:
							MainMenuScreen.nextScreen = 9;
						break;
						case 1:
							MainMenuScreen.nextScreen = 10;
						break;
						case 2:
							// Painting stops, the scene is reset and the battle phase is
							// requested; mode and level are then saved and committed before the
							// activation check.
							this.exitRequested = true;
							BattleScene.resetScene();
							MainScreen.requestScreen(5);
							UiHelper.saveMode();
							UiHelper.saveLevel();
							GameCanvas.commitSave();
							// The first chapter is the trial: a later one waits for the activation.
							if (MainMenuScreen.savedLevel > 0 && !PaySession.paid) {
								GameCanvas.mainScreen.openActivation();
							}
						break;
					}
				} else if (UiHelper.isKeyRightSoft()) {
					MainMenuScreen.nextScreen = 7;
				}
				break;
			}
			case 9: {  // weapon list: equip or unlock
				UiHelper.stepAnim(0, true);
				int slot = UiHelper.animPos[0];
				if (UiHelper.isKeyConfirm()) {
					// Confirm does nothing on a weapon that is already equipped.
					if (((BattleScreen.weaponFlags >> slot + 4) & 1) == 0) {
						if (((BattleScreen.weaponFlags >> slot) & 1) > 0) {
							UiHelper.playSound(2);
							// Masking with 0xF clears every equipped bit but keeps the unlock
							// bits, so exactly one weapon is marked equipped. Flags 0x13 with slot
							// 1 give 0x03 and then 0x23.
							BattleScreen.weaponFlags &= 0xF;
							BattleScreen.weaponFlags |= (byte)(1 << slot + 4);
							UiHelper.saveWeaponFlags();
							GameCanvas.commitSave();
						} else if (BattleScreen.mp >= unlockCost(slot)
							&& ((BattleScreen.unlockedFlags >> slot) & 1) > 0) {
							UiHelper.playSound(2);
							// Unlocking pays the cost and equips in one step: flags 0x13 with slot
							// 2 cost 1500 mp and become 0x17, then 0x07, then 0x47.
							BattleScreen.mp -= unlockCost(slot);
							BattleScreen.weaponFlags |= (byte)(1 << slot);
							BattleScreen.weaponFlags &= 0xF;
							BattleScreen.weaponFlags |= (byte)(1 << slot + 4);
							UiHelper.saveMp();
							UiHelper.saveWeaponFlags();
							GameCanvas.commitSave();
						}
					}
				} else if (UiHelper.isKeyRightSoft()) {
					UiHelper.playSound(2);
					MainMenuScreen.nextScreen = 8;
				}
				break;
			}
			case 10: {  // item slots
				boolean posChanged = false;
				// stepAnim moves the slot cursor (slot 0) while inSlotSelect is true and the item
				// cursor (slot 1) otherwise.
				int mode = this.inSlotSelect ? 0 : 1;
				UiHelper.stepAnim(mode, this.inSlotSelect);
				if (UiHelper.isKeyConfirm()) {
					if (!this.inSlotSelect) {
						// Only owned items (equipLevels > 0) can be placed.
						if (BattleScreen.equipLevels[UiHelper.animPos[1]] > 0) {
							UiHelper.playSound(2);
							int cursor = UiHelper.animPos[0];
							// The item id is the item cursor's index 0 to 7, written into the slot
							// under the slot cursor.
							BattleScreen.equipped[cursor] =
								(byte) UiHelper.animPos[1];
							// remove the same item from any other slot
							for (int i = 0, j = 0; i < 4; i++) {
								// j walks 0 to 3 alongside i and the first other slot holding the
								// same id is emptied. Slots {2,5,-1,-1} with cursor 2 and item 5
								// become {2,5,5,-1}, then {2,-1,5,-1}.
								if (j != cursor &&
									BattleScreen.equipped[j] ==
										UiHelper.animPos[1]) {
									BattleScreen.equipped[j] = -1;
									break;
								}
								j = UiHelper.wrapIndex(false, j, 0, 3, 1);
							}
							posChanged = true;
						}
					} else if (UiHelper.isInRange(
						BattleScreen.equipped[UiHelper.animPos[0]], 0, 7)) {
						// In slot mode confirm empties a filled slot; on an empty slot it only
						// switches to the item list.
						BattleScreen.equipped[UiHelper.animPos[0]] = -1;
						posChanged = true;
					}
					// Only a real change is saved and committed.
					if (posChanged) {
						UiHelper.saveEquipped();
						GameCanvas.commitSave();
					}
					// Every confirm toggles between the slot row and the item grid, even when
					// nothing changed.
					this.inSlotSelect = !this.inSlotSelect;
				} else if (UiHelper.isKeyRightSoft()) {
					UiHelper.playSound(2);
					MainMenuScreen.nextScreen = 8;
				}
				break;
			}
			case 11: {  // settings
				if (confirmDelete) {
					// The confirm panel has its own timer 1; its keys are read only once the timer
					// has gone negative.
					UiHelper.tickTimer(1);
					if (UiHelper.isTimerNegative(1)) {
						UiHelper.stepAnim(3, true);
						if (UiHelper.isKeyConfirm()) {
							UiHelper.playSound(2);
							switch (UiHelper.animPos[3]) {
								case 0:
									// Yes: clear the records
									GameCanvas.writeByte((byte) 0, 1);
									// Writes 0 to save byte 1 and commits, then reloads the whole
									// state from the save, which is why soundVolume is recomputed
									// from the reloaded volume.
									GameCanvas.commitSave();
									UiHelper.loadState(false);
									GameCanvas.soundVolume =
										MainMenuScreen.volume * 80 >> 2;
									MainMenuScreen.nextScreen = 0;
									UiHelper.playSound(2);
								break;
								case 1:
									// No: back to the settings list
									confirmDelete = false;
									// The settings cursor goes back to the first row.
									UiHelper.animPos[0] = 0;
								break;
							}
						}
					}
				} else {
					UiHelper.tickTimer(0);
					if (UiHelper.isTimerNegative(0)) {
						UiHelper.stepAnim(0, false);
						// Row 0 changes the volume cursor and applies it live whenever stepAnim
						// reports a change; row 1 changes difficulty.
						switch (UiHelper.animPos[0]) {
							case 0:
								if (UiHelper.stepAnim(1, true)) {
									GameCanvas.soundVolume = UiHelper.animPos[1] * 80 >> 2;
								}
								break;
							case 1:
								UiHelper.stepAnim(2, true);
								break;
						}
						if (UiHelper.isKeyConfirm()) {
							UiHelper.playSound(2);
							switch (UiHelper.animPos[0]) {
								// Confirm on either of the first two rows stores and saves both
								// values.
								case 0:
									MainMenuScreen.volume =
										(byte) UiHelper.animPos[1];
									MainMenuScreen.difficulty =
										(byte) UiHelper.animPos[2];
									UiHelper.saveSettings();
									GameCanvas.commitSave();
									MainMenuScreen.nextScreen = 0;
								break;
								case 1:
									MainMenuScreen.volume =
										(byte) UiHelper.animPos[1];
									MainMenuScreen.difficulty =
										(byte) UiHelper.animPos[2];
									UiHelper.saveSettings();
									GameCanvas.commitSave();
									MainMenuScreen.nextScreen = 0;
								break;
								case 2:
									// ask before clearing the records
									confirmDelete = true;
									// The confirm panel opens with its own 110-tick timer and a
									// two-entry cursor in slot 3.
									UiHelper.setTimerValue(1, (short) 110);
									UiHelper.initAnim(2, (byte) 1, 0, true, 3);
								break;
							}
						} else if (UiHelper.isKeyRightSoft()) {
							// cancel: restore the stored settings
							MainMenuScreen.volume = GameCanvas.readByte(81);
							// Volume and difficulty are read back from save bytes 81 and 97,
							// discarding the live preview.
							GameCanvas.soundVolume = MainMenuScreen.volume * 80 >> 2;
							UiHelper.playSound(2);
							MainMenuScreen.difficulty = GameCanvas.readByte(97);
							MainMenuScreen.nextScreen = 0;
						}
					}
				}
				break;
			}
			case 12: {  // help
				if (updateHelp()) {
					MainMenuScreen.nextScreen = 0;
				}
				break;
			}
			case 13: {  // challenge mode select
				this.scrollOffset = (byte) UiHelper.wrapIndex(
					false, this.scrollOffset, 0, 50, 1);
				if (UiHelper.isKeyConfirm()) {
					UiHelper.playSound(2);
					// Entry 4 is back to the main menu. Entries 0 to 3 open the family select, and
					// animPos[0] still holds the chosen mode there.
					switch (UiHelper.animPos[0]) {
						case 4: MainMenuScreen.nextScreen = 0; break;
						default: MainMenuScreen.nextScreen = 15; break;
					}
				}
				// A cursor move restarts the description scroll and forces a new width
				// measurement.
				if (UiHelper.stepAnim(0, true)) {
					this.hintScrollX = 0;
					this.hintWidth = -1;
				}
				break;
			}
			case 14: {  // records
				if (UiHelper.isKeyRightSoft()) {
					MainMenuScreen.nextScreen = 0;
				} else {
					UiHelper.stepAnim(0, false);
					UiHelper.counts[0] = UiHelper.wrapIndex(
						false, UiHelper.counts[0], 0, 7, 1);
				}
				break;
			}
		}
	}

	// =========================================================================
	// ---- Handles keys on the help panel; returns true when it is left ------
	// =========================================================================

	public static final boolean updateHelp() {
		// With menuFlag set, the right soft key closes the help and returns true, and confirm
		// opens help page 3. Without it, the right soft key opens page 2.
		if (UiHelper.menuFlag) {
			if (UiHelper.isKeyRightSoft()) {
				UiHelper.closeMenu();
				return true;
			}
			if (UiHelper.isKeyConfirm()) {
				UiHelper.openMenuSimple((byte) 3, 1);
			}
		} else {
			if (UiHelper.isKeyRightSoft()) {
				UiHelper.openMenuSimple((byte) 2, 1);
			}
		}
		// The cursor is moved on every call, after the page handling.
		UiHelper.moveMenuCursor();
		return false;
	}

	// =========================================================================
	// ---- Main menu, challenge mode select and title fade -------------------
	// =========================================================================

	private void drawModeSelect() {
		switch (MainMenuScreen.currentScreen) {
			case 0: case 13: {
				UiHelper.drawImage(true, mainSprite.getImageRaw(62), 0, 42, 20);
				UiHelper.drawImage(true, loadFrames[4], 120, 160, 3);

				int rows;
				int startY;
				// The challenge list has five entries and uses image 72; the main menu has seven
				// and uses image 71. Tile n of either image is entry n.
				if (MainMenuScreen.currentScreen == 13) {
					rows   = 5;
					startY = MainMenuScreen.menuRowStartB;
				} else {
					rows   = 7;
					startY = MainMenuScreen.menuRowStartA;
				}
				boolean simple = (MainMenuScreen.currentScreen == 13);
				for (int slot = 0; slot < rows; slot++) {
					UiHelper.drawTileImage(true,
						mainSprite.getImageRaw(simple ? 72 : 71),
						slot, 21, 100, startY + slot * 31, 196, 3, 0);
					// Image 66 is drawn over the highlighted entry.
					if (slot == UiHelper.animPos[0]) {
						UiHelper.drawImage(true, mainSprite.getImageRaw(66),
							startY + slot * 31, 196, 3);
					}
				}

				if (UiHelper.isInRange(scrollOffset, 30, 43)) {
					selectorBar.drawOffset(false, false, false, true, 237, 38, 24,
						0, 21 + (scrollOffset - 30));
				}

				UiHelper.fillColorRect(true, 0, 0, 0, 240, 42);
				UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);

				UiHelper.drawImage(true, mainSprite.getImageRaw(56), 120, 308, 17);

				// scrolling description of the selected challenge mode
				if (MainMenuScreen.currentScreen == 13
					&& UiHelper.animPos[0] < UiHelper.animEnd[0] - 1) {
					// The text width is measured once per selection. hintScrollX drops by 2 each
					// paint, and at 0 or below it jumps ahead by the width plus 180, so the text
					// repeats with a 180-pixel gap; width 300 gives a 480-pixel jump.
					if (this.hintScrollX <= 0) {
						if (this.hintWidth < 0) {
							this.hintWidth = GameCanvas.gameFont.stringWidth(
								hintTexts[UiHelper.animPos[0]]);
						}
						this.hintScrollX += this.hintWidth + 180;
					}
					UiHelper.drawOutlinedText(true, hintTexts[UiHelper.animPos[0]], 16777215, -1,
						this.hintScrollX, 12, 24);
					// The trailing copy, 180 pixels after hintScrollX, is drawn only once it would
					// start inside the 240-pixel screen.
					if (this.hintScrollX + 180 < 240) {
						UiHelper.drawOutlinedText(true, hintTexts[UiHelper.animPos[0]], 16777215, -1,
							this.hintScrollX + 180, 12, 20);
					}
					this.hintScrollX -= 2;
				}
				break;
			}
			case 4: {
				// drawn on even frames only
				if ((UiHelper.counts[0] % 2) == 1) { return; }

				UiHelper.drawImage(true, mainSprite.getImageRaw(62), 0, 42, 20);
				UiHelper.drawImage(true, loadFrames[4], 120, 160, 3);

				// The hero shrinks back over the first fade ticks: counts[0] 0, 2, 4 and 6 draw
				// heroFrames 3, 2, 1 and 0, and later ticks show no hero.
				if (UiHelper.counts[0] < 8) {
					UiHelper.drawImage(true,
						heroFrames[3 - (UiHelper.counts[0] >> 1)],
						120, 160, 3);
				}

				if (UiHelper.isInRange(scrollOffset, 30, 43)) {
					selectorBar.drawOffset(false, false, false, true, 237, 38, 24,
						0, 21 + (scrollOffset - 30));
				}

				UiHelper.fillColorRect(true, 0, 0, 0, 240, 42);
				UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);
				break;
			}
		}
	}

	// =========================================================================
	// ---- Help screen -------------------------------------------------------
	// =========================================================================

	public static final void drawHelp() {
		// Uses only menuPack and static state, so it can be called without an instance. The left
		// soft key label appears only while menuFlag is set, when confirm opens the next help
		// page.
		GameCanvas.fillScreen(MainMenuScreen.backgroundColor);

		UiHelper.drawColorLine(true,
			MainMenuScreen.borderColor, 0, 1, 240, 1);

		UiHelper.menuPack.getImageRaw(26);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 0, 24, 2);
		UiHelper.drawImage(true, UiHelper.menuPack.image, 120, 0, 20);

		UiHelper.menuPack.getImageRaw(28);
		UiHelper.drawImage(true, UiHelper.menuPack.image, 12, 0, 20);
		UiHelper.drawImage(true, UiHelper.menuPack.image, 228, 0, 24);

		UiHelper.drawMenu();

		if (UiHelper.menuFlag) {
			MainMenuScreen.drawBottomButtons(true, (byte) 0);
		}
		MainMenuScreen.drawBottomButtons(false, (byte) 1);
	}

	// =========================================================================
	// ---- Settings screen ---------------------------------------------------
	// =========================================================================

	private void drawSettings() {
		UiHelper.drawImage(true, mainSprite.getImageRaw(62),
			0, 42, 20);
		UiHelper.drawImage(true, loadFrames[4], 120, 160, 3);
		UiHelper.fillColorRect(true, 0, 0,  0,  240, 42);
		UiHelper.fillColorRect(true, 0, 0, 320, 240, -42);
		// The timer for the visible panel is drawn first; the panel contents appear only once that
		// timer reports done.
		UiHelper.drawTimer(confirmDelete ? 1 : 0);

		if (confirmDelete) {
			if (UiHelper.isTimerDone(1)) {
				UiHelper.drawOutlinedText(true, "记录将被清除！",
					normalColor, highlightColor, 120, 124, 17);
				UiHelper.drawOutlinedText(true, "是",
					normalColor, highlightColor, 120, 160, 17);
				UiHelper.drawOutlinedText(true, "否",
					normalColor, highlightColor, 120, 178, 17);
				UiHelper.drawImageAligned(true, UiHelper.menuPack.getImageRaw(3),
					102, 169 + UiHelper.animPos[3] * 18, 10, 2);
			}
		} else if (UiHelper.isTimerDone(0)) {
			String label = "";
			// label carries each row's text to the shared draw call after the switch. Row 2 is
			// centred at 120, and the other rows start at textX.
			for (int i = 0; i < 3; i++) {
				boolean selected = (i == UiHelper.animPos[0]);
				if (selected) {
					UiHelper.fillColorRect(true, BattleScene.colorCursor, 0,
						MainMenuScreen.optionsRowY + i * 27, 240, 20);
					if (i < 2) {
						UiHelper.menuPack.getImageRaw(3);
						UiHelper.drawImage(true, UiHelper.menuPack.image,
							122, MainMenuScreen.optionsRowY2 + i * 27, 6);
						UiHelper.drawImageAligned(true, UiHelper.menuPack.image,
							238, MainMenuScreen.optionsRowY2 + i * 27, 10, 2);
					}
				}
				switch (i) {
					case 0:  // sound volume bars
						label = "音效：";
						for (int j = 0; j < 4; j++) {
							// Bar j is filled when j is below the volume cursor, so volume 2 fills
							// bars 0 and 1. Bars grow upward from the baseline, 8, 10, 12 and 14
							// pixels tall, 8 pixels apart.
							boolean filled = (j <= UiHelper.animPos[1] - 1);
							if (filled) {
								// Filled bars first get a highlight backing one pixel wider on
								// each side and two pixels taller.
								UiHelper.fillColorRect(true, highlightColor,
									MainMenuScreen.volumeBarX + (j << 3) - 1,
									MainMenuScreen.volumeBarY + 1, 6,
									-(8 + (j << 1) + 2));
							}
							UiHelper.fillColorRect(true,
								filled ? MainMenuScreen.errorColor
									: MainMenuScreen.normalColor,
								MainMenuScreen.volumeBarX + (j << 3),
								MainMenuScreen.volumeBarY, 4, -(8 + (j << 1)));
						}
						break;
					case 1:  // difficulty
						label = "游戏难度：";
						UiHelper.drawOutlinedText(true,
							UiHelper.animPos[2] == 0 ? "低"
								: UiHelper.animPos[2] == 1 ? "中" : "高",
							MainMenuScreen.normalColor,
							selected ? highlightColor : -1, 180,
							MainMenuScreen.optionsRowY + i * 27, 17);
						break;
					case 2:  // clear records
						label = "清空记录";
						break;
				}
				UiHelper.drawOutlinedText(true, label,
					MainMenuScreen.normalColor,
					selected ? highlightColor : -1,
					i == 2 ? 120 : MainMenuScreen.textX,
					MainMenuScreen.optionsRowY + i * 27,
					i == 2 ? 17 : 20);
			}
			MainMenuScreen.drawBottomButtons(true, (byte) 0);
			MainMenuScreen.drawBottomButtons(false, (byte) 1);
		}
	}

	// =========================================================================
	// ---- drawBottomButtons(boolean, byte) — soft key labels ----------------
	// left: true = left soft key, false = right soft key; type 4 = wide label
	// =========================================================================

	public static final void drawBottomButtons(boolean mirror, byte type) {
		boolean mirrorFlag = mirror;

		// Image 1 is the key plate and image 2 holds the label tiles, 25 by 13 pixels each; type
		// is the tile index. The left key is anchored at the left edge and the right key mirrored
		// at the right edge.
		UiHelper.menuPack.getImageRaw(1);
		switch (type) {
			case 4:
				// Type 4 builds a wider plate from the plate image's leftmost 13 by 19 pixels plus
				// the full plate shifted 26 pixels in, and takes a 52 by 13 label from x 100 of
				// the label image.
				for (int i = 0; i < 2; i++) {
					UiHelper.clipRect.set(0, 0, 13, 19);
					UiHelper.drawClipImage(true, UiHelper.menuPack.image, UiHelper.clipRect,
						mirrorFlag ? 0 + i * 13 : 240, 301,
						mirrorFlag ? 20 : 24, 0);
				}
				UiHelper.drawImageAligned(true, UiHelper.menuPack.image,
					mirrorFlag ? 26 : 166, 301, 20, mirrorFlag ? 0 : 2);
				break;
			default:
				UiHelper.drawImageAligned(true, UiHelper.menuPack.image,
					mirrorFlag ? 0 : 192, 301, 20, mirrorFlag ? 0 : 2);
				break;
		}

		UiHelper.menuPack.getImageRaw(2);
		switch (type) {
			case 4:
				UiHelper.clipRect.set(100, 0, 52, 13);
				UiHelper.drawClipImage(true, UiHelper.menuPack.image,
					UiHelper.clipRect,
					mirrorFlag ? 4 : 236, 317, mirrorFlag ? 36 : 40, 0);
				break;
			default:
				UiHelper.drawTileImage(true, UiHelper.menuPack.image, type,
					25, 13, mirrorFlag ? 4 : 236, 317, mirrorFlag ? 36 : 40, 0);
				break;
		}
	}

	// =========================================================================
	// ---- drawHeader() — top bar with the screen title ----------------------
	// =========================================================================

	private static void drawHeader(boolean clearBg) {
		// Screens 9 and 10 use tab tiles 1 and 2 of image 42, and other default screens use tile
		// 0. Level select shows the cursor's level tile, and the story and hub show the stored
		// level's name.
		int tabImgIdx = 0;
		if (clearBg) {
			GameCanvas.fillScreen(MainMenuScreen.backgroundColor);
		}

		drawTopBar();

		switch (MainMenuScreen.currentScreen) {
			default:
				switch (MainMenuScreen.currentScreen) {
					case 9:
						tabImgIdx = MainMenuScreen.currentScreen - 9 + 1;
						break;
					case 10:
						tabImgIdx = MainMenuScreen.currentScreen - 9 + 1;
						break;
				}
				UiHelper.drawTileImage(true, mainSprite.getImageRaw(42),
					tabImgIdx, 70, 18, 120, 5, 17, 0);
				break;
			case 6:
				mainSprite.getImageRaw(2);
				UiHelper.drawTileImage(true, mainSprite.image,
					UiHelper.animPos[0], 18, 18, 120, 5, 17, 0);
				// Level select adds tiles 9 and 10 at x 102 and 138, around the level tile at 120.
				for (int j = 0, col = 102; j < 2; j++, col += 36) {
					UiHelper.drawTileImage(true, mainSprite.image, j + 9, 18, 18, col, 5, 17, 0);
				}
				break;
			case 7:
			case 8:
				// name of the selected level
				UiHelper.drawTileImage(true, UiHelper.menuPack.getImageRaw(25),
					MainMenuScreen.savedLevel, 89, 18, 120, 5, 17, 0);
				break;
		}
	}

	// =========================================================================
	// ---- drawTopBar() — frame of the top bar -------------------------------
	// =========================================================================

	public static final void drawTopBar() {
		// Draws the gold-framed strip between x 63 and 177 that the title tiles sit on, with the
		// end image at both edges, mirrored on the right.
		UiHelper.drawColorLine(true, borderColor, 0, 1, 240, 1);
		UiHelper.menuPack.getImageRaw(31);
		UiHelper.drawImage(true, UiHelper.menuPack.image, 0, 0, 20);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 240, 0, 24, 2);
		UiHelper.drawColorLine(true, borderColor, 63, 3, 177, 3);
		UiHelper.drawColorLine(true, goldColor, 63, 4, 177, 4);
		UiHelper.drawColorLine(true, goldColor, 63, 23, 177, 23);
		UiHelper.drawColorLine(true, backgroundColor, 63, 24, 177, 24);
		UiHelper.fillColorRect(true, darkBrownColor, 63, 5, 114, 18);
	}

	// =========================================================================
	// ---- drawSpriteMenuRow(int, int, int) — tiled band with gold borders ---
	// =========================================================================

	private static void drawSpriteMenuRow(
		int y, int h, int anchorY) {
		// The tiled band covers y to y + h. Gold rules are drawn 2 pixels above and 1 pixel below
		// it, and the corner image is centred on the band's middle row.
		UiHelper.clipRect.set(0, y, 240, h);
		UiHelper.drawTiledImage(true,
			UiHelper.menuPack.getImageRaw(27),
			UiHelper.clipRect, leftPanelX, anchorY, 0, y, 44, 23, 20, 0);
		UiHelper.drawColorLine(true, goldColor, 0, y - 2, 240, y - 2);
		UiHelper.drawColorLine(true, goldColor, 0, y + h + 1, 240, y + h + 1);
		UiHelper.menuPack.getImageRaw(28);
		UiHelper.drawCornerImage(true, UiHelper.menuPack.image, 13, y - 3, 20, 0, 120, y + (h >> 1));
	}

	// =========================================================================
	// ---- drawButtonRow(int, int, int, int) — tiled band with the title -----
	// =========================================================================

	private void drawButtonRow(int textOffset, int imageY, int y2, int anchor) {
		drawImageStrip(UiHelper.menuPack.getImageRaw(30), imageY, 40, 40, y2);

		titleBar.drawFull(true, false, false, true, 120, anchor, 3, 0,
			0, true, 21, 22, 23, 24);
		titleBar.drawFull(true, false, false, true, 120, anchor, 3, 0,
			25, true, 26, 27, 28, 29);
		// On level select the banner follows the live cursor, forced to 0 with one level;
		// elsewhere it shows the stored level. Frames 21 + level and 30 + level are drawn.
		int evt = (MainMenuScreen.currentScreen == 6)
			? (MainMenuScreen.unlockLevel > 1 ? UiHelper.animPos[0] : 0) : MainMenuScreen.savedLevel;
		titleBar.drawOffset(false, false, false, true, 120, anchor, 3, 0, 21 + evt);
		titleBar.drawOffset(true, false, false, true, 120, anchor, 3, 0, 30 + evt);
		drawBottomPanel(textOffset);
	}

	// =========================================================================
	// ---- drawImageStrip() — tiles an image over a band below the top bar ---
	// =========================================================================

	private static void drawImageStrip(Image img, int h, int center, int w, int draw) {
		// The band always starts at y 20, under the top bar, and spans h pixels.
		UiHelper.clipRect.set(0, 20, 240, h);
		UiHelper.drawTiledImage(true, img,
			UiHelper.clipRect, imageDrawX, draw, 0, 20, center, w, 20, 0);
	}

	// =========================================================================
	// ---- drawBottomPanel(int) — bottom panel of the given height -------------
	// =========================================================================

	private static void drawBottomPanel(int y) {
		// The panel fills upward from the bottom edge by y pixels; y0 is its top edge, where the
		// gold rule and ornaments sit.
		UiHelper.fillColorRect(true, backgroundColor, 0, 320, 240, -y);
		int y0 = 320 - y;
		UiHelper.fillColorRect(true, brownColor, 0, y0, 240, -3);
		UiHelper.drawColorLine(true, goldColor, 0, y0 - 2, 240, y0 - 2);
		UiHelper.menuPack.getImageRaw(28);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 13, y0, 36, 3);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 227, y0, 40, 3);
		UiHelper.menuPack.getImageRaw(26);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, y0, 40,
			3);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, y0,
			36, 1);
		// Every screen except level select adds a second trim 4 pixels below the panel's top edge.
		switch (MainMenuScreen.currentScreen) {
			default: {
				int y1 = y0 + 4;
				UiHelper.fillColorRect(true, brownColor, 0, y1, 240, -3);
				UiHelper.drawColorLine(true, goldColor, 0, y1 - 2, 240, y1 - 2);
				UiHelper.menuPack.getImageRaw(28);
				y1 = y1 - 3;
				UiHelper.drawImage(true, UiHelper.menuPack.image, 13, y1, 20);
				UiHelper.drawImage(true, UiHelper.menuPack.image, 227, y1, 24);
				UiHelper.menuPack.getImageRaw(26);
				UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, y1, 24,
					2);
				UiHelper.drawImage(true, UiHelper.menuPack.image, 120, y1, 20);
				break;
			}
			case 6:
				break;
		}
	}

	// =========================================================================
	// ---- Utility helpers ---------------------------------------------------
	// =========================================================================

	/** Mana needed to unlock the weapon in the given slot. */
	private static int unlockCost(int slot) {
		// Slot 1 costs 800, slot 2 costs 1500, and any other slot 3000.
		if (slot == 1) return 800;
		if (slot == 2) return 1500;
		int ammoVal = 3000;
		return ammoVal;
	}

	// ---- Item slots screen -------------------------------------------------

	private void drawItemSlots() {
		drawHeader(true);
		drawSpriteMenuRow(90, 90, titleBarY);

		// Palettes 153 and 154 are loaded before getImageRecolored draws with them below.
		ObjectGroup.loadPalette(153);
		ObjectGroup.loadPalette(154);

		// the four equipped slots
		for (int i = 0; i < 4; i++) {
			UiHelper.drawImage(true,
				UiHelper.menuPack.getImageRecolored(4, (short) 153, (short) 154),
				leftColumnX + i * 47, 60, 3);
			UiHelper.drawImage(true, mainSprite.getImageRaw(57),
				leftColumnX + i * 47, 60, 3);
			// Only ids 0 to 7 are drawn; -1 marks an empty slot.
			if (UiHelper.isInRange(BattleScreen.equipped[i], 0, 7)) {
				UiHelper.drawImage(true, UiHelper.menuPack.getImageRaw(12
					+ BattleScreen.equipped[i]), leftColumnX + i * 47, 60, 3);
			}
			if (this.inSlotSelect && i == UiHelper.animPos[0]) {
				UiHelper.drawRectFrame(true, cursorColor, leftColumnIconX + i * 47, 48, 24, 24);
			}
		}

		// the eight owned items; equipped ones use the highlighted frame
		int compositeId = 0;
		// Item ids run 0 to 7 across two rows of four. An item held in any slot gets the
		// recoloured frame, and its icon appears only if it is owned.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				boolean isUsed = false;
				for (int k = 0; k < 4; k++) {
					if (compositeId == BattleScreen.equipped[k]) {
						isUsed = true;
						break;
					}
				}
				UiHelper.clipRect.set(1, 1, 22, 22);
				UiHelper.drawClipImage(true,
					(isUsed
					? UiHelper.menuPack.getImageRecolored(4, (short) 153, (short) 154)
					: UiHelper.menuPack.getImageRaw(4)),
					UiHelper.clipRect, columnX + j * 34, rowY + i * 37, 3, 0);
				if (BattleScreen.equipLevels[compositeId] > 0) {
					UiHelper.drawImage(true,
						UiHelper.menuPack.getImageRaw(compositeId + 12), columnX + j * 34,
						rowY + i * 37, 3);
				}
				if (!this.inSlotSelect && compositeId == UiHelper.animPos[1]) {
					UiHelper.drawRectFrame(true, cursorColor, columnIconX + j * 34,
						rowIconY + i * 37, 22, 22);
				}
				compositeId++;
			}
		}

		// name, level and effect of the selected item
		boolean hasSelection = false;
		// In slot mode the details follow the item in the highlighted slot; in list mode they
		// follow the highlighted item if it is owned.
		if (this.inSlotSelect) {
			hasSelection = UiHelper.isInRange(BattleScreen.equipped[UiHelper.animPos[0]], 0, 7);
		} else {
			hasSelection = BattleScreen.equipLevels[UiHelper.animPos[1]] > 0;
		}
		if (hasSelection) {
			String desc = "";
			int comp2 = this.inSlotSelect
				? BattleScreen.equipped[UiHelper.animPos[0]] : UiHelper.animPos[1];
			int textCol = brightColor;
			for (int i = 0; i < 3; i++) {
				switch (i) {
					case 0:
						switch (comp2) {
							case 0: desc = "御酒"; break;
							case 1: desc = "遁甲天书"; break;
							case 2: desc = "凌波步云履"; break;
							case 3: desc = "相印"; break;
							case 4: desc = "灵玉"; break;
							case 5: desc = "血红胆"; break;
							case 6: desc = "虎符"; break;
							case 7: desc = "软甲"; break;
						}
						break;
					case 1:
						// The level picks one character, level - 1 to level, so levels 1 to 5
						// select the first to fifth character.
						desc = "壹贰叁肆伍".substring(
							BattleScreen.equipLevels[comp2] - 1,
							BattleScreen.equipLevels[comp2]);
						break;
					case 2:
						switch (comp2) {
							case 0: desc = "提升怒气积累速度"; break;
							case 1: desc = "提升异术威力"; break;
							case 2: desc = "降低受攻击硬直几率"; break;
							case 3: desc = "增加无双技数量上限"; break;
							case 4: desc = "提升灵力积累速度"; break;
							case 5: desc = "普通攻击附带吸取生命"; break;
							case 6: desc = "提升攻击力"; break;
							case 7: desc = "提高防御力"; break;
						}
						break;
					default:
						break;
				}
				if (i == 1) {
					UiHelper.drawShadowText(true, "等级", textCol, 93, wordsStartY + i * 24, 17);
					UiHelper.drawShadowText(true, desc, textCol, 147,
						wordsStartY + i * 24, 17);
				} else {
					UiHelper.drawShadowText(true, desc, textCol, 120, wordsStartY + i * 24, 17);
				}
				// The first line uses the bright colour and the later lines the highlight colour.
				textCol = highlightTextColor;
			}
		}

		UiHelper.fillColorRect(true, paleYellowColor, 0, 320, 240, -2);
		UiHelper.drawColorLine(true, darkGoldColor, 0, 319, 240, 319);
		UiHelper.menuPack.getImageRaw(26);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 320, 40, 3);
		UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 320, 36, 1);

		drawBottomButtons(true, (byte) 0);
		MainMenuScreen.drawBottomButtons(false, (byte) 1);
	}

	// =========================================================================
	// ---- Records screen ----------------------------------------------------
	// =========================================================================

	private static void drawRecords() {
		GameCanvas.fillScreen(MainMenuScreen.backgroundColor);
		drawBottomButtons(false, (byte) 1);
		UiHelper.drawColorLine(true, borderColor, 0, 1, 240, 1);
		UiHelper.drawColorLine(true, borderColor, 0, 30, 240, 30);
		UiHelper.fillColorRect(true, darkLineColor, 0, 2, 240, 28);
		UiHelper.drawCornerImage(true, UiHelper.menuPack.getImageRaw(28), 12, 0, 20, 0, 120, 16);

		mainSprite.getImageRaw(39);
		// Tile 4 of image 39 is the fixed heading and tile animPos[0] names the selected mode; the
		// arrows wobble with counts[0] like level select's but in the opposite direction.
		UiHelper.drawTileImage(true, mainSprite.image, 4, 30, 15, 120, 16, 6, 0);
		UiHelper.drawTileImage(true, mainSprite.image, UiHelper.animPos[0], 30, 15, 120, 16, 10, 0);
		mainSprite.getImageRaw(40);
		int dir = 0;
		switch (UiHelper.counts[0] >> 1) {
			case 1: dir = 1; break;
			case 3: dir = -1; break;
		}
		UiHelper.drawImageAligned(true, mainSprite.image, dir + 79, 16, 10, 0);
		UiHelper.drawImageAligned(true, mainSprite.image, 161 - dir, 16, 6, 2);

		String desc = "";
		short val = 0;
		for (int i = 0; i < 5; i++) {
			// Even rows get a background stripe.
			if ((i & 1) == 0) {
				UiHelper.fillColorRect(true, rowBackgroundColor, 0, 59 + i * 27, 240, 27);
			}
			UiHelper.drawShadowText(true, (i + 1) + "." + (recordByZhaoYun[UiHelper.animPos[0] * 5 + i] ? "赵云" : "诸葛亮"), textColor,
				textLeftX, 63 + i * 27, 20);
			// val is set for each mode 0 to 3. desc is set only for a positive value, and
			// otherwise the no-record text replaces it below.
			switch (UiHelper.animPos[0]) {
				case 0:
					val = killCounts[i];
					if (val > 0) desc = val + "人斩";
					break;
				case 1:
					val = comboCounts[i];
					if (val > 0) desc = val + "连击";
					break;
				case 2:
					val = waveCounts[i];
					if (val > 0) desc = val + "波进攻";
					break;
				case 3:
					val = slainCounts[i];
					if (val > 0) desc = "斩将" + val + "人";
					break;
			}
			if (val <= 0) desc = "无记录";
			UiHelper.drawShadowText(true, desc, textColor,
				129, 63 + i * 27, 20);
		}
	}
}
