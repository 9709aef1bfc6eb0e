/*
 * Shows a scrolling grid of text or image cells, rows by cols visible, where pageOffset is the
 * first visible item row and each cell shows item pageOffset*cols + r*cols + c. handleKey either
 * moves the cursor within the visible grid and scrolls at its edges, or, with no cursor, only
 * scrolls; fire keys report the selected index to the listener. tick drives auto-scroll pixel by
 * pixel, and draw renders the frame, title, cells and cursor. The corner and cursor images are
 * static and are loaded once from iApp.coPak, which must already be loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GraphicsUtil;

public class MenuList {
	MenuCallback listener;
	public String[] items;
	public Image[] icons;
	public String[] tipTexts;
	public final static byte ALIGN_LEFT = 0;
	public final static byte ALIGN_CENTER = 1;
	public byte alignMode;

	public int originX;
	public int originY;
	public int cellWidth;
	public int cellHeight;
	public int rows;
	public int cols;

	public boolean autoScroll;
	int scrollPixels;
	/**
	 * -1 means no cursor until reset; otherwise it is a position within the visible grid, not an
	 * item index.
	 */
	int cursor = -1;
	int scrollDelay;
	/**
	 * Row of the cursor within the visible rows, 0 to rows-1; scrolling starts only once it
	 * reaches an edge.
	 */
	int pageIndex;
	public int itemCount;
	int pageOffset;
	/**
	 * Counts item rows, not screens: 10 items in 3 columns give 10/3 = 3, and since 9 < 10 it
	 * becomes 4.
	 */
	int pageCount;
	private int blinkTick;
	public boolean cursorVisible = true;
	public boolean framed = true;
	public boolean translucent = true;
	public boolean animate;
	public boolean showMarker;
	public String title = null;
	int animPhase;
	public int iconOffset;
	static Image cursorImage;
	static Image cornerTL, cornerTR, cornerBL, cornerBR;

	public MenuList(String[] aStr, int originX, int originY, int rows, int cols) {
		this.items = aStr;
		int itemCount;

		if (this.items == null) {
			itemCount = 0;
		} else {
			itemCount = this.items.length;
		}
		setup(itemCount, originX, originY, rows, cols);
	}

	/**
	 * The image array must be non-null, because its length is read here directly.
	 */
	public MenuList(Image[] images, int originX, int originY, int rows,
			int cols) {
		this.icons = images;
		setup(icons.length, originX, originY, rows, cols);
	}

	private void setup(int count, int originX, int originY, int rows,
			int cols) {
		this.originX = originX;
		this.originY = originY;
		this.rows = rows;
		this.cols = cols;
		cellWidth = 35;
		cellHeight = 16;
		animate = true;
		if (cursorImage == null) {
			cursorImage = iApp.coPak.getImage("/h.i");
		}
		if (cornerTL == null) {
			cornerTL = iApp.coPak.getImage("/r0.i");
		}
		if (cornerTR == null) {
			cornerTR = iApp.coPak.getImage("/r1.i");
		}
		if (cornerBL == null) {
			cornerBL = iApp.coPak.getImage("/r2.i");
		}
		if (cornerBR == null) {
			cornerBR = iApp.coPak.getImage("/r3.i");
		}
		itemCount = count;
		pageCount = itemCount / this.cols;
		if (pageCount * this.cols < itemCount)
			pageCount++;
	}

	public void reset() {
		pageIndex = 0;
		cursor = 0;
		pageOffset = 0;
	}

	protected final void notifySelect(int action, int index) {
		if (listener != null) {
			listener.onMenuAction(this, action, index);
		}
	}

	public void setListener(MenuCallback menuCallback) {
		listener = menuCallback;
	}

	/**
	 * Only the list marked active by activate draws its cursor, hint and marker.
	 */
	static MenuList activeMenu;

	public void activate() {
		activeMenu = this;
	}

	public void draw(Graphics g) {
		// Advances the marker animation by 70 per draw, wrapping after 10000.
		animPhase += 70;
		if (animPhase > 10000)
			animPhase = 0;
		g.setFont(MainCanvas.textFont);
		int titleHeight;
		if (title == null) {
			titleHeight = 0;
		} else {
			titleHeight = 15;
		}
		if (framed) {
			if (translucent) {
				g.setColor(0x85000000);
			} else {
				g.setColor(0x0);
			}
			int padding = 8;
			// A list with no rows, no columns or no text gets a frame 2 pixels shorter.
			if (rows == 0 || cols == 0 || items == null)
				padding = 6;
			g.fillRect(originX, originY - 1, cellWidth * cols + 8, cellHeight
					* rows + padding + titleHeight);
			g.setColor(0);
			g.drawRoundRect(originX - 2, originY - 3, cellWidth * cols + 11,
					cellHeight * rows + padding + titleHeight + 3, 3, 3);
			// Positions of the right and bottom corner images; the border lines run between them.
			int cx = originX + cellWidth * cols - 1;
			int cy = originY + cellHeight * rows + padding - 3 + titleHeight
					- 5;
			GraphicsUtil.drawImage(g, cornerTL, originX - 1, originY - 2);
			GraphicsUtil.drawImage(g, cornerTR, cx, originY - 2);
			GraphicsUtil.drawImage(g, cornerBL, originX - 1, cy);
			GraphicsUtil.drawImage(g, cornerBR, cx, cy);
			// The border is three lines of different colours, one pixel apart, on each side.
			g.setColor(255, 189, 67);
			g
					.drawLine(originX - 2 + 11, originY - 3 + 1, cx - 1,
							originY - 3 + 1);
			g.drawLine(originX - 2 + 11, cy + 7, cx - 1, cy + 7);
			g.drawLine(originX - 2 + 1, originY + 6, originX - 2 + 1, cy - 1);
			g.drawLine(cx + 9, originY + 6, cx + 9, cy - 1);
			g.setColor(173, 140, 3);
			g
					.drawLine(originX - 2 + 10, originY - 3 + 2, cx, originY - 3
							+ 2);
			g.drawLine(originX - 2 + 10, cy + 6, cx, cy + 6);
			g.drawLine(originX - 2 + 2, originY + 6, originX - 2 + 2, cy - 1);
			g.drawLine(cx + 8, originY + 6, cx + 8, cy - 1);
			g.setColor(103, 65, 31);
			g
					.drawLine(originX - 2 + 11, originY - 3 + 3, cx - 1,
							originY - 3 + 3);
			g.drawLine(originX - 2 + 11, cy + 5, cx - 1, cy + 5);
			g.drawLine(originX - 2 + 3, originY + 5, originX - 2 + 3, cy + 1);
			g.drawLine(cx + 7, originY + 5, cx + 7, cy + 1);
		}
		if (title != null) {
			g.setColor(0xffffff);
			g.drawString(title, originX + 8, originY, Graphics.TOP | Graphics.LEFT);
		}
		int inset = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int x, y;

				x = originX + cellWidth * c + inset;
				y = originY + cellHeight * r + inset;
				if (cursor == r * cols + c && cursorVisible) {
					g.setColor(0xFFFF64);
				} else {
					g.setColor(0xffffff);
				}
				// Example: pageOffset 2, cols 1, row 3 shows item 5; cells past the end of the
				// array are left empty.
				if (icons != null
						&& pageOffset * cols + r * cols + c < icons.length) {
					g.drawImage(icons[pageOffset * cols + r * cols + c],
							x + inset + iconOffset, y + titleHeight - scrollPixels,
							Graphics.TOP | Graphics.LEFT);
				}
				if (items != null) {
					int offsetPixels = 0;
					// Centres the text across the whole row: a 40-pixel string in a 128-pixel,
					// one-column row gets (128-40)/2-3 = 41.
					if (alignMode == ALIGN_CENTER && pageOffset * cols + r * cols + c < items.length) {
						offsetPixels = (cellWidth * cols - GraphicsUtil
								.getStringWidth(items[pageOffset * cols + r * cols + c])) / 2 - 3;
					}
					if (pageOffset * cols + r * cols + c < items.length) {
						g.drawString(items[pageOffset * cols + r * cols + c],
								x + inset + iconOffset + 11 + offsetPixels, y
										+ titleHeight - scrollPixels + 3, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (activeMenu == this && cursor == r * cols + c
						&& cursorVisible) {
					if (animate) {
						// blinkTick cycles 0 to 3 and nudges the cursor image and hint sideways.
						if (blinkTick++ > 2)
							blinkTick = 0;
						GraphicsUtil.drawImage(g, cursorImage, x + blinkTick
								+ iconOffset, y + titleHeight - scrollPixels
								+ 4);
					}
					if (tipTexts != null) {
						GraphicsUtil.drawOutlinedString(g,
								tipTexts[pageOffset * cols + r * cols + c],
								x + blinkTick + iconOffset - 3, y + titleHeight
										- 18, 0x000000, 0xFFFFFF);
					}
					if (showMarker) {
						GraphicsUtil.drawGradientFrame(g, animPhase, x + blinkTick
								+ iconOffset, y + titleHeight, cellWidth - 2,
								cellHeight - 1);
					}
				}
			}
		}
	}

	/**
	 * Returns -1 when the list is empty or the cursor lies past the last item. Example: pageOffset
	 * 3, cols 1, cursor 2 with 5 items gives 5, which is past the end, so -1.
	 */
	public int getSelectedIndex() {
		if (items == null && icons == null)
			return -1;
		if (itemCount <= 0)
			return -1;
		if (pageOffset * cols + cursor >= itemCount)
			return -1;
		return pageOffset * cols + cursor;
	}

	public void handleKey(int key) {
		// Any key cancels auto-scroll and clears the partial pixel offset, so rows line up again.
		scrollPixels = 0;
		autoScroll = false;
		if (cursorVisible)
			switch (key) {
			case MainCanvas.KEY_UP:
			case MainCanvas.KEY_NUM2:
				if (pageIndex >= 1) {
					pageIndex--;
				} else if (pageOffset >= 1)
					pageOffset--;
				if (cursor >= cols)
					cursor -= cols;
				break;

			case MainCanvas.KEY_DOWN:
			case MainCanvas.KEY_NUM8:
				// The list scrolls only once the cursor is on the last visible row; pageIndex is
				// then rows-1, so pageOffset stops at pageCount-rows, 3 for 10 rows shown 7 at a
				// time.
				if (pageIndex < rows - 1) {
					pageIndex++;
				} else if (pageOffset < pageCount - pageIndex - 1)
					pageOffset++;
				if (cursor < (rows - 1) * cols)
					cursor += cols;
				break;
			case MainCanvas.KEY_LEFT:
			case MainCanvas.KEY_NUM4:
				if (cursor >= 1)
					cursor--;
				break;
			case MainCanvas.KEY_RIGHT:
			case MainCanvas.KEY_NUM6:
				if (cursor < rows * cols - 1)
					cursor++;
				break;

			case MainCanvas.KEY_FIRE:
			case MainCanvas.KEY_SOFT_LEFT:
			case MainCanvas.KEY_NUM5:
				if (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)
					notifySelect(0, getSelectedIndex());
				break;
			}
		else
			switch (key) {
			case MainCanvas.KEY_UP:
			case MainCanvas.KEY_NUM2:
				if (pageOffset > 0)
					pageOffset--;
				break;

			case MainCanvas.KEY_DOWN:
			case MainCanvas.KEY_NUM8:
				if (pageOffset < pageCount - rows)
					pageOffset++;
				break;
			}
	}

	public void tick() {
		// scrollDelay counts only while auto-scrolling. Each row waits 7 ticks, then moves 4
		// pixels per tick, 4 ticks for a 16-pixel cell, before pageOffset advances.
		if (autoScroll && scrollDelay++ > 6) {
			scrollPixels += 4;
			if (scrollPixels >= cellHeight) {
				scrollPixels = 0;
				pageOffset++;
				scrollDelay = 0;
			}
			// Stops once the last rows fill the view; with no more items than rows it stops on the
			// first pass.
			if (pageOffset >= pageCount - rows)
				autoScroll = false;
		}
	}
}
