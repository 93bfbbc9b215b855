/*
 * Shared behaviour for map characters: a position kept in shorts with 16-pixel tile coordinates
 * derived from it, an animated sprite cursor, a queue of emote bubbles, a patrol path of packed
 * waypoints, and an optional Stage companion that trails beside the actor. Each frame, update()
 * first runs the subclass tick(), then steps a small state machine (patrol, return to a saved
 * point, wait for battle end, auto-walk along a PointLookup path), then lets updateFrame() choose
 * the animation sequence, and last moves the companion or party follower and advances bubble and
 * effect animations. paint() and paintOverlays() draw the result afterwards. Much of the logic
 * reads and writes static state in GameConfig.flags, MapManager and BattleManager.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.PointLookup;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.ImageCache;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;

/**
 * Subclasses must supply createSprite() for the initial cursor and tick() for their own per-frame
 * logic, which update() runs before its state machine.
 */
public abstract class Actor extends ObjectFinder {
	public static int sharedValue = 0;
	public static int[][] colorPairs = { { 5782603, 14474385 }, { 10774554, 16117339 }, { 13905924, 16768403 },
			{ 4689021, 11919512 }, { 6839403, 13421777 }, { 12082283, 14474321 }, { 16777215, 14246416 },
			{ 16777215, 958177 } };
	public static int[][] levelDiffTable = { { 12851226, 16100955 }, { 13922308, 16768403 }, { 0, 16777215 },
			{ 4689021, 11919512 }, { 6839403, 13421777 }, { 12082283, 14474321 }, { 16777215, 14246416 },
			{ 16777215, 958177 } };
	/**
	 * Position before the latest setPosition or translate call.
	 */
	private int prevX;
	private int prevY;
	/**
	 * When true, posX and posY are screen coordinates; otherwise they are world coordinates, and
	 * the map scroll is subtracted whenever a screen position is needed.
	 */
	public boolean screenFixed;
	public FrameCursor speechBubble;
	/**
	 * Each element is an Integer packing x << 16 | y. The first element is the actor's own
	 * position at the time the first waypoint was added.
	 */
	public Vector waypoints;
	protected int boxWidth;
	public int spriteIndex;
	public int spawnWidth;
	public int spawnHeight;
	/**
	 * Bit 0 is tested by canPass and decides whether an Npc plays walk animations.
	 */
	public int statusFlags;
	public int endTile;
	/**
	 * waypointIndex, waypointDir and loopMode drive patrol: loopMode 1 walks back and forth, 0
	 * restarts at index 1, and 2 clears the path and stops.
	 */
	public int waypointIndex;
	public short spawnX;
	public short posX;
	public short posY;
	public short lastX;
	public short lastY;
	public byte tileX;
	public byte tileY;
	public byte team;
	public byte animFrame;
	public byte waypointDir;
	public byte loopMode;
	public byte role;
	protected int depth;
	protected int boxHeight;
	protected byte direction;
	public int attackPower;
	/**
	 * Companion placed beside this actor and walked towards it in update().
	 */
	private Stage target;
	/**
	 * Selects the branch of update(): 0 idle, 1 following, 2 patrolling, 4 returning to
	 * lastX/lastY, 5 waiting for battle end, 7 auto-walk; 3 and 6 do nothing.
	 */
	private byte state;
	private byte lookDir;
	/**
	 * Only ever holds 0, 1, 8 or 9, because setLook filters other values.
	 */
	private byte facing;
	private boolean dirty;
	/**
	 * pauseDuration and pauseStart use -1 to mean no pause is running between waypoints.
	 */
	private int pauseDuration = -1;
	/**
	 * Percentage threshold for an Npc to pause after reaching a waypoint; the constructor replaces
	 * it with a random value from 50 to 80.
	 */
	private int randomChance = 50;
	public byte moveMode = 1;
	public byte typeId = 0;
	public byte skinId = 0;
	public byte weaponId = 0;
	public byte hatId = 0;
	public byte shieldFlag = 0;
	public byte weaponSlot = -1;
	public byte extraSlot = 0;
	public byte accessoryA = 0;
	public byte accessoryB = 0;
	public byte accessoryC = 0;
	public byte accessoryD = 0;
	public byte accessoryE = 0;
	public boolean ready = false;
	public boolean fireEffect = false;
	public boolean hitEffect = false;
	public boolean marked = false;
	public boolean boundsDirty = false;
	public boolean flagged = false;
	public boolean visible = false;
	private boolean waiting = false;
	private long pauseStart = -1L;
	private long createdAt = System.currentTimeMillis();
	public String name = "";
	public int displayFlags;
	public int actorType;
	public byte bodyType;
	public String titleText = "";
	public String tagText = "";
	private FrameCursor overlay = null;
	public FrameCursor effect = null;
	private Vector queuedAnims = new Vector();
	public int speedBase = 6;
	public int speedOriginal = 6;
	/**
	 * Runs during the Actor constructor, before subclass field initializers, so createSprite()
	 * cannot rely on subclass fields yet.
	 */
	public FrameCursor sprite = createSprite();

	public Actor() {
		randomChance = ConnectTask.randomInRange(50, 80);
	}

	public final void setDirection(byte direction) {
		this.direction = direction;

		// Each change of direction also triggers a position query through GameCanvas.
		GameCanvas.sendPositionQuery();
	}

	public final byte getDirection() {
		return direction;
	}

	public final byte getFacing() {
		return facing;
	}

	public final void setDepth(int depth) {
		if (this.depth != depth) {
			this.depth = depth;

			boundsDirty = false;
		}
	}

