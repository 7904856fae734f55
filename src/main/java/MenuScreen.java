/*
 * Drives a menu screen that works in one of five layouts, chosen by mode: 0 a horizontal carousel
 * of framed items, 1 a vertical text list, 2 a scrolling message box, 3 a paged dialog that types
 * its text beside a portrait, and 4 a caption list with two rows per entry. A set method fills the
 * item and layout fields and picks the mode. On each call, update() reads the keys for that mode
 * and reports choices to the listener through onCommand with an action byte: 0 for select, 1 for
 * back, and 2 and 3 for carousel moves. paint() draws the background, then the mode's content,
 * then the soft key panels. Sprites, sphere points and the rotation and grid state are static and
 * shared by every instance, so loadResources has to run before these screens are laid out or
 * painted. Without a sub-screen, the background is a rotating shaded wireframe sphere over a grid
 * whose scrolling follows the menu's own movement.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen
{

	/**
	 * Y of the carousel strip and the lower limit of the mode 4 list; loadResources scales it as
	 * 156/208 of the screen height, e.g. 240 for a 320-pixel screen.
	 */
	public static int	titleHeight;

	/**
	 * Index 0 enables the select soft key and index 1 the back key; update acts on a key only
	 * while its flag is set, and paint draws a panel for each set flag.
	 */
	public boolean[]	softKeysEnabled	= {false, false};

	/**
	 * Layout in use: 0 carousel (setIconList), 1 text list (setTextList), 2 message box
	 * (setMessageBox), 3 dialog (showDialogPage), 4 caption list (setCaptionList).
	 */
	public byte			mode;

	/**
	 * update ignores all key input while this is 0, 2 or 3; init puts it back to 1.
	 */
	public byte			state			= 1;

	/**
	 * logoImage and the sprite fields below are loaded by loadResources or loadIntroResources and
	 * shared by every MenuScreen.
	 */
	public static Sprite	logoImage;

	public static Animation	ui2Sprites;

	public static Animation	uiSprites;

	/**
	 * While set, paint draws these intro images instead of the wireframe sphere and grid.
	 */
	public static Sprite	introBgImage;

	public static Sprite	introPlanet;

	public static Animation	arrowSprites;

	public static Animation	tooltipSprites;

	public static Animation	tooltipPanelSprites;

	public static Animation	panelBorder;

	/**
	 * When set, paint draws it in place of this screen's background, and update runs it while
	 * running is true.
	 */
	public Screen			subScreen;

	/**
	 * showDialogPage clears it, so during a dialog update advances the background sphere instead
	 * of running the sub-screen.
	 */
	public boolean			running		= true;

	public Screen			listener;

	/**
	 * Shown together with returnDisplayable after a back key press or after the last dialog page
	 * closes.
	 */
	public Screen			returnScreen;

	public Displayable		returnDisplayable;

	/**
	 * Carousel labels, list entries, or the wrapped lines of a message or dialog page, depending
	 * on mode.
	 */
	public String[]		itemNames;

	public Sprite[]		itemImages;

	public Sprite[]		itemBadges;

	/**
	 * Highlighted carousel or list item; it is also the index passed to the listener on select and
	 * back.
	 */
	public int			selectedIndex;

	/**
	 * Number of carousel frames laid out: an odd count of whole frames, plus two partly shown
	 * frames when width is left over.
	 */
	public int			visibleCount;

	public int			itemCount;

	/**
	 * X of the first whole carousel frame minus one frame step, so the strip starts partly off
	 * screen.
	 */
	public int			listStartX;

	/**
	 * Carousel slide in pixels: a move sets it to one frame step and update eases it back to 0,
	 * while advanceRotation and updateGrid read it to speed up the background.
	 */
	public int			scrollOffset;

	public int			rowHeight;

	/**
	 * One-pixel nudge for the arrow on the side just pressed; cleared on the next update.
	 */
	public int			arrowOffsetUp;

	public int			arrowOffsetDown;

	public int			panelX;

	public int			panelY;

	public int			panelWidth;

	public int			panelHeight;

	/**
	 * Second caption line of the caption list, drawn under the title with captionIcon beside it.
	 */
	public String		caption;

	public Sprite		captionIcon;

	/**
	 * Pixels the caption icon still sits past the right edge; starts at twice its width and slides
	 * down to 0.
	 */
	public int			iconOffset;

	public Sprite[]		rowIcons;

	public Sprite		checkIcon;

	/**
	 * Entry that the caption list marks with string 51.
	 */
	public int			captionIndex;

	public String[]		rowLabels;

	public boolean		showCheck;

	public String[]		captionLines;

	/**
	 * Number of rows shown at once, starting at firstRow.
	 */
	public int			visibleRows;

	public int			firstRow;

	/**
	 * Y of the first list row, with the rows centred in the space left by the caption and the
	 * arrows.
	 */
	public int			rowsTop;

	/**
	 * When false, the carousel ignores its move keys.
	 */
	public boolean		wrapAround		= true;

	/**
	 * Per-item on/off flags; when set, select toggles the current item and the text list appends
	 * string 46 or 47.
	 */
	public boolean[]	itemChecked;

	/**
	 * In the text list it counts from 0 up to 10 and back down, pulsing the selected row's colour;
	 * each move resets it to 0.
	 */
	public int			blinkTimer;

	public boolean		blinkUp			= true;

	/**
	 * Offset from panelY to the first text row of a message or dialog.
	 */
	public int			textTop;

	/**
	 * Steps up by one per update from -bobRange to panelHeight, then wraps back.
	 */
	public int			bobOffset;

	public int			bobRange;

	/**
	 * Flips on every message or dialog update, so the typing cursor blinks every other frame.
	 */
	public boolean		cursorOn;

	/**
	 * One portrait slot for each digit 0..4; only the digits that appear in the dialog text are
	 * loaded.
	 */
	public Sprite[]		dialogIcons;

	/**
	 * Portrait digit for each dialog page, parallel to dialogLines.
	 */
	public byte[]		dialogIndices;

	public String[]		dialogLines;

	public int			dialogPage;

	public int			dialogIconIndex;

	/**
	 * Full dialog panel width given to setDialog; the text area is this width minus the portrait
	 * width.
	 */
	public int			dialogX;

	/**
	 * 1 while the portrait opens, 0 while waiting for select, 2 while it closes.
	 */
	public int			dialogState;

	/**
	 * Frames spent in the current opening or closing, 0 to 16.
	 */
	public int			typeTimer;

	/**
	 * Paint shows typeChar characters of line typeLine, and the later lines of the page stay
	 * hidden.
	 */
	public int			typeChar;

	public int			typeLine;

	/**
	 * Sphere of 9 rings by 9 points, each with x, y and z, where 1024 is one unit.
	 */
	public static int[][][]	starPositions;

	/**
	 * Screen x and y of each sphere point, refreshed by computeProjection.
	 */
	public static int[][][]	projectedPoints;

	/**
	 * Rotation angles in 0..359, taken from the angle fields below shifted right by 8.
	 */
	public static int	rotX;

	public static int	rotY;

	public static int	rotZ;

	/**
	 * Angles with 8 fraction bits, kept below 90 * 1024 = 92160, which is 360 after the shift;
	 * angleX 3840 gives rotX 15, and angleZ 87040 gives rotZ 340.
	 */
	public static int	angleX			= 3840;

	public static int	angleY			= 0;

	public static int	angleZ			= 87040;

	public static int	centerX;

	public static int	centerY;

	public static int	screenWidth;

	public static int	screenHeight;

	/**
	 * Pixel scroll of the background grid; updateGrid moves X with the carousel and Y with the
	 * text list.
	 */
	public static int	gridOffsetX;

	public static int	gridOffsetY;

	/**
	 * A text list move sets this to plus or minus lineHeight, and updateGrid halves it back to 0,
	 * adding each step to gridOffsetY.
	 */
	public static int	gridSpeed;

	/**
	 * Length the grid lines have grown to; init resets it and updateGrid grows it, so the grid
	 * spreads out from the top-left corner.
	 */
	public int			starOffset;

	/**
	 * Language code of the last chosen language whose id is above 0; empty until then.
	 */
	public static String lastLoadedFile = "";

	/**
	 * Resets the carousel slide, the input state, the bob and the grid reveal.
	 */
	public final void init()
	{
		scrollOffset = 0;
		state = 1;
		bobOffset = 0;
		starOffset = 0;
	}

	/**
	 * Loads the shared sprites once, with arrowSprites as the loaded marker, then builds the
	 * sphere and titleHeight for the given screen size.
	 */
	public static final void loadResources(int width, int height) throws Exception
	{
		if (arrowSprites != null)
			return;
		tooltipSprites = new Animation("tooltips");
		tooltipPanelSprites = new Animation("tooltips_panel");
		panelBorder = new Animation("panel_border");
		arrowSprites = new Animation("arrows");
		logoImage = new Sprite("logo");
		ui2Sprites = new Animation("ui2");
		uiSprites = new Animation("ui");
		initProjection(width, height);
		titleHeight = 156 * height / 208;
	}

	/**
	 * Loads the intro images once, keyed on introBgImage, and also loads logoImage, ui2Sprites and
	 * uiSprites, which releaseIntroResources drops as well.
	 */
	public static final void loadIntroResources() throws Exception
	{
		if (introBgImage != null)
			return;
		logoImage = new Sprite("logo");
		ui2Sprites = new Animation("ui2");
		uiSprites = new Animation("ui");
		introBgImage = new Sprite("intro_bg");
		introPlanet = new Sprite("intro_planet");
	}

	/**
	 * Once these are null, paint falls back to the wireframe sphere and shows no logo.
	 */
	public static final void releaseIntroResources()
	{
		logoImage = null;
		ui2Sprites = null;
		uiSprites = null;
		introBgImage = null;
		introPlanet = null;
	}

	public final void setItemChecked(int itemIndex, boolean isChecked)
	{
		itemChecked[itemIndex] = isChecked;
	}

	/**
	 * itemCount must be set first and isChecked must hold at least itemCount flags; a new array
	 * replaces the old one.
	 */
	public final void setItemChecks(boolean[] isChecked)
	{
		itemChecked = new boolean[itemCount];
		for (int i = 0; i < itemCount; i++)
			setItemChecked(i, isChecked[i]);
	}

	public final void setSoftKeyEnabled(byte keyIndex, boolean enabled)
	{
		softKeysEnabled[keyIndex] = enabled;
	}

	/**
	 * The back key is enabled exactly when there is a screen to return to.
	 */
	public final void setReturn(Screen returnScreen, Displayable returnDisplayable)
	{
		this.returnScreen = returnScreen;
		this.returnDisplayable = returnDisplayable;
		softKeysEnabled[1] = (returnScreen != null);
	}

	/**
	 * Turns an anchor point into the panel's top-left corner using the Graphics anchor bits: 8
	 * (right) and 1 (horizontal centre) shift x, while 32 (bottom) and 2 (vertical centre) shift
	 * y, and both vertical bits apply if both are set. Example: setMessage passes 6, left plus
	 * vertical centre, so y moves up by half the panel height.
	 */
	public final void setPosition(int x, int y, int anchor)
	{
		if ((anchor & 8) != 0)
		{
			x -= panelWidth;
		}
		else if ((anchor & 1) != 0)
		{
			x -= panelWidth / 2;
		}
		if ((anchor & 32) != 0)
		{
			y -= panelHeight;
		}
		if ((anchor & 2) != 0)
		{
			y -= panelHeight / 2;
		}
		panelX = x;
		panelY = y;
	}

	// splits the text at "\d" markers; the digit after each marker selects the dialog portrait
	public final void setDialog(String command, int panelWidth, Screen listener)
		throws Exception
	{
		this.listener = listener;
		dialogX = panelWidth;
		// Room for ten markers; each marker is three characters: backslash, d and the digit.
		String[] lines = new String[10];

		byte[] indices = new byte[10];
		int pos = 0;
		int index = 0;
		int start;
		// Text before the first marker is dropped, and each later piece becomes the line of the
		// marker before it. Example: \d1Hello\d2Bye gives indices [1, 2] and lines [Hello, Bye],
		// with the last piece taken after the loop.
		for (; ; index++)
		{
			start = pos;
			pos = command.indexOf("\\d", start);
			if (pos == -1)
				break;
			if (index > 0)
				lines[index - 1] = command.substring(start, pos);
			// The character after the marker is parsed as the portrait number, which must be 0..4
			// to fit dialogIcons.
			indices[index] = (byte)Integer.parseInt(new StringBuffer().append("").append(command.charAt(pos + 2)).toString());

			pos += 3;
		}
		if (index > 0)
			lines[index - 1] = command.substring(start);
		// Trims the work arrays to the markers found; the text needs at least one marker, because
		// showDialogPage(0) reads the first page.
		this.dialogIndices = new byte[index];
		this.dialogLines = new String[index];
		System.arraycopy(lines, 0, this.dialogLines, 0, index);
		System.arraycopy(indices, 0, this.dialogIndices, 0, index);

		// Each distinct portrait is loaded once, as dialog plus its digit, even when several pages
		// use it.
		this.dialogIcons = new Sprite[5];
		for (int i = 0; i < index; i++)
		{
			byte dialogIndex = indices[i];
			if (this.dialogIcons[dialogIndex] == null) {
				this.dialogIcons[dialogIndex] = new Sprite(new StringBuffer().append("dialog").append(dialogIndex).toString());
			}
		}
		showDialogPage(0);
	}

	/**
	 * Lays out one page. setMessageBox wraps the text into the width left of the portrait and into
	 * a height of 4/5 of the portrait minus the tooltip's extra height; the panel is then widened
	 * back to cover the portrait. mode must be set to 3 after setMessageBox, which sets 2. Soft
	 * keys go off, typing restarts at the first line, and dialogState 1 starts the portrait
	 * opening.
	 */
	private final void showDialogPage(int pageIndex)
	{
		this.dialogPage = pageIndex;
		this.dialogIconIndex = this.dialogIndices[this.dialogPage];
		int panelHeight = this.dialogIcons[this.dialogIconIndex].height * 4 / 5;

		setMessageBox(null, this.dialogLines[this.dialogPage], this.dialogX - this.dialogIcons[this.dialogIconIndex].width, panelHeight - (tooltipSprites.height - 6), this.listener);

		this.panelWidth = this.dialogX;
		this.panelHeight = panelHeight;
		this.running = false;
		this.softKeysEnabled[0] = false;
		this.softKeysEnabled[1] = false;
		this.dialogState = 1;
		this.typeTimer = 0;
		this.typeChar = 0;
		this.typeLine = 0;
		this.firstRow = 0;
		this.mode = 3;
	}

	public final void setMessage(String title, String text, int lines, Screen listener)
	{
		int headerHeight = 0;
		// The header is the logo plus a quarter of its height, which matches where paint draws the
		// logo.
		if (logoImage != null)
			headerHeight = logoImage.height / 4 + logoImage.height;
		int w = this.width - 12;
		int h;
		if (lines > 0)
			h = 12 + lines * GameCanvas.lineHeight;
		else if ((h = this.height - headerHeight - 12) > this.height * 4 / 5)
			h = this.height * 4 / 5;
		setMessageBox(title, text, w, h, listener);
		setPosition(6, (this.height + headerHeight) / 2, 6);
	}

	public final void setMessageBox(String title, String text, int panelWidth, int panelHeight, Screen listener)
	{
		this.listener = listener;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.rowHeight = GameCanvas.lineHeight;
		int textAreaWidth = panelWidth - 6 - 6;
		int textAreaHeight = panelHeight - 6 - 6;
		this.itemNames = Screen.wrapText(text, textAreaWidth, GameCanvas.font);

		this.visibleRows = (textAreaHeight / this.rowHeight);
		if (this.visibleRows > this.itemNames.length)
			this.visibleRows = this.itemNames.length;
		int extraSpace = this.rowHeight - GameCanvas.fontHeight;
		// Centres the visible rows, shifted down by half the row's leading. Example: panelHeight
		// 100, rowHeight 16, fontHeight 12 and 5 rows give (100 - 80 + 4) / 2 = 12.
		this.textTop = ((panelHeight - this.visibleRows * this.rowHeight + extraSpace) / 2);
		// bobOffset cycles between minus an eighth of this height and the full height.
		this.bobRange = (this.panelHeight / 8);
		this.mode = 2;
	}

	public final void setIconList(String title, String[] items, Sprite[] icons, Screen listener)
	{
		this.listener = listener;

		this.itemNames = items;
		this.itemImages = icons;
		// With no names, the icons set the item count.
		if (items != null)
			this.itemCount = items.length;
		else {
			this.itemCount = icons.length;
		}
		// Each frame is placed one frame width less 11 pixels after the last, so neighbours
		// overlap by 11 pixels.
		int itemWidth = ui2Sprites.width - 11;
		// An odd count keeps the selected frame in the middle, and any width left over is split
		// between two partly shown edge frames. Example: width 176 and frame width 51 give a step
		// of 40; 165 / 40 = 4 is made odd as 3; leftover (165 - 120) / 2 = 22 adds 2 frames for 5,
		// and listStartX = 22 - 40 = -18.
		this.visibleCount = ((this.width - 11) / itemWidth);
		if (this.visibleCount % 2 == 0) {
			this.visibleCount -= 1;
		}
		int leftOver = (this.width - 11 - this.visibleCount * itemWidth) / 2;
		if (leftOver != 0)
			this.visibleCount += 2;
		this.listStartX = (leftOver - itemWidth);

		this.softKeysEnabled[0] = true;
		this.softKeysEnabled[1] = true;
		this.mode = 0;
	}

	public final void setTextList(String caption, String[] items, Screen listener)
	{
		this.listener = listener;
		int captionHeight = 12;
		if (caption != null) {
			this.captionLines = Screen.wrapText(caption, this.width, GameCanvas.titleFont);
			captionHeight += this.captionLines.length * GameCanvas.lineSpacing;
		}
		else if (logoImage != null) {
			captionHeight += logoImage.height;
		}
		this.itemNames = items;
		this.itemCount = items.length;
		this.rowHeight = (GameCanvas.lineHeight + 4);
		// Height left for rows after the soft key panel, an arrow above and below, and the caption
		// or logo. Example: height 208, panel 16, arrows 8, a two-line caption of 12 + 2 * 14 = 40
		// and rows of 20 leave 136, which gives 6 rows and rowsTop (136 - 120) / 2 + 8 + 40 = 56.
		int listHeight = this.height - tooltipSprites.height - arrowSprites.height * 2 - captionHeight;

		this.visibleRows = (listHeight / this.rowHeight);
		if (this.visibleRows > this.itemCount)
			this.visibleRows = this.itemCount;
		int rowsHeight = this.visibleRows * this.rowHeight;
		this.rowsTop = ((listHeight - rowsHeight) / 2 + arrowSprites.height + captionHeight);

		// Only select is enabled here; the back key keeps whatever setReturn set.
		this.softKeysEnabled[0] = true;
		this.mode = 1;
	}

	public final void setCaptionList(String caption, String questionCommand, String[] itemNames, String[] items, Sprite icon, Sprite[] icons, Sprite checkIcon, boolean showCheck, int borderIndex, Screen listener)
	{
		this.listener = listener;
		this.captionLines = new String[1];
		this.captionLines[0] = caption;
		this.caption = questionCommand;
		this.captionIcon = icon;
		this.rowIcons = icons;
		this.checkIcon = checkIcon;
		this.showCheck = showCheck;
		this.captionIndex = borderIndex;
		this.rowLabels = items;
		this.itemNames = itemNames;
		if (!Game.soundEnabled)
			this.showCheck = false;
		// every entry takes two rows: name row and label row
		this.itemCount = itemNames.length;
		this.itemCount *= 2;

		// Two bands of lineHeight plus 6 are reserved for the title and the caption line.
		int captionHeight = (GameCanvas.lineHeight + 6) * 2;
		this.rowHeight = GameCanvas.lineHeight;
		// The first icon's height sets the height of every row.
		if (icons != null)
			this.rowHeight = Math.max(rowIcons[0].height, this.rowHeight);
		int itemsTop = captionHeight;
		// This reduces to titleHeight - uiSprites.height - captionHeight; the row count is then
		// limited to the rows available and raised to at least 1 when none fit.
		int listHeight = this.height - uiSprites.height - itemsTop - (this.height - this.titleHeight);

		this.visibleRows = (listHeight / this.rowHeight);
		if (this.visibleRows > this.itemCount) {
			this.visibleRows = this.itemCount;
		}
		else if (this.visibleRows <= 0) {
			this.visibleRows = 1;
		}
		int rowsHeight = this.visibleRows * this.rowHeight;
		this.rowsTop = ((listHeight - rowsHeight) / 2 + itemsTop);

		if (icon != null) {
			// The caption icon starts twice its width past the right edge, and update slides it
			// in.
			this.iconOffset = (icon.width * 2);
		}
		this.softKeysEnabled[0] = false;
		this.softKeysEnabled[1] = false;
		this.mode = 4;
	}

	/**
	 * Runs one frame: key handling for the current mode, then the shared select and back keys,
	 * then the sub-screen or the background rotation. Key input is skipped while state is 0, 2 or
	 * 3, but that last step still runs.
	 */
	public final void update() throws Exception
	{
		if ((this.state != 0) && (this.state != 3) && (this.state != 2)) {
			if (this.mode == 0) {
				if (this.arrowOffsetUp != 0)
					this.arrowOffsetUp = 0;
				if (this.arrowOffsetDown != 0)
					this.arrowOffsetDown = 0;
				// Eases the slide toward 0 by half each frame, or by 1 once the half truncates to
				// 0. Example: 40, 20, 10, 5, 3, 2, 1, 0.
				if (this.scrollOffset != 0) {
					int move = -this.scrollOffset / 2;
					if (move == 0)
						move = -this.scrollOffset / Math.abs(this.scrollOffset);
					this.scrollOffset += move;
				}
				if (Screen.gameCanvas.isKeyPressed(4)) {
					if (this.wrapAround) {
						this.selectedIndex -= 1;
						if (this.selectedIndex < 0)
							this.selectedIndex += this.itemCount;
						// Offsetting the strip by one frame step keeps the items where they were
						// drawn, and the easing then slides them to their new places.
						this.scrollOffset -= (ui2Sprites.width - 11);
						this.arrowOffsetUp = 1;
						if (this.listener != null) {
							if (this.itemNames != null)
								this.listener.onCommand(this, this.selectedIndex, this.itemNames[this.selectedIndex], (byte)2);
							else {
								this.listener.onCommand(this, this.selectedIndex, null, (byte)2);
							}
							Screen.gameCanvas.clearKeys();
						}
					}
				}
				else if (Screen.gameCanvas.isKeyPressed(8)) {
					if (this.wrapAround) {
						this.selectedIndex += 1;
						if (this.selectedIndex >= this.itemCount)
							this.selectedIndex -= this.itemCount;
						this.scrollOffset += (ui2Sprites.width - 11);
						this.arrowOffsetDown = 1;
						if (this.listener != null) {
							if (this.itemNames != null)
								this.listener.onCommand(this, this.selectedIndex, this.itemNames[this.selectedIndex], (byte)3);
							else {
								this.listener.onCommand(this, this.selectedIndex, null, (byte)3);
							}
							Screen.gameCanvas.clearKeys();
						}
					}
				}
			}
			else if (this.mode == 1) {
				// Counts up to 10, then back down to 0, for the pulsing row colour.
				if (this.blinkUp) {
					if (++this.blinkTimer >= 10)
						this.blinkUp = false;
				}
				else if (--this.blinkTimer <= 0) {
					this.blinkUp = true;
				}
				if (Screen.gameCanvas.isKeyPressed(1)) {
					// Moving up from the top wraps to the last item and scrolls so that the final
					// rows show.
					if (this.selectedIndex == 0) {
						this.selectedIndex = (this.itemCount - 1);
						this.firstRow = (this.itemCount - this.visibleRows);
						if (this.firstRow < 0)
							this.firstRow = 0;
					}
					else {
						this.selectedIndex -= 1;
						if (this.selectedIndex < this.firstRow)
							this.firstRow = this.selectedIndex;
					}
					this.blinkTimer = 0;
					this.blinkUp = true;
					// Sets the background grid drifting by one line, which updateGrid then eases
					// out.
					gridSpeed = -GameCanvas.lineHeight;
				}
				else if (Screen.gameCanvas.isKeyPressed(2)) {
					this.selectedIndex += 1;
					// Moving past the last item wraps to the first and scrolls back to the top
					// when the list is longer than the window.
					if (this.selectedIndex >= this.itemCount) {
						this.selectedIndex = 0;
						if (this.itemCount > this.visibleRows)
							this.firstRow = 0;
					}
					else {
						// Keeps the selection as the last visible row when it moves below the
						// window.
						if (this.selectedIndex >= this.firstRow + this.visibleRows) {
							this.firstRow = (this.selectedIndex - this.visibleRows + 1);
						}
					}
					this.blinkTimer = 0;
					this.blinkUp = true;
					gridSpeed = GameCanvas.lineHeight;
				}
			}
			else if (this.mode == 4) {
				if (this.iconOffset > 0) {
					// The caption icon slides in from the right edge by half the remaining offset,
					// and by 1 once the half rounds to 0.
					int move = this.iconOffset / 2;
					if (move == 0) {
						move = 1;
					}
					this.iconOffset -= move;
				}
				// The caption list has no selection; the keys only scroll the window between 0 and
				// itemCount - visibleRows.
				if (Screen.gameCanvas.isKeyPressed(1)) {
					if (this.firstRow > 0) {
						this.firstRow -= 1;
					}
				}
				else if (Screen.gameCanvas.isKeyPressed(2)) {
					if (this.firstRow < this.itemCount - this.visibleRows) {
						this.firstRow += 1;
					}
				}
			}
			else if ((this.mode == 2) || (this.mode == 3)) {
				this.cursorOn = (!this.cursorOn);

				// Wraps from panelHeight back to -bobRange.
				if (this.bobOffset >= this.panelHeight)
					this.bobOffset = (-this.bobRange);
				else {
					this.bobOffset += 1;
				}
				if (this.mode == 2) {
					if (Screen.gameCanvas.isKeyPressed(1)) {
						if (this.firstRow > 0) {
							this.firstRow -= 1;
						}
					}
					else if ((Screen.gameCanvas.isKeyPressed(2)) && (this.firstRow < this.itemNames.length - this.visibleRows))
						this.firstRow += 1;
				}
				else if (this.mode == 3)
				{
					if ((this.dialogState == 0) || (this.dialogState == 1)) {
						// lastRow is the last line of the current page, limited by the end of the
						// text.
						int lastRow = Math.min(this.itemNames.length - 1, this.firstRow + this.visibleRows - 1);

						int lastLen = this.itemNames[lastRow].length();
						// select skips the typing effect to the end of the page
						if (((this.typeLine < lastRow) || (this.typeChar < lastLen)) && (Screen.gameCanvas.isKeyPressed(GameCanvas.keySelect))) {
							// Setting typeTimer to 16 also ends a running portrait opening at the
							// state check below.
							this.typeTimer = 16;
							this.typeLine = lastRow;
							this.typeChar = this.itemNames[lastRow].length();
							Screen.gameCanvas.clearKeys();
						}
						// Types two characters per frame; past a line's end it moves on to the
						// next line, but stays at the end of lastRow.
						String curRow = this.itemNames[this.typeLine];

						if (this.typeChar <= curRow.length()) {
							this.typeChar += 2;
							if (this.typeChar > curRow.length()) {
								this.typeChar = curRow.length();
								if (this.typeLine < lastRow) {
									this.typeLine += 1;
									this.typeChar = 0;
								}
							}
						}
					}
					// State 1 is the portrait opening for 16 frames, state 0 waits for select, and
					// state 2 closes for 16 frames. After the last page, state 2 then clears the
					// dialog and notifies the listener.
					if (this.dialogState == 1) {
						if (++this.typeTimer >= 16) {
							this.dialogState = 0;
						}
					}
					else if ((this.dialogState == 2) && (++this.typeTimer >= 16)) {
						// After the last page, the dialog arrays are dropped, the listener gets
						// action 0 and the return screen is shown; return skips the rest of the
						// frame.
						if (this.dialogPage >= this.dialogLines.length - 1)
						{
							this.dialogLines = null;
							this.dialogIcons = null;
							this.dialogIndices = null;
							if (this.listener != null)
								this.listener.onCommand(this, 0, null, (byte)0);
							if (this.returnScreen != null) {
								Screen.gameCanvas.show(this.returnScreen);
								Screen.gameCanvas.setDisplayable(this.returnDisplayable);
							}
							return;
						}
						// The next page starts again at dialogState 1.
						showDialogPage(++this.dialogPage);
					}
					else if ((this.dialogState == 0) && (Screen.gameCanvas.isKeyPressed(GameCanvas.keySelect)))
					{
						// On the page's last block, select starts the portrait closing; otherwise
						// the next visibleRows lines take over the page and typing restarts.
						if (this.firstRow + this.visibleRows >= this.itemNames.length) {
							this.dialogState = 2;
							this.typeTimer = 0;
						}
						else {
							this.firstRow += this.visibleRows;
							this.typeChar = 0;
							this.typeLine = this.firstRow;
						}
						Screen.gameCanvas.clearKeys();
					}
				}
			}

			// Select (key 16 or keySelect) toggles the current check flag before notifying, so the
			// listener sees the new state.
			if ((Screen.gameCanvas.isKeyPressed(16)) || (Screen.gameCanvas.isKeyPressed(GameCanvas.keySelect)))
			{
				if (this.softKeysEnabled[0]) {
					if (this.itemChecked != null)
						setItemChecked(this.selectedIndex, !this.itemChecked[this.selectedIndex]);
					Screen.gameCanvas.clearKeys();
					if (this.listener != null) {
						if (this.itemNames != null)
							this.listener.onCommand(this, this.selectedIndex, this.itemNames[this.selectedIndex], (byte)0);
						else
							this.listener.onCommand(this, this.selectedIndex, null, (byte)0);
					}
				}
			}
			else if ((Screen.gameCanvas.isKeyPressed(GameCanvas.keyBack)) && (this.softKeysEnabled[1]))
			{
				// Back notifies the listener with action 1 before switching to the return screen.
				Screen.gameCanvas.clearKeys();
				if (this.listener != null) {
					if (this.itemNames != null)
						this.listener.onCommand(this, this.selectedIndex, this.itemNames[this.selectedIndex], (byte)1);
					else {
						this.listener.onCommand(this, this.selectedIndex, null, (byte)1);
					}
				}
				if (this.returnScreen != null) {
					Screen.gameCanvas.show(this.returnScreen);
					Screen.gameCanvas.setDisplayable(this.returnDisplayable);
				}
			}
		}
		// With no running sub-screen, the background sphere and grid advance instead.
		if ((this.subScreen != null) && (this.running)) {
			this.subScreen.update();
		}
		else
			advanceRotation();
	}

	/**
	 * Draws the background first (the sub-screen, a plain fill in mode 4, or the intro images or
	 * wireframe sphere), then the mode's content, then the soft key panels on top.
	 */
	public final void paint(Graphics g)
	{
		if (this.subScreen != null) {
			this.subScreen.paint(g);
		}
		else if (this.mode == 4) {
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
		}
		else {
			if (introBgImage == null) {
				g.setColor(29834);
				g.fillRect(0, 0, this.width, this.height);

				drawWireframe(g);
			}
			else {
				g.setColor(196870);
				g.fillRect(0, 0, this.width, this.height);
				introBgImage.draw(g, 0, 0);
				introPlanet.draw(g, 0, this.height, 36);
			}
			// The logo appears only when there is no caption, its top a quarter of its height
			// below the screen top.
			if ((this.captionLines == null) && (logoImage != null))
				logoImage.draw(g, this.halfWidth, logoImage.height / 4, 17);
		}
		g.setFont(GameCanvas.font);
		if (this.mode == 0) {
			int drawY = titleHeight;

			// The strip starts one step left of listStartX, so a partly shown frame can slide in
			// during a move.
			int index = this.listStartX + this.scrollOffset;
			index -= (ui2Sprites.width - 11);
			int cursorLeft = this.halfWidth - ui2Sprites.width / 2 - 18;

			uiSprites.paintFrame(g, 0, 0, cursorLeft, drawY + this.arrowOffsetUp, 36);

			int cursorRight = this.halfWidth + ui2Sprites.width / 2 + 18;

			uiSprites.paintFrame(g, 0, 1, cursorRight, drawY + ui2Sprites.height + this.arrowOffsetDown, 24);

			int halfFrameWidth = ui2Sprites.width / 2;
			int halfFrameHeight = ui2Sprites.height / 2;

			// The first drawn item comes one before the leftmost full frame, and the while loop
			// wraps negative indices. Example: 5 items, selectedIndex 0 and visibleCount 5 give
			// -3, which wraps to 2.
			int item = this.selectedIndex - this.visibleCount / 2 - 1;
			while (item < 0) {
				item += this.itemCount;
			}
			// Two extra frames cover both edges while the strip slides.
			for (int i = 0; i < this.visibleCount + 2; i++) {
				if (item == this.selectedIndex) {
					ui2Sprites.paintFrame(g, 0, 0, index, drawY, 0);
					g.setColor(0);
				}
				else {
					ui2Sprites.paintFrame(g, 0, 1, index, drawY, 0);
					g.setColor(16777215);
				}
				if (this.itemNames != null) {
					GameCanvas.drawText(g, this.itemNames[item], index + halfFrameWidth, drawY + (ui2Sprites.height - GameCanvas.fontHeight) / 2, 17);
				}
				else if (this.itemImages != null)
				{
					this.itemImages[item].draw(g, index, drawY);
				}
				if ((this.itemBadges != null) && (this.itemBadges[item] != null))
				{
					this.itemBadges[item].draw(g, index + halfFrameWidth, drawY + halfFrameHeight, 3);
				}
				index += (ui2Sprites.width - 11);

				item++;
				if (item >= this.itemCount)
					item -= this.itemCount;
			}
		}
		else if (this.mode == 1) {
			int drawY = 0;

			if (this.captionLines != null) {
				g.setFont(GameCanvas.titleFont);
				int captionY = 6;
				// Large layouts start the caption below the top soft key panel.
				if (GameCanvas.largeLayout)
					captionY = tooltipPanelSprites.height;
				for (int i = 0; i < this.captionLines.length; i++)
				{
					g.setColor(16777215);
					GameCanvas.drawText(g, this.captionLines[i], this.halfWidth, captionY + GameCanvas.lineHeight / 2, 3);

					captionY += GameCanvas.lineSpacing;
				}
			}
			g.setFont(GameCanvas.font);
			drawY = this.rowsTop;
			for (int i = 0; i < this.visibleRows; i++)
			{
				int base = this.firstRow + i;

				int itemY = drawY;
				int itemHeight = this.rowHeight;
				// Only the selected row gets a full rowHeight band; the others get a lineHeight
				// band centred in their row.
				if (base != this.selectedIndex) {
					itemHeight = GameCanvas.lineHeight;
					itemY += (this.rowHeight - itemHeight) / 2;
				}
				drawRow(g, itemY, itemHeight, base == this.selectedIndex);

				if (base == this.selectedIndex)
					g.setColor(18260);
				else {
					g.setColor(16777215);
				}
				String text = this.itemNames[base];
				// Checked items get string 46 appended and unchecked items string 47.
				if (this.itemChecked != null) {
					if (this.itemChecked[base])
						text = new StringBuffer().append(text).append(" ").append(Screen.getString(46)).toString();
					else {
						text = new StringBuffer().append(text).append(" ").append(Screen.getString(47)).toString();
					}
				}
				GameCanvas.drawText(g, text, this.halfWidth, drawY + this.rowHeight / 2, 3);

				drawY += this.rowHeight;
			}
			// The arrows sit just above the first row and just below the last.
			arrowSprites.paintFrame(g, 0, 0, this.halfWidth, this.rowsTop, 33);

			arrowSprites.paintFrame(g, 0, 1, this.halfWidth, drawY, 17);
		}
		else if (this.mode == 4) {
			if (this.captionLines != null) {
				// The title band starts at -1, so its first line, which drawRowBands leaves
				// unpainted, falls off screen.
				drawRow(g, -1, GameCanvas.lineHeight, false);
				g.setColor(16777215);
				if (GameCanvas.largeLayout)
					GameCanvas.drawText(g, this.captionLines[0], GameCanvas.bodyWidth / 2, GameCanvas.lineHeight / 2, 3);
				else
					GameCanvas.drawText(g, this.captionLines[0], 6, GameCanvas.lineHeight / 2, 6);
			}
			if (this.caption != null) {
				g.setColor(16777215);
				int y = GameCanvas.lineHeight + 6 + GameCanvas.lineHeight / 2;
				int x = this.halfWidth;
				if (this.captionIcon != null) {
					x -= this.captionIcon.width / 2;
					// The icon is right-aligned at width + iconOffset, so it slides in from the
					// right edge as iconOffset falls to 0.
					this.captionIcon.draw(g, this.width + this.iconOffset, y, 10);
				}
				GameCanvas.drawText(g, this.caption, x, y, 3);
			}
			String selectedMark = Screen.getString(51);
			int labelX = GameCanvas.font.stringWidth(selectedMark) + 2;
			int drawY = this.rowsTop;
			for (int i = 0; i < this.visibleRows; i++)
			{
				// Rows alternate: row 2k shows the name of entry k and row 2k+1 its label, and
				// colours alternate per entry so both rows of an entry match. Example: firstRow 3
				// makes the first drawn row the label of entry 1.
				int item = this.firstRow + i;
				boolean drawName = true;
				boolean drawLabel = true;
				int pair = item;
				item /= 2;
				if (pair % 2 == 0) {
					drawLabel = false;
				}
				else
					drawName = false;
				int bgColor;
				int fgColor;
				if (item % 2 == 0) {
					bgColor = 3924991;
					fgColor = 29834;
				}
				else {
					bgColor = 39091;
					fgColor = 16777215;
				}
				g.setColor(bgColor);
				g.fillRect(0, drawY, this.width, this.rowHeight);

				int textY = drawY + this.rowHeight / 2;
				g.setColor(fgColor);

				if (drawName) {
					GameCanvas.drawText(g, this.itemNames[item], labelX + (this.rowIcons != null ? this.rowIcons[item].width + 6 : 0), textY, 6);

					if (this.rowIcons != null)
						this.rowIcons[item].draw(g, labelX, textY, 6);
					if (item == this.captionIndex) {
						GameCanvas.drawText(g, selectedMark, 1, textY, 6);
					}
				}

				if (drawLabel) {
					// Labels are right-aligned and leave room for checkIcon whether or not it is
					// drawn, so checkIcon must be set; the icon itself shows only on entry 0 while
					// showCheck holds.
					int right = this.width - 1;
					if ((this.showCheck) && (item == 0)) {
						this.checkIcon.draw(g, right, textY, 10);
					}
					right -= (this.checkIcon.width + 1);
					GameCanvas.drawText(g, this.rowLabels[item], right, textY, 10);
				}

				drawY += this.rowHeight;
			}
			// Arrows show only when rows are hidden above or below.
			if (this.firstRow > 0) {
				arrowSprites.paintFrame(g, 0, 0, this.halfWidth, this.rowsTop, 33);
			}

			if (this.firstRow + this.visibleRows < this.itemCount) {
				arrowSprites.paintFrame(g, 0, 1, this.halfWidth, drawY, 17);
			}
		}
		else if ((this.mode == 2) || (this.mode == 3)) {
			// drawWindow narrows the clip to the panel, so the clip is reset before anything is
			// drawn outside it.
			drawWindow(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0);

			g.setClip(0, 0, this.width, this.height);

			int drawY = this.panelY + this.textTop;
			int item = this.firstRow;
			for (int i = 0; i < this.visibleRows; i++)
			{
				String text = this.itemNames[item];
				// Each line is centred in the panel; in a dialog it is shifted left by half the
				// portrait width so it centres in the area beside the portrait.
				int x = this.panelX + (this.panelWidth - GameCanvas.font.stringWidth(this.itemNames[item])) / 2;

				if ((this.mode == 3) && (this.dialogIcons[this.dialogIconIndex] != null))
				{
					x -= this.dialogIcons[this.dialogIconIndex].width / 2;

					if (item == this.typeLine) {
						text = text.substring(0, this.typeChar);
					}
				}

				g.setColor(16777215);
				GameCanvas.drawText(g, text, x, drawY, 20);

				// The line being typed is the last one drawn, and while cursorOn holds a cursor
				// square follows its typed text.
				if ((this.mode == 3) && (item == this.typeLine))
				{
					if (this.cursorOn) {
						int cursorX = x + GameCanvas.font.stringWidth(text) + 2;

						int cursorSize = GameCanvas.lineHeight / 2;
						g.setColor(16777215);
						g.fillRect(cursorX, drawY + GameCanvas.fontHeight / 2 - cursorSize / 2, cursorSize, cursorSize);
					}

					break;
				}
				item++;

				if (item >= this.itemNames.length) {
					break;
				}
				drawY += this.rowHeight;
			}
			if (this.mode == 3) {
				if (this.dialogIcons[this.dialogIconIndex] != null)
				{
					g.setClip(0, 0, this.width, this.height);

					Sprite image = this.dialogIcons[this.dialogIconIndex];

					// The portrait sits at the panel's bottom-right; in dialogState 1 and 2,
					// Game.drawDialogFrame animates its opening or closing over 16 frames.
					int iconX = this.panelX + this.panelWidth - image.width;

					int iconY = this.panelY + this.panelHeight - image.height;

					if (this.dialogState == 0)
						image.draw(g, iconX, iconY, 20);
					else if (this.dialogState == 1)
						Game.drawDialogFrame(g, 0, this.typeTimer, 16, 0, image, iconX, iconY, image.width, image.height);
					else if (this.dialogState == 2) {
						Game.drawDialogFrame(g, 0, this.typeTimer, 16, 1, image, iconX, iconY, image.width, image.height);
					}

					g.setClip(0, 0, this.width, this.height);
				}
				// The select icon is drawn for dialogs even though their soft key flags are off.
				drawPanelFrame(g, GameCanvas.keySelect, 2, this.width, this.height);
			}
			if (this.mode == 2) {
				if (this.firstRow > 0) {
					arrowSprites.paintFrame(g, 0, 0, this.panelX + this.panelWidth / 2, this.panelY, 3);
				}

				if (this.firstRow + this.visibleRows < this.itemNames.length) {
					arrowSprites.paintFrame(g, 0, 1, this.panelX + this.panelWidth / 2, this.panelY + this.panelHeight, 3);
				}
			}
		}

		// Soft key panels are drawn last so they cover the content.
		if (this.softKeysEnabled[0]) {
			drawPanelFrame(g, GameCanvas.keySelect, 0, this.width, this.height);
		}

		if (this.softKeysEnabled[1])
			drawPanelFrame(g, GameCanvas.keyBack, 1, this.width, this.height);
	}

	public static final void drawPanelFrame(Graphics g, int softKey, int iconIndex, int screenWidth, int screenHeight)
	{
		int panelX = 0;
		int panelOffset = 0;
		// keySelect puts the soft key on the left and keyBack on the right. Large layouts show
		// the keys at the top and others at the bottom.
		if (softKey == GameCanvas.keySelect) {
			if (GameCanvas.largeLayout) {
				panelOffset = 20;
				tooltipPanelSprites.paintFrame(g, 0, 0, 0, 0, panelOffset);
			}
			else {
				panelOffset = 36;
				tooltipPanelSprites.paintFrame(g, 0, 0, 0, screenHeight, panelOffset);
			}
			panelX = 2;
		}
		else if (softKey == GameCanvas.keyBack) {
			panelX = screenWidth;
			if (GameCanvas.largeLayout) {
				panelOffset = 24;
				tooltipPanelSprites.paintFrame(g, 0, 1, panelX, 0, panelOffset);
			}
			else {
				panelOffset = 40;
				tooltipPanelSprites.paintFrame(g, 0, 1, panelX, screenHeight, panelOffset);
			}
			panelX -= 2;
		}
		// The icon sits 2 pixels in from the side edge and 1 pixel from the top or bottom; the
		// anchors are 20 top-left, 36 bottom-left, 24 top-right and 40 bottom-right.
		if (GameCanvas.largeLayout) {
			tooltipSprites.paintFrame(g, 0, iconIndex, panelX, 1, panelOffset);
		}
		else
			tooltipSprites.paintFrame(g, 0, iconIndex, panelX, screenHeight - 1, panelOffset);
	}

	/**
	 * Paints a row band in the normal row colour; for the selected row, the colour varies with
	 * blinkTimer over a range of 10, so it pulses as the timer counts up and down.
	 */
	public final void drawRow(Graphics g, int rowY, int rowHeight, boolean isSelected)
	{
		int rowColor = 39091;
		if (isSelected) {
			rowColor = Screen.blendColor(3924991, 1424857, this.blinkTimer, 10);
		}

		drawRowBands(g, rowY, rowHeight, this.width, rowColor, 1944516, 29834, 276546);
	}

	/**
	 * Paints rowHeight - 1 pixels starting at rowY + 1: one top line, a fill of rowHeight - 4,
	 * then two bottom lines, leaving line rowY unpainted. Example: rowY 0 and rowHeight 20 fill
	 * 2..17, with lines at 1, 18 and 19.
	 */
	public static final void drawRowBands(Graphics g, int rowY, int rowHeight, int width, int rowColor, int topLineColor, int bottomLineColor, int highlightColor)
	{
		g.setColor(topLineColor);
		g.fillRect(0, rowY + 1, width, 1);

		g.setColor(rowColor);
		g.fillRect(0, rowY + 2, width, rowHeight - 4);

		g.setColor(bottomLineColor);
		g.fillRect(0, rowY + rowHeight - 2, width, 1);

		g.setColor(highlightColor);
		g.fillRect(0, rowY + rowHeight - 1, width, 1);
	}

	// each set bit in sideFlags leaves one side of the border out
	public static final void drawWindow(Graphics g, int x, int y, int width, int height, int sideFlags)
	{
		// clipRect only narrows the clip and nothing restores it here, so callers must reset it.
		g.clipRect(x, y, width, height);

		g.setColor(39091);
		g.fillRect(x, y, width, height);

		// With all four bits set, the window is a plain fill with no border.
		if (sideFlags == 15) {
			return;
		}
		boolean leftEdge = (sideFlags & 0x1) == 0;
		boolean rightEdge = (sideFlags & 0x2) == 0;
		boolean topEdge = (sideFlags & 0x4) == 0;
		boolean bottomEdge = (sideFlags & 0x8) == 0;

		// Edge tiles between the corners: whole tiles minus the two corners, plus one for a
		// partial tile, plus one for each missing side that has no corner. Example: width 100 with
		// 8-pixel tiles gives 12 - 2 + 1 = 11 tiles, from x + 8 to x + 96.
		int horizontal = width / panelBorder.width - 2;
		if (width % panelBorder.width != 0) {
			horizontal++;
		}
		if (!leftEdge) {
			horizontal++;
		}
		if (!rightEdge) {
			horizontal++;
		}
		int vertical = height / panelBorder.height - 2;
		if (height % panelBorder.height != 0) {
			vertical++;
		}
		if (!topEdge) {
			vertical++;
		}
		if (!bottomEdge) {
			vertical++;
		}
		int startX = x;
		if (leftEdge) {
			startX += panelBorder.width;
		}
		int topY = y;
		int bottomY = y + height - panelBorder.height;
		for (int i = 0; i < horizontal; i++) {
			if (topEdge) {
				panelBorder.paintFrame(g, 0, 6, startX, topY, 0);
			}
			if (bottomEdge) {
				panelBorder.paintFrame(g, 0, 1, startX, bottomY, 0);
			}
			startX += panelBorder.width;
		}

		topY = y;
		if (topEdge) {
			topY += panelBorder.height;
		}
		int leftX = x;
		int rightX = x + width - panelBorder.width;
		for (int i = 0; i < vertical; i++) {
			if (leftEdge) {
				panelBorder.paintFrame(g, 0, 3, leftX, topY, 0);
			}
			if (rightEdge) {
				panelBorder.paintFrame(g, 0, 4, rightX, topY, 0);
			}
			topY += panelBorder.height;
		}

		// Corners are drawn last, covering any edge tile that runs into them.
		if ((leftEdge) && (topEdge)) {
			panelBorder.paintFrame(g, 0, 5, x, y, 0);
		}
		if ((rightEdge) && (topEdge)) {
			panelBorder.paintFrame(g, 0, 7, x + width - panelBorder.width, y, 0);
		}
		if ((leftEdge) && (bottomEdge)) {
			panelBorder.paintFrame(g, 0, 0, x, y + height - panelBorder.height, 0);
		}
		if ((rightEdge) && (bottomEdge)) {
			panelBorder.paintFrame(g, 0, 2, x + width - panelBorder.width, y + height - panelBorder.height, 0);
		}
	}

	// builds a 9x9 grid of points on a sphere in 10-bit fixed point
	public static final void initProjection(int width, int height)
	{
		// Fills the sin and cos table before it is read below.
		Screen.initSinTable();
		screenWidth = width;
		screenHeight = height;
		centerX = (screenWidth >> 1);
		centerY = (screenHeight >> 1);
		starPositions = new int[9][9][3];

		projectedPoints = new int[9][9][2];

		int latitude = 0;int longitude = 0;int positionLatitude = 0;
		// Latitude runs 0, 22, ..., 176 (9 rings) and longitude 180, 140, ..., -140 (9 points),
		// matching the 9 by 9 arrays. Component 1 holds cos(latitude), and components 0 and 2 hold
		// cos and sin of the longitude scaled by sin(latitude).
		for (latitude = 0; latitude <= 180; positionLatitude++) {
			int radius = fixedMul(1024, Screen.cos(latitude));

			int y = Screen.sin(latitude);
			int positionLongitude = 0;
			for (longitude = 180; longitude > -180; positionLongitude++) {
				starPositions[positionLatitude][positionLongitude][0] = fixedMul(Screen.cos(longitude), y);

				starPositions[positionLatitude][positionLongitude][1] = radius;

				starPositions[positionLatitude][positionLongitude][2] = fixedMul(Screen.sin(longitude), y);

				longitude -= 40;
			}
			latitude += 22;
		}
	}

	/**
	 * Only angleY moves: 256 per call plus 256 per pixel of carousel slide, so at rest rotY
	 * advances by 1 per call, and while the strip slides the spin speeds up or turns back.
	 * Example: scrollOffset -40 adds -9984.
	 */
	public final void advanceRotation()
	{
		int maxAngle = 90 * 1024;
		angleX += (0 + 0 * this.scrollOffset);
		angleY += (256 + 256 * this.scrollOffset);
		angleZ += (0 + 0 * this.scrollOffset);
		// Negative angles wrap by one full turn, then the modulo keeps each angle below 92160.
		if (angleX < 0)
			angleX += maxAngle;
		if (angleY < 0)
			angleY += maxAngle;
		if (angleZ < 0)
			angleZ += maxAngle;
		angleX %= maxAngle;
		angleY %= maxAngle;
		angleZ %= maxAngle;
		rotX = (angleX >> 8);
		rotY = (angleY >> 8);
		rotZ = (angleZ >> 8);

		// The projection must follow the new angles; the grid then takes its own scroll step.
		computeProjection();
		updateGrid();
	}

	/**
	 * Draws each sphere point's edges to the next point on its ring and to the same point on the
	 * next ring; each ring closes because step 8 wraps to 0. The grid is then drawn over the
	 * sphere.
	 */
	public final void drawWireframe(Graphics g)
	{
		for (int ring = 0; ring < 8; ring++) {
			int nextRing = ring + 1;
			for (int step = 0; step < 9; step++) {
				int nextStep = step + 1;
				if (nextStep == 9)
					nextStep = 0;

				int x0 = projectedPoints[ring][step][0];
				int y0 = projectedPoints[ring][step][1];
				int x1 = projectedPoints[ring][nextStep][0];
				int y1 = projectedPoints[ring][nextStep][1];
				int x2 = projectedPoints[nextRing][step][0];
				int y2 = projectedPoints[nextRing][step][1];

				// only faces turned towards the viewer are drawn
				int cross = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
				// cross is the z of the two edge vectors; its size sets the shade, scaled so 5600
				// maps to 256 and capped at 255. Example: cross -2800 gives shade 128 and colour
				// (15, 168, 194).
				if (cross < 0) {
					int shade = (-cross << 8) / 5600;
					if (shade < 0)
						shade = 0;
					if (shade > 255)
						shade = 255;
					int r = 0 + (shade * 30 >> 8);

					int gg = 116 + (shade * 104 >> 8);
					int b = 138 + (shade * 112 >> 8);

					g.setColor(r, gg, b);
					int wrapped = 0;
					// An edge is skipped only when both of its ends lie past the right edge or
					// both lie below the bottom.
					if (((x0 <= screenWidth) || (x2 <= screenWidth))
							&& ((y0 <= screenHeight) || (y2 <= screenHeight)))
					{
						g.drawLine(x0, y0, x2, y2);
						wrapped = 1;
					}

					if (((x0 <= screenWidth) || (x1 <= screenWidth))
							&& ((y0 <= screenHeight) || (y1 <= screenHeight)))
					{
						g.drawLine(x0, y0, x1, y1);
						wrapped = 1;
					}

					// Each point with a drawn edge gets a 4-pixel dot at double the shade, capped
					// at 255.
					if (wrapped != 0) {
						int glow = shade << 1;
						if (glow > 255)
							glow = 255;
						r = 0 + (glow * 30 >> 8);

						gg = 116 + (glow * 104 >> 8);
						b = 138 + (glow * 112 >> 8);

						g.setColor(r, gg, b);

						g.fillArc(x0 - 2, y0 - 2, 4, 4, 0, 360);
					}
				}
			}
		}
		drawGrid(g);
	}

	/**
	 * Builds a 3 by 3 rotation from the three angles in 10-bit fixed point and rotates each sphere
	 * point. It then offsets the point by 750 in x and 700 in y, pushes it 700000 deep, and
	 * divides by that depth to get screen coordinates around the centre.
	 */
	private final void computeProjection()
	{
		int cosX = Screen.cos(rotX);
		int cosY = Screen.cos(rotY);
		int cosZ = Screen.cos(rotZ);
		int sinX = Screen.sin(rotX);
		int sinY = Screen.sin(rotY);
		int sinZ = Screen.sin(rotZ);

		int m00 = fixedMul(cosY, cosZ);
		int m01 = -fixedMul(cosZ, sinY);
		int m02 = -fixedMul(cosY, sinZ) + fixedMul(sinX, sinY);
		int m10 = fixedMul(sinX, fixedMul(cosY, sinZ)) + fixedMul(cosX, sinY);

		int m11 = fixedMul(sinY, sinZ) + fixedMul(sinX, cosY);

		int m12 = -fixedMul(sinY, sinZ) + fixedMul(cosX, cosY);

		int m20 = fixedMul(cosX, cosZ);
		int m21 = -fixedMul(sinX, cosZ);
		int m22 = sinZ;
		int cxShifted = centerX << 10;
		int cyShifted = centerY << 10;

		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				int px = starPositions[i][j][0];
				int py = starPositions[i][j][1];
				int pz = starPositions[i][j][2];

				int x = fixedMul(m00, px) + fixedMul(m22, py) + fixedMul(m01, pz) + 750;

				int y = fixedMul(m02, px) + fixedMul(m20, py) + fixedMul(m11, pz) + 700;

				int perspective = fixedMul(m10, px) + fixedMul(m21, py) + fixedMul(m12, pz) + 700000;

				// A zero depth is raised to 1 so the division below cannot fail.
				if (perspective == 0) {
					perspective = 1;
				}
				// Example: centre x 88 (cxShifted 90112), a rotated x of 1024 plus the offset,
				// giving 1774, and depth 700000 give 1774 * 90112 / 700000 = 228, plus 88 = 316.
				projectedPoints[i][j][0] = (x * cxShifted / perspective + centerX);

				projectedPoints[i][j][1] = (y * cyShifted / perspective + centerY);
			}
		}
	}

	// multiplies two 10-bit fixed point values
	public static final int fixedMul(int a, int b)
	{
		// The arithmetic shift rounds toward minus infinity: 512 * 512 gives 256, and -1 * 1 gives
		// -1.
		return a * b >> 10;
	}

	public final void updateGrid()
	{
		int maxSize = Math.max(this.width, this.height);
		// The reveal grows by a seventh of the larger side per call until it reaches that side.
		// Example: 208 grows by 29 per call, reaching 232 after 8 calls.
		if (this.starOffset < maxSize) {
			this.starOffset += maxSize / 7;
		}
		if (this.scrollOffset != 0) {
			// The grid drifts sideways by half the carousel slide, at most 3 pixels per call.
			int scrollStep = this.scrollOffset / 2;
			if (scrollStep > 3)
				scrollStep = 3;
			else if (scrollStep < -3) {
				scrollStep = -3;
			}
			gridOffsetX += scrollStep;
		}
		if (gridSpeed != 0) {
			// gridSpeed eases to 0 the way scrollOffset does, and its steps add up to its starting
			// size in the opposite direction. Example: -16 steps by 8, 4, 2, 1, 1, moving the grid
			// 16 pixels down.
			int speedStep = -gridSpeed / 2;
			if (speedStep == 0)
				speedStep = -gridSpeed / Math.abs(gridSpeed);
			gridSpeed += speedStep;

			gridOffsetY += speedStep;
		}
	}

	/**
	 * Spacing is a tenth of the screen but at least 20 pixels; a negative offset makes % give a
	 * negative start, so one more line is drawn.
	 */
	public final void drawGrid(Graphics g)
	{
		int stepX = Math.max(20, this.width / 10);
		int stepY = Math.max(20, this.height / 10);

		int countX = this.width / stepX + 1;
		if (gridOffsetX < 0) {
			countX++;
		}
		int countY = this.height / stepY + 1;
		if (gridOffsetY < 0) {
			countY++;
		}
		int startX = gridOffsetX % stepX;
		int startY = gridOffsetY % stepY;

		int x = startX;
		int y = startY;

		g.setColor(39091);
		for (int i = 0; i < countX; i++) {
			// Lines stop at starOffset, so during the reveal the grid grows out from the top-left
			// corner.
			g.drawLine(x, 0, x, this.starOffset);

			x += stepX;
		}
		for (int i = 0; i < countY; i++) {
			g.drawLine(0, y, this.starOffset, y);

			y += stepY;
		}
		g.setColor(2014937);
		x = startX;
		for (int i = 0; i < countX; i++) {
			y = startY;
			// A 7-pixel cross marks each crossing, up to starOffset.
			for (int j = 0; j < countY; j++) {
				g.fillRect(x - 3, y, 7, 1);

				g.fillRect(x, y - 3, 1, 7);

				y += stepY;

				if (y > this.starOffset) {
					break;
				}
			}
			x += stepX;

			if (x > this.starOffset)
				break;
		}
	}

	/**
	 * Handles the language menu: when the reporting menu is the canvas's active menu, the menu is
	 * cleared and the strings for the chosen code are loaded from its .dat file. The code is kept
	 * when id is above 0, and a new Game is shown.
	 */
	public final void onCommand(MenuScreen menu, int id, String command, byte action)
		throws Exception
	{
		if (menu == Screen.gameCanvas.activeMenu) {
			Screen.gameCanvas.activeMenu = null;
			Screen.loadStrings(new StringBuffer().append(GameCanvas.languageCodes[id]).append(".dat").toString());

			if (id > 0) {
				lastLoadedFile = GameCanvas.languageCodes[id];
			}
			Screen.gameCanvas.show(new Game());
		}
	}
}
