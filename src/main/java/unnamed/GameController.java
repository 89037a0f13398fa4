/*
 * Runs the application's front end: a step-by-step startup that loads settings, language and
 * resources and shows splash images, then a menu system built from nodes and their child rows, and
 * a hand-off to the game view. Each update call is one tick. In mode 0 it advances the startup
 * step. In mode 1 it dispatches soft keys and menu navigation, and in mode 2 it ticks the engine.
 * enterNode lays out a node's rows, moveSelection picks an enabled row and sets the soft keys,
 * centerView computes the scroll, and paint draws the result. executeAction maps action codes to
 * navigation, settings toggles and layer commands. All state is static and is shared with GameLoop
 * and ResourceLoader: vars holds 51 saved ints and records holds 19 saved scores.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameController {

	/**
	 * The game view, created as an Arena in init; it is also layer 0, so every loop over layers
	 * reaches it.
	 */
	static GameView engine;

	/**
	 * Two layers, the engine and a ProductScreen; most calls loop over both, and some stop at the
	 * first layer that answers.
	 */
	private static Layer[] layers = new Layer[2];
	/**
	 * Application name (upper-cased) and version read from the application properties; the name
	 * prefixes both record store names.
	 */
	private static String[] appInfo = new String[2];

	/**
	 * One row per node: bytes 0-1 hold the title text id as a big-endian short, byte 2 the node
	 * type, and bytes 3 and 4 the left and right soft-key items.
	 */
	protected static byte[][] nodes;
	/**
	 * Child rows of each node, six bytes each: 0-1 text id, 2 action code, 3 action parameter, 4
	 * enabled flag (written by refreshFlags), 5 enabling condition.
	 */
	protected static byte[][][] nodeChildren;

	/**
	 * Start time of the current splash phase, its limit in milliseconds, the phase (-1 when none
	 * runs) and the last measured elapsed time.
	 */
	private static long lastTick;
	private static int timeLimit;
	private static int phase;
	private static int elapsed;

	private static int frameCount;

	/**
	 * 0 while starting up, 1 while showing menu nodes, 2 while the game view runs.
	 */
	private static int mode;
	/**
	 * Startup step counter; steps above 5 mean the menu backdrop can be drawn, and step 10 or more
	 * means startup has finished.
	 */
	private static int step;
	private static int current = 20;
	/**
	 * Selected row of the current node; for text pages it indexes textRows instead.
	 */
	private static int index;
	/**
	 * scroll is the target offset in whole pixels, always between -maxScroll and 0; scrollPos is
	 * the drawn offset scaled by 1024 so it can ease towards scroll.
	 */
	private static int scroll;
	private static int scrollPos;
	/**
	 * Per node, the node that action 3 (back) returns to; -2 switches to the game view and -3 back
	 * to startup mode.
	 */
	private static byte[] flags;
	/**
	 * Per node, the row index restored when the node is entered again.
	 */
	private static byte[] visited;

	/**
	 * Holds each row's text width plus margins (written by layoutRows), which moveSelection uses
	 * to decide whether the selected row needs a marquee.
	 */
	private static int[] rowHeights;
	private static int spacing;
	/**
	 * Set by pause so that pause acts only once; cleared when the game view is entered.
	 */
	private static boolean ready;

	/**
	 * Top and height of the visible list area, computed by centerView.
	 */
	private static int textY;
	private static int textHeight;
	private static int maxScroll;
	/**
	 * Drive the up and down arrows; both are recomputed on each centerView call.
	 */
	private static boolean canScrollUp;
	private static boolean canScrollDown;

	private static boolean softLeftEnabled;
	private static boolean softRightEnabled;
	/**
	 * Wrapped lines of a type 2 text page, one row per line; getChildren returns these instead of
	 * the node's own children.
	 */
	private static byte[][] textRows;
	/**
	 * Decremented on each menu or game update; hitting exactly 0 enters node 0. It stays negative
	 * when unused, and only then does the engine tick in mode 2.
	 */
	private static int countdown;
	// high scores
	private static int[][] records;
	/**
	 * Score candidate stored by queueRecord and written by saveRecords; records itself holds one
	 * best score for each of 19 slots.
	 */
	private static int pendingSlot;
	private static int pendingValue;
	private static int pendingFlag;

	/**
	 * bottomY is the lower edge of the list area; topPad leaves room for the arrow sprite above
	 * the list.
	 */
	private static int bottomY;
	private static int topY;
	private static int viewHeight;
	private static int titleHeight;
	private static int topPad;

	/**
	 * Screen width less a 4 px margin on each side; text wider than this gets a marquee.
	 */
	private static int contentWidth;
	private static int drawCount;
	private static String overlayText;
	/**
	 * Sprite drawn at the right above the list, or -1 for none; extraHeight pushes the list down
	 * by an offset set from outside.
	 */
	private static int iconIndex;
	private static int extraHeight;
	/**
	 * Two marquee states, [0] for the title and [1] for the selected row: active flag, position
	 * scaled by 1024, upper bound, lower bound, frames of delay left, and direction.
	 */
	private static final int[][] scrollState = new int[2][6];
	private static int[] vars;
	/**
	 * While set, paint draws only the overlay and update returns at once.
	 */
	private static volatile boolean overlayActive;
	private static int messageId;
	private static int animTick;
	private static boolean loading = false;

	private static InputListener soundPlayer;
	/**
	 * Index of the common text shown on node 27, stepped by action 28.
	 */
	private static int textIndex;

	/**
	 * A slide runs for 5 update ticks; moveDir gives its sign, -1 for back moves.
	 */
	private static int slideFrames;
	private static int moveDir;
	/**
	 * Progress bar total and current value, fed by setLoadTotal and setLoadProgress.
	 */
	private static int loadTotal = 724;
	private static int loadProgress;

	private static final int[] saveBuffer = new int[4];
	/**
	 * Counts down each update from 20 (set by resetIdle) and rests at -1.
	 */
	private static int idleTicks = -1;
	/**
	 * Default value of bottomY, restored by resetTopLimit.
	 */
	private static int topLimit = 0;
	/**
	 * Row being drawn during the menu paint, -1 otherwise, so that callbacks made while drawing
	 * can tell which row it is.
	 */
	public static int drawingIndex = -1;

	/**
	 * Reused x,y pair passed to engine.onKey, which may move the point where text is drawn.
	 */
	private static final int[] pointBuf = new int[2];
	/**
	 * Per text page line, highlight triples: color, start x and end x relative to the line, where
	 * -1 means the line's start or end.
	 */
	private static int[][] linkRanges;
	/**
	 * Carries an unclosed { from one wrapped line to the next.
	 */
	private static boolean inBrace;
	private static Vector parts;

	private GameController() {
	}

	// ================================================================
	// LIFECYCLE METHODS - Startup, shutdown, main loop
	// ================================================================

	public static void init() {
		// The engine must be layer 0 before the loop thread starts, because update and paint index
		// both layers.
		engine = new Arena();
		layers[0] = engine;
		layers[1] = new ProductScreen();
		new Thread(new GameLoop()).start();
	}

	public static void shutdown() {
		// A second call finds the loop stopped and does nothing; after startup has finished, an
		// overlay is shown while all records are flushed.
		if (!GameLoop.running) {
			return;
		}
		stopSounds();
		if (step >= 10) {
			showOverlay(153);
			ResourceLoader.flushAllRecords();
		}
		GameLoop.running = false;
	}

	protected static final void paint(Graphics graphics) {
		// While an overlay is up, only a backdrop and the overlay text at the bottom left are
		// drawn, inside a full-screen clip that is restored afterwards.
		if (overlayActive) {
			GameLoop.pushClip(graphics);
			graphics.setClip(0, 0, GameLoop.getScreenWidth(), GameLoop.getScreenHeight());
			if (mode != 0 && isMenuReady()) {
				engine.drawMenu(graphics, -1, 0);
			} else {
				graphics.setColor(-12896208);
				graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			}
			++animTick;
			if (overlayText != null) {
				drawText(graphics, 10, overlayText, 5,
						GameLoop.screenHeight - GameLoop.getFontHeight(10) - 5, Graphics.TOP | Graphics.LEFT, 5);
			}
			GameLoop.popClip(graphics);
			return;
		}

		switch (mode) {
		case 0: {
			// Splash phases 0 to 2 draw their image centred; phases 1 and 2 draw nothing until the
			// preloaded image is ready, and the backdrop colour changes once the step passes 9.
			if (phase >= 0 && phase <= 2) {
				int splash = getSplashImage(phase);
				if (phase != 0 && !ResourceLoader.isLoaded(splash)) {
					break;
				}
				graphics.setColor(step <= 9 ? -1 : -12896208);
				graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
				GameLoop.drawSpriteWithAnchor(graphics, splash, GameLoop.screenWidth >> 1,
						GameLoop.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}

			boolean transitioning = isTransitioning();
			// The bar only shows during steps 4 to 6 while no skippable splash is up, and
			// disappears once loadProgress reaches loadTotal.
			if (step >= 4 && step <= 6 && !transitioning) {
				if (loadProgress < loadTotal) {
					// loading progress bar
					int barWidth = GameLoop.screenWidth * 819 >> 10;
					int barHeight = GameLoop.screenHeight * 41 >> 10;
					int barX = GameLoop.screenWidth * 102 >> 10;
					int barY = GameLoop.screenHeight * 921 >> 10;
					int fillWidth = GameLoop.screenWidth * 798 >> 10;
					int fillHeight = GameLoop.screenHeight * 20 >> 10;
					// Even sizes keep the halved gaps between bar and fill whole on both sides.
					if ((barWidth & 1) != 0) {
						--barWidth;
					}

					if ((barHeight & 1) != 0) {
						--barHeight;
					}

					if ((fillWidth & 1) != 0) {
						--fillWidth;
					}

					if ((fillHeight & 1) != 0) {
						--fillHeight;
					}

					// Keeps at least a 1 px border on each side of the fill.
					if (barWidth - fillWidth < 2) {
						fillWidth = barWidth - 2;
					}

					if (barHeight - fillHeight < 2) {
						fillHeight = barHeight - 2;
					}

					if (barHeight < 4) {
						barHeight = 4;
						fillHeight = 2;
					}

					int fillX = barX + (barWidth - fillWidth >> 1);
					int fillY = barY + (barHeight - fillHeight >> 1);
					// Fill width per unit of progress, in 1/1024 steps: with fillWidth 200 and
					// loadTotal 724, ratio = 282, and loadProgress 362 fills 99 px.
					int ratio = (fillWidth << 10) / loadTotal;
					int filled;
					// Nothing is drawn until at least one pixel of fill is due.
					if ((filled = ratio * loadProgress >> 10) > 0) {
						graphics.setColor(-4144960);
						graphics.fillRect(barX, barY, barWidth, barHeight);
						graphics.setColor(-864252);
						graphics.fillRect(fillX, fillY, filled, fillHeight);
					}
				}
			} else if (transitioning) {
				// During skippable splash phases a hint text is shown centred at the bottom.
				int hintY = GameLoop.getScreenHeight() - GameLoop.getFontHeight(6) - 5;
				String hint = ResourceLoader.getText(227);
				int hintX = GameLoop.getScreenWidth() >> 1;
				GameLoop.drawText(graphics, 6, hint, hintX, hintY, Graphics.TOP | Graphics.HCENTER);
			}

			++frameCount;
			return;
		}
		case 1: {
			int node = current;
			GameLoop.pushClip(graphics);
			// Before step 6 no menu backdrop exists, so a plain fill is drawn.
			if (!isMenuReady()) {
				graphics.setColor(-12896208);
				graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			}

			int type = getNodeType(node);
			byte[][] rows;
			if ((rows = getChildren(node)) != null) {
				int rowCount = rows.length;
				drawCount = 0;
				int listWidth = contentWidth;
				int centerX = GameLoop.getScreenWidth() >> 1;
				if (iconIndex >= 0) {
					GameLoop.drawSpriteWithAnchor(graphics, iconIndex,
							GameLoop.screenWidth - ResourceLoader.getWidth(iconIndex) - 4,
							computeTop() - ResourceLoader.getHeight(iconIndex) - 4, Graphics.TOP | Graphics.LEFT);
				}

				if (isMenuReady()) {
					engine.drawMenu(graphics, node, 0);
				}

				GameLoop.pushClip(graphics);
				// Slide offset is screenWidth*slideFrames*moveDir/5; on a 240 px screen, 5 frames
				// give 240 px and 4 give 192, reaching 0 as update counts slideFrames down.
				if (slideFrames > 0) {
					graphics.translate((GameLoop.screenWidth * slideFrames * moveDir << 10) / 5 >> 10, 0);
				}

				// Any layer may return bit 1 to suppress the list and bit 2 to suppress the title.
				int layerFlags = 0;
				if (isMenuReady()) {
					for (int layer = 0; layer < layers.length; ++layer) {
						layerFlags |= layers[layer].paintMenu(graphics, node, index, 0);
					}
				}

				if ((layerFlags & 2) == 0) {
					int titleId = getNodeTextId(node);
					int titleX = 2;
					if (titleId != -1) {
						// A running title marquee draws from the right edge minus its animated
						// position, so long titles slide across.
						if (scrollState[0][0] != 0) {
							titleX = GameLoop.screenWidth - stepAnimation(scrollState[0]);
						}

						drawText(graphics, 1, ResourceLoader.getText(titleId), titleX, 3, Graphics.TOP | Graphics.LEFT, 1);
					}
				}

				// The list is only drawn when there are rows, no layer suppressed it, and at least
				// one child is enabled.
				if (rowCount > 0 && (layerFlags & 1) == 0 && countEnabledNodes(node) > 0) {
					// Called with animate set, so each paint moves scrollPos a quarter of the way
					// towards scroll.
					centerView(current, true, false);
					// Adding 512 before the shift rounds the 1024-scaled position to the nearest
					// pixel: -20992 (-20.5 px) gives -20.
					int rowY = (scrollPos + 512 >> 10) + textY;
					GameLoop.pushClip(graphics);
					if (GameLoop.intersectClip(graphics, 4, textY, listWidth, textHeight + 1)) {
						int midX = GameLoop.getScreenWidth() >> 1;
						int y = rowY;
						int font = type != 2 ? 2 : 5;
						int fontHeight = GameLoop.getFontHeight(font);
						int[] marquee = scrollState[1];
						int rowHeight = getRowHeight(font, type);
						int textOffset = rowHeight - fontHeight >> 1;
						int clipTop = graphics.getClipY();
						int clipBottom = clipTop + graphics.getClipHeight();
						byte[] selectedRow;
						// The highlight band is only drawn for non-text lists whose selected row
						// has a text id and is visible.
						if (engine.isValid(getCurrentNode()) && type != 2
								&& readShort(selectedRow = rows[index]) != -1 && isVisible(type, selectedRow)) {
							// highlight band behind the selected row
							int menu = getCurrentNode();
							byte[][] children = nodeChildren[menu];
							int limit = GameLoop.clamp(index, 0, children.length);
							int visibleBefore = 0;
							int menuType = getNodeType(menu);
							// Hidden rows take no space, so the band's offset counts only visible
							// rows before the selection.
							for (int r = 0; r < limit; r++) {
								if (isVisible(menuType, children[r])) {
									visibleBefore++;
								}
							}
							int highlightY = rowY + rowHeight * visibleBefore + fontHeight / 2;
							int tileStep = ResourceLoader.getWidth(5);
							for (int x = 0; x < GameLoop.getScreenWidth(); x += tileStep) {
								GameLoop.drawSpriteWithAnchor(graphics, 5, x, highlightY, Graphics.VCENTER | Graphics.LEFT);
							}
						}

						// y advances only for visible rows; rows above the clip are skipped but
						// still take space, and the loop ends once y passes the clip bottom.
						for (int r = 0; r < rowCount; ++r) {
							byte[] row = rows[r];
							drawingIndex = r;
							boolean enabled = row[4] != 0;
							if (isVisible(type, row)) {
								// Disabled rows use style 4, and the selected row uses style 3
								// when the engine accepts the current node.
								int style = enabled ? font : 4;
								if (engine.isValid(getCurrentNode())) {
									style = r == index ? 3 : style;
								}

								if (y > clipTop - fontHeight) {
									int textTop = y + textOffset;
									int textId;
									if ((textId = readShort(row)) != -1) {
										if (type != 2) {
											// The selected row scrolls its full text while its
											// marquee runs; other rows show the truncated copy
											// stored by layoutRows, centred.
											if (r == index && marquee[0] != 0) {
												int x = GameLoop.screenWidth - stepAnimation(marquee);
												drawText(graphics, style, ResourceLoader.getText(textId), x, textTop, Graphics.TOP | Graphics.LEFT, 2);
											} else {
												int x = midX
														- (GameLoop.getStringWidth(ResourceLoader.getTruncatedText(r), style)
																>> 1);
												drawText(graphics, style, ResourceLoader.getTruncatedText(r), x, textTop, Graphics.TOP | Graphics.LEFT,
														r == index ? 2 : 0);
											}
										} else {
											// Each triple paints a box with trimmed corners behind
											// its range: with lineX 20, start 30 and end 70, the
											// box starts at x 50 and is 40 px wide.
											if (linkRanges[textId] != null) {
												int[] ranges = linkRanges[textId];
												int count = ranges.length / 3;
												for (int p = 0; p < count; p++) {
													int color = ranges[p * 3];
													int start = ranges[p * 3 + 1];
													int end = ranges[p * 3 + 2];
													int lineWidth = GameLoop.getStringWidth(ResourceLoader.getDynamicText(textId), 5);
													int lineX = GameLoop.getScreenWidth() - lineWidth >> 1;
													int rangeX = start != -1 ? lineX + start : lineX;
													int rangeWidth = lineWidth;
													if (end != -1) {
														rangeWidth = end + lineX - rangeX;
													} else if (start != -1) {
														rangeWidth = lineWidth - start;
													}
													int boxX = rangeX + 1;
													int boxY = textTop + 1;
													int boxHeight = GameLoop.getFontHeight(5) - 4;
													graphics.setColor(color);
													graphics.fillRect(boxX - 2, boxY + 2, rangeWidth + 4, boxHeight);
													graphics.fillRect(boxX, boxY, rangeWidth, boxHeight + 4);
												}
											}

											String line = ResourceLoader.getDynamicText(textId);
											int lineX = midX;
											int lineY = textTop;
											// The engine may shift where the line is drawn, as
											// drawText allows for other text.
											if (engine.isValid(getCurrentNode())) {
												pointBuf[0] = lineX;
												pointBuf[1] = lineY;
												if (engine.onKey(pointBuf, 0)) {
													lineX = pointBuf[0];
													lineY = pointBuf[1];
												}
											}
											GameLoop.drawText(graphics, 5, line, lineX, lineY, Graphics.TOP | Graphics.HCENTER);
										}
									}
								}

								y += rowHeight;
							}

							if (y >= clipBottom) {
								break;
							}
						}

						drawingIndex = -1;
					}

					GameLoop.popClip(graphics);
					int upY = textY - GameLoop.getSpriteHeight(11);
					int downY = textY + textHeight;
					int nodeType = getNodeType(node);
					int enabledCount = countEnabledNodes(node);
					// With two or more enabled rows on a list that is not of type 2, 3 or 5, arrow
					// frames 2 and 3 are drawn; frames 0 and 1 then mark the directions that can
					// still scroll.
					if (enabledCount >= 2 && nodeType != 2 && nodeType != 3 && nodeType != 5
							&& countEnabledUpTo(node, enabledCount) > 0 && engine.isValid(node)) {
						GameLoop.drawImageScaled(graphics, 11, centerX, upY, 2);
						GameLoop.drawImageScaled(graphics, 11, centerX, downY, 3);
					}

					if (canScrollUp) {
						GameLoop.drawImageScaled(graphics, 11, centerX, upY, 0);
					}

					if (canScrollDown) {
						GameLoop.drawImageScaled(graphics, 11, centerX, downY, 1);
					}
				}

				// Undoes the slide translation before the clips pushed at the start of this case
				// are popped.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				GameLoop.popClip(graphics);
				GameLoop.popClip(graphics);
			}
			return;
		}
		case 2:
			engine.paint(graphics);
			break;
		default:
			break;
		}

	}

	public static final void saveBuffer() {
		ResourceLoader.resetRect(saveBuffer);
	}

	/**
	 * Clearing keys keeps input from one startup step from triggering the next.
	 */
	private static final void nextStep() {
		GameLoop.resetKeys();
		++step;
	}

	protected static final void update() {
		if (overlayActive) {
			return;
		}

		// The startup steps below run in order; steps 1 to 3 can all complete in one call, while
		// steps that return early are retried on the next tick.
		if (GameLoop.running && idleTicks >= 0) {
			idleTicks--;
		}

		if (mode == 0) {
			if (step == 0) {
				phase = -1;
				nextStep();
				return;
			}

			if (step == 1) {
				String[] recordNames;
				(recordNames = new String[2])[0] = appInfo[0] + "_opt";
				recordNames[1] = appInfo[0] + "_his";
				ResourceLoader.setRecordNames(recordNames);
				// Missing or unreadable settings fall back to full defaults; settings of the wrong
				// length (not 51) are deleted, rebuilt and marked dirty so they get saved again.
				if ((vars = ResourceLoader.loadRecordAsInts(0)) == null
						|| ResourceLoader.takeRecordError() == 1) {
					resetVars(true);
				} else if (vars.length != 51) {
					ResourceLoader.deleteRecord(0);
					vars = null;
					resetVars(true);
					ResourceLoader.markDirty(0);
				}

				loadRecords();
				// A negative result -(i+1) still names language i, which is loaded now, while the
				// sign stays in vars[4] so that step 3 opens language node 24: -3 loads language
				// 2.
				int language = vars[4];
				LocaleResolver resolver = new LocaleResolver();
				int resolved = resolver.resolveLocale(AppMidlet.instance, ResourceLoader.getLanguageCodes(), language,
						true);
				vars[4] = resolved;
				if (resolved < 0) {
					resolved = -(resolved + 1);
				}

				ResourceLoader.loadLanguage(resolved);
				nextStep();
			}

			if (step == 2) {
				ResourceLoader.loadDefaultGroup(0);
				GameLoop.loadFonts();
				layoutPanels();
				// Per-node tables are sized from the node count; node 0 returns to node 22 and
				// node 6 to node 5.
				flags = new byte[nodes.length];
				flags[0] = 22;
				flags[6] = 5;
				visited = new byte[nodes.length];
				rowHeights = new int[24];
				initTitle();
				nextStep();
			}

			if (step == 3) {
				if (vars[4] < 0) {
					enterNode(24, false);
					return;
				}
				nextStep();
			}

			// Keeps returning without advancing; the step only moves on through nextStep from
			// outside, such as tickStep.
			if (step == 4) {
				if (ResourceLoader.getResourceCount() == 0) {
					ResourceLoader.loadResourceTable();
				}
				return;
			}

			if (step == 5) {
				for (int layer = 0; layer < layers.length; ++layer) {
					layers[layer].init();
				}

				GameLoop.loadImages();
				nextStep();
				return;
			}

			// The sound player is created once and handed to the engine, then the step waits for
			// the phase timeout or a skip.
			if (step == 6) {
				if (soundPlayer == null) {
					soundPlayer = new InputListener();
					engine.setSoundPlayer(soundPlayer);
				}

				checkTimeout(canSkip());
				return;
			}

			// Node 23 stays up until action 38 or 39 sets vars[0] and advances the step.
			if (step == 7) {
				enterNode(23, false);
				return;
			}

			// Splash phases 1 and 2 last 3400 and 3000 ms unless skipped; the first call of each
			// step starts the phase and returns.
			if (step == 8) {
				if (phase < 0) {
					startPhase(1, 3400);
					return;
				}
				checkTimeout(canSkip());
			} else if (step == 9) {
				if (phase < 0) {
					startPhase(2, 3000);
					return;
				}
				checkTimeout(canSkip());
			} else if (step == 10) {
				enterNode(0, false);
			}

			return;
		}

		if (soundPlayer != null) {
			soundPlayer.update();
		}

		int action;
		// Action codes 131072 and 262144 pick the left and right soft key when enabled; 524288
		// picks the right key when its item's command is 3, 4 or 19 or the item is 8, and the left
		// key when its item is 8. Any action ends this tick.
		if (mode != 0 && (action = GameLoop.takeActions()) != 0) {
			int softKey = -1;
			if (action == 131072 && softLeftEnabled) {
				softKey = 3;
			}

			if (action == 262144 && softRightEnabled) {
				softKey = 4;
			}

			if (action == 524288) {
				int right;
				byte command;
				if (softRightEnabled && (right = GameLoop.getSoftKeyRight()) >= 0
						&& ((command = GameLoop.menuData[right][3]) == 3 || command == 4 || command == 19
								|| right == 8)) {
					softKey = 4;
				}

				if (softLeftEnabled && GameLoop.getSoftKeyLeft() == 8) {
					softKey = 3;
				}
			}

			int item = -1;
			if (softKey == 3) {
				item = GameLoop.getSoftKeyLeft();
			} else if (softKey == 4) {
				item = GameLoop.getSoftKeyRight();
			}

			if (item != -1) {
				executeAction(GameLoop.menuData[item][3], 255);
			}

			return;
		}

		// The engine ticks only while no countdown is running.
		if (mode == 2 && countdown < 0) {
			engine.tickFrame();
		}

		if (--countdown == 0) {
			enterNode(0, false);
		}

		if (slideFrames > 0) {
			--slideFrames;
		}

		if (mode == 1) {
			boolean busy = false;
			// Navigation is held back while any layer's isFinished returns true; the loop stops at
			// the first such layer.
			for (int layer = 0; layer < layers.length && !(busy = layers[layer].isFinished()); ++layer) {
				;
			}

			if (!busy) {
				// Nodes of type 3 take no navigation here.
				if (nodes[current][2] != 3) {
					// moveSelection wraps or clamps out-of-range targets, so index-1 and index+1
					// are safe at the ends.
					if (GameLoop.consumeSoftKeyLeft()) {
						moveSelection(current, index - 1, -1, false);
					}

					if (GameLoop.consumeCancel()) {
						moveSelection(current, index + 1, 1, false);
					}

					// Selection only fires when a soft key other than item 1 exists.
					if (GameLoop.consumeBack()) {
						int key;
						if ((key = GameLoop.getSoftKeyLeft()) < 0 || key == 1) {
							key = GameLoop.getSoftKeyRight();
						}

						if (key >= 0 && key != 1) {
							selectCurrent();
						}
					}

					// The first layer that pages the current node turns select and menu into page
					// steps; later layers are not asked.
					for (int layer = 0; layer < layers.length; ++layer) {
						Layer screen = layers[layer];
						if (!screen.hasPaging(current)) {
							continue;
						}

						if (GameLoop.consumeSelect()) {
							screen.moveSelection(current, -1);
						} else if (GameLoop.consumeMenu()) {
							screen.moveSelection(current, 1);
						}
						break;
					}

					// Node 27 steps backwards and forwards through the common texts via action 28.
					if (current == 27) {
						if (GameLoop.consumeSelect()) {
							executeAction(28, -1);
						}

						if (GameLoop.consumeMenu()) {
							executeAction(28, 1);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Only phases 1 and 2 count as transitions; phase 0 is the loading splash, which cannot be
	 * skipped.
	 */
	private static final boolean isTransitioning() {
		if (phase > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static final boolean canSkip() {
		if (isTransitioning()) {
			return GameLoop.consumeFire(1040);
		} else {
			return false;
		}
	}

	/**
	 * Frees the previous phase's image, preloads this phase's image and repaints at once, so paint
	 * can show it once it is ready.
	 */
	private static final void startPhase(int newPhase, int limit) {
		lastTick = GameLoop.getElapsedMillis();
		timeLimit = limit;
		phase = newPhase;
		int previous;
		if ((previous = getSplashImage(newPhase - 1)) >= 0) {
			ResourceLoader.unloadResource(previous);
		}

		ResourceLoader.preloadResource(getSplashImage(phase));
		GameLoop.repaintNow();
	}

	/**
	 * The elapsed time is kept in elapsed even when the limit has not yet been reached.
	 */
	private static final void checkTimeout(boolean skip) {
		if (skip) {
			completePhase();
		} else if ((elapsed = (int) (GameLoop.getElapsedMillis() - lastTick)) > timeLimit) {
			completePhase();
		}
	}

	/**
	 * Does nothing when no phase runs; otherwise it advances the step and frees the splash image.
	 */
	private static void completePhase() {
		if (phase >= 0) {
			nextStep();
			int splash;
			if ((splash = getSplashImage(phase)) >= 0) {
				ResourceLoader.unloadResource(splash);
			}

			phase = -1;
		}
	}

	/**
	 * Resets all game variables to defaults.
	 * 
	 * @param full true to also reset the language and the option values
	 */
	private static final void resetVars(boolean full) {
		// The array is created on first use; slot 5 keeps its value, and a partial reset keeps
		// sound, volumes, slot 3 and language.
		if (vars == null) {
			vars = new int[51];
		}

		if (full) {
			vars[4] = -1;
		}

		if (full) {
			vars[0] = 0;
			vars[1] = 50;
			vars[2] = 50;
			vars[3] = 1;
		}

		for (int i = 6; i < 51; ++i) {
			vars[i] = 0;
		}

		engine.showTitle();
	}

	public static final int getVar(int slot) {
		return vars[slot];
	}

	public static final void setVar(int slot, int value) {
		vars[slot] = value;
	}

	/**
	 * Each of the 19 slots gets a fresh zero; if reading fails partway, the slots already read
	 * keep their values and the rest stay zero.
	 */
	private static final void loadRecords() {
		records = new int[19][1];
		byte[] data;
		if ((data = ResourceLoader.loadRecord(1, false)) != null
				&& ResourceLoader.takeRecordError() != 1) {
			DataInputStream in = ResourceLoader.openByteStream(data);

			try {
				for (int slot = 0; slot < 19; ++slot) {
					for (int entry = 0; entry < 1; ++entry) {
						records[slot][entry] = in.readInt();
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				ResourceLoader.closeQuietly(in);
			}
		}
	}

	/**
	 * Only the first call until the next game view entry acts; in the game view it leaves through
	 * cancelPending.
	 */
	protected static final void pause() {
		GameLoop.resetKeys();
		if (ready) {
			return;
		}

		ready = true;
		if (mode != 0) {
			if (mode == 2) {
				cancelPending();
			} else {
				if (nodes[current][2] != 4) {
					cancelPending();
				}

			}
		}
	}

	/**
	 * Only acts in the game view: a running countdown is cancelled and node 0 entered, otherwise
	 * node 7 is entered.
	 */
	private static void cancelPending() {
		if (mode == 2) {
			if (countdown > 0) {
				countdown = -1;
				enterNode(0, false);
			} else {
				enterNode(7, false);
			}

		}
	}

	public static final void resetIdle() {
		idleTicks = 20;
	}

	private static int getNodeType(int node) {
		return nodes[node][2];
	}

	public static final int getNodeTextId(int node) {
		return ResourceLoader.readShortAt(nodes[node], 0);
	}

	/**
	 * Text pages always use child 0's action, since their index points at a wrapped line; a
	 * negative index acts as back.
	 */
	private static final void selectCurrent() {
		if (index >= 0) {
			if (countEnabledNodes(current) > 0) {
				int row = nodes[current][2] == 2 ? 0 : index;
				byte[] child = nodeChildren[current][row];
				executeAction(child[2] & 255, child[3] & 255);
			}
		} else {
			executeAction(3, 255);
		}
	}

	public static final void execute(int action) {
		executeAction(action, 255);
	}

	/**
	 * Any real action slides forward unless a case below sets moveDir to -1.
	 */
	public static final void executeAction(int action, int param) {
		if (action != 0) {
			moveDir = 1;
		}

		switch (action) {
		case 0:
			return;
		case 1:
			selectCurrent();
			return;
		case 2:
			executeAction(3, 255);
			return;
		case 3:
			// A back target of -3 returns to startup mode, -2 goes to the game view through action
			// 4, and any other value is entered without remembering the current node.
			if (flags[current] != -2) {
				if (flags[current] == -3) {
					setMode(0, -1);
					return;
				}
				moveDir = -1;
				enterNode(flags[current], false);
				return;
			}

			moveDir = -1;
			executeAction(4, 255);
			return;
		case 4:
			setMode(2, -1);
			return;
		case 5:
			cancelPending();
			return;
		case 6:
			// Action 6 remembers the current node as the target's back node; 7 and 8 do not, and 8
			// also slides backwards.
			enterNode(param, true);
			return;
		case 7:
			enterNode(param, false);
			return;
		case 8:
			moveDir = -1;
			enterNode(param, false);
			return;
		case 9:
			GameLoop.setSoftKeys(-1, -1);
			engine.enter(true);
			setMode(2, -1);
			return;
		case 15:
			engine.setRunning(true);
			setMode(2, -1);
			return;
		case 18:
			moveDir = -1;
			executeAction(8, 0);
			return;
		case 19:
			shutdown();
			return;
		case 21:
			// Erases all records, keeps the option values, reloads the now empty scores and clears
			// the engine's save before going back.
			showOverlay(154);
			ResourceLoader.deleteAllRecords();
			resetVars(false);
			loadRecords();
			engine.clearSave();
			hideOverlay();
			executeAction(3, 255);
			return;
		case 23: {
			int value = vars[param];
			vars[param] = value == 0 ? 1 : 0;
			refreshSelection();
			return;
		}
		case 27: {
			// Node 27's right soft key and last child's action depend on whether the game view was
			// active, so leaving returns to the right place.
			nodes[27][4] = (byte) (mode == 2 ? 4 : 1);
			int last = nodeChildren[27].length - 1;
			if (findNodeIndex(27, 24) == last) {
				nodeChildren[27][last][2] = (byte) (mode == 2 ? 4 : 3);
			}
			enterNode(27, true);
			return;
		}
		case 28: {
			String text;
			// Steps textIndex by param with wrap-around, skipping null or blank texts: with 5
			// texts, index 4 and param 1 give 0.
			do {
				if ((textIndex += param) < 0) {
					textIndex = ResourceLoader.getTextCount() - 1;
				}

				if (textIndex >= ResourceLoader.getTextCount()) {
					textIndex = 0;
				}
			} while ((text = ResourceLoader.getCommonText(textIndex)) == null || text.trim().length() <= 0);

			ResourceLoader.setText(238, ResourceLoader.getCommonText(textIndex));
			ResourceLoader.formatText(19,
					String.valueOf(textIndex + 1),
					String.valueOf(ResourceLoader.getTextCount()));
			refreshSelection();
			return;
		}
		default:
			// Changes language behind an overlay; during startup it goes on with the next step and
			// runs update at once, and after startup it goes back.
			if (action == 20) {
				showOverlay(messageId);
				ResourceLoader.loadLanguage(param);
				vars[4] = ResourceLoader.languageIndex;
				saveVars();
				initTitle();
				hideOverlay();
				if (step >= 10) {
					executeAction(3, 255);
					return;
				}

				nextStep();
				setMode(0, -1);
				update();
				return;
			}

			// Only param 0 toggles the sound flag; other params just reapply the volumes and play
			// sound 49.
			if (action == 22) {
				int value = vars[param];
				if (param == 0) {
					vars[param] = value == 0 ? 1 : 0;
				}

				applyVolume();
				playMusic(49);
				refreshSelection();
				return;
			}

			if (action == 38) {
				vars[0] = 1;
				nextStep();
				setMode(0, -1);
				saveVars();
				playMusic(49);
				return;
			}

			if (action == 39) {
				vars[0] = 0;
				nextStep();
				setMode(0, -1);
				saveVars();
				return;
			}

			if (action == 24) {
				int value = vars[3];
				vars[3] = value == 0 ? 1 : 0;
				GameLoop.vibrate(550);
				refreshSelection();
				saveVars();
				return;
			}

			// Unhandled codes go to the layers until one handles them.
			for (int layer = 0; layer < layers.length
					&& !layers[layer].handleCommand(action, param); ++layer) {
				;
			}
			return;
		}
	}

	/**
	 * Stops sound, waits 500 ms, opens the URL through the platform and shuts down; errors at any
	 * point are ignored.
	 */
	public static final void restartWith(String url) {
		try {
			stopSounds();

			try {
				Thread.sleep(500L);
			} catch (Exception e) {
				;
			}

			CanvasUtil.openUrl(AppMidlet.instance, url);
			shutdown();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Re-enters the current node to rebuild rows and enabled flags, then restores the old
	 * selection when that row is still enabled; types 2 and 5 always restore it.
	 */
	public static final void refreshSelection() {
		if (mode == 1) {
			int selected = index;
			enterNode(current, false);
			boolean enabled = true;
			byte type;
			if ((type = nodes[current][2]) != 2 && type != 5) {
				enabled = selected < nodeChildren[current].length && nodeChildren[current][selected][4] != 0;
			}

			if (enabled) {
				moveSelection(current, selected, 0, false);
			}

		}
	}

	/**
	 * Phase 2 has no image on devices with pointer events.
	 */
	private static final int getSplashImage(int splashPhase) {
		switch (splashPhase) {
		case 0:
			return 26;
		case 1:
			return 27;
		case 2:
			if (GameLoop.hasPointerEvents()) {
				return -1;
			}

			return 28;
		default:
			return -1;
		}
	}

	/**
	 * Draws one line per vector element, each font height further down.
	 */
	public static final void drawLines(Graphics graphics, Vector lines, int x, int y, int anchor, int font,
			int effect) {
		int lineHeight = GameLoop.getFontHeight(font);
		int size = lines.size();

		for (int i = 0; i < size; ++i) {
			drawText(graphics, font, (String) lines.elementAt(i), x, y, anchor, effect);
			y += lineHeight;
		}

	}

	public static final void resetTopLimit() {
		bottomY = topLimit;
	}

	public static final void setTopLimit(int value) {
		bottomY = value;
	}

	/**
	 * The list bottom is the lower of the HUD top and the screen height less sprite 45's height
	 * and 3 px, minus topPad; topLimit remembers it for resetTopLimit.
	 */
	private static void layoutPanels() {
		topPad = GameLoop.getSpriteHeight(11) + 3;
		titleHeight = 3 + GameLoop.getFontHeight(1) + 3;
		int height = Math.min(viewHeight = GameLoop.getHudTop(),
				GameLoop.screenHeight - ResourceLoader.getHeight(45) - 2 - 1);
		viewHeight = height;
		topY = height;
		topLimit = bottomY = height - topPad;
		contentWidth = GameLoop.screenWidth - 8;
	}

	/**
	 * The row height equals the font's height.
	 */
	private static int getRowHeight(int font, int type) {
		int height = GameLoop.getFontHeight(font);
		if (GameLoop.isUnmapped(font)) {
			return height;
		}

		return height;
	}

	public static final int getItemHeight(int font, int node) {
		return getRowHeight(font, nodes[node][2]);
	}

	public static final void relayout() {
		layoutPanels();
		if (mode == 1) {
			refreshSelection();
		}

		for (int i = 0; i < layers.length; ++i) {
			if (layers[i] != null) {
				layers[i].reset();
			}
		}

	}

	public static final boolean isMenuReady() {
		if (step > 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Text 0 is formatted with the application name and version.
	 */
	private static final void initTitle() {
		ResourceLoader.formatText(0, appInfo);
		ResourceLoader.formatText(13, ResourceLoader.getText(226));
	}

	public static final void appendNode(int node, int textId, int type, int value, int unused) {
		insertNode(node, nodeChildren[node].length, textId, type, value, 0);
	}

	/**
	 * Copies rows into an array one longer, leaving a gap at position: inserting at 1 into three
	 * rows moves rows 1 and 2 to 2 and 3. The new row is enabled and is given the text id, action,
	 * param and condition.
	 */
	public static final void insertNode(int node, int position, int textId, int type, int value, int condition) {
		byte[][] old;
		int length;
		byte[][] grown = new byte[(length = (old = nodeChildren[node]).length) + 1][6];

		for (int i = 0; i < length; ++i) {
			System.arraycopy(old[i], 0, grown[i < position ? i : i + 1], 0, 6);
		}

		byte[] child;
		(child = grown[position])[2] = (byte) type;
		child[3] = (byte) value;
		child[5] = (byte) condition;
		child[4] = 1;
		writeShort(child, textId);
		nodeChildren[node] = grown;
	}

	/**
	 * Returns the first child whose text id matches, or -1.
	 */
	public static final int findNodeIndex(int node, int textId) {
		int found = -1;
		int length = nodeChildren[node].length;

		for (int i = 0; i < length; ++i) {
			if (readChildValue(node, i) == textId) {
				found = i;
				break;
			}
		}

		return found;
	}

	/**
	 * Returns the first child whose param byte matches, or -1.
	 */
	public static final int findIndexByField(int node, int value) {
		int found = -1;
		int length = nodeChildren[node].length;

		for (int i = 0; i < length; ++i) {
			if (getChildValue(node, i) == value) {
				found = i;
				break;
			}
		}

		return found;
	}

	/**
	 * Plays nothing while the sound flag vars[0] is off or no player exists; negative ids only
	 * reapply the volume.
	 */
	public static final void playMusic(int sound) {
		if (vars[0] != 0) {
			if (soundPlayer != null) {
				applyVolume();
				if (sound >= 0) {
					soundPlayer.play(sound, false, false);
				}
			}
		}
	}

	// Plays a sound effect of the game when sound is on.
	public static final void playEffect(int sound, int unused) {
		// The third argument to play is true here and false in playMusic.
		if (vars[0] != 0 && soundPlayer != null) {
			applyVolume();
			soundPlayer.play(sound, false, true);
		}
	}

	public static final void stopSounds() {
		try {
			if (soundPlayer != null) {
				soundPlayer.stopAll();
			}
		} catch (Exception e) {
		}

		// Runs even if stopping the player failed.
		loading = false;
	}

	/**
	 * Both volumes are multiplied by the sound flag, so volume 50 plays at 50 with sound on and at
	 * 0 with it off.
	 */
	private static final void applyVolume() {
		if (soundPlayer != null) {
			int enabled = vars[0];
			int music = vars[1];
			int effects = vars[2];
			soundPlayer.setVolume(music * enabled, effects * enabled);
		}

	}

	/**
	 * Stores the candidate only when it beats the slot's stored score; the data and extra
	 * arguments are not used.
	 */
	public static final boolean queueRecord(int slot, int value, byte[] data, int extra) {
		boolean qualifies;
		if (qualifies = findRecordSlot(slot, value, 1) > -1) {
			pendingSlot = slot;
			pendingValue = value;
			pendingFlag = 1;
		}

		return qualifies;
	}

	/**
	 * A stored 0 counts as empty, so any value qualifies; otherwise the value must exceed the
	 * stored score after both are multiplied by factor. Returns 0 when it qualifies, -1 otherwise.
	 */
	private static int findRecordSlot(int slot, int value, int factor) {
		int position = -1;
		int scaled = value * factor;

		for (int i = 0; i < 1; ++i) {
			int existing;
			if ((existing = records[slot][0] * factor) == 0 || existing < scaled) {
				position = 0;
				break;
			}
		}

		return position;
	}

	// The best score kept in a record slot, 0 for none.
	public static final int getRecord(int slot) {
		return records[slot][0];
	}

	/**
	 * Uses the candidate from queueRecord, then writes all 19 scores as ints to record 1 and
	 * flushes it; the returned position is 0 when the score was written, -1 when not.
	 */
	public static final int saveRecords() {
		int slot = pendingSlot;
		int value = pendingValue;
		int position = findRecordSlot(slot, value, pendingFlag);
		int[] entries = records[slot];
		if (position >= 0) {
			for (int i = -1; i >= position; --i) {
				entries[i + 1] = entries[i];
			}

			entries[position] = value;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				for (int i = 0; i < 19; ++i) {
					for (int entry = 0; entry < 1; ++entry) {
						out.writeInt(records[i][entry]);
					}
				}

				out.close();
				ResourceLoader.saveRecord(1, bytes.toByteArray());
				ResourceLoader.flushRecord(1);
			} catch (Exception e) {
				return position;
			} finally {
				ResourceLoader.closeQuietly(out);
			}
		}

		return position;
	}

	public static final int countEnabledNodes(int node) {
		return countEnabledUpTo(node, nodeChildren[node].length);
	}

	/**
	 * The limit is clamped to the child count, so any value is allowed.
	 */
	private static int countEnabledUpTo(int node, int limit) {
		byte[][] children = nodeChildren[node];
		int end = GameLoop.clamp(limit, 0, children.length);
		int count = 0;

		for (int i = 0; i < end; ++i) {
			if (children[i][4] != 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Puts the selected row at the top, counting only enabled rows for type 1: with 20 px rows and
	 * index 5, scroll is -100, clamped to -maxScroll such as -60.
	 */
	private static final void clampScroll(int node, int rowHeight, int type) {
		if (type == 1) {
			scroll = -countEnabledUpTo(node, index) * rowHeight;
		} else {
			scroll = -index * rowHeight;
		}

		if (scroll < -maxScroll) {
			scroll = -maxScroll;
		}

		if (scroll > 0) {
			scroll = 0;
		}

	}

	/**
	 * Computes the list area and scroll for a node. If all rows fit, the list is centred with no
	 * scroll; otherwise the area is cut to whole rows and the selection is kept one row in from
	 * either edge.
	 */
	private static final void centerView(int node, boolean animate, boolean recenter) {
		byte type = nodes[node][2];
		canScrollUp = false;
		canScrollDown = false;
		byte[][] rows;
		if ((rows = getChildren(node)) == null) {
			return;
		}

		int length = rows.length;
		int available = bottomY - (computeTop() + topPad);
		int contentHeight;
		byte[][] list;
		// Types 1 and 4 hide disabled rows, so only enabled rows add height.
		if ((list = getChildren(node)) != null && list.length > 0) {
			byte listType;
			if (hidesDisabled(listType = nodes[node][2])) {
				int listLength = list.length;
				int rowHeight = measureRowHeight(list[0], listType);
				int total = 0;
				for (int i = 0; i < listLength; ++i) {
					if (list[i][4] != 0) {
						total += rowHeight;
					}
				}
				contentHeight = total;
			} else {
				contentHeight = measureRowHeight(list[0], listType) * list.length;
			}
		} else {
			contentHeight = GameLoop.getFontHeight(2);
		}

		textY = computeTop() + topPad;
		textHeight = bottomY - textY;
		int rowHeight = measureRowHeight(rows[0], type);
		if (available >= contentHeight) {
			scroll = 0;
			textY = computeTop() + topPad + (available - contentHeight) / 2;
			textHeight = contentHeight;
			scrollPos = scroll << 10;
			maxScroll = contentHeight - textHeight;
			return;
		}

		// The area is cut to whole rows and centred: 110 px with 20 px rows gives 5 rows and 100
		// px, moved down by 5.
		int oldHeight = textHeight;
		int visibleRows;
		textHeight = (visibleRows = textHeight / rowHeight) * rowHeight;
		textY += (oldHeight - textHeight) / 2;
		maxScroll = contentHeight - textHeight;
		if (type != 2 && type != 5) {
			if (recenter) {
				clampScroll(node, rowHeight, type);
			}

			int selected = index;
			if (type == 1) {
				selected = countEnabledUpTo(node, index);
			}

			int offset = -scroll;
			int first = offset / rowHeight;
			int end = first + visibleRows;
			// With more than two visible rows the view scrolls before the selection reaches an
			// edge row; with fewer it scrolls only once the selection leaves the view.
			if (visibleRows > 2) {
				if (selected <= first) {
					offset -= rowHeight;
				}

				if (selected >= end - 1) {
					offset += rowHeight;
				}
			} else {
				if (selected < first) {
					offset -= rowHeight;
				}

				if (selected > end - 1) {
					offset += rowHeight;
				}
			}

			if (offset > maxScroll) {
				offset = maxScroll;
			}

			if (offset < 0) {
				offset = 0;
			}

			scroll = -offset;
		} else {
			// Text pages and type 5 scroll by index, which is capped so the last page stays full.
			if (index > length - visibleRows) {
				index = length - visibleRows;
			}

			clampScroll(node, rowHeight, type);
		}

		if (animate) {
			int delta;
			// A gap of 3 or less (in 1/1024 px) snaps into place; larger gaps close by a quarter
			// each call, so -4096 moves by -1024.
			if ((delta = (scroll << 10) - scrollPos) >= -3 && delta <= 3) {
				scrollPos += delta;
			} else {
				scrollPos += delta / 4;
			}
		} else {
			scrollPos = scroll << 10;
		}

		canScrollUp = scroll < 0;
		canScrollDown = scroll > -maxScroll;
	}

	/**
	 * Types 1 and 4 hide disabled rows; other types show them greyed.
	 */
	private static final boolean hidesDisabled(int type) {
		if (type != 1 && type != 4) {
			return false;
		} else {
			return true;
		}
	}

	private static final boolean isVisible(int type, byte[] row) {
		boolean enabled = row[4] != 0;
		if (hidesDisabled(type) && !enabled) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the position before stepping. After the delay runs out, each call moves 1.5 px
	 * (1536/1024) and turns back at either bound.
	 */
	private static final int stepAnimation(int[] state) {
		int position;
		int result = (position = state[1]) >> 10;
		if (--state[4] < 0) {
			int max = state[2];
			int min = state[3];
			int next = position + 1536 * state[5];
			state[1] = next;
			if (next >= max || next < min) {
				state[5] = -state[5];
			}
		}

		return result;
	}

	public static final void setSpacing(int value) {
		spacing = value;
	}

	/**
	 * The engine may move the text and may draw it itself; GameLoop draws it only when drawLabel
	 * returns false.
	 */
	public static final void drawText(Graphics graphics, int font, String text, int x, int y, int anchor, int effect) {
		if (engine.isValid(current)) {
			pointBuf[0] = x;
			pointBuf[1] = y;
			if (engine.onKey(pointBuf, effect)) {
				x = pointBuf[0];
				y = pointBuf[1];
			}
		}

		if (!engine.drawLabel(graphics, font, text, x, y, anchor)) {
			GameLoop.drawText(graphics, font, text, x, y, anchor);
		}

	}

	/**
	 * Stores the value big-endian in bytes 0 and 1, the layout readShortAt reads back.
	 */
	private static final void writeShort(byte[] data, int value) {
		data[0] = (byte) (value >> 8 & 255);
		data[1] = (byte) value;
	}

	public static final int getChildType(int node, int child) {
		return nodeChildren[node][child][2];
	}

	public static final int getChildCount(int node) {
		return nodeChildren[node].length;
	}

	public static final int getChildValue(int node, int child) {
		return nodeChildren[node][child][3];
	}

	private static final int readShort(byte[] data) {
		return ResourceLoader.readShortAt(data, 0);
	}

	private static int readChildValue(int node, int child) {
		return ResourceLoader.readShortAt(nodeChildren[node][child], 0);
	}

	public static final void setNodeParam(int node, int child, int value) {
		writeShort(nodeChildren[node][1], value);
	}

	public static final void setChildValue(int node, int child, int value) {
		nodeChildren[node][child][3] = (byte) value;
	}

	public static final void setChildType(int node, int child, int value) {
		nodeChildren[node][child][2] = (byte) value;
	}

	public static final void setChildFlag(int node, int child, int value) {
		nodeChildren[2][child][5] = (byte) value;
	}

	public static final int getCurrentNode() {
		return current;
	}

	public static final int getNodeRowHeight(int node) {
		return measureRowHeight(nodeChildren[node][0], nodes[node][2]);
	}

	private static final int measureRowHeight(byte[] row, int type) {
		int font = type != 2 && type != 5 ? 2 : 5;
		return getRowHeight(font, type);
	}

	/**
	 * Type 2 nodes show their wrapped lines instead of their own children.
	 */
	private static final byte[][] getChildren(int node) {
		if (nodes[node][2] != 2) {
			return nodeChildren[node];
		} else {
			return textRows;
		}
	}

	public static final int getContentTop() {
		return computeTop() + topPad;
	}

	public static final int getTitleHeight() {
		return titleHeight;
	}

	/**
	 * Top of the list area: title height plus extra offset, plus the icon height and a 4 px gap
	 * when an icon is shown.
	 */
	private static int computeTop() {
		int top = titleHeight + extraHeight;
		if (iconIndex >= 0) {
			top += ResourceLoader.getHeight(iconIndex);
			top += 4;
		}

		return top;
	}

	public static final int getTextY() {
		return textY;
	}

	/**
	 * Hidden rows get a width of 4; visible rows get text width plus twice spacing, and their text
	 * is also stored truncated under the row index. rowHeights has 24 entries, so a node is
	 * expected to have at most 24 children.
	 */
	private static final void layoutRows(int node) {
		byte[][] children;
		int length = (children = nodeChildren[node]).length;
		byte type = nodes[node][2];

		for (int i = 0; i < length; ++i) {
			byte[] child = children[i];
			int width = 4;
			if (isVisible(type, child)) {
				int margin = spacing << 1;
				String text;
				ResourceLoader.storeTruncatedText(text = ResourceLoader.getText(ResourceLoader.readShortAt(child, 0)), i,
						contentWidth - margin, 2);
				width = margin + GameLoop.getStringWidth(text, 2);
			}

			rowHeights[i] = width;
		}

	}

	/**
	 * Entering the game view stops sound unless it comes from node 7 and enables both soft keys;
	 * returning to the menu from it stops sound only when engine.allowsNav allows. Soft keys are
	 * hidden only in mode 0.
	 */
	private static final void setMode(int newMode, int target) {
		GameLoop.resetKeys();
		if (newMode == 2) {
			ready = false;
			if (current != 7) {
				stopSounds();
			}

			visited[7] = 0;
			softLeftEnabled = true;
			softRightEnabled = true;
			syncEngine(true);
		} else if (newMode == 1) {
			if (mode == 2) {
				if (engine.allowsNav(target)) {
					stopSounds();
				}

				syncEngine(false);
			}
		} else if (newMode == 0) {
			GameLoop.setSoftKeys(-1, -1);
		}

		GameLoop.hideSoftKeys = newMode == 0;
		mode = newMode;
	}

	private static final void syncEngine(boolean active) {
		engine.leave(active);
	}

	/**
	 * The prompt node 25 shows texts 255 and 256 with the given soft-key items.
	 */
	private static final void setPrompt(String title, String text, int leftKey, int rightKey) {
		ResourceLoader.setText(255, title);
		ResourceLoader.setText(256, text);
		nodes[25][3] = (byte) leftKey;
		nodes[25][4] = (byte) rightKey;
	}

	public static final void showPrompt(String title, String text, int leftKey, int rightKey, int back) {
		setPrompt(title, text, leftKey, -1);
		showPromptAt(25, back);
	}

	public static final void showDefaultPrompt(int unused0, int unused1, int unused2, int unused3) {
		String title = ResourceLoader.getText(280);
		String text = ResourceLoader.getText(289);
		setPrompt(title, text, -1, 1);
		showPromptAt(25, current);
	}

	/**
	 * flags[25] is written after entering so that back from the prompt goes to the given node.
	 */
	private static void showPromptAt(int node, int back) {
		enterNode(25, false);
		flags[25] = (byte) back;
	}

	/**
	 * Wrapping width for text pages: content width less two widths of 'X' in font 5.
	 */
	public static final int getViewWidth() {
		return contentWidth - 2 * GameLoop.getCharWidth('X', 5);
	}

	/**
	 * Switches to node target. With remember set, the current index is saved and the current node
	 * becomes target's back node; otherwise the index is kept only when re-entering the same node,
	 * and type 4 nodes always restart at row 0.
	 */
	public static final void enterNode(int target, boolean remember) {
		GameLoop.resetKeys();
		iconIndex = -1;
		extraHeight = 0;
		if (remember) {
			if (nodes[current][2] != 2) {
				visited[current] = (byte) index;
			}

			if (target != current) {
				flags[target] = (byte) current;
			}
		} else {
			byte saved = (byte) (current != target ? 0 : index);
			if (nodes[current][2] == 4) {
				saved = 0;
			}

			visited[current] = saved;
		}

		boolean changed;
		// Any change of node, or arriving from another mode, starts a slide.
		if (changed = target != current || mode != 1) {
			slideFrames = 5;
		}

		int previous = current;
		if (target == 24) {
			int language;
			if ((language = vars[4]) < 0) {
				language = -(language + 1);
			}

			visited[24] = (byte) language;
		}

		if (target == 8) {
			ResourceLoader.formatText(14, vars[3] == 0 ? ResourceLoader.getText(50) : ResourceLoader.getText(49));
		}

		if (target == 27 && target != previous) {
			textIndex = -1;
			executeAction(28, 1);
		}

		// Leaving node 8 to its back node saves the settings.
		if (previous == 8 && target == flags[8]) {
			saveVars();
		}

		if (target == 8) {
			String soundText;
			if (vars[0] == 0) {
				soundText = ResourceLoader.getText(50);
			} else {
				soundText = ResourceLoader.getText(49);
			}

			ResourceLoader.formatText(2, soundText);
		}

		// Layers see the change before enable flags are recomputed and rows laid out.
		for (int layer = 0; layer < layers.length; ++layer) {
			layers[layer].onEnter(target, previous);
		}

		refreshFlags(target);
		if (mode != 1) {
			setMode(1, target);
		}

		textRows = null;
		ResourceLoader.resetDynamicTexts(0);
		if (nodes[target][2] == 2) {
			// text pages are wrapped into one row per line
			boolean longText = target == 15 || target == 17 || target == 18 || target == 19 || target == 20;
			int maxWidth = getViewWidth();
			if (longText) {
				showOverlay(152);
			}

			Vector lines = new Vector(10, 2);
			byte[][] children;
			int length = (children = nodeChildren[target]).length;
			int lastLength = 0;

			// Blank lines are kept only right after text, one blank line separates children, and
			// trailing blanks are dropped by lastNonEmpty. Char 147 joins words in findLineBreak
			// and becomes a space here.
			for (int c = 0; c < length; ++c) {
				String text = ResourceLoader.getText(ResourceLoader.readShortAt(children[c], 0));
				int end;
				for (int start = 0; start >= 0 && (end = findLineBreak(start, text, 5, maxWidth)) >= 0; start = end) {
					String line;
					int lineLength;
					if ((lineLength = (line = text.substring(start, end).trim()).length()) > 0 || lastLength > 0) {
						lines.addElement(line.replace((char) 147, ' '));
					}

					lastLength = lineLength;
				}

				if (lastLength > 0) {
					lines.addElement("");
					lastLength = 0;
				}
			}

			byte[] template = nodeChildren[target][0];
			int rowLength = template.length;
			int count;
			byte[][] rows = new byte[count = lastNonEmpty(lines)][rowLength];
			ResourceLoader.resetDynamicTexts(count);
			// linkRanges is sized before parseTags fills it line by line; every row copies child 0
			// and gets its line as a new dynamic text.
			linkRanges = count > 0 ? new int[count][] : null;

			for (int r = 0; r < count; ++r) {
				byte[] row = rows[r];
				System.arraycopy(template, 0, row, 0, rowLength);
				lines.elementAt(r);
				writeShort(row, ResourceLoader.addDynamicText(parseTags((String) lines.elementAt(r), 5)));
			}

			textRows = rows;
			if (longText) {
				endOverlay();
			}
		}

		layoutRows(target);
		// The saved index is restored with reset set when the node changed, so disabled rows are
		// skipped by bouncing rather than by falling back.
		moveSelection(target, visited[target], 1, changed);
		centerView(target, false, false);
		int titleId;
		if ((titleId = getNodeTextId(target)) != -1) {
			int titleWidth = GameLoop.getTextWidth(titleId, 1);
			startMarquee(scrollState[0], titleWidth, 2);
		} else {
			scrollState[0][0] = 0;
		}

		// current is set last, once the new node's rows and view are laid out.
		current = target;
	}

	public static final void setMoveDir(int direction) {
		moveDir = direction;
		slideFrames = 5;
	}

	/**
	 * Only a real change of offset recomputes the layout.
	 */
	public static final void setPanelOffset(int offset) {
		if (offset != extraHeight) {
			extraHeight = offset;
			centerView(current, true, true);
		}

	}

	/**
	 * Conditions -1 and 0 are always enabled; 2 and 3 need flags[8] == 0; 4 needs a score in
	 * record slot param; and 6 needs pointer events. Others ask the layers: a negative answer
	 * disables, a positive one stops the loop and enables, and no answer enables.
	 */
	public static final void refreshFlags(int node) {
		byte[][] children;
		int length = (children = nodeChildren[node]).length;

		for (int i = 0; i < length; ++i) {
			byte[] child = children[i];
			byte condition = child[5];
			int param = child[3] & 255;
			boolean enabled;
			check: switch (condition) {
			case -1:
			case 0:
				enabled = true;
				break;
			case 2:
				enabled = flags[8] == 0;
				break;
			case 4:
				enabled = records[param][0] != 0;
				break;
			case 6:
				enabled = GameLoop.hasPointerEvents();
				break;
			default:
				if (condition == 3) {
					enabled = flags[8] == 0;
					break;
				}

				for (int layer = 0; layer < layers.length; ++layer) {
					int result;
					if ((result = layers[layer].commandState(condition, param)) < 0) {
						enabled = false;
						break check;
					}

					if (result > 0) {
						break;
					}
				}

				enabled = true;
				break;
			}

			child[4] = (byte) (enabled ? 1 : 0);
		}
	}

	public static final void saveVars() {
		ResourceLoader.saveRecordInts(0, vars);
		ResourceLoader.flushRecord(0);
	}

	public static final void setVisited(int node, int value) {
		visited[node] = (byte) value;
	}

	public static final int getIndex() {
		return index;
	}

	/**
	 * Recentres at once without easing.
	 */
	public static final void setIndex(int value) {
		index = value;
		centerView(current, false, false);
	}

	/**
	 * Sets index to the nearest enabled row from target, moving in direction, then updates the
	 * soft keys and the row marquee.
	 */
	private static final void moveSelection(int node, int target, int direction, boolean reset) {
		int selected = target;
		int dir = direction;
		byte[][] rows = nodeChildren[node];
		int fallback = -1;
		if (!reset) {
			fallback = index;
		}

		byte type;
		boolean isText;
		if (isText = (type = nodes[node][2]) == 2) {
			rows = textRows;
		}

		int length = rows.length;
		// Text pages move one screen less one line: index 10, target 11, direction 1 and 6 visible
		// rows give 15.
		if (isText && !reset) {
			// text pages move by a whole screen
			int visibleRows = textHeight / getNodeRowHeight(node);
			selected = GameLoop.clamp(selected - dir + (visibleRows - 1) * dir, 0, length - 1);
		}

		boolean wrapped;
		// Lists other than text pages and type 5 wrap from one end to the other; those two clamp
		// instead.
		if (wrapped = !isText && type != 5 && (selected < 0 || selected >= length)) {
			if (selected < 0) {
				selected = length - 1;
			}

			if (selected >= length) {
				selected = 0;
			}
		} else {
			if (selected < 0) {
				selected = 0;
			}

			if (selected >= length) {
				selected = length - 1;
			}
		}

		// With no enabled rows the selection is 0. Otherwise, with reset set, disabled rows are
		// skipped bouncing off the ends; without it, running off the start wraps and running off
		// the end keeps the previous index.
		if (countEnabledUpTo(node, length) == 0) {
			selected = 0;
		} else if (!isText && selected >= 0) {
			while (rows[selected][4] == 0) {
				if (dir == 0) {
					dir = 1;
				}

				if ((selected += dir) < 0) {
					if (reset) {
						selected = 0;
						dir = -dir;
					} else {
						selected = length - 1;
					}
				}

				if (selected >= length) {
					if (reset) {
						selected = 0;
						dir = -dir;
						continue;
					}

					selected = fallback;
					break;
				}
			}
		}

		index = selected;
		if (wrapped || reset) {
			centerView(node, false, true);
		}

		softLeftEnabled = true;
		softRightEnabled = true;
		if (!GameLoop.hideSoftKeys) {
			int mask = 0;
			// On the language node the selected language's entry in table 722 gives the node title
			// and the message shown while switching.
			if (node == 24) {
				if (flags[node] != 8) {
					mask = 2;
				}

				int row = ResourceLoader.findRowByValue(722, 0,
						ResourceLoader.packString(ResourceLoader.getLanguageCodes()[selected]));
				int title = ResourceLoader.getTableValue(722, row, 1);
				nodes[node][0] = (byte) (title >> 8 & 255);
				nodes[node][1] = (byte) title;
				messageId = ResourceLoader.getTableValue(722, row, 4);
			}

			for (int layer = 0; layer < layers.length; ++layer) {
				mask |= layers[layer].getCommandVisible(node);
			}

			// A layer's bit 1 disables the left soft key and bit 2 the right one.
			softLeftEnabled &= (mask & 1) == 0;
			softRightEnabled &= (mask & 2) == 0;
			byte[] info = nodes[node];
			GameLoop.setSoftKeys(softLeftEnabled ? (int) info[3] : -1, softRightEnabled ? (int) info[4] : -1);
		}

		byte nodeType;
		if ((nodeType = nodes[node][2]) != 2 && nodeType != 5) {
			startMarquee(scrollState[1], rowHeights[index], spacing);
			return;
		}

		scrollState[1][0] = 0;
	}

	/**
	 * Starts only for text wider than contentWidth: width 300, margin 2 and a 240 px screen scroll
	 * from 234 to 308 (scaled by 1024) after 20 calls, so x runs from 6 to -68.
	 */
	private static final void startMarquee(int[] state, int width, int margin) {
		state[0] = 0;
		if (width > contentWidth) {
			state[0] = 1;
			state[2] = width + 2 + 8 - margin << 10;
			state[3] = GameLoop.screenWidth - 4 - margin << 10;
			state[4] = 20;
			state[1] = state[3];
			state[5] = 1;
		}

	}

	/**
	 * Hides soft keys, pauses the engine, repaints at once and sleeps 50 ms so the overlay is
	 * shown before the blocking work that follows.
	 */
	public static final void showOverlay(int textId) {
		overlayActive = true;
		overlayText = ResourceLoader.getText(textId);
		GameLoop.setSoftKeys(-1, -1);
		GameLoop.hideSoftKeys = true;
		animTick = 0;
		if (mode == 2) {
			syncEngine(false);
		}

		GameLoop.repaintNow();

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Unlike endOverlay, it also rebuilds the menu selection when not in the game view.
	 */
	private static void hideOverlay() {
		overlayActive = false;
		overlayText = null;
		GameLoop.resetKeys();
		GameLoop.hideSoftKeys = mode == 2;
		if (mode == 2) {
			syncEngine(true);
		} else {
			refreshSelection();
		}

	}

	public static final void endOverlay() {
		overlayActive = false;
		overlayText = null;
		GameLoop.hideSoftKeys = mode == 2;
		GameLoop.resetKeys();
		if (mode == 2) {
			syncEngine(true);
		}

	}

	// Returns the end of the next line starting at start that fits into maxWidth, or -1 at the end of the text.
	private static final int findLineBreak(int start, String text, int font, int maxWidth) {
		// Scans word by word from start and measures the line so far. A blank followed by !, ?, :
		// or », or one following «, stays inside the word. The returned end skips one separator,
		// and a newline forces a break.
		int pos = start;
		int length = text.length();
		if (start >= length) {
			return -1;
		}

		int breakAt = start;
		int lineStart = start;
		while (true) {
			if (pos < length) {
				char c;
				if ((c = text.charAt(pos)) > ' ' || c == '\u0093') {
					++pos;
					continue;
				}

				if (pos < length - 1) {
					char next;
					if ((next = text.charAt(pos + 1)) == '!' || next == '?' || next == ':' || next == '\u00bb') {
						pos += 2;
						continue;
					}

					if (pos > 0 && text.charAt(pos - 1) == '\u00ab') {
						++pos;
						continue;
					}
				}
			}

			int width = GameLoop.getSubstringWidth(text, lineStart, pos - lineStart, font);
			if (breakAt == lineStart && width > maxWidth) {
				// a single word is too wide: cut it
				while (true) {
					--pos;
					if (GameLoop.getSubstringWidth(text, lineStart, pos - lineStart, font) < maxWidth) {
						break;
					}

					char c;
					if ((c = text.charAt(pos)) != '.' && c != ',' && c != '\u3002') {
						continue;
					}

					--pos;
				}

				breakAt = pos;
				break;
			}

			if (width <= maxWidth) {
				breakAt = pos;
			}

			if (width > maxWidth || pos >= length || text.charAt(pos) == '\n') {
				break;
			}

			++pos;
		}

		if (breakAt >= length) {
			return breakAt;
		}

		return breakAt + 1;
	}

	/**
	 * Returns the count up to the last non-empty line, so trailing blank lines are dropped.
	 */
	private static final int lastNonEmpty(Vector lines) {
		int size;
		for (int i = (size = lines.size()) - 1; i >= 0; --i) {
			if (((String) lines.elementAt(i)).length() > 0) {
				size = i + 1;
				break;
			}
		}

		return size;
	}

	// Removes the { } markers from a line and records the highlighted ranges for it.
	private static final String parseTags(String text, int font) {
		// Each { and } is removed and one triple of color, start x and end x is recorded per
		// range: "a {bc} d" becomes "a bc d" with start at width("a ") and end at width("a bc"). A
		// range still open at the end of the line is carried to the next one, which starts at -1.
		int slot = ResourceLoader.getDynamicTextCount();
		if (parts == null) {
			parts = new Vector();
		} else {
			parts.removeAllElements();
		}

		if (inBrace) {
			int close;
			if ((close = text.indexOf(125)) != -1) {
				inBrace = false;
				String head;
				int endX = GameLoop.getStringWidth(head = text.substring(0, close), font);
				String tail = text.substring(close + 1);
				text = head + tail;
				parts.addElement(new Integer(-9236456));
				parts.addElement(new Integer(-1));
				parts.addElement(new Integer(endX));
			} else {
				parts.addElement(new Integer(-9236456));
				parts.addElement(new Integer(-1));
				parts.addElement(new Integer(-1));
			}
		}

		int open = text.indexOf(123);
		while (open != -1) {
			inBrace = true;
			String head = text.substring(0, open);
			String tail = text.substring(open + 1);
			text = head + tail;
			parts.addElement(new Integer(-9236456));
			int startX = GameLoop.getStringWidth(head, font);
			parts.addElement(new Integer(startX));
			int close;
			if ((close = text.indexOf(125)) != -1) {
				inBrace = false;
				String inner;
				int endX = GameLoop.getStringWidth(inner = text.substring(0, close), font);
				parts.addElement(new Integer(endX));
				String rest = text.substring(close + 1);
				open = (text = inner + rest).indexOf(123);
				continue;
			}

			parts.addElement(new Integer(-1));
			open = close;
		}

		if (parts.size() > 0) {
			linkRanges[slot] = new int[parts.size()];

			for (int i = 0; i < parts.size(); ++i) {
				linkRanges[slot][i] = ((Integer) parts.elementAt(i)).intValue();
			}
		}

		return text;
	}

	/**
	 * Unlike enterNode's wrapping, blank lines are dropped; it returns the total size of lines,
	 * including elements that were already there.
	 */
	public static int wrapText(Vector lines, int font, String text, int maxWidth) {
		int end;
		for (int start = 0; start >= 0 && (end = findLineBreak(start, text, font, maxWidth)) >= 0; start = end) {
			String line;
			if ((line = text.substring(start, end).trim()).length() > 0) {
				lines.addElement(line.replace((char) 147, ' '));
			}
		}

		return lines.size();
	}

	protected static final void setLoadTotal(int value) {
		// The total of the loading bar is the given value plus 123.
		loadTotal = value + 123;
		GameLoop.repaintNow();
	}

	/**
	 * The loading splash (phase 0) starts once loading passes splash image 26 while no phase runs;
	 * a repaint happens every 32 progress values.
	 */
	public static final void setLoadProgress(int value) {
		loadProgress = value;
		if (ResourceLoader.getLoadIndex() > getSplashImage(0) && phase < 0) {
			startPhase(0, 3400);
		}

		if ((value & 31) == 0) {
			GameLoop.repaintNow();
		}

		GameLoop.tick();
	}

	protected static final void tickStep() {
		nextStep();
	}

	/**
	 * FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT properties override the measured screen size.
	 */
	public static final void readAppProperties() {
		appInfo[0] = getAppProperty("MIDlet-Name") + "";
		appInfo[0] = appInfo[0].toUpperCase();
		appInfo[1] = getAppProperty("MIDlet-Version") + "";
		int width = GameLoop.screenWidth;
		int height = GameLoop.screenHeight;
		GameLoop.setScreenSize(getIntProperty("FORCEDSCREENWIDTH", width), getIntProperty("FORCEDSCREENHEIGHT", height));
	}

	public static final String getAppProperty(String key) {
		String value;
		if ((value = AppMidlet.instance.getAppProperty(key)) != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * Non-numeric "Y" and "N" give 1 and 0; other text keeps the default.
	 */
	private static int getIntProperty(String key, int defaultValue) {
		String text = getAppProperty(key);
		int value = defaultValue;
		if (text != null) {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				if ("Y".equals(text)) {
					value = 1;
				} else if ("N".equals(text)) {
					value = 0;
				}
			}
		}

		return value;
	}

	/**
	 * Bits past 31 go to lower slots: bit 40 of slot 10 is bit 8 of slot 9.
	 */
	public static final void setBit(int slot, int bit, boolean on) {
		while (bit >= 32) {
			bit -= 32;
			slot--;
		}

		int value = vars[slot];
		if (on) {
			value |= 1 << bit;
		} else {
			value &= ~(1 << bit);
		}

		vars[slot] = value;
	}

	/**
	 * Uses the same slot mapping as setBit.
	 */
	public static final boolean getBit(int slot, int bit) {
		while (bit >= 32) {
			bit -= 32;
			slot--;
		}

		if ((vars[slot] & 1 << bit) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int getMode() {
		return mode;
	}
}