	public final int getDepth() {
		return depth;
	}

	public final int getBoxWidth() {
		return boxWidth;
	}

	public final void setBoxWidth(int width) {
		if (boxWidth != width) {
			boxWidth = width;

			boundsDirty = false;
		}
	}

	public final void setBoxHeight(int height) {
		boxHeight = height;
	}

	public final void setSpriteIndex(int index) {
		spriteIndex = index;
	}

	public void load(DataInputStream stream)
			throws IOException {
	}

	public final byte getLook() {
		return lookDir;
	}

	public final byte getState() {
		return state;
	}

	/**
	 * For Npc2 and Player, the width is 18 unmounted (weaponSlot -1) or when GameConfig.flags is
	 * screen-fixed, and otherwise the mount width less 10; for example, slot 3 gives 73 - 10 = 63.
	 * Other actors use the width of frame 0 of sequence 0.
	 */
	public int getWidth() {
		return ((this instanceof Npc2) || (this instanceof Player)) ? ((weaponSlot == -1) || (GameConfig.flags.screenFixed) ? 18
				: Actor.getWidthForType(weaponSlot) - 10)
				: sprite.getFrameSize(0, 0);
	}

	/**
	 * Same as getWidth but ignores the mount, so collision probes in findPathTo use a fixed 18 for
	 * Player and Npc2.
	 */
	public final int getBaseWidth() {
		return !(this instanceof Npc2) && !(this instanceof Player) ? sprite.getFrameSize(0, 0) : 18;
	}

	/**
	 * Mirrors getWidth: 50 unmounted, otherwise the mount height less 5; for example, slot 11
	 * gives 100 - 5 = 95.
	 */
	public int getHeight() {
		return (this instanceof Npc2) || (this instanceof Player) ? (weaponSlot == -1)
				|| (GameConfig.flags.screenFixed) ? 50
				: Actor.getHeightForType(weaponSlot) - 5
				: sprite.getCellHeight(0, 0);
	}

	/**
	 * Mount widths by weaponSlot; unknown slots fall back to 65, the same as slot 0.
	 */
	public static int getWidthForType(int type) {
		switch (type) {
		case 0:
			return 65;
		case 1:
			return 59;
		case 2:
			return 66;
		case 3:
			return 73;
		case 4:
			return 70;
		case 5:
			return 78;
		case 6:
			return 69;
		case 7:
			return 47;
		case 8:
			return 51;
		case 9:
			return 55;
		case 10:
			return 61;
		case 11:
			return 105;
		default:
			return 65;
		}
	}

	/**
	 * Mount heights by weaponSlot; slot 0 and unknown slots both take the default 80.
	 */
	public static int getHeightForType(int type) {
		switch (type) {
		case 1:
			return 72;
		case 2:
			return 68;
		case 3:
			return 68;
		case 4:
			return 68;
		case 5:
			return 68;
		case 6:
			return 66;
		case 7:
			return 66;
		case 8:
			return 66;
		case 9:
			return 70;
		case 10:
			return 74;
		case 11:
			return 100;
		default:
			return 80;
		}
	}

	public abstract FrameCursor createSprite();

	public final void setState(byte state) {
		this.state = state;
	}

	/**
	 * Passes true, so party rules are skipped and the raw companion is returned.
	 */
	public final Stage getTarget() {
		return resolveTarget(true);
	}

	/**
	 * Resets the companion's state and startTime to 0, so the follow logic in update() restarts
	 * its approach to the anchor.
	 */
	public final void placeTarget() {
		if (this.target != null) {
			int[] anchor = bubbleAnchor(this.target.getWidth());
			this.target.posX = (short) anchor[0];
			this.target.posY = (short) anchor[1];
			((Actor) this.target).state = 0;
			this.target.startTime = 0L;
		}
	}

	/**
	 * The arguments are screen-relative unless screenFixed; the map scroll is added to turn them
	 * into world coordinates. For example, x 40 with mapX 100 gives posX 140 and tileX 8.
	 */
	public final void setPosition(int x, int y) {
		prevX = posX;
		prevY = posY;
		posX = (short) x;
		posY = (short) y;

		if (!screenFixed) {
			posX += MapManager.mapX;
			posY += MapManager.getMapY();
		}

		tileX = ((byte) (posX / 16));
		tileY = ((byte) (posY / 16));
	}

	/**
	 * Moves by a world-space delta with no scroll correction, and recomputes the tile coordinates
	 * the same way setPosition does.
	 */
	public final void translate(int dx, int dy) {
		prevX = posX;
		prevY = posY;

		posX += dx;
		posY += dy;

		tileX = ((byte) (posX / 16));
		tileY = ((byte) (posY / 16));
	}

