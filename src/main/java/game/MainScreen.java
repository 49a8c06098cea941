/*
 * Runs the game's outer screens: the animated logo intro with its sound prompt, a loading bar that
 * starts background loader tasks, the exit dialog, the pause screen and the activation (purchase)
 * flow. Screen changes are queued by requestScreen and applied by switchScreen, which releases the
 * outgoing view and builds the incoming one; paintCurrentScreen then draws either the loading bar
 * or the current view. The activation flow is a separate state machine in screenState, painted by
 * paintScreen, and every transition into a new state calls loadScreenData to reset scrolling and
 * prepare page offsets or submit the pay request. Most state is static and shared across
 * instances.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import app.resource.BinaryResource;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.engine.core.GameCanvas;
import app.engine.core.LoaderThread;
import app.engine.core.PaySession;
import engine.base.core.SoundClip;

public final class MainScreen {
	/**
	 * When true, openUrl asks the application to be destroyed once the platform request has been
	 * made; the exit dialog sets it on its last left-soft press.
	 */
	public static boolean exitRequested;
	/**
	 * Picture on the exit dialog's second page; loaded on demand when null and dropped again when
	 * the exit is cancelled.
	 */
	public static Image lastImage;

	private static String trialEndText;
	private static String purchaseText;
	/**
	 * Activation sub-screen painted by paintScreen: 64 intro text, 65 waiting for the pay session,
	 * 66 its response, 67 trial-end text, 68 purchase confirmation.
	 */
	private static int screenState;
	/**
	 * Screen queued by requestScreen, -1 when nothing is queued; switchScreen consumes it.
	 */
	private static int pendingScreen;
	static int previousScreen;
	static int currentScreen;
	/**
	 * Set to 1 when the pay session reports paid or the saved value at slot 2753 is 1; a retry
	 * resets it to 0.
	 */
	private static byte payState;

	private static final String INTRO_TEXT = "三国猛将+法宝异术，最新最酷动作手游，双主角血战，三重无双大招，四大神兵利器，十大玄幻法术，激活费用6元，一次激活终身永久使用(需要使用CMWAP联网，如果您以前成功激活了本计费点，则本次激活不会收费)！";
	/**
	 * Lines of the long text produced by wrapText; states 67 and 68 rebuild it every frame.
	 */
	private static String[] wrappedLines;
	/**
	 * Page layout from paginate: element 0 holds the page count and element i the character length
	 * of page i.
	 */
	private byte[] pageOffsets;
	/**
	 * First wrapped line shown in states 67 and 68; loadScreenData resets it to 0.
	 */
	private int scrollIndex;
	/**
	 * Frame counter for the activating dots, kept in 0..29.
	 */
	private int tickCount;
	private PaySession paySession;
	private GameCanvas canvas;
	public static int fadeStep;
	/**
	 * Intro step: -1 holds the game logo, 0 waits for the sound prompt, 1 to 25 are animation
	 * frames.
	 */
	private int introState;
	/**
	 * Frames spent in the current intro step.
	 */
	private int frame;
	private Image backgroundImage;
	private Image[] logoImages;
	private Image gameLogoImage;
	private Image logo51Image;
	private Image logo52Image;
	private Image soundAskImage;
	private BattleScene currentView;
	/**
	 * Amount the loading bar grows per step; loadProgress / loadStep also selects the loading
	 * phase in updateLoading.
	 */
	private int loadStep;
	private int loadProgress;
	/**
	 * Task runLoader performs: 0 runs UiHelper.init, 1 builds the main menu and restores the paid
	 * flag.
	 */
	private static int loadType;
	private SoundClip introMusic;
	public static SoundClip pausedMusic;
	/**
	 * False while a loader task has been started and not yet marked finished by resetLoader;
	 * updateLoading waits on it.
	 */
	private static volatile boolean loadDone;
	/**
	 * switchScreen only swaps views when this is set; requestScreen sets it.
	 */
	private static boolean firstEntry;
	private boolean firstFrame;
	private static LoaderThread loaderThread;
	private static BinaryResource loadingMedia;
	/**
	 * Set to -2 on entering the loading screen; updateLoading acts only on even values, and -2 % 2
	 * is 0.
	 */
	private static int loadTicks;
	/**
	 * Delay per frame in intro steps 2 to 25, pacing the animation.
	 */
	private static int sleepMillis;
	/**
	 * Row height used to lay out the scrolling text band in states 67 and 68.
	 */
	private static int lineHeight;
	private static Font font;
	/**
	 * Scratch list for wrapText, created on demand and released after every call.
	 */
	private static Vector wrapBuffer;

	private String[] menuItems;
	/**
	 * Exit dialog page: 0 asks for confirmation, 1 shows the promotional page, 2 follows the left
	 * soft press that opens the link.
	 */
	public int stage;

	static {
		screenState = 0;
		payState = 0;
		trialEndText = "试玩结束。获得《傲世三国志-苍龙传》游戏完整版，只需激活费用6元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
		purchaseText = "尊敬的客户，您即将购买：|游戏名称：傲世三国志-苍龙传|服务提供商：示例网络| |资费说明：6元。|点击“确认”按钮确认购买。|中国移动";
		wrappedLines = null;
		previousScreen = -1;
		pendingScreen = -1;
		loadType = 0;
		loadDone = true;
		loaderThread = null;
		loadingMedia = null;
		loadTicks = 0;
		sleepMillis = 80;
		lineHeight = 19;
		font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
		wrapBuffer = null;
		firstEntry = true;
		exitRequested = false;
		lastImage = null;
	}

	/**
	 * Draws text one page per row of gameFont height, centred at x 120 from y down; pageOffsets
	 * must come from paginate on the same text. The start of page p is the sum of the lengths in
	 * pageOffsets[1..p], and the last page always runs to the end of the text. Example: offsets
	 * {2, 12, 5} on a 17-character string draw characters 0..11 on the first row and 12..16 on the
	 * second.
	 */
	private void drawPagedText(Graphics g, String text, int x, int y, int anchor) {
		int line = 0;
		for (int page = 0; page < pageOffsets[0]; page++) {
			if (page == 0) {
				line = 0;
			} else {
				line += pageOffsets[page];
			}
			int nextPage;
			if (page + 1 >= pageOffsets[0]) {
				nextPage = text.length();
			} else {
				nextPage = line + pageOffsets[page + 1];
			}
			if (nextPage >= text.length()) {
				nextPage = text.length();
			}

			if (line < nextPage) {
				g.setFont(GameCanvas.gameFont);
				g.setColor(0xffffff);
				g.drawString(text.substring(line, nextPage),
						120, y + GameCanvas.gameFont.getHeight() * page,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Greedily builds pages: the window starts at 9 characters and grows while the next (offset +
	 * 1) characters fit within 230 pixels; when they do not, the page takes offset characters. The
	 * last page takes whatever remains once 9 more characters would reach the end. Every non-final
	 * page has at least 9 characters, so len / 9 + 2 slots hold all lengths plus the count.
	 */
	private static byte[] paginate(String text, int width, int start) {
		int page = 0;
		int position = 0;
		int offset = 9;
		int len = text.length();

		byte[] result = new byte[len / 9 + 2];

		// Example with 30 characters of 20 pixels each: 12 characters measure 240, so page 1 is
		// 11; page 2 is also 11; then 22 + 9 reaches 30, so page 3 is 8 and result[0] is 3.
		while (true) {
			if (len <= position + offset) {
				page++;
				result[page] = (byte) (len - position);
				result[0] = (byte) page;
				return result;
			}

			if (GameCanvas.gameFont.substringWidth(text, position, offset + 1) > 230) {
				page++;
				result[page] = (byte) offset;
				position += offset;
				offset = 9;
			} else {
				offset++;
			}
		}
	}

	/** The trial's end: the activation screens over the game, from their first page. */
	public final void openActivation() {
		screenState = 64;
		// screenState is set first because loadScreenData switches on it to compute the intro page
		// offsets.
		loadScreenData();
		GameCanvas.setDirty(true);
	}

	/**
	 * Shows the pay session's response (state 66). When PaySession.paid is set, 1 is written to
	 * save slot 2753 and committed, which runLoader reads back at startup to restore the paid
	 * flag.
	 */
	public final void startActivation() {
		screenState = 66;

		if (PaySession.paid) {
			payState = 1;
			GameCanvas.writeByte((byte) 1, 2753);
			GameCanvas.commitSave();
			GameCanvas.setFlag(true);
		}

		// Runs after the state change so the response text gets paginated.
		loadScreenData();
	}

	/**
	 * Splits text into lines measured with the small system font: a delimiter or newline ends a
	 * line and is dropped, and a character that pushes the width past maxWidth starts the next
	 * line. The trailing segment is always added, so empty text gives one empty line and text
	 * ending in a delimiter gives an empty last line. Example: "AB|CD" gives "AB" and "CD".
	 */
	private static String[] wrapText(String text, char delimiter, int maxWidth) {
		int start = 0;
		int end = 0;
		int width = 0;
		int length = text.length();

		if (wrapBuffer == null) {
			wrapBuffer = new Vector();
		}

		wrapBuffer.removeAllElements();

		while (end < length) {
			char ch = text.charAt(end);
			width += font.charWidth(ch);

			if (ch == delimiter || ch == '\n') {
				wrapBuffer.addElement(text.substring(start, end));
				width = 0;
				start = end + 1;
			} else if (width > maxWidth) {
				wrapBuffer.addElement(text.substring(start, end));
				// The overflowing character is kept as the first character of the new line, so its
				// width seeds the count.
				start = end;
				width = font.charWidth(ch);
			}

			end++;
		}

		wrapBuffer.addElement(text.substring(start, end));

		String[] result = new String[wrapBuffer.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) wrapBuffer.elementAt(i);
		}

		wrapBuffer.removeAllElements();
		wrapBuffer = null;
		System.gc();

		return result;
	}

	/**
	 * Outlines each line by drawing it in black shifted one pixel left, right, up and down, then
	 * in color on top; rows are font height plus 2 apart.
	 */
	private static void drawShadowedLines(Graphics g, String[] lines, int x,
			int y, int shadowAlpha, int gap, int color) {
		for (int i = 0; i < lines.length; i++) {
			g.setFont(font);
			g.setColor(0);

			g.drawString(lines[i], x - 1, y + (font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(lines[i], x + 1, y + (font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(lines[i], x, y - 1 + (font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(lines[i], x, y + 1 + (font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(color);
			g.drawString(lines[i], x, y + (font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Thumb starts at y + height * scroll / total and is min(visible, total) * height / total
	 * long, where visible is height / 20. Example: height 262, total 20, scroll 3 gives a thumb at
	 * y + 39 that is 170 long. total is never zero from the callers, since wrapText returns at
	 * least one line.
	 */
	private static void drawScrollBar(Graphics g, int x, int y, int height,
			int scroll, int total) {
		int itemHeight = 20;
		int visible = height / itemHeight;

		g.setColor(0xAF7E15);
		g.drawRect(230, y, 6, height);

		g.setColor(0xAF7E15);
		g.fillRect(232, y + (height * scroll) / total, 3,
				((visible > total ? total : visible) * height) / total);
	}

	/**
	 * introState -1 makes the intro begin with the logo hold, and currentScreen stays -1 until
	 * switchScreen applies the first request.
	 */
	public MainScreen(GameCanvas canvas) {
		this.pageOffsets = null;
		this.scrollIndex = 0;
		this.tickCount = 0;
		this.paySession = new PaySession(this);
		this.menuItems = new String[] { "更多精彩游戏", "尽在游戏频道",
				"wap.games.example" };
		this.logo51Image = null;
		this.logo52Image = null;
		this.introState = -1;
		this.canvas = canvas;
		this.firstFrame = true;
		this.backgroundImage = null;
		this.loadStep = 10;
		this.loadProgress = 0;
		currentScreen = -1;
	}

	/**
	 * Hands the URL to the platform and, when exitRequested is set, destroys the application after
	 * the request. Any exception is caught and the failure goes no further.
	 */
	public static void openUrl(String url) {
		try {
			STA.instance.platformRequest(url);

			if (exitRequested) {
				STA.instance.notifyDestroyed();
			}
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("error when try to visit url : ");
			sb.append(url);
			sb.append(" and the details message is :");
			sb.append(e.getMessage());
			sb.toString();
		}
	}

	/**
	 * Handles keys before drawing so the page and labels reflect a press in the same frame. Right
	 * soft cancels to screen 4 on page 0 and exits on page 1; left soft advances the page, and
	 * reaching page 2 sets exitRequested and opens the link. Page 2 draws only the soft key
	 * labels.
	 */
	public final void paintExitDialog(Graphics g) {
		switch (GameCanvas.pressedKey) {
		case -7: // KEY_RSOFT
			switch (stage) {
			case 0:
				requestScreen(4);
				lastImage = null;
				break;
			case 1:
				GameCanvas.exit();
				break;
			}
			break;

		case -6: // KEY_LSOFT
			stage += 1;

			switch (stage) {
			case 2:
				exitRequested = true;
				openUrl("http://games.example/go");
				break;
			}
			break;
		}

		switch (stage) {
		case 0:
			GameCanvas.fillScreen(0);
			break;

		case 1:
			GameCanvas.fillScreen(0);
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/last.png");
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}

			g.drawImage(lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		}

		g.setColor(0xFFFFFF);
		int y = 88;

		switch (stage) {
		case 0:
			g.drawString("确认退出？", 120, 160,
					Graphics.TOP | Graphics.HCENTER);
			break;

		case 1:
			for (int i = 0; i < menuItems.length; i++) {
				g.drawString(menuItems[i], 120, y,
						Graphics.TOP | Graphics.HCENTER);
				y += 23;
			}
			break;
		}

		drawLeftText(stage == 0 ? "是" : "确认", 0xFFFFFF);
		drawRightText(stage == 0 ? "否" : "退出", 0xFFFFFF);
	}

	/**
	 * Loads the intro assets and the intro clip. The first failure skips every later load and
	 * prints a message, leaving those fields null.
	 */
	public final void loadImages() {
		try {
			this.gameLogoImage = Image.createImage("/gameLogo.png");
			this.soundAskImage = Image.createImage("/soundAsk.png");
			this.backgroundImage = Image.createImage("/bg.png");

			logoImages = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoImages[i] = Image.createImage("/logo" + i + ".png");
			}

			logo51Image = Image.createImage("/logo51.png");
			logo52Image = Image.createImage("/logo52.png");
			lastImage = Image.createImage("/last.png");

			Image.createImage("/levelstar.png");
			Image.createImage("/hotG.png");

			introMusic = new SoundClip("gj");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	/**
	 * Advances the intro by one frame per call. Steps that break fall through to the increment at
	 * the end; steps that return stay where they are. Steps 2 to 25 each last one frame except 25,
	 * which lasts ten, and each sleeps sleepMillis first.
	 */
	public final void paintIntro(Graphics g) {
		if (this.introState >= 2 && this.introState <= 25) {
			try {
				Thread.sleep(sleepMillis);
			} catch (Exception exception) {
			}
		}

		switch (this.introState) {
		case -1:
			g.drawImage(this.gameLogoImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			this.frame++;
			// The logo is held for 20 frames before the sound prompt.
			if (this.frame < 20) {
				return;
			}

			GameCanvas.resetInput();
			this.frame = 0;
			break;

		case 0:
			UiHelper.loadState(true);
			g.drawImage(this.gameLogoImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.soundAskImage, 0, 261,
					Graphics.TOP | Graphics.LEFT);

			// Right soft mutes and saves; left soft, select or 5 keep a non-zero volume or restore
			// it to 4, then scale it to soundVolume as 80 * volume >> 2 (4 gives 80, 2 gives 40).
			// Both paths jump straight to step 1.
			switch (GameCanvas.pressedKey) {
			case -7: // KEY_RSOFT
				GameCanvas.soundVolume = 0;
				MainMenuScreen.volume = 0;
				UiHelper.saveSettings();
				GameCanvas.commitSave();
				this.introState = 1;
				break;

			case -6: // KEY_LSOFT
			case -5: // KEY_SELECT
			case 53: // KEY_NUM5
				MainMenuScreen.volume = (MainMenuScreen.volume > 0 ? MainMenuScreen.volume
						: 4);
				GameCanvas.soundVolume = (80 * MainMenuScreen.volume) >> 2;

				UiHelper.saveSettings();
				GameCanvas.commitSave();

				GameCanvas.playMusic(introMusic, false);
				this.introState = 1;
				return;
			} // end switch (pressedKey)

			return;

		case 1:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 46, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[0], 97, 139,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[1], 149, 139,
					Graphics.TOP | Graphics.LEFT);

			// The clip is loaded on the first frame of step 1, and only at full volume.
			if (this.frame == 0
					&& GameCanvas.soundVolume == 80) {
				try {
					introMusic.load();
				} catch (Exception ex) {
				}
			}

			this.frame++;

			if (this.frame < 10) {
				return;
			}

			this.frame = 0;
			break;

		case 2:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 46, 134,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[0], 97, 142,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[1], 149, 142,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 46, 143,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[0], 97, 151,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[1], 149, 151,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 4:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 5:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 95, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 6:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 95, 123,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 7:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 8:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 95, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 9:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 95, 123,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 152, 118,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 10:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 43, 124,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 147, 123,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 11:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 43, 123,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 97, 118,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 147, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 12:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 95, 123,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 152, 118,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 13:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 43, 124,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 147, 123,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 14:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 43, 123,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 145,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 147, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 15:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 143,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 152, 121,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 16:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 47, 121,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 130,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 17:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 43, 123,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 126,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo51Image, 147, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 18:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 127,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 152, 122,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 19:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 167,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 20:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 132,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[5], 152, 124,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 21:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 127,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logo52Image, 147, 123,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 22:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 124,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 23:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 127,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[4], 150, 150,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 24:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 127,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[4], 150, 141,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 25:
			g.drawImage(this.backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[3], 45, 127,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[2], 97, 131,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.logoImages[4], 150, 133,
					Graphics.TOP | Graphics.LEFT);

			// On the last frame every intro image and the clip are released and the loading screen
			// is requested; after this break the final increment leaves introState at 0.
			if (this.frame == 9) {
				this.gameLogoImage = null;
				this.soundAskImage = null;
				this.backgroundImage = null;

				for (int i = 0; i < 6; i++) {
					this.logoImages[i] = null;
				}

				this.logoImages = null;
				this.logo51Image = null;
				this.logo52Image = null;

				try {
					introMusic.close();
				} catch (Exception ex) {
				}

				this.introMusic = null;
				System.gc();
				requestScreen(1);
				GameCanvas.sceneId = -1;
				this.introState = -1;
			}

			this.frame++;
			if (this.frame < 10) {
				return;
			}

			this.frame = 0;
			break;
		}

		this.introState++;
	}

	/**
	 * loadDone is cleared before the thread starts, so updateLoading waits from its very next
	 * check.
	 */
	private synchronized void startLoader(int loader) {
		loadType = loader;
		loadDone = false;
		loaderThread = new LoaderThread(this);
		new Thread(loaderThread).start();
	}

	/**
	 * Marks the loader finished, which releases updateLoading's wait.
	 */
	public static synchronized void resetLoader() {
		loadDone = true;
		loadType = -1;
		loaderThread = null;
	}

	/**
	 * Runs the task chosen by loadType. Task 1 stores the new main menu in currentView, which
	 * switchScreen then reuses for screen 3, and sets PaySession.paid when save slot 2753 holds 1.
	 * Exceptions are ignored.
	 */
	public final synchronized void runLoader() {
		switch (loadType) {
		case 0:
			try {
				UiHelper.init();
			} catch (Exception exception) {
			}
			break;

		case 1:
			try {
				currentView = new MainMenuScreen(true);

				GameCanvas.resetInput();

				PaySession.paid = GameCanvas.readValue(2753, 0) == 1;
				payState = (byte) GameCanvas.readValue(2753, 0);
			} catch (Exception exception) {
			}
			break;
		}
	}

	/**
	 * Called once per paint of the loading screen. With loadStep 10, progress runs -1, 9, 19, 29,
	 * 39 and so on; phase 3 (39) starts task 0, phase 6 (69) starts task 1, and phases 4 and 7
	 * return before the increment until loadDone is set, stalling the bar. Once progress reaches
	 * 150 (at 159) the menu screen 3 is requested.
	 */
	private void updateLoading() {
		if (loadTicks % 2 == 0) {
			try {
				switch (loadProgress / loadStep) {
				case 3:
					startLoader(0);
					break;

				case 4:
				case 7:
					// wait here until the background loader has finished
					if (!loadDone) {
						return;
					}
					break;

				case 6:
					startLoader(1);
					break;

				default:
					break;
				}
			} catch (Exception exception) {
				exception.getMessage();
			}
		}

		if (loadProgress >= loadStep * 5 + 100) {
			requestScreen(3);
		}

		if (loadTicks % 2 == 0) {
			loadProgress += loadStep;
		}
	}

	public static void resumeMusic() {
		if (GameCanvas.musicOn) {
			GameCanvas.replayMusic(pausedMusic);
		}
	}

	/**
	 * Applies the request queued by requestScreen and stops music. The outgoing view of screens 4,
	 * 5 or 6 gets onLeave and is dropped, and leaving screen 1 clears the loading resource. Screen
	 * 3 keeps its view, so moving from 3 to 4 reuses the same menu.
	 */
	public final void switchScreen() {
		if (pendingScreen >= 0) {
			previousScreen = currentScreen;
			currentScreen = pendingScreen;
			pendingScreen = -1;

			if (firstEntry) {
				loadTicks = 0;
				fadeStep = loadTicks;
				GameCanvas.stopMusic();

				switch (previousScreen) {
				case 4:
				case 5:
				case 6:
					currentView.onLeave();
					currentView = null;
					System.gc();
					break;

				case 1:
					loadingMedia.clearCache();
					loadingMedia = null;
					System.gc();
					break;
				}

				switch (currentScreen) {
				// Entering the loading screen resets its counters: progress -1 makes the first
				// phase 0 and the bar draw 1 pixel.
				case 1:
					try {
						loadingMedia = new BinaryResource("load",
								8, 5);
						loadingMedia.closeStream();
					} catch (Exception exception) {
					}

					loadTicks = -2;
					loadProgress = -1;
					UiHelper.clearKeys();
					break;

				case 3:
					// runLoader task 1 normally has already built the menu; a new one is made only
					// if it has not.
					if (currentView == null) {
						currentView = new MainMenuScreen(false);
					}

					MainMenuScreen.setNextScreen(1);
					break;

				case 4:
					if (currentView == null) {
						UiHelper.loadState(false);
						currentView = new MainMenuScreen(false);
					}
					break;

				case 5:
					currentView = new ActorAnimation();
					break;

				case 6:
					currentView = new StatusScreen();
					break;
				}
			} else {
				firstEntry = true;
			}
		}
	}

	/**
	 * Only queues the change; the swap happens on the next switchScreen call, so a view can
	 * request it while still being painted.
	 */
	public static void requestScreen(int screen) {
		firstEntry = true;
		pendingScreen = screen;
		UiHelper.clearKeys();
	}

	/**
	 * Left soft key label at the bottom-left of the 240x320 canvas.
	 */
	private static void drawLeftText(String text, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics
				.drawString(text, 6, 301, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right soft key label, right-anchored at x 234.
	 */
	private static void drawRightText(String text, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, 234, 301, Graphics.TOP
				| Graphics.RIGHT);
	}

	/**
	 * Draws the activation sub-screen for screenState and handles its keys in the same call.
	 */
	public final void paintScreen() {
		Font savedFont;
		GameCanvas.graphics.setFont(font);

		switch (screenState) {
		// 激活介绍
		case 64:
			// draw empty screen
			Graphics g = GameCanvas.graphics;
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);

			// draw intro text
			drawPagedText(g, INTRO_TEXT, 120, 18,
					Graphics.TOP | Graphics.HCENTER);

			// draw labels
			drawLeftText("激活", 0xffffff);
			drawRightText("返回", 0xffffff);

			// Left soft wraps the trial-end text and moves to 67; right soft clears the dirty mark
			// and returns to the game screen 4.
			switch (GameCanvas.pressedKey) {
			case -6: // KEY_LSOFT
				wrappedLines = wrapText(trialEndText, '|', 320);
				screenState = 67;
				loadScreenData();
				break;

			case -7: // KEY_RSOFT
				GameCanvas.setDirty(false);
				GameCanvas.setFlag(true);
				requestScreen(4);
				break;
			}
			break;

		// 激活中.....
		case 65:
			g = GameCanvas.graphics;
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);

			String activatingText = "激活中";
			GameCanvas.gameFont.stringWidth(activatingText);
			int textHeight = GameCanvas.gameFont.getHeight();
			int textY = 160 - textHeight;

			g.drawString(activatingText, 120, textY,
					Graphics.TOP | Graphics.HCENTER);

			// Draws tickCount / 5 dots 8 pixels apart from x 103, so 0 to 5 dots cycle every 30
			// frames; at tickCount 17 there are dots at 103, 111 and 119.
			tickCount++;
			tickCount %= 30;
			for (int i = 0; i < tickCount / 5; i++) {
				g.fillRect(103 + (i << 3), textY
						+ textHeight + 5, 2, 2);
			}
			break;

		case 66:
			g = GameCanvas.graphics;
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);

			// Offsets are recomputed from the current response each frame, so drawPagedText always
			// works on the text it draws.
			pageOffsets = paginate(paySession.getResponse(), 230, 9);
			drawPagedText(g, paySession.getResponse(), 120, 140,
					Graphics.TOP | Graphics.HCENTER);

			if (PaySession.paid) {
				g.drawString("继续", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString("重试", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", 239, 319,
						Graphics.BOTTOM | Graphics.RIGHT);
			}

			// When paid, left soft clears the dirty mark and the state stays 66. Otherwise left
			// soft retries through 67 and right soft returns to screen 4.
			switch (GameCanvas.pressedKey) {
			case -6: // KEY_LSOFT
				if (PaySession.paid) {
					GameCanvas.setDirty(false);
					return;
				}
				payState = 0;
				screenState = 67;
				loadScreenData();
				return;

			case -7: // KEY_RSOFT
				if (!PaySession.paid) {
					MainMenuScreen.resumeScreen = 0;
					GameCanvas.setDirty(false);
					GameCanvas.setFlag(true);
					requestScreen(4);
				}
			}
			break;

		case 67:
			g = GameCanvas.graphics;
			savedFont = g.getFont();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
			g.setColor(0x000000);

			int width = 240;
			int height = 320;

			g.fillRect(0, 0, width, height);
			g.setColor(0x000000);

			// With lineHeight 19 the band runs from 29 to 291, 262 pixels, and 262 / 21 gives 12
			// rows; scrolling is offered only for more lines.
			int top = lineHeight + 10;
			int bottom = 320 - (lineHeight + 10);
			int contentHeight = bottom - top;

			g.setColor(0xffffff);

			int scrollableLines = contentHeight / (lineHeight + 2);
			boolean canScroll = scrollableLines < wrappedLines.length;

			g.setColor(0xffffff);
			String text = trialEndText;
			wrappedLines = wrapText(text, '|', 220);
			// Clipping keeps scrolled lines inside the band so they do not cover the soft key row.
			g.setClip(0, top, 240, contentHeight);
			g.setColor(0xffffff);

			// Scrolling moves lines up by 21 each: scrollIndex 2 puts the first line at 29 - 42 =
			// -13, clipped away.
			int startY = top - scrollIndex * (lineHeight + 2);
			int padding = 0;

			drawShadowedLines(g, wrappedLines, 5, startY, 20, padding, 0xffffff);

			g.setClip(0, 0, 240, 320);

			if (canScroll) {
				drawScrollBar(g, 230, top, contentHeight, scrollIndex,
						wrappedLines.length);
			}

			drawLeftText("确认", 0xffffff);
			drawRightText("返回", 0xffffff);

			switch (GameCanvas.pressedKey) {
			case -6:
				screenState = 68;
				loadScreenData();
				break;

			case -7:
				MainMenuScreen.resumeScreen = 0;
				GameCanvas.setDirty(false);
				GameCanvas.setFlag(true);
				requestScreen(4);
				break;
			}

			// Held up (-1 or 2) and down (-2 or 8) scroll one line per frame; down stops when 262
			// / 20 = 13 rows past scrollIndex cover all lines.
			switch (GameCanvas.heldKey) {
			case -1:
			case 50:
				if (scrollIndex > 0)
					scrollIndex--;
				break;
			case -2:
			case 56:
				if (scrollIndex + contentHeight / 20 < wrappedLines.length) {
					scrollIndex++;
				}
				break;
			}

			g.setFont(savedFont);
			break;

		// 购买
		case 68:
			g = GameCanvas.graphics;
			savedFont = g.getFont();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
			g.setColor(0x000000);

			width = 240;
			height = 320;

			g.fillRect(0, 0, width, height);
			g.setColor(0x000000);

			top = lineHeight + 10;
			bottom = 320 - (lineHeight + 10);
			contentHeight = bottom - top;

			g.setColor(0xffffff);

			scrollableLines = contentHeight / (lineHeight + 2);
			canScroll = scrollableLines < wrappedLines.length;

			g.setColor(0xffffff);
			text = purchaseText;
			wrappedLines = wrapText(text, '|', 220);
			g.setClip(0, top, 240, contentHeight);
			g.setColor(0xffffff);

			startY = top - scrollIndex * (lineHeight + 2);
			padding = 0;

			drawShadowedLines(g, wrappedLines, 5, startY, 20, padding, 0xffffff);

			g.setClip(0, 0, 240, 320);

			if (canScroll) {
				drawScrollBar(g, 230, top, contentHeight, scrollIndex,
						wrappedLines.length);
			}

			drawLeftText("确认", 0xffffff);
			drawRightText("返回", 0xffffff);

			// Left soft confirms the purchase through state 65, which submits the pay request;
			// right soft goes back to the trial-end text.
			switch (GameCanvas.pressedKey) {
			case -6:
				screenState = 65;
				loadScreenData();
				break;

			case -7:
				screenState = 67;
				loadScreenData();
				break;
			}

			switch (GameCanvas.heldKey) {
			case -1:
			case 50:
				if (scrollIndex > 0)
					scrollIndex--;
				break;
			case -2:
			case 56:
				if (scrollIndex + contentHeight / 20 < wrappedLines.length) {
					scrollIndex++;
				}
				break;
			}

			g.setFont(savedFont);

		}
	}

	/**
	 * Callers set screenState first, since this prepares data for the state just entered. State 65
	 * fills the pay session's fields, takes the key from the application property "key", submits
	 * and restarts the dots.
	 */
	private void loadScreenData() {
		scrollIndex = 0;

		switch (screenState) {
		case 64:
			pageOffsets = paginate(INTRO_TEXT, 230, 9);
			break;

		case 65:
			paySession.reset();
			paySession.put("sender", "202");
			paySession.put("cpId", "YOUR_CP_ID");
			paySession.put("cpServiceId", "YOUR_CP_SERVICE_ID");
			paySession.put("fid", "1000");
			paySession.put("key", STA.instance.getAppProperty("key"));
			paySession.submit();
			tickCount = 0;
			break;

		case 66:
			pageOffsets = paginate(paySession.getResponse(), 230, 9);
			break;
		}

	}

	/**
	 * Screen 1 draws the loading bar and advances loading; any other screen updates then paints
	 * currentView, which switchScreen or runLoader must have set. The bar width is loadProgress
	 * clamped to 1..100 pixels, drawn 5 high with a darker 2-pixel strip along its bottom.
	 */
	public final void paintCurrentScreen(Graphics g) {
		switch (currentScreen) {
		case 1:
			GameCanvas.fillScreen(0x000000);
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawString("装载中...", 120, 198,
					Graphics.HCENTER | Graphics.BOTTOM);
			GameCanvas.graphics.setColor(0x092329);
			GameCanvas.graphics.fillRect(70, 216, 100, 4);
			GameCanvas.graphics.setColor(0x044B74);
			GameCanvas.graphics.drawRect(69, 215, 102, 6);
			GameCanvas.graphics.setColor(0x2EC9C2);
			int progress;
			progress = loadProgress <= 0 ? 1 : loadProgress;
			progress = progress > 100 ? 100 : progress;
			GameCanvas.graphics.fillRect(70, 216, progress, 5);
			GameCanvas.graphics.setColor(0x13808D);
			GameCanvas.graphics.fillRect(70, 219, progress, 2);

			updateLoading();
			break;

		default:
			currentView.onUpdate();
			currentView.onPaint(g);
		}
	}

	/**
	 * Remembers the playing clip and stops it, then sets musicOn back to true so that
	 * resumeMusic's check passes and replays it.
	 */
	public static void paintPause() {
		if (GameCanvas.musicOn && GameCanvas.currentMusic != null) {
			pausedMusic = GameCanvas.currentMusic;
			GameCanvas.stopMusic();
			GameCanvas.musicOn = true;
		}

		GameCanvas.fillScreen(0x000000);
		UiHelper.drawShadowText(true, "游戏暂停中...", 0xffffff, 120, 151,
				Graphics.TOP | Graphics.HCENTER);
		UiHelper.drawSoftKeyLabel(true, "继续游戏", 0, 0x0fffff);
	}

	/**
	 * Clamps alpha to 0..255 and replaces the alpha byte of every non-zero pixel, so pixels that
	 * are all zero stay fully transparent. Example: alpha 128 turns 0xFF336699 into 0x80336699.
	 * Returns null for null input or on error.
	 */
	public static Image withAlpha(Image srcImage, int alpha) {
		if (srcImage == null) {
			return null;
		}

		if (alpha < 0) {
			alpha = 0;
		}

		if (alpha > 255) {
			alpha = 255;
		}

		try {
			int srcWidth = srcImage.getWidth();
			int srcHeight = srcImage.getHeight();

			int[] pixels = new int[srcWidth * srcHeight];
			srcImage.getRGB(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] != 0) {
					pixels[i] &= 16777215;
					pixels[i] |= (alpha << 24);
				}
			}

			return Image.createRGBImage(pixels, srcWidth, srcHeight, true);
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("create rgb img error : ");
			sb.append(e.getMessage());
			sb.toString();
		}

		return null;
	}

	/**
	 * Nearest-neighbour scaling to percent of the source size, at least 1 pixel each way. Example:
	 * a 10x10 image at 50 percent is 5x5, and destination (2, 3) samples source row 3 * 10 / 5 =
	 * 6, column 2 * 10 / 5 = 4. Returns null for null input or on error.
	 */
	public static Image scaleImage(Image srcImage, int percent) {
		if (srcImage == null) {
			return null;
		}

		try {
			int srcWidth = srcImage.getWidth();
			int srcHeight = srcImage.getHeight();

			int dstWidth = Math.max(1, srcWidth * percent / 100);
			int dstHeight = Math.max(1, srcHeight * percent / 100);

			int[] pixels = new int[srcWidth * srcHeight];
			srcImage.getRGB(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

			int[] scaled = new int[dstWidth * dstHeight];

			for (int y = 0; y < dstHeight; y++) {
				int srcRow = (y * srcHeight / dstHeight) * srcWidth;

				for (int x = 0; x < dstWidth; x++) {
					scaled[y * dstWidth + x] = pixels[srcRow + x * srcWidth / dstWidth];
				}
			}

			return Image.createRGBImage(scaled, dstWidth, dstHeight, true);
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("scale rgb img error : ");
			sb.append(e.getMessage());
			sb.toString();
		}

		return null;
	}
}
