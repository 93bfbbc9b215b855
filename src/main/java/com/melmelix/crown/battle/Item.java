/*
 * Item holds an inventory item or skill decoded from a server stream, plus static caches that all
 * instances share for icons, descriptions and pending requests. Drawing an icon looks it up in
 * iconImages, then tries a bundled resource, and otherwise sends request 21.55 and draws a default
 * icon; cacheIcon stores a sprite and clears its pending mark, and clearStaleEntries drops icons
 * not drawn recently. getDescription builds the tooltip markup and asks for missing text with
 * request 21.53, and cacheDescription files the answer under the typeId/serial key. setBounds must
 * run before drawTooltip so the layout fields and the wrapped text exist.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui.Widget;

import javax.microedition.ui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Item {
	/**
	 * Maps an iconId to the time a request for it was sent; an entry blocks repeat requests until
	 * cacheIcon removes it.
	 */
	public static Hashtable iconCache = new Hashtable();
	/**
	 * Keyed by the packed typeId/serial long; an entry marks a detail or description request
	 * already sent.
	 */
	private static Hashtable detailRequestTimes = new Hashtable();
	/**
	 * Maps an iconId to its loaded Sprite; lastUsedTimes holds the frameCounter value at which
	 * each icon was last drawn.
	 */
	public static Hashtable iconImages = new Hashtable();
	private static Hashtable descriptionCache = new Hashtable();
	public static Hashtable lastUsedTimes = new Hashtable();
	public short requiredLevel;
	public short requiredJob;
	public short requiredCamp;
	public Requirement[] requirements;
	private int boxWidth;
	private int boxHeight;
	private int maxWidth;
	private int screenHeight;
	private int anchorX;
	private int anchorY;
	private int frameType;
	private int minWidth;
	public byte stackCount;
	public byte tier;
	public byte category;
	public byte grade;
	public byte sort;
	public byte flags;
	public byte extra;
	public byte unusedByte;
	public byte type;
	public byte colorIndex;
	public int value;
	public int power;
	public int typeId;
	public int serial;
	public int price;
	public int iconId;
	public int bonus;
	/**
	 * A nonzero value makes getDescription replace the description and requirement lines with a
	 * prompt to press OK.
	 */
	public int hasMoreInfo = 0;
	public String name;
	public String description;
	public short attributes;
	public short maxStack;
	public String note = "";
	/**
	 * These per-instance flags stop drawItemIcon and getDescription from repeating requests for
	 * this object.
	 */
	private boolean iconRequested = false;
	private boolean descRequested = false;
	private TextPager descriptionBox = null;

	/**
	 * An icon last drawn at frame 100 is evicted once frameCounter passes 150; only the sprite is
	 * dropped, so the next draw loads or requests it again.
	 */
	public static void clearStaleEntries() {
		Enumeration keys = lastUsedTimes.keys();

		while(keys.hasMoreElements()) {
			Integer key = (Integer)keys.nextElement();
			Long timeUsed = (Long)lastUsedTimes.get(key);
			if(timeUsed != null && GameCanvas.frameCounter - timeUsed.longValue() > 50L) {
				lastUsedTimes.remove(key);
				iconImages.remove(key);
			}
		}

	}

	/**
	 * Calls for the same item alternate: the first sends 21.53, with both flags true, and records
	 * the key; the next call removes the key and opens the item detail page.
	 */
	public static void requestItemDetail(int typeId, int serial) throws IOException {
		// the shift is done on a long, so typeId fills the high 32 bits of the key
		long itemHash = ((long)typeId << 32) + serial;
		if(detailRequestTimes.get(new Long(itemHash)) == null) {
			DataReader packet = new DataReader((byte)21, (byte)53);
			packet.writeBoolean(true);
			packet.writeInt(serial);
			packet.writeInt(typeId);
			packet.writeBoolean(true);
			ConnectTask.executeTask(packet);
			// The time is cut to an int; the shown code only tests whether the entry exists.
			detailRequestTimes.put(new Long(itemHash), new Integer((int)System.currentTimeMillis()));
		}
			else
		{
			// The answer is in: the next call for this item asks again.
			detailRequestTimes.remove(new Long(itemHash));
			com.melmelix.crown.ui3.UiManager.clearDialog();
			com.melmelix.crown.ui3.UiManager.openPage("itemdetail");
		}
	}

	/**
	 * Uses this item: 21.30 (serial). The server answers with a hero update (21.1).
	 */
	public final void use() throws IOException {
		DataReader packet = new DataReader((byte)21, (byte)30);
		packet.writeInt(this.serial);
		ConnectTask.executeTask(packet);
	}

	/**
	 * Clearing the iconCache mark lets a later miss for this iconId send a new request.
	 */
	public static void cacheIcon(Sprite image, int iconId) {
		iconCache.remove(new Integer(iconId));
		iconImages.put(new Integer(iconId), image);
		if(image.animation != null) {
			image.animation.clearCache();
		}

	}

	/**
	 * Removing the pending mark and storing the text lets getDescription pick it up on its next
	 * call for an Item whose description is still null.
	 */
	public static void cacheDescription(String desc, int typeId, int serial) {
		long itemHash = ((long)typeId << 32) + serial;
		detailRequestTimes.remove(new Long(itemHash));
		descriptionCache.put(new Long(itemHash), desc);
	}

	/**
	 * This static version has no per-item flag; each miss without a bundled resource calls
	 * requestIcon, which relies on iconCache to avoid sending twice.
	 */
	public static void drawIcon(Graphics canvas, int x, int y, int anchor, int iconId) {
		Integer iconKey = new Integer(iconId);
		// The use time is recorded before the lookup so an icon drawn every frame is never evicted
		// by clearStaleEntries.
		lastUsedTimes.put(iconKey, new Long(GameCanvas.frameCounter));
		Sprite icon = (Sprite)iconImages.get(iconKey);
		if(icon == null) {
			byte[] resData = GameCanvas.loadResource("/ico_" + iconId, false);
			if(resData != null) {
				icon = new Sprite(resData);
				cacheIcon(icon, iconId);
				icon.draw(canvas, 0, x, y, 0, anchor);
			} else {
				try {
					requestIcon(iconId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				UiManager.defaultIconImages.draw(canvas, 0, x, y, 0, anchor);
			}

		} else {
			icon.draw(canvas, 0, x, y, 0, anchor);
		}
	}

	/**
	 * Same packet as requestItemDetail, but the first flag is isSkill, the last flag is false, and
	 * an already pending key is simply ignored.
	 */
	private static void requestDescription(boolean isSkill, int typeId, int serial) throws IOException {
		// the shift is done on a long, so typeId fills the high 32 bits of the key
		long itemHash = ((long)typeId << 32) + serial;
		if(detailRequestTimes.get(new Long(itemHash)) == null) {
			DataReader packet = new DataReader((byte)21, (byte)53);
			packet.writeBoolean(isSkill);
			packet.writeInt(serial);
			packet.writeInt(typeId);
			packet.writeBoolean(false);
			ConnectTask.executeTask(packet);
			detailRequestTimes.put(new Long(itemHash), new Integer((int)System.currentTimeMillis()));
		}

	}

	/**
	 * Returns true when a request is already pending or when executeTask returns less than
	 * Integer.MAX_VALUE. On MAX_VALUE no mark is stored and false is returned, so a later draw may
	 * try again.
	 */
	private static boolean requestIcon(int iconId) throws IOException {
		if(iconCache.get(new Integer(iconId)) == null) {
			DataReader packet = new DataReader((byte)21, (byte)55);
			packet.writeInt(iconId);
			int result = ConnectTask.executeTask(packet);
			if(result < Integer.MAX_VALUE) {
				iconCache.put(new Integer(iconId), new Integer((int)System.currentTimeMillis()));
				return true;
			} else {
				return false;
			}
		} else{ 
			return true;
		}
	}

	/**
	 * The text wraps to maxWidth - 5. The box shrinks to the text plus 10 when that leaves more
	 * than 10 pixels spare: with maxWidth 120 and text 80 wide the box is 90, but text 112 wide
	 * keeps 120. getDescription sets description before calling back here, so the nesting stops
	 * after one level.
	 */
	private void updateLayout() {
		int w = this.maxWidth;
		descriptionBox = new TextPager(getDescription(), w - 5, -1);
		int maxLineWidth = descriptionBox.getMaxLineWidth();
		boxWidth = w - maxLineWidth > 10 ? maxLineWidth + 10: w;
		boxHeight = descriptionBox.getLineCount() * ConnectTask.lineHeight + 6;
		if(minWidth == -1) {
			minWidth = 10;
		}
	}

	/**
	 * Resets frameType to 16 each time; drawTooltip may switch it to 32. The last argument is
	 * stored as the height limit used for flipping the tooltip.
	 */
	public final void setBounds(int anchorX, int anchorY, int minWidth, int maxWidth, int y) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.frameType = 16;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.screenHeight = y;
		this.updateLayout();
	}

	/**
	 * Strings are shared by reference; extra, bonus, hasMoreInfo, requirements and the layout
	 * fields are not copied.
	 */
	public final void copyFrom(Item source) {
		typeId = source.typeId;
		stackCount = source.stackCount;
		tier = source.tier;
		category = source.category;
		value = source.value;
		name = source.name;
		type = source.type;
		attributes = source.attributes;
		maxStack = source.maxStack;
		requiredLevel = source.requiredLevel;
		requiredJob = source.requiredJob;
		requiredCamp = source.requiredCamp;
		colorIndex = source.colorIndex;
		price = source.price;
		power = source.power;
		sort = source.sort;
		flags = source.flags;
		note = source.note;
		description = source.description;
		iconId = source.iconId;
		serial = source.serial;
		grade = source.grade;
	}

	/**
	 * The order of reads is the wire layout. The stream is closed at the end, so the caller cannot
	 * read anything after the item.
	 */
	public void readFromStream(DataInputStream stream) {
		try {
			this.typeId = stream.readInt();
			this.stackCount = stream.readByte();
			this.tier = stream.readByte();
			this.category = stream.readByte();
			this.value = stream.readInt();
			this.name = stream.readUTF();
			this.type = stream.readByte();
			this.attributes = stream.readShort();
			this.maxStack = stream.readShort();
			this.requiredLevel = stream.readShort();
			this.requiredJob = stream.readShort();
			this.requiredCamp = stream.readShort();
			this.colorIndex = stream.readByte();
			this.price = stream.readInt();
			this.power = stream.readInt();
			this.sort = stream.readByte();
			this.flags = stream.readByte();
			this.note = stream.readUTF();
			this.description = stream.readUTF();
			this.iconId = stream.readInt();
			this.serial = stream.readInt();
			this.grade = stream.readByte();
			this.extra = stream.readByte();
			// Any value other than -1 means no cost list follows, and requirements keeps its
			// current value.
			int costMarker = stream.readInt();

			// a marker of -1 means a cost list follows
			if(costMarker == -1) {
				// This byte is read only to keep the stream position.
				byte extraFlag = stream.readByte();
				byte costCount = stream.readByte();
				this.requirements = new Requirement[costCount];

				for(int i = 0; i < costCount; ++i) {
					this.requirements[i] = new Requirement();
					Requirement req = this.requirements[i];

					// A failed read is ignored and the loop goes on to the next requirement.
					try {
						req.kind = stream.readByte();
						// Kinds 0 and 4 read one amount and kind 3 reads two ints. Kind 1 reads a
						// reference id, an icon id stored in quantity, a name and an amount, and
						// builds an Item whose serial and typeId both take refId. Any other kind
						// reads nothing more.
						switch(req.kind) {
						case 0:
						case 4:
							req.amount = stream.readInt();
							break;
						case 1:
							req.refId = stream.readInt();
							req.quantity = stream.readInt();
							req.itemName = stream.readUTF();
							req.amount = stream.readInt();
							req.item = new Item();
							req.item.serial = req.refId;
							req.item.typeId = req.refId;
							req.item.name = req.itemName;
							req.item.iconId = req.quantity;
							break;
						case 3:
							req.amount = stream.readInt();
							req.secondAmount = stream.readInt();
						}
					} catch (IOException e) {
					}
				}
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void drawTooltip(Graphics canvas, int mouseX, int mouseY) {
		int drawX = mouseX;
		int drawY = mouseY;
		// If the box would pass anchorY + screenHeight it is drawn above the cursor, with 20
		// pixels to spare, and frameType 32 stays in effect until the next setBounds.
		if(boxHeight + mouseY > anchorY + screenHeight) {
			drawY = mouseY - (boxHeight + 20);
			frameType = 32;
		}

		if(boxWidth < maxWidth) {
			// With minWidth 10, boxWidth 90 and mouseX 50 this gives 10 - 90 + 45 + 6 + 50 = 21,
			// which is then pulled inside the span from anchorX to anchorX + maxWidth.
			drawX = minWidth - boxWidth + (boxWidth >> 1) + 6 + mouseX;
			if(boxWidth + drawX > anchorX + maxWidth) {
				drawX -= boxWidth + drawX - (anchorX + maxWidth);
			} else if(drawX < anchorX) {
				drawX += anchorX - drawX;
			}
		}

		// The box never starts closer than 5 pixels to the top or left edge.
		drawX = drawX <= 5 ? 5: drawX;
		drawY = drawY <= 5 ? 5: drawY;
		Widget.drawBevelBox(canvas, drawX, drawY, boxWidth, boxHeight, 991291, 15984063, 13411183, frameType);
		int textOffset = frameType == 16? 10:0;
		if(descriptionBox != null) {
			descriptionBox.drawShadowed(canvas, drawX + 4, drawY + textOffset, 4068355, 12762787, true);
		}

	}

	/**
	 * Works like drawIcon, but it never requests iconId -1 and stops requesting once one request
	 * for this instance has gone out.
	 */
	public final void drawItemIcon(Graphics canvas, int x, int y, int anchor) {
		Integer iconKey = new Integer(iconId);
		lastUsedTimes.put(iconKey, new Long(GameCanvas.frameCounter));
		Sprite icon = (Sprite)iconImages.get(iconKey);
		if(icon == null) {
			byte[] resData = GameCanvas.loadResource("/ico_" + iconId, false);
			if(resData != null) {
				icon = new Sprite(resData);
				cacheIcon(icon, iconId);
				icon.draw(canvas, 0, x, y, 0, anchor);
			} else {
				try {
					if(iconId != -1 && !this.iconRequested) {
						this.iconRequested = requestIcon(iconId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				UiManager.defaultIconImages.draw(canvas, 0, x, y, 0, anchor);
			}

		} else {
			icon.draw(canvas, 0, x, y, 0, anchor);
		}
	}

	/**
	 * The flags and attributes bytes are bit sets: flags bit 1 is equippable and bit 2 bound;
	 * attributes bit 1 is usable and bit 64 restricted.
	 */
	public final boolean isBound() {
		return(flags & 2) != 0;
	}

	public final boolean isEquippable() {
		return(flags & 1) != 0;
	}

	public final boolean isRestricted() {
		return(attributes & 64) != 0;
	}

	public final boolean isUsable() {
		return(attributes & 1) != 0;
	}

	/**
	 * Returns the loading text until the description arrives; after that it builds coloured markup
	 * from the name, the description and the requirement lines.
	 */
	public final String getDescription() {
		if(description == null) {
			long val = ((long)typeId << 32) + serial;
			String cachedDesc = (String)descriptionCache.get(new Long(val));
			if(cachedDesc == null) {
				try {
					if(description == null && !descRequested) {
						if(type == 0) {
							requestDescription(true, typeId, serial);
						} else {
							requestDescription(false, typeId, serial);
						}

						descRequested = true;
					}
				} catch (Exception e) {
				}

				return "正在刷新物品信息...";
			}

			description = cachedDesc;
			updateLayout();
		}

		StringBuffer buffer = new StringBuffer(100);
		// The name is wrapped in a colour tag made of the palette colour in hex; type 8 puts the
		// description on its own line.
		buffer.append("<c").append(Integer.toHexString(UiManager.getPaletteColor(colorIndex))).append(">").append(name).append("</c>");
		if(type == 8) {
			buffer.append('\n');
		}

		int start = buffer.length();
		buffer.append(description);
		int end = buffer.length();
		// Each requirement line is tagged red when the player does not meet it.
		if(requiredLevel > 1) {
			if(requiredLevel > GameConfig.flags.level) {
				buffer.append("\n<cff0000>需要级别(").append(requiredLevel).append(")</c>");
			} else {
				buffer.append("\n需要级别(").append(requiredLevel).append(')');
			}
		}

		// requiredJob is a mask of three job bits, and 0 or 7 (all three) shows no line. With mask
		// 2 and jobCode 0, 2 & 1 is 0, so the line is red.
		if(requiredJob != 0 && requiredJob != 7) {
			if((requiredJob & 1 << GameConfig.flags.jobCode) == 0) {
				buffer.append("\n<cff0000>需要职业(");
				if((requiredJob & 1) != 0) {
					buffer.append("战士 ");
				}

				if((requiredJob & 2) != 0) {
					buffer.append("法师 ");
				}

				if((requiredJob & 4) != 0) {
					buffer.append("游侠 ");
				}

				buffer.append(")</c>");
			} else {
				buffer.append("\n需要职业(");
				if((requiredJob & 1) != 0) {
					buffer.append("战士 ");
				}

				if((requiredJob & 2) != 0) {
					buffer.append("法师 ");
				}

				if((requiredJob & 4) != 0) {
					buffer.append("游侠 ");
				}

				buffer.append(')');
			}
		}

		// requiredCamp is a two-bit mask; 0 and 3 (both camps) show no line.
		if(requiredCamp != 0 && requiredCamp != 3) {
			if((requiredCamp & 1 << GameConfig.flags.team) == 0) {
				buffer.append("\n<cff0000>需要阵营(");
				if((requiredCamp & 1) != 0) {
					buffer.append("人族 ");
				}

				if((requiredCamp & 2) != 0) {
					buffer.append("魔族 ");
				}

				buffer.append(")</c>");
			} else {
				buffer.append("\n需要阵营(");
				if((requiredCamp & 1) != 0) {
					buffer.append("人族 ");
				}

				if((requiredCamp & 2) != 0) {
					buffer.append("魔族 ");
				}

				buffer.append(')');
			}
		}

		// Everything after the name is deleted, requirement lines included, before the prompt is
		// added.
		if(hasMoreInfo != 0) {
			buffer.delete(start, buffer.length());
			buffer.append("\n按OK键查看详细信息");
		}

		return buffer.toString();
	}

	public final int getType() {
		return type;
	}

	/**
	 * Bit 4 wins over bit 16; otherwise the attributes come back with bit 64 cleared: 72 has
	 * neither bit, so it gives 8.
	 */
	public final int getSlotType() {
		return (attributes & 4) != 0?
				4: (attributes & 16) != 0? 16:(attributes & ~64);
	}
}