	/**
	 * Stores the spot that state 4 walks back to.
	 */
	public final void saveLastPosition() {
		lastX = posX;
		lastY = posY;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	public final int getScreenX() {
		return screenFixed ? posX : posX - MapManager.mapX;
	}

	public final int getScreenY() {
		return screenFixed ? posY : posY - MapManager.getMapY();
	}

	/**
	 * Actors on the same team pass each other unless that team is 3. Otherwise, passing fails if
	 * either actor has status bit 0 set.
	 */
	public final boolean canPass(Actor other) {
		return (this.team != 3) && (this.team == other.team) ? true : (this.statusFlags & 1) != 0 ? false
				: (other.statusFlags & 0x1) == 0;
	}

	/**
	 * The returned value is added to the bubble's y in paintOverlays; the base version adds
	 * nothing.
	 */
	public int paintLayer(Graphics graphics, int layer) {
		return 0;
	}

	@Override
	public final int refreshBounds(int[] bounds) {
		return sprite.fillCell(sprite.getSequence(), sprite.getFrame(), bounds);
	}

	/**
	 * Converts a tile to pixels using the bottom edge of the row; for example, column 3, row 5
	 * becomes (48, 96). This starts patrol if no path exists yet.
	 */
	public final void setTilePos(byte tileCol, byte tileRow) {
		addWaypoint((short) (tileCol * 16), (short) ((tileRow + 1) * 16));
	}

	/**
	 * Marks the companion ready and immediately moves it to its anchor.
	 */
	public final void attachTarget(Stage stage) {
		target = stage;

		if (target != null) {
			target.ready = true;
		}

		placeTarget();
	}

	/**
	 * Places the other object 8 pixels beyond the combined half-widths: to the left unless facing
	 * is 0 or 8, in which case to the right. For example, posX 100, own width 18, other width 20,
	 * facing 1 gives 100 - 9 - 10 - 8 = 73.
	 */
	private int[] bubbleAnchor(int otherWidth) {
		int[] anchor = new int[2];
		int width = getWidth();

		if ((facing != 0) && (facing != 8)) {
			anchor[0] = (posX - (width >> 1) - (otherWidth >> 1) - 8);
			anchor[1] = (posY);
		} else {
			anchor[0] = (posX + (width >> 1) + (otherWidth >> 1) + 8);
			anchor[1] = (posY);
		}

		return anchor;
	}

	private void setBubblePos(int x, int y) {
		if (speechBubble != null) {
			speechBubble.setOffset(x, y);
		}
	}

	/**
	 * Recomputes the screen offset every frame before advancing, so scrolling moves the sprite
	 * even while the sequence stays the same.
	 */
	public final void updateFrame() {
		if (sprite != null) {
			sprite.setOffset(getScreenX(), getScreenY());

			sprite.nextFrame();

			if (!screenFixed) {
				// The sequence starts from facing and is shifted by state and mount; for example,
				// an unmounted idle actor facing 8 gets 8 - 6 = 2.
				int i = facing;
				if (state == 0) {
					// Non-Npc actors always animate; an Npc animates only when status bit 0 is
					// set.
					boolean animated = !(this instanceof Npc)
							|| ((statusFlags & 0x1) != 0);
					if (animated) {
						if ((weaponSlot == -1) && ((i == 8) || (i == 9))) {
							i -= 6;
						} else if ((weaponSlot != -1) && ((i == 2) || (i == 3))) {
							i += 6;
						} else if ((weaponSlot != -1) && ((i == 0) || (i == 1))) {
							i += 10;
						} else {
							i += 2;
						}
					}
				}

				// While following, unmounted facing 8 or 9 maps to 0 or 1, and mounted facing 0 or
				// 1 maps to 8 or 9.
				if (state == 1) {
					boolean animated = !(this instanceof Npc)
							|| ((statusFlags & 0x1) != 0);
					if (animated) {
						if ((weaponSlot == -1)
								&& ((facing == 9) || (facing == 8))) {
							i -= 8;
						} else if ((weaponSlot != -1)
								&& ((facing == 0) || (facing == 1))) {
							i += 8;
						}
					}
				}

				// A patrol pause shows the same +2 sequence used when idle.
				if ((state == 2) && (pauseStart != -1L)) {
					i += 2;
				}

				// Changing the sequence restarts at frame 0 and sets dirty, which update() clears
				// again unless the actor sits idle in the world.
				if (sprite.getSequence() != i) {
					sprite.setFrame(0);
					sprite.setSequence(i);

					dirty = true;
				}
			}
		}
	}

	/**
	 * lookDir takes any value, but facing changes only for the four values the animation tables
	 * use.
	 */
	public final void setLook(byte look) {
		lookDir = look;

		if ((look == 0) || (look == 1) || (look == 8)
				|| (look == 9)) {
			facing = look;
		}
	}

	public void paint(Graphics graphics) {
		// When visible, equipment ids are copied onto the shared sheet so it draws the layered
		// equipment slots.
		if ((ready) && (sprite != null)) {
			sprite.sheet.slotMode = visible;

			if (visible) {
				sprite.sheet.helmetSlot = skinId;
				sprite.sheet.clothSlot = weaponId;
				sprite.sheet.weaponSlot = hatId;
				sprite.sheet.shieldSlot = shieldFlag;
				sprite.sheet.rideSlot = weaponSlot;

				sprite.sheet.defaultHelmet = accessoryA;
				sprite.sheet.defaultCloth = accessoryB;
				sprite.sheet.defaultWeapon = accessoryC;
				sprite.sheet.defaultShield = accessoryD;
				sprite.sheet.defaultRide = accessoryE;
			}

			// fireEffect and hitEffect draw the same die image; Wanderer centres it on posX + 8,
			// while other actors start it there.
			if (fireEffect) {
				int i = lookDir == 1 ? 2 : 0;

				if ((this instanceof Wanderer)) {
					UiManager.dieImages.draw(graphics, 0, posX + 8
							- (UiManager.dieImages.getFrameWidth(0) >> 1),
							posY, i, 36);
				} else {
					UiManager.dieImages.draw(graphics, 0, posX + 8,
							posY, i, 33);
				}
			} else if (hitEffect) {
				int i = lookDir == 1 ? 2 : 0;

				if ((this instanceof Wanderer)) {
					UiManager.dieImages.draw(graphics, 0, posX + 8
							- (UiManager.dieImages.getFrameWidth(0) >> 1),
							posY, i, 36);
				} else {
					UiManager.dieImages.draw(graphics, 0, posX + 8,
							posY, i, 33);
				}
			} else {
				try {
					// The shadow is drawn under Player and Npc2 only when gender is 0 or 1 and
					// team is 0 or 1.
					if ((this instanceof Player)
							&& (MapManager.shadowSheet != null)) {
						if (((Player) this).gender == 0) {
							if (((Player) this).team == 0) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}

							if (((Player) this).team == 1) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}
						} else if (((Player) this).gender == 1) {
							if (((Player) this).team == 0) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}

							if (((Player) this).team == 1) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}
						}
					}

					if ((this instanceof Npc2) && (MapManager.shadowSheet != null)) {
						if (((Npc2) this).gender == 0) {
							if (((Npc2) this).team == 0) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}

							if (((Npc2) this).team == 1) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}
						} else if (((Npc2) this).gender == 1) {
							if (((Npc2) this).team == 0) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}

							if (((Npc2) this).team == 1) {
								MapManager.shadowSheet.drawAt(graphics, 0,
										getScreenX() - 4, getScreenY() - 3, 0,
										6);
							}
						}

					}

					sprite.setDelay(animFrame);

					sprite.draw(graphics);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// The overlay set by setOverlay appears only for screen-fixed actors, on the left when
			// lookDir is 0 and on the right otherwise.
			if (screenFixed) {
				FrameCursor overlayCursor = overlay;

				if (overlayCursor != null) {
					if (lookDir == 0) {
						overlayCursor.drawAt(graphics, posX
								- (getWidth() >> 1) - 8, posY - 2);
					} else {
						overlayCursor.drawAt(graphics, posX
								+ (getWidth() >> 1) + 5, posY - 2);
					}

					overlayCursor.nextFrame();
				}
			}
		}
	}

	public final void paintAt(Graphics graphics, int x,
			int y) {
		sprite.sheet.drawCentered(graphics, x, y);
	}

	public final void paintOverlays(Graphics graphics) {
		// The squared distance below 10000 means within 100 pixels of GameConfig.flags, measured
		// from both x positions plus 8.
		int j = GameConfig.flags.posX + 8;
		short k = GameConfig.flags.posY;

		int i = ((j - (posX + 8)) * (j - (posX + 8)) + (k - posY)
				* (k - posY) < 10000)
				&& (!screenFixed)
				&& ((((this instanceof Npc2))
						&& (this == GameConfig.flags.nearestMonster)) || ((this instanceof Npc))
						|| (MapManager.promptIndex == 1)
						|| (MapManager.promptIndex == 2)
						|| (MapManager.promptIndex == 0)) ? paintLayer(graphics, 0) : 0;

		if (!screenFixed) {
			if (speechBubble != null) {
				speechBubble.drawAt(graphics, speechBubble.offsetX,
						i + speechBubble.offsetY);

				if ((this instanceof Npc)
						&& (!Player.logEnabled)
						&& (GameConfig.flags.rank < 4)) {
					// The arrow bobs through offsets 0,1,2,3,4,2,1,0 over eight frames; for
					// example, phase 6 gives 7 - 6 = 1.
					int phase = ((int) (GameCanvas.frameCounter % 8L));
					int m = phase > 4 ? 7 - phase : phase;

					UiManager.arrowImages.draw(graphics, 0,
							speechBubble.offsetX - 40 - m,
							speechBubble.offsetY + 15);
				}
			}

			if ((effect != null) && (!effect.finished)) {
				effect.drawAt(graphics, posX - MapManager.mapX, posY
						- MapManager.getMapY());
			}
		}
	}

	/**
	 * The first call seeds the list with the current position and enters patrol state 2 at index
	 * 1, so the actor walks to the first added point first.
	 */
	public final void addWaypoint(short x, short y) {
		if (waypoints == null) {
			waypoints = new Vector();

			waypoints.addElement(new Integer(posX << 16 | posY));

			waypointIndex = 1;
			waypointDir = 1;

			state = 2;
		}

		if (waypoints != null) {
			waypoints.addElement(new Integer(x << 16 | y));
		}
	}

	protected void onAnimationEnd() {
	}

	/**
	 * The larger axis moves by getSpeed() and the other proportionally. With speed 6 from (0,0) to
	 * (30,10), stepY = 6*10/30 = 2 and stepX = 6. Each step is clamped to the remaining distance.
	 */
	public final boolean moveTowards(int destX, int destY) {
		int i = this.posX;
		short s = posY;

		int j = getSpeed();

		int distX = destX > i ? destX - i : i - destX;
		int distY = destY > s ? destY - s : s - destY;

		int stepY = (distX >= distY) && (distX != 0) ? j * distY / distX : j;
		int stepX = (distX < distY) && (distY != 0) ? stepY * distX / distY : j;

		if (distX < stepX) {
			stepX = distX;
		}
		if (distY < stepY) {
			stepY = distY;
		}

		if (destX - i < 0) {
			stepX = -stepX;
		}
		if (destY - s < 0) {
			stepY = -stepY;
		}

		// The facing is decided from the starting x, so a purely vertical move keeps the current
		// lookDir.
		translate(stepX, stepY);

		int deltaX = destX - i;
		byte b = lookDir;
		if (deltaX > 0) {
			if (weaponSlot != -1) {
				b = 9;
			} else {
				b = 1;
			}
		} else if (deltaX < 0) {
			if (weaponSlot != -1) {
				b = 8;
			} else {
				b = 0;
			}
		}

		if (b != lookDir) {
			setLook(b);
		}

		// True only when the actor was already on the destination before this call, so arrival is
		// reported one call after the final step.
		return (stepX == 0) && (stepY == 0);
	}

	public int getSpeed() {
		return speedBase;
	}

	/**
	 * Only screen-fixed actors get overlays; type 0 loads the shared waiting animation into
	 * BattleManager once and reuses it.
	 */
	public final void setOverlay(byte type) {
		if (screenFixed) {
			switch (type) {
			case 0:
				if (BattleManager.waitingAct == null) {
					BattleManager.waitingAct = ImageCache
							.loadImage("/waiting.act", true);
				}

				overlay = FrameCursor.create(BattleManager.waitingAct, 0,
						posX + getWidth() + 2, posY, true);

				break;
			case 1:
				overlay = null;

				break;
			case 2:
				overlay = null;

				break;
			case -1:
				overlay = null;
			}

		}
	}

	@Override
	public final boolean isAcceptable(String name) {
		// If loading fails, the old sprite is kept and false is returned. On success, the new
		// cursor inherits the current sequence and replaces the old one.
		EquipSprite imageSet = ImageCache.loadImage("/" + name, true);

		boolean loaded = false;

		if (imageSet != null) {
			FrameCursor cursor = FrameCursor.create(imageSet,
					facing, posX, posY, true);

			if (sprite != null) {
				cursor.setSequence(sprite.getSequence());

				sprite.sheet = null;
				sprite = null;
			}

			sprite = cursor;

			boundsDirty = true;

			imageSet.hide();

			loaded = true;
		}

		return loaded;
	}

	public final Stage resolveTarget(boolean ignoreQuest) {
		// While a party is active and the call does not ignore it, the pet is hidden for followers
		// (role 1) and for the party leader when a member follows behind it.
		return !ignoreQuest && GameConfig.questList.isActive()
				&& ((role == 1) || ((GameConfig.questList.current == this) && (GameConfig.questList
						.findTarget(this) != null))) ? null : target;
	}

	/**
	 * Releases the sprite sheet's names and its cache entry by sheet name, then clears all
	 * bubbles.
	 */
	public final void release() {
		if (sprite != null) {
			sprite.sheet.releaseNames();

			ImageCache.releaseImage(sprite.sheet.name);
		}

		clearBubbles();
	}

	public final int getFrameWidth() {
		return sprite.getFrameSize(sprite.getSequence(), sprite.getFrame());
	}

	public final int getFrameHeight() {
		return sprite.getCellHeight(sprite.getSequence(), sprite.getFrame());
	}

	public final void clearBubbles() {
		if (speechBubble != null) {
			speechBubble.sheet.releaseNames();

			speechBubble = null;
		}

		int j = queuedAnims.size();

		for (int i = 0; i < j; i++) {
			((FrameCursor) queuedAnims.elementAt(i)).sheet.releaseNames();
		}

		queuedAnims.removeAllElements();
	}

	protected void onIdle() {
	}

	/**
	 * A current bubble with a different name is queued rather than dropped; one with the same name
	 * is simply replaced.
	 */
	public final void showBubble(String name, byte action) {
		if ((speechBubble != null)
				&& (!speechBubble.name.equals(name))) {
			queuedAnims.addElement(speechBubble);
		}

		speechBubble = FrameCursor.create(UiManager.emoteActionSet, action,
				0, 0, true);
		speechBubble.name = name;
	}

	/**
	 * Removing the shown bubble promotes the oldest queued one and positions it above the sprite
	 * in screen coordinates. Otherwise, only the first queued bubble with that name is released
	 * and removed.
	 */
	public final void removeBubble(String name) {
		int i = queuedAnims.size();

		if ((speechBubble != null)
				&& (speechBubble.name.equals(name))) {
			speechBubble.sheet.releaseNames();
			speechBubble = null;

			if (i != 0) {
				speechBubble = (FrameCursor) queuedAnims.elementAt(0);
				queuedAnims.removeElementAt(0);
				setBubblePos(posX
						+ sprite.getFrameSize(0, 0) / 2
						- speechBubble.getCurrentDuration() / 2
						- MapManager.mapX
						- 10,
						posY - sprite.getCellHeight(0, 0) - 2
								- MapManager.getMapY());
			}
		} else if (i != 0) {
			for (int j = 0; j < i; j++) {
				FrameCursor queued = (FrameCursor) queuedAnims
						.elementAt(j);

				if (queued.name.equals(name)) {
					queued.sheet.releaseNames();

					queuedAnims.removeElement(queued);

					break;
				}
			}
		}
	}

	public final void update() {
		if ((ready) && (sprite != null)) {
			// tick() runs first, so subclass logic can change state before the switch reads it.
			tick();

			// Patrol needs a path, so state 2 without waypoints falls back to idle.
			if ((waypoints == null) && (state == 2)) {
				state = 0;
			}

			switch (state) {
			case 0:
				break;
			// Walks back to the point saved by saveLastPosition, then resumes patrol if a path
			// still exists.
			case 4:
				boolean arrived = moveTowards(lastX, lastY);

				if (arrived) {
					if (waypoints != null) {
						state = 2;
					} else {
						state = 0;
					}
				}

				break;
			case 5:
				// Calls onAnimationEnd on every frame once BattleManager.battleState is -1; the
				// state itself is left to the subclass to change.
				if (BattleManager.battleState == -1) {
					onAnimationEnd();
				}

				break;
			case 2:
				// While patrolling, the companion restarts its approach and its speed is capped at
				// GameConfig.flags.speedBase.
				if (target != null) {
					target.startTime = 0L;

					if (target.speedOriginal > GameConfig.flags.speedBase) {
						target.speedBase = GameConfig.flags.speedBase;
					} else {
						target.speedBase = target.speedOriginal;
					}

				}

				if (pauseStart != -1L) {
					if (System.currentTimeMillis() - pauseStart < pauseDuration) {
						break;
					}
					pauseStart = -1L;
					pauseDuration = -1;
				}

				// Index -1 appears after a back-and-forth walk passes index 0; it is reset here
				// before the list is read.
				if (waypointIndex < 0) {
					if (loopMode == 1) {
						waypointIndex = 1;
						waypointDir = 1;
					} else {
						waypointIndex = 0;
						waypointDir = 1;
					}
				}

				short i = posX;
				short j = posY;

				int k = ((Integer) waypoints.elementAt(waypointIndex)).intValue();

				// Stored x is offset by half the width before comparing, while y is used as
				// stored.
				int m = (k >> 16) + (getWidth() >> 1);
				int n = k & 0xFFFF;

				if ((m - i != 0) || (n - j != 0)) {
					moveTowards(m, n);
				} else {
					waypointIndex += waypointDir;

					// For loopMode 1 with three entries, index 3 becomes 1 and the direction
					// reverses. Mode 0 jumps to 1, skipping the seeded start point. Mode 2 drops
					// the path.
					if (waypointIndex == waypoints.size()) {
						switch (loopMode) {
						case 1:
							waypointIndex -= 2;
							waypointDir = -1;

							break;
						case 0:
							waypointIndex = 1;

							break;
						case 2:
							waypoints = null;
							state = 0;
						}
					} else if ((waypointIndex < -1) && (loopMode == 1)) {
						waypointIndex = 1;
						waypointDir = 1;
					}

					// After each reached waypoint, an Npc may pause for 3 to 12 seconds, and it
					// switches to its idle sequence, facing + 2.
					if ((pauseStart == -1L) && ((this instanceof Npc))) {
						if (ConnectTask.randomInRange(1, 100) < randomChance) {
							pauseStart = System.currentTimeMillis();
							pauseDuration = (ConnectTask.randomInRange(3, 12) * 1000);
						}

						sprite.setSequence(facing + 2);
					}
				}
				break;
			case 7:
				// Auto-walk uses node arrays xs and ys from fromIndex to toIndex. lastIndex is -1
				// before the first node is reached, -2 once the walk heads to the final point
				// toX,toY, and otherwise the current node.
				if ((this instanceof Player)) {
					if (GameConfig.flags.isAutoWalking()) {
						PointLookup path = GameConfig.flags.pathFinder;

						// When spawnX no longer matches the path's pickIndex, auto-walk is
						// cancelled only once the player stands still.
						if (GameConfig.flags.spawnX != path.pickIndex) {
							if (GameConfig.flags.isStandStill()) {
								GameConfig.flags.setAutoWalk(false, (short) 0,
										(short) 0, (short) 0);
							}
						} else if ((path.fromIndex != -1)
								&& (path.toIndex != -1)) {
							if (path.lastIndex == -1) {
								if ((GameConfig.flags.posX == path.xs[path.fromIndex])
										&& (GameConfig.flags.posY == path.ys[path.fromIndex])) {
									if (GameConfig.flags.isStandStill()) {
										GameConfig.flags.setAutoWalk(false,
												(short) 0, (short) 0, (short) 0);
									} else if (path.fromIndex < path.toIndex) {
										// lastIndex steps one node towards toIndex; if the first
										// node is also the last, the walk goes straight to the
										// final point.
										path.lastIndex = (path.fromIndex + 1);
									} else if (path.fromIndex > path.toIndex) {
										path.lastIndex = (path.fromIndex - 1);
									} else {
										path.lastIndex = -2;
									}
								} else {
									GameConfig.flags.moveTowards(
											path.xs[path.fromIndex],
											path.ys[path.fromIndex]);
								}
							} else if (path.lastIndex == -2) {
								if ((GameConfig.flags.posX == path.toX)
										&& (GameConfig.flags.posY == path.toY)) {
									if (GameConfig.flags.isStandStill()) {
										GameConfig.flags.setAutoWalk(false,
												(short) 0, (short) 0, (short) 0);
									}

									// On arrival, with no topoData or a mapId of -1, auto-walk
									// stops and interactTarget receives action 4. The same happens
									// when topoData matches both spawnX and the current position.
									if ((MapManager.topoData == null)
											|| (MapManager.topoData.mapId == -1)) {
										GameConfig.flags.setAutoWalk(false,
												(short) 0, (short) 0, (short) 0);

										if (GameConfig.flags.interactTarget != null) {
											GameConfig.flags.interactTarget
													.handleAction(4);
										}

									}

									if ((MapManager.topoData != null)
											&& (GameConfig.flags.spawnX == MapManager.topoData.mapId)
											&& (GameConfig.flags.posX == MapManager.topoData.x)
											&& (GameConfig.flags.posY == MapManager.topoData.y)) {
										GameConfig.flags.setAutoWalk(false,
												(short) 0, (short) 0, (short) 0);

										if (GameConfig.flags.interactTarget != null) {
											GameConfig.flags.interactTarget
													.handleAction(4);
										}
									}
								} else {
									GameConfig.flags.moveTowards(
											path.toX,
											path.toY);
								}
							} else if ((GameConfig.flags.posX == path.xs[path.lastIndex])
									&& (GameConfig.flags.posY == path.ys[path.lastIndex])) {
								if (GameConfig.flags.isStandStill()) {
									GameConfig.flags.setAutoWalk(false,
											(short) 0, (short) 0, (short) 0);
								} else if (path.lastIndex != path.toIndex) {
									if (path.fromIndex < path.toIndex) {
										path.lastIndex += 1;
									} else {
										path.lastIndex -= 1;
									}
								} else
									path.lastIndex = -2;
							} else {
								GameConfig.flags
										.moveTowards(
												path.xs[path.lastIndex],
												path.ys[path.lastIndex]);
							}
						} else if ((GameConfig.flags.posX == path.toX)
								&& (GameConfig.flags.posY == path.toY)) {
							if (GameConfig.flags.isStandStill()) {
								GameConfig.flags.setAutoWalk(false, (short) 0,
										(short) 0, (short) 0);
							}

							if ((MapManager.topoData == null)
									|| (MapManager.topoData.mapId == -1)) {
								GameConfig.flags.setAutoWalk(false, (short) 0,
										(short) 0, (short) 0);

								if (GameConfig.flags.interactTarget != null) {
									GameConfig.flags.interactTarget
											.handleAction(4);
								}

							}

							if ((MapManager.topoData != null)
									&& (GameConfig.flags.spawnX == MapManager.topoData.mapId)
									&& (GameConfig.flags.posX == MapManager.topoData.x)
									&& (GameConfig.flags.posY == MapManager.topoData.y)) {
								GameConfig.flags.setAutoWalk(false, (short) 0,
										(short) 0, (short) 0);

								if (GameConfig.flags.interactTarget != null) {
									GameConfig.flags.interactTarget
											.handleAction(4);
								}

							}

						} else {
							GameConfig.flags.moveTowards(
									path.toX, path.toY);
						}
					}
				}

				break;
			case 1:
				if (target != null) {
					target.startTime = 0L;

					if (target.speedOriginal > GameConfig.flags.speedBase) {
						target.speedBase = GameConfig.flags.speedBase;
					} else {
						target.speedBase = target.speedOriginal;
					}
				}

				onIdle();

				break;
			// States 3 and 6 skip movement, but still get the frame update and bubble handling
			// below.
			case 3:
			case 6:
			}

			// Runs after movement, so the chosen sequence reflects the state just set.
			updateFrame();

			// Equivalent to clearing dirty when state is non-zero or the actor is screen-fixed.
			if ((dirty && (state != 0) || screenFixed) && dirty) {
				dirty = false;
			}

			boolean followQuest = false;
			boolean followOwn = false;

			if (!screenFixed) {
				Actor follower = target;
				Actor questActor;

				// When a party is current and its member for this actor has role 1, that member
				// follows instead of the own companion.
				if (GameConfig.questList.currentIndex != -1) {
					questActor = GameConfig.questList.findTarget(this);
					if ((questActor != null) && (questActor.role == 1)) {
						follower = GameConfig.questList.findTarget(this);
					}
				} else {
					questActor = null;
				}

				if (follower != null) {
					int[] anchor = bubbleAnchor(follower.getWidth());

					if ((GameConfig.questList.currentIndex != -1)
							&& (questActor != null) && (questActor.role == 1)) {
						followQuest = true;
					} else {
						followOwn = true;
					}

					if (followQuest || followOwn) {
						// The own companion is driven whenever present, even when a party member
						// is the follower; both then head to the same anchor.
						if (target != null) {
							// A startTime of 0 means the target is still approaching the anchor.
							// On arrival it records the anchor in score and lives, slows to speed
							// 1 or 2, and idles for 800 to 5000 ms. After that it may drift up to
							// 32 pixels on each axis.
							if (target.startTime == 0L) {
								if (!target.moveTowards(anchor[0],

										anchor[1])) {
									((Actor) target).state = 1;
								} else {
									((Actor) target).state = 0;
									target.setLook(lookDir);

									target.score = anchor[0];
									target.lives = anchor[1];

									target.speedBase = (ConnectTask
											.randomInRange(0, 1) + 1);

									target.startTime = System
											.currentTimeMillis();

									target.endTime = ConnectTask
											.randomInRange(800, 5000);
								}
							} else {
								long now = System.currentTimeMillis();

								// The wander point lives in score and lives and is offset from the
								// current anchor, so it moves with the actor. The timer restarts
								// whether or not a new point was picked, and endTime is not
								// re-rolled.
								if (!target.moveTowards(target.score,

										target.lives)) {
									((Actor) target).state = 1;
								} else {
									((Actor) target).state = 0;
									target.setLook(((Actor) target).lookDir);

									if (now - target.startTime >= target.endTime) {
										if (ConnectTask.randomInRange(0, 4) < 2) {
											int offsetX = ConnectTask
													.randomInRange(0, 32);

											if (ConnectTask
													.randomInRange(0, 1) == 1) {
												target.score = (anchor[0] + offsetX);

											} else {
												target.score = (anchor[0] - offsetX);
											}

											int offsetY = ConnectTask
													.randomInRange(0, 32);

											if (ConnectTask
													.randomInRange(0, 1) == 1) {
												target.lives = (anchor[1] + offsetY);

											} else {
												target.lives = (anchor[1] - offsetY);
											}
										}

										target.startTime = now;
									}

								}

							}

						}

						// A party follower walks straight to the anchor and copies the actor's
						// look on arrival.
						if (follower != target) {
							if (!follower.moveTowards(anchor[0],

									anchor[1])) {
								follower.state = 1;
							} else {
								follower.state = 0;
								follower.setLook(lookDir);
							}
						}

					}

				}

			}

			if (speechBubble != null) {
				speechBubble.nextFrame();

				if (speechBubble.finished) {
					// Removing a finished bubble may promote a queued one, so speechBubble is
					// checked again before it is positioned.
					removeBubble(speechBubble.name);
				}

				if (speechBubble != null) {
					setBubblePos(getScreenX(),

							getScreenY()

									- getHeight());
				}

			}

			if (effect != null) {
				effect.nextFrame();

				if (effect.finished) {
					effect = null;
				}

			}

		}
	}

	public abstract void tick();

	/**
	 * Left and top move out by twice the player's speed and width and height grow by the same
	 * amount, so only the left and top edges move. For example, speed 6 turns {100,50,18,16} into
	 * {88,38,30,28}.
	 */
	public final int[] getExpandedBounds() {
		int[] bounds = getBounds();
		int i = GameConfig.flags.getSpeed();

		bounds[0] -= (i << 1);
		bounds[1] -= (i << 1);
		bounds[2] += (i << 1);
		bounds[3] += (i << 1);

		return bounds;
	}

	public final int[] getBounds() {
		short x = posX;
		short y = posY;

		int left;
		int height;
		int width;
		int top;

		// With moveMode bit 1, the box sits above the point with its left edge at x. Otherwise it
		// is a footprint whose left edge is x - width/2 + 8: 32 pixels tall for most actors and 16
		// for Player and Npc2. For example, a Player at x 100 with width 18 gets left 99.
		if (((moveMode & 0x2) != 0)) {
			top = y - getHeight();
			width = getWidth();
			height = getHeight();
			left = x;
		} else if (!(this instanceof Player) && !(this instanceof Npc2)) {
			left = x - (getWidth() >> 1) + 8;
			width = getWidth();
			height = 32;
			top = y - 16;
		} else {
			left = x - (getWidth() >> 1) + 8;
			width = getWidth();
			height = 16;
			top = y - 8;
		}

		return new int[] { left, top, width, height };
	}

	public final int[] getSideAnchor() {
		int[] point = new int[2];

		// Returns the left edge in screen coordinates when facing is 0 and the right edge
		// otherwise, both shifted by 8 to match the sprite origin.
		if (facing == 0) {
			point[0] = getScreenX() + 8 - (getWidth() >> 1);
			point[1] = getScreenY();
		} else {
			point[0] = getScreenX() + (getWidth() >> 1) + 8;
			point[1] = getScreenY();
		}

		return point;
	}

	public final int nearestPoint(byte direction) {
		return collectInArea(posX, posY, direction);
	}

	// Steps towards the destination while the tiles stay free; returns the last reachable point as x << 16 | y.
	public final int findPathTo(int destX, int destY) {
		int x = posX;
		int y = posY;

		int reachedX = x;
		int reachedY = y;

		while (true) {
			int distX = destX > x ? destX - x : x - destX;
			int distY = destY > y ? destY - y : y - destY;

			// Same proportional stepping as moveTowards with a fixed speed of 4; for example,
			// (0,0) to (40,20) gives a step of (4,2).
			int stepY = (distX >= distY) && (distX != 0) ? distY * 4 / distX : 4;
			int stepX = (distX < distY) && (distY != 0) ? stepY * distX / distY : 4;

			if (distX < stepX) {
				stepX = distX;
			}
			if (distY < stepY) {
				stepY = distY;
			}

			if (destX - x < 0) {
				stepX = -stepX;
			}
			if (destY - y < 0) {
				stepY = -stepY;
			}

			// The probe cell is taken at x plus the base width and 10 pixels above y. Each axis
			// moves only if the neighbouring cell in that direction is open.
			int tileCol = getBaseWidth() + x >> 4;
			int tileRow = y - 10 >> 4;

			if (MapManager.isOpenCell(tileCol, tileRow)) {
				if ((stepX > 0) && (MapManager.isOpenCell(tileCol + 1, tileRow))) {
					x += stepX;
				} else if ((stepX < 0) && (MapManager.isOpenCell(tileCol - 1, tileRow))) {
					x += stepX;
				}
				if ((stepY > 0) && (MapManager.isOpenCell(tileCol, tileRow + 1))) {
					y += stepY;
				} else if ((stepY < 0) && (MapManager.isOpenCell(tileCol, tileRow - 1))) {
					y += stepY;
				}

				// The loop continues only while the new cell is open and the position changed, so
				// a blocked step ends the search at the last good point.
				if ((MapManager.isOpenCell(getBaseWidth() + x >> 4, y - 10 >> 4))
						&& ((x != reachedX) || (y != reachedY))) {
					if ((x == destX) && (y == destY)) {
						reachedY = y;
						reachedX = x;

						break;
					}
					reachedY = y;
					reachedX = x;

					continue;
				}
			}
			break;
		}

		// Keeps the result inside the map. With 20 tiles and reachedX 310, tile 19 + 1 reaches 20,
		// so x becomes 304 minus the width.
		if ((reachedX >> 4) + 1 >= MapManager.mapWidthTiles) {
			reachedX = (MapManager.mapWidthTiles - 1 << 4) - getWidth();
		}

		// y is masked to 16 bits so a negative value cannot borrow into the x half.
		return (reachedX << 16) + (reachedY & 0xFFFF);
	}
}
