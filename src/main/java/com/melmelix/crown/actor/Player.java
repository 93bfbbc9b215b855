/*
 * Holds the local hero's state and moves it across the tile map. load parses a character record
 * into stats, equipment, item lists, status frames, titles, events, settings and skills, then
 * builds the sprite and the chat text; later changes go through the add, insert, take and remove
 * methods and loadItemList. Each frame, handleInput turns keys into a look and a state, onIdle
 * steps the hero through findFreeStep, which tests map tiles through MapManager, and tick counts
 * down events, finds the nearest player and rotates the chat bubble that paintLayer draws above
 * the name. Static helpers read skillmap resources, and the sprite action sets load once and are
 * shared by every instance through UiManager fields.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.battle.LabeledEntry;
import com.melmelix.crown.battle.MapTopology;
import com.melmelix.crown.battle.Option;
import com.melmelix.crown.battle.PointLookup;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.battle.ShortRect;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.battle.TierInfo;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui.PlayerListPanel;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends Actor {
   public static byte[] skillSlots = new byte[11];
   public static boolean[] skillEnabled = new boolean[11];
   public static boolean logEnabled = false;
   public static final String[] genderNames = new String[]{"女", "男"};
   public static final String[] raceNames = new String[]{"人族", "魔族"};
   public static final String[] classNames = new String[]{"战士", "法师", "游侠"};
   /**
    * Set by the first createSprite call once the six shared action sets are loaded; being static,
    * every Player instance reuses them afterwards.
    */
   private static boolean actionsLoaded = false;
   /**
    * Ticks each chat line stays in the bubble before tick moves on to the next one.
    */
   private static int chatCycleTicks = 100;
   /**
    * refreshChat leaves out any chat line equal to this text.
    */
   private static String lastChatLine = "";
   public int pkCount;
   public Vector skills;
   public int stat1;
   public int stat2;
   public int level;
   public short spareShort1;
   public short spareShort2;
   public short spareShort3;
   /**
    * Closest player within 60 pixels, recomputed by every tick; null when no player is that close.
    */
   public Actor nearestMonster;
   /**
    * Set by handleInput to the nearby Npc2 just before the player menu opens.
    */
   public Actor lockedTarget;
   public byte jobCode;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int stat3;
   public int stat4;
   public int stat5;
   public int speedBonus;
   public int currentSpeed;
   public boolean statsChanged;
   public boolean appearanceChanged;
   public String title = "";
   public boolean inputLocked;
   public int stat6;
   public int stat7;
   public int stat8;
   public int stat9;
   public int stat10;
   public int stat11;
   public int stat12;
   public int stat13;
   public int stat14;
   public int stat15;
   public int stat16;
   public int stat17;
   public int stat18;
   public int stat19;
   public int stat20;
   public int stat21;
   public int stat22;
   public int stat23;
   public int stat24;
   public int stat25;
   public int stat26;
   public int stat27;
   public int stat28;
   public int stat29;
   public int stat30;
   public int stat31;
   public int stat32;
   public int stat33;
   public int stat34;
   public int stat35;
   public int stat36;
   public int stat37;
   public int stat38;
   public int stat39;
   public int stat40;
   public int stat41;
   public int stat42;
   public int stat43;
   public int stat44;
   public int stat45;
   public int stat46;
   public Item rightQuickItem;
   public Item leftQuickItem;
   public int leftQuickItemId = -1;
   public int rightQuickItemId = -1;
   /**
    * Pixel width of name, cached by load so that paintLayer can center the name without measuring
    * it each frame.
    */
   public int nameWidth;
   /**
    * Width of UI frame 26, the icon drawn beside the name while this hero is the quest list's
    * current actor.
    */
   private int iconWidth;
   private int roleId;
   private byte hairStyle;
   private byte faceStyle;
   public int rank;
   /**
    * Ticks since the chat bubble last changed line; tick wraps it to 0 at chatCycleTicks, and
    * refreshChat resets it.
    */
   private int chatTimer;
   private int chatIndex;
   public byte gender;
   public byte faction;
   public int experience;
   public int accountId;
   public short nextSkillIndex;
   public short skillPoints;
   public int honor;
   public int fame;
   public int statusX;
   public int statusY;
   public int pkValue;
   public int[] slotValues = new int[6];
   public String[] slotNames = new String[6];
   public boolean sitting = false;
   public Vector weaponList = new Vector();
   public Vector pendingMail = new Vector();
   public Vector treasures = new Vector();
   public Vector buffs = new Vector();
   public Vector skillSlotList = new Vector();
   public Vector bagSlots = new Vector();
   private Vector questEntries = new Vector();
   private Vector reserveList = new Vector();
   /**
    * Status entries from load, keyed by their grade as a Byte; the grade 10 entry drives
    * weaponSlot on every tick.
    */
   public Hashtable statusByType = new Hashtable();
   private Vector pendingList = new Vector();
   private Vector extraList = new Vector();
   public Vector titles = new Vector();
   private Vector companions = new Vector();
   public Vector equipItems = new Vector();
   private int selectedSlot = -1;
   public int refreshInterval = 4000;
   public int cooldown;
   public int abilityPoints;
   public int exp;
   public int nextExp;
   public short bagSize;
   public short warehouseSize;
   public boolean bagSizeChanged;
   public int sparWins;
   public int sparLosses;
   public int pkWins;
   public int pkLosses;
   public int platinumCoins;
   // Attribute values by update code (PacketParser.applyAttributes) that no named field holds yet.
   public int attr6, attr7, attr8, attr9, attr10, attr11, attr14, attr15, attr16, attr17, attr18, attr19, attr20, attr21, attr22;
   public int attr23, attr24, attr25, attr26, attr27, attr28, attr29, attr30, attr31, attr40, attr41, attrMinus20, attr60, attr62;
   public int attr68, attr69, attr70, attr71, attr72, attr73, attr74, attr75, attr76, attr77, attr78, attr79, attr80;
   public int targetId = -1;
   /** Dungeon floor of the current map (0 = none; the map title shows it). */
   public int floor;
   /** Portal the hero last asked to enter, -1 = none. */
   public int pendingPortalId = -1;
   public int velocityX;
   public int velocityY;
   /** Map id of the last position query (with velocityX/velocityY: the position last sent). */
   public int attackRange;
   /** Attribute resets left, shown on the "洗点" page. */
   public int resetPoints;
   public boolean idle;
   public boolean refreshFlag;
   public boolean toolbarMasked;
   /** Name a private chat opened from elsewhere is addressed to. */
   public String whisperTarget;
   public boolean busy = false;
   public byte lastActionState = -1;
   public Npc interactTarget = null;
   public String statusText = "";
   /**
    * Candidates for the nearby list panel; tick appends each player that becomes the closest found
    * so far.
    */
   public Vector nearbyList = new Vector();
   /**
    * Timed events; setActiveEvent replaces any entry of the same tier, and tick counts down
    * endTime for every tier but 1.
    */
   public Vector activeEvents = new Vector();
   private Vector eventQueue = new Vector();
   /**
    * Action waiting to run, -1 for none; updateAction keeps state 1 while one is set and clears it
    * when the look changes.
    */
   public byte queuedAction = -1;
   public boolean loaded = false;
   public int cursorX = -1;
   public int cursorY = -1;
   public UnitTemplate partner = null;
   /**
    * Partner text built by refreshChat; paintLayer marks the bubble with frame 14 when the bubble
    * shows exactly this text.
    */
   private String autoChatText = "";
   public StringBuffer chatBuffer = new StringBuffer();
   /**
    * Lines the chat bubble cycles through; rebuilt by refreshChat and read by tick.
    */
   private Vector chatLines = new Vector();
   /**
    * True while a walk started by setAutoWalk runs; handleInput then leaves the state and look
    * untouched.
    */
   private boolean autoWalking = false;
   public PointLookup pathFinder = new PointLookup();
   /**
    * Reported by isStandStill; markDirty sets it, and setAutoWalk clears it both when a walk
    * starts and when it stops.
    */
   private boolean standStill = true;
   /**
    * Vertical look, 2 or 3, that findFreeStep tries first when a sideways step is blocked; it is
    * updated to whichever vertical look last worked.
    */
   private byte pendingSkillType = 2;
   private byte previousState = 0;

   /**
    * A new Player is visible, shifted by (-100, -100) and given look 1 (right) until load fills in
    * the real position and appearance.
    */
   public Player() {
      this.visible = true;
      this.translate(-100, -100);
      this.setLook((byte)1);
   }

   /**
    * Returns the pixel step for the current look: looks 0 and 8 move left, 1 and 9 right, 2 and 10
    * up (negative y), 3 and 11 down, each by getSpeed(); any other look gives {0, 0}. Looks 8 to
    * 11 are the ones handleInput uses while weaponSlot is not -1.
    */
   private int[] getMoveOffset() {
      int dx = 0;
      int dy = 0;
      switch(this.getLook()) {
         case 0:
         case 8:
            dx = -this.getSpeed();
            break;
         case 1:
         case 9:
            dx = this.getSpeed();
            break;
         case 2:
         case 10:
            dy = -this.getSpeed();
            break;
         case 3:
         case 11:
            dy = this.getSpeed();
      }

      return new int[]{dx, dy};
   }

   /**
    * Stores frame plus a body offset in weaponId, treating -1 as 0. The offset is 0, 1, 2 for
    * gender 1 with jobs 0, 1, 2 and 3, 4, 5 for gender 0 with the same jobs, so gender 0, job 1,
    * frame 7 gives 11. Gender or job values outside these leave weaponId unchanged.
    */
   private void setIdleFrame(byte frame) {
      if (frame == -1) {
         frame = 0;
      }

      if (this.gender == 1 && this.jobCode == 0) {
         this.weaponId = frame;
      } else if (this.gender == 1 && this.jobCode == 1) {
         ++frame;
         this.weaponId = frame;
      } else if (this.gender == 1 && this.jobCode == 2) {
         frame += 2;
         this.weaponId = frame;
      } else if (this.gender == 0 && this.jobCode == 0) {
         frame += 3;
         this.weaponId = frame;
      } else if (this.gender == 0 && this.jobCode == 1) {
         frame += 4;
         this.weaponId = frame;
      } else if (this.gender == 0 && this.jobCode == 2) {
         frame += 5;
         this.weaponId = frame;
      }

   }

   // Searches backwards from the full step for the longest move that does not hit a blocked tile,
   // turning at the map border and trying a sideways step when nothing is free.
   private boolean findFreeStep(boolean retrying) {
      // The step starts at full speed in the look's direction and shrinks toward zero until the
      // target area is free.
      int[] offset = this.getMoveOffset();
      int dx = offset[0];
      int dy = offset[1];
      int width = this.getWidth();
      boolean pastBottom = false;
      boolean pastTop = false;
      boolean pastLeft = false;
      boolean pastRight = false;

      boolean free;
      do {
         int nextX = this.posX + dx;
         // nextY sits 10 pixels above the new posY; the tile sampling below covers nextY to
         // nextY+10, so the band checked is the 10 pixels ending at the new posY.
         int nextY = this.posY + dy - 10;
         byte look = this.getLook();
         // Border checks turn the look: a look of 1 or 9 whose next x is below 0 turns to 0 (8
         // while weaponSlot is not -1), and the three other branches do the same for the right,
         // top and bottom edges. The past flags record which edges have been met, so meeting the
         // opposite edge as well switches to a further look and recomputes the offset.
         if ((look == 1 || look == 9) && nextX < 0) {
            pastLeft = true;
            if (pastRight) {
               offset = this.getMoveOffset();
               dx = offset[0];
               dy = offset[1];
               nextX = this.posX + dx;
               nextY = this.posY + dy - 10;
               this.setLook((byte)3);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)9);
                  pastLeft = true;
               }
            } else {
               this.setLook((byte)0);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)8);
                  pastLeft = true;
               }
            }
         } else if ((look == 0 || look == 8) && nextX > MapManager.mapWidthTiles * 16) {
            pastRight = true;
            if (pastLeft) {
               offset = this.getMoveOffset();
               dx = offset[0];
               dy = offset[1];
               nextX = this.posX + dx;
               nextY = this.posY + dy - 10;
               this.setLook((byte)3);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)11);
                  pastRight = true;
               }
            } else {
               this.setLook((byte)1);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)9);
                  pastRight = true;
               }
            }
         } else if ((look == 3 || look == 11) && nextY < 0) {
            pastTop = true;
            if (pastBottom) {
               this.setLook((byte)1);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)9);
               }

               offset = this.getMoveOffset();
               dx = offset[0];
               dy = offset[1];
               nextX = this.posX + dx;
               nextY = this.posY + dy - 10;
               pastTop = true;
            } else {
               this.setLook((byte)2);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)10);
                  pastTop = true;
               }
            }
         } else if ((look == 2 || look == 10) && nextY > MapManager.mapHeightTiles * 16 + MapManager.viewYOffset + 10) {
            pastBottom = true;
            if (pastTop) {
               this.setLook((byte)1);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)9);
               }

               offset = this.getMoveOffset();
               dx = offset[0];
               dy = offset[1];
               nextX = this.posX + dx;
               nextY = this.posY + dy - 10;
               pastBottom = true;
            } else {
               this.setLook((byte)3);
               if (this.weaponSlot != -1) {
                  this.setLook((byte)11);
               }
            }
         }

         // Collects the map tiles the step would touch, as row * mapWidthTiles + column indexes.
         Vector tiles = new Vector();
         switch(this.getLook()) {
            case 0:
            case 1:
            case 8:
            case 9: {
               // Horizontal looks test one tile column, at the leading edge x+width for looks 1
               // and 9 and at x otherwise, sampling rows every 4 pixels from nextY+10 up to nextY.
               // For nextX 40, width 16, look 1 and nextY 100, the column is 56/16 = 3 and y
               // values 110, 106, 102 all give row 6, so one tile, 6 * mapWidthTiles + 3, is
               // checked.
               int column = ((this.getLook() != 1 && this.getLook() != 9 ? 0 : width) + nextX) / 16;

               for(int pixelY = nextY + 10; pixelY >= nextY; pixelY -= 4) {
                  int row = pixelY / 16;
                  Integer tile = new Integer(row * MapManager.mapWidthTiles + column);
                  // Tiles already listed are skipped so each one is tested once.
                  if (!tiles.contains(tile)) {
                     tiles.addElement(tile);
                  }
               }
               break;
            }
            case 2:
            case 3:
            case 10:
            case 11: {
               // Vertical looks test one tile row, at nextY+10 for looks 3 and 11 and at nextY
               // otherwise, sampling columns every 4 pixels from nextX+width down to nextX.
               int row = (nextY + (this.getLook() != 3 && this.getLook() != 11 ? 0 : 10)) / 16;

               for(int pixelX = nextX + width; pixelX >= nextX; pixelX -= 4) {
                  int column = pixelX / 16;
                  Integer tile = new Integer(column + MapManager.mapWidthTiles * row);
                  if (!tiles.contains(tile)) {
                     tiles.addElement(tile);
                  }
               }
               break;
            }
            default:
               break;
         }

         free = true;
         int count = tiles.size();

         // A single tile for which MapManager.isOpenTile returns false makes the whole step
         // not free.
         for(int index = 0; index < count; ++index) {
            if (!MapManager.isOpenTile(((Integer)tiles.elementAt(index)).intValue())) {
               free = false;
               break;
            }
         }

         // A step whose box would leave the map sideways, x below 0 or right edge past
         // mapWidthTiles * 16, is rejected even when its tiles are open.
         if (nextX < 0 || this.getWidth() + nextX > MapManager.mapWidthTiles * 16) {
            free = false;
         }

         // A blocked step is shortened by one pixel toward zero and tried again; facing left at
         // speed 4, dx runs -4, -3, -2, -1, and the loop gives up at 0.
         if (!free) {
            switch(this.getLook()) {
               case 0:
               case 8:
                  ++dx;
                  break;
               case 1:
               case 9:
                  --dx;
                  break;
               case 2:
               case 10:
                  ++dy;
                  break;
               case 3:
               case 11:
                  --dy;
            }
         }
      } while((dx != 0 || dy != 0) && !free);

      // Not a single pixel of movement was possible in the facing direction.
      if (dx == 0 && dy == 0) {
         // Only the outer call tries a side-step; nested calls pass retrying as true, so the
         // recursion stops one level down.
         if (!retrying) {
            byte look = this.getLook();
            switch(look) {
               case 0:
               case 1:
               case 8:
               case 9:
                  // For a sideways look the vertical look in pendingSkillType is tried first, 2 at
                  // the start; if that fails the other vertical look is tried and, on success,
                  // stored there, so the next blocked sideways step slides the same way first.
                  this.setLook(this.pendingSkillType);
                  if (!this.findFreeStep(true)) {
                     if (this.pendingSkillType == 2) {
                        this.setLook((byte)3);
                        if (this.findFreeStep(true)) {
                           this.pendingSkillType = 3;
                        }
                     } else {
                        this.setLook((byte)2);
                        if (this.findFreeStep(true)) {
                           this.pendingSkillType = 2;
                        }
                     }
                  }

                  // The original look is put back, so a successful side-step moves the hero
                  // without turning it.
                  this.setLook(look);
                  break;
               case 2:
               case 3:
               case 10:
               case 11:
                  // For a vertical look the horizontal look from getFacing is tried, then look 1
                  // when getFacing returns 0 and look 0 otherwise; no preference is stored for
                  // this case.
                  this.setLook(this.getFacing());
                  if (!this.findFreeStep(true)) {
                     if (this.getFacing() == 0) {
                        this.setLook((byte)1);
                        this.findFreeStep(true);
                     } else {
                        this.setLook((byte)0);
                        this.findFreeStep(true);
                     }
                  }

                  this.setLook(look);
            }
         }

         // False is returned here even when a nested side-step moved the hero, so the result only
         // says whether the facing direction itself was free.
         return false;
      } else {
         this.translate(dx, dy);
         return true;
      }
   }

   /**
    * Reads the skillmap resource for mapIndex and returns one value per cell whose flag bit 0x4000
    * is set, in row-major order. With mode 0 the value is the cell position packed as (row << 16)
    * + column, so row 2, column 5 gives 131077; any other mode returns the int stored after the
    * cell.
    */
   public static int[] loadSkillIds(int mapIndex, int mode) {
      byte[] data = GameCanvas.loadResource("/skillmap_" + mapIndex);
      Vector ids = null;

      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(stream);
         // Layout: a UTF title, a short column count, a short row count, then rows * columns
         // shorts; each flagged cell is followed by an int and a UTF name, and both must be read
         // to stay aligned with the next cell.
         input.readUTF();
         short columns = input.readShort();
         short rows = input.readShort();
         ids = new Vector();

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               if ((input.readShort() & 0x4000) != 0) {
                  int skillId = input.readInt();
                  if (mode == 0) {
                     ids.addElement(new Integer((row << 16) + column));
                  } else {
                     ids.addElement(new Integer(skillId));
                  }

                  input.readUTF();
               }
            }
         }

         input.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      int[] result = new int[ids.size()];

      for(int index = 0; index < ids.size(); ++index) {
         result[index] = (Integer)ids.elementAt(index);
      }

      return result;
   }

   /**
    * Same gender and job offsets as setIdleFrame, with -1 read as 0, written to skinId.
    */
   private void setMoveFrame(byte frame) {
      if (frame == -1) {
         frame = 0;
      }

      if (this.gender == 1 && this.jobCode == 0) {
         this.skinId = frame;
      } else if (this.gender == 1 && this.jobCode == 1) {
         ++frame;
         this.skinId = frame;
      } else if (this.gender == 1 && this.jobCode == 2) {
         frame += 2;
         this.skinId = frame;
      } else if (this.gender == 0 && this.jobCode == 0) {
         frame += 3;
         this.skinId = frame;
      } else if (this.gender == 0 && this.jobCode == 1) {
         frame += 4;
         this.skinId = frame;
      } else if (this.gender == 0 && this.jobCode == 2) {
         frame += 5;
         this.skinId = frame;
      }

   }

   /**
    * Reads the same skillmap resource and returns the names of the flagged cells in the same
    * row-major order as loadSkillIds, so index i of both arrays refers to the same cell.
    */
   public static String[] loadSkillNames(int mapIndex) {
      byte[] data = GameCanvas.loadResource("/skillmap_" + mapIndex);
      Vector names = null;

      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(stream);
         input.readUTF();
         short columns = input.readShort();
         short rows = input.readShort();
         names = new Vector();

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               if ((input.readShort() & 0x4000) != 0) {
                  input.readInt();
                  names.addElement(input.readUTF());
               }
            }
         }

         input.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      String[] result = new String[names.size()];

      for(int index = 0; index < names.size(); ++index) {
         result[index] = (String)names.elementAt(index);
      }

      return result;
   }

   /**
    * Writes frame plus the gender and job offset of setIdleFrame to shieldFlag; unlike
    * setIdleFrame, -1 is kept as -1 with no offset added.
    */
   private void setAttackFrame(byte frame) {
      if (frame == -1) {
         this.shieldFlag = -1;
      } else if (this.gender == 1 && this.jobCode == 0) {
         this.shieldFlag = frame;
      } else if (this.gender == 1 && this.jobCode == 1) {
         this.shieldFlag = (byte)(frame + 1);
      } else if (this.gender == 1 && this.jobCode == 2) {
         this.shieldFlag = (byte)(frame + 2);
      } else if (this.gender == 0 && this.jobCode == 0) {
         this.shieldFlag = (byte)(frame + 3);
      } else if (this.gender == 0 && this.jobCode == 1) {
         this.shieldFlag = (byte)(frame + 4);
      } else if (this.gender == 0 && this.jobCode == 2) {
         this.shieldFlag = (byte)(frame + 5);
      }

   }

   /**
    * Same rule as setAttackFrame, written to hatId: -1 stays -1, other frames get the body offset.
    */
   private void setHitFrame(byte frame) {
      if (frame == -1) {
         this.hatId = -1;
      } else if (this.gender == 1 && this.jobCode == 0) {
         this.hatId = frame;
      } else if (this.gender == 1 && this.jobCode == 1) {
         this.hatId = (byte)(frame + 1);
      } else if (this.gender == 1 && this.jobCode == 2) {
         this.hatId = (byte)(frame + 2);
      } else if (this.gender == 0 && this.jobCode == 0) {
         this.hatId = (byte)(frame + 3);
      } else if (this.gender == 0 && this.jobCode == 1) {
         this.hatId = (byte)(frame + 4);
      } else if (this.gender == 0 && this.jobCode == 2) {
         this.hatId = (byte)(frame + 5);
      }

   }

   /**
    * Returns the whole skillmap as a rows by columns grid: plain cells as read, flagged cells with
    * the flag bits masked off by 0x3fff, so 0x4005 becomes 5, with their trailing int and UTF
    * skipped. Returns null when the header cannot be read.
    */
   public static short[][] loadSkillGrid(int mapIndex) {
      int[] dimensions = new int[2];
      byte[] data = GameCanvas.loadResource("/skillmap_" + mapIndex);
      short[][] grid = null;
      ByteArrayInputStream stream;
      DataInputStream input;
      short columns;
      short rows;

      try {
         stream = new ByteArrayInputStream(data);
         input = new DataInputStream(stream);
         input.readUTF();
         columns = input.readShort();
         rows = input.readShort();
      } catch (Exception e) {
         e.printStackTrace();
         return grid;
      }

      // dimensions is {rows, columns}, so the grid is indexed grid[row][column].
      short rowCount = (short)(dimensions[0] = rows);
      dimensions[1] = columns;

      try {
         // Array.newInstance with an int array of two sizes builds the same short[rows][columns]
         // array as a plain new expression.
         grid = (short[][])Array.newInstance(short.class, dimensions);

         for(int row = 0; row < rowCount; ++row) {
            for(int column = 0; column < columns; ++column) {
               short cell = input.readShort();
               if ((cell & 0x4000) == 0) {
                  grid[row][column] = cell;
               } else {
                  grid[row][column] = (short)(cell & 0x3fff);
                  input.readInt();
                  input.readUTF();
               }
            }
         }

         input.close();
         stream.close();
         return grid;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return grid;
   }

   /**
    * Returns only the leading UTF title of the skillmap resource, or null when it cannot be read.
    */
   public static String loadSkillTitle(int mapIndex) {
      byte[] data = GameCanvas.loadResource("/skillmap_" + mapIndex);
      String title;

      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(stream);
         title = input.readUTF();
         input.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         title = null;
      }

      return title;
   }

   /**
    * Draws the overhead name block and returns the offset for the next layer up. When setting byte
    * 8 is 1 nothing is drawn and 0 is returned. Otherwise the result is offset minus one
    * lineHeight, or minus two lineHeights when a chat bubble is drawn, because offset is then
    * replaced by -lineHeight; with lineHeight 12 and offset 5 that gives -7 without chat and -24
    * with it.
    */
   @Override
   public final int paintLayer(javax.microedition.ui.Graphics graphics, int offset) {
      int result;
      if (MapManager.flagBytes != null && MapManager.flagBytes[8] == 1) {
         result = 0;
      } else {
         String name = this.name;
         int centerX = this.getScreenX() + 8;
         int top = this.getScreenY() - this.getHeight();
         int nameWidth = this.nameWidth;
         // The name is centered on screen x + 8; while this hero is questList.current the centered
         // width also includes the icon plus 2 pixels, and after the icon is drawn left moves by
         // iconWidth - 6.
         int left = centerX - ((GameConfig.questList != null && GameConfig.questList.current == this ? nameWidth + (this.iconWidth + 2) : nameWidth) >> 1);
         if (GameConfig.questList != null && GameConfig.questList.current == this) {
            UiManager.mainUiImages.draw(graphics, 26, this.nameWidth + left + UiManager.mainUiImages.getFrameWidth(26) - 5, top - (ConnectTask.lineHeight >> 1) - 2, 0, 6);
            left = this.iconWidth - 6 + left;
         }

         // The name color steps with pkValue: up to 4 uses the base color, and the bands 5 to 20,
         // 21 to 40, 41 to 80 and above 80 each pick their own color.
         int color = this.pkValue > 4 && this.pkValue <= 20 ? 16751001
               : this.pkValue > 20 && this.pkValue <= 40 ? 16724787 : this.pkValue > 40 && this.pkValue <= 80 ? 15597568 : this.pkValue > 80 ? 10027008 : 16777056;
         UiManager.drawOutlinedText(graphics, name, left, top - ConnectTask.lineHeight, color, 0);
         // Frame 17 follows the name when bit 2 of displayFlags is set, except when a quest list
         // exists, another actor is its current one and role is 1.
         if ((GameConfig.questList == null || GameConfig.questList.current == this || this.role != 1) && (this.displayFlags & 2) != 0) {
            UiManager.mainUiImages.draw(graphics, 17, this.nameWidth + left, top - ConnectTask.lineHeight);
         }

         // Team 0 draws camp logo frame 4 and team 1 frame 5; any other team draws no logo.
         if (this.team == 0) {
            UiManager.campLogoImages.draw(graphics, 4, left - 15, top - 17);
         } else if (this.team == 1) {
            UiManager.campLogoImages.draw(graphics, 5, left - 15, top - 17);
         }

         // A non-empty chat buffer is drawn one line above the name inside < > markers, centered
         // on the same x; frame 14 goes to its left only when the text equals autoChatText.
         if (!"".equals(this.chatBuffer.toString())) {
            int chatX = this.getScreenX() + 8 - (ConnectTask.fontMetrics.stringWidth("< " + this.chatBuffer.toString() + " >") >> 1);
            int chatY = top - ConnectTask.lineHeight;
            UiManager.drawOutlinedText(graphics, "< " + this.chatBuffer.toString() + " >", chatX, chatY - ConnectTask.lineHeight, 16777056, 0);
            if (this.chatBuffer.toString().equals(this.autoChatText)) {
               UiManager.mainUiImages.draw(graphics, 14, chatX - UiManager.mainUiImages.getFrameWidth(14), chatY - ConnectTask.lineHeight, 0, 20);
            }

            offset = 0 - ConnectTask.lineHeight;
         }

         result = offset - ConnectTask.lineHeight;
      }

      return result;
   }

   /**
    * Returns the first skill slot item of the given type that matches id: kind 0 compares serial,
    * any other kind compares typeId; null when nothing matches.
    */
   public final Item findSkillByPos(int id, byte kind) {
      for(int index = 0; index < this.skillSlotList.size(); ++index) {
         Item item = (Item)this.skillSlotList.elementAt(index);
         if (kind == item.type && (kind == 0 ? item.serial == id : item.typeId == id)) {
            return item;
         }
      }

      return null;
   }

   /**
    * Like findSkillByPos, but returns the match whose zero-based count equals occurrence;
    * occurrence 1 returns the second matching item, and null comes back when fewer exist.
    */
   public final Item findSkillByPosIndex(int id, byte kind, int occurrence) {
      int found = 0;

      for(int index = 0; index < this.skillSlotList.size(); ++index) {
         Item item = (Item)this.skillSlotList.elementAt(index);
         if (kind == item.type) {
            if (kind == 0) {
               if (item.serial == id) {
                  if (occurrence == found) {
                     return item;
                  }

                  ++found;
               }
            } else if (item.typeId == id) {
               if (occurrence == found) {
                  return item;
               }

               ++found;
            }
         }
      }

      return null;
   }

   /**
    * Sets standStill, the value isStandStill reports; setAutoWalk clears it again.
    */
   public final void markDirty() {
      this.standStill = true;
   }

   /** Leaves the hero standing after a battle (BattleManager.reset), with no walk left over. */
   public final void clearState() {
      this.waypoints = null;
      this.setState((byte)0);
   }

   /**
    * Sets the hero's state from input and turns it toward look. State changes are skipped while
    * role is 1 and the quest list has a current index, and whenever the state is 4. A queued
    * action or movement gives state 1, and a changed look cancels the queued action; with neither,
    * the state becomes 0 unless it is 2, which is left as it is.
    */
   public final void updateAction(byte look, boolean moving) {
      if ((GameConfig.questList.currentIndex == -1 || this.role != 1) && this.getState() != 4) {
         if (this.queuedAction != -1) {
            if (look != this.getLook()) {
               this.queuedAction = -1;
            }

            this.setState((byte)1);
         } else if (moving) {
            this.setState((byte)1);
            if (look != this.getLook()) {
               this.queuedAction = -1;
            }
         } else if (this.getState() != 2) {
            this.setState((byte)0);
         }
      }

      // A new look restarts the animation at frame 0 on the sequence for getFacing, even when the
      // state update above was skipped.
      if (look != this.getLook()) {
         this.setLook(look);
         this.sprite.setFrame(0);
         this.sprite.setSequence(this.getFacing());
      }

   }

   /**
    * Adds amount to hp and clamps the result to 0..maxHp; hp 90 with maxHp 100 and amount 30 gives
    * 100, and amount -200 gives 0.
    */
   public final void setBubblePos(int amount) {
      int value = this.hp + amount;
      if (value > this.maxHp) {
         value = this.maxHp;
      }

      this.hp = value < 0 ? 0 : value;
   }

   /**
    * Updates the equip entry whose itemId is id: status 0 removes it, any other status is stored
    * as subId with value as level, and name and infoRequested are reset. Unknown ids are ignored.
    */
   public final void setCompanionState(int id, int status, short value) {
      SkillInfo info = this.findEquipItem(id);
      if (info != null) {
         if (status == 0) {
            this.equipItems.removeElement(info);
         } else {
            info.subId = (byte)status;
            info.name = null;
            info.level = value;
            info.infoRequested = false;
         }
      }

   }

   /**
    * Appends a quest entry and re-sorts, so the list stays in descending priority.
    */
   public final void addQuestEntry(int id, String text, byte kind, byte priority) {
      Option entry = new Option();
      entry.id = id;
      entry.label = text;
      entry.colorIndex = kind;
      entry.priority = priority;
      this.questEntries.addElement(entry);
      this.sortQuests();
   }

   /**
    * Drops any companion with the same id before adding, then re-sorts, so each id appears once in
    * the list.
    */
   public final void addQuest(Quest quest) {
      if (this.findCompanion(quest.id) != null) {
         this.removeCompanion(quest.id);
      }

      this.companions.addElement(quest);
      this.sortCompanions();
   }

   /**
    * Stores event in activeEvents, removing any entry of the same tier first. Tier 1 events are
    * kept only with a positive startTime and other tiers only with a positive endTime, so an
    * expired event simply deletes its tier's entry.
    */
   public final void setActiveEvent(TierInfo event) {
      TierInfo kept;
      if (event.tier != 1 && event.endTime <= 0L) {
         kept = null;
      } else if (event.tier == 1 && event.startTime <= 0L) {
         kept = null;
      } else {
         kept = event;
      }

      TierInfo existing = null;

      for(int index = 0; index < this.activeEvents.size(); ++index) {
         existing = (TierInfo)this.activeEvents.elementAt(index);
         if (existing.tier == event.tier) {
            break;
         }

         existing = null;
      }

      if (existing != null) {
         this.activeEvents.removeElement(existing);
      }

      if (kept != null) {
         this.activeEvents.addElement(kept);
      }

   }

   /**
    * Items with stackCount 0 or less are not inserted, and positions at or past the end append.
    */
   public final void insertBagSlot(Item item, int position) {
      if (item.stackCount > 0) {
         if (position >= this.bagSlots.size()) {
            this.bagSlots.addElement(item);
         } else {
            this.bagSlots.insertElementAt(item, position);
         }
      }

   }

   /**
    * Fills the hero from a full character record. The DataReader supplies the sprite index, name,
    * spawnX, actor type, position, a payload blob and two ids; the blob is then read field by
    * field, so the read order below must match the data exactly or every later field shifts.
    */
   public final void load(DataReader reader) throws IOException {
      // skills is created here, so findSkillById and removeSkill need load to have run first.
      this.skills = new Vector();
      this.spriteIndex = reader.readInt();
      this.name = reader.readString();
      this.spawnX = reader.readShort();
      this.actorType = reader.readInt();
      this.posX = reader.readShort();
      this.posY = reader.readShort();
      byte[] payload = reader.readBytes();
      this.accountId = reader.readInt();
      this.roleId = reader.readInt();
      ByteArrayInputStream stream = new ByteArrayInputStream(payload);
      DataInputStream input = new DataInputStream(stream);
      this.gender = input.readByte();
      this.team = input.readByte();
      this.jobCode = input.readByte();
      this.level = input.readByte();
      this.rank = input.readByte();
      this.hp = input.readInt();
      this.maxHp = input.readInt();
      this.mp = input.readInt();
      this.maxMp = input.readInt();
      this.experience = input.readInt();
      this.nextSkillIndex = input.readShort();
      this.skillPoints = input.readShort();
      this.stat1 = input.readInt();
      this.stat2 = input.readInt();
      this.stat3 = input.readInt();
      this.stat4 = input.readInt();
      this.stat5 = input.readInt();
      this.speedBonus = input.readInt();
      this.stat6 = input.readInt();
      this.stat7 = input.readInt();
      this.statsChanged = true;
      this.appearanceChanged = true;
      this.stat8 = input.readInt();
      this.stat9 = input.readInt();
      this.stat10 = input.readInt();
      this.stat11 = input.readInt();
      this.stat12 = input.readInt();
      this.stat13 = input.readInt();
      this.stat14 = input.readInt();
      this.stat15 = input.readInt();
      this.stat16 = input.readInt();
      this.stat17 = input.readInt();
      this.stat18 = input.readInt();
      this.stat19 = input.readInt();
      this.stat20 = input.readInt();
      this.stat21 = input.readInt();
      this.stat22 = input.readInt();
      this.stat23 = input.readInt();
      this.stat24 = input.readInt();
      this.stat25 = input.readInt();
      this.stat26 = input.readInt();
      this.stat27 = input.readInt();
      this.stat28 = input.readInt();
      this.stat29 = input.readInt();
      this.stat30 = input.readInt();
      this.stat31 = input.readInt();
      this.stat32 = input.readInt();
      this.stat33 = input.readInt();
      this.stat34 = input.readInt();
      this.stat35 = input.readInt();
      this.stat36 = input.readInt();
      this.stat37 = input.readInt();
      this.stat38 = input.readInt();
      this.stat39 = input.readInt();
      this.stat40 = input.readInt();
      this.stat41 = input.readInt();
      this.stat42 = input.readInt();
      this.stat43 = input.readInt();
      this.stat44 = input.readInt();
      this.stat45 = input.readInt();
      this.stat46 = input.readInt();
      this.hairStyle = input.readByte();
      this.faceStyle = input.readByte();
      this.honor = input.readInt();
      this.fame = input.readInt();
      this.pkValue = input.readInt();
      this.pkCount = input.readInt();
      // Each list below is cleared before it is read, so load replaces its contents rather than
      // merging.
      this.equipItems.removeAllElements();
      byte equipCount = input.readByte();

      for(int index = 0; index < equipCount; ++index) {
         SkillInfo info = new SkillInfo();
         info.readFrom(input);
         this.equipItems.addElement(info);
      }

      this.companions.removeAllElements();
      byte companionCount = input.readByte();

      for(int index = 0; index < companionCount; ++index) {
         Quest quest = new Quest();
         quest.read(input);
         this.companions.addElement(quest);
      }

      this.sortCompanions();
      this.skillSlotList.removeAllElements();
      short skillSlotCount = input.readShort();

      for(int index = 0; index < skillSlotCount; ++index) {
         Item item = new Item();
         item.readFromStream(input);
         this.skillSlotList.addElement(item);
      }

      this.bagSlots.removeAllElements();
      short bagCount = input.readShort();

      for(int index = 0; index < bagCount; ++index) {
         Item item = new Item();
         item.readFromStream(input);
         this.bagSlots.addElement(item);
      }

      this.pendingMail.removeAllElements();
      this.statusByType.clear();
      short statusCount = input.readShort();
      boolean moveFound = false;
      boolean hitFound = false;
      boolean attackFound = false;
      boolean mountFound = false;
      boolean idleFound = false;

      for(int index = 0; index < statusCount; ++index) {
         ItemInfo info = new ItemInfo();
         info.readFromStream(input);
         // Status entries are keyed by grade, so a later entry of the same grade replaces an
         // earlier one. Grades 0, 4, 6 and 7 set the move, idle, hit and attack frames with their
         // accessories; grade 10 sets weaponSlot only while remaining is above 0.
         this.statusByType.put(new Byte(info.grade), info);
         if (info.grade == 0) {
            this.setMoveFrame(info.extra);
            this.accessoryA = info.unusedByte;
            moveFound = true;
         } else if (info.grade == 4) {
            this.setIdleFrame(info.extra);
            this.accessoryB = info.unusedByte;
            idleFound = true;
         } else if (info.grade == 6) {
            this.setHitFrame(info.extra);
            this.accessoryC = info.unusedByte;
            hitFound = true;
         } else if (info.grade == 7) {
            this.setAttackFrame(info.extra);
            this.accessoryD = info.unusedByte;
            attackFound = true;
         } else if (info.grade == 10) {
            if (info.remaining > 0) {
               this.weaponSlot = info.extra;
            } else {
               this.weaponSlot = -1;
            }

            this.accessoryE = info.unusedByte;
            mountFound = true;
         }
      }

      // Grades absent from the record reset their parts: move and idle to frame 0 plus the body
      // offset, hit and attack to -1 and weaponSlot to -1, so nothing from an earlier load
      // survives.
      if (!moveFound) {
         this.setMoveFrame((byte)-1);
      }

      if (!idleFound) {
         this.setIdleFrame((byte)-1);
      }

      if (!hitFound) {
         this.setHitFrame((byte)-1);
      }

      if (!attackFound) {
         this.setAttackFrame((byte)-1);
      }

      if (!mountFound) {
         this.weaponSlot = -1;
      }

      // While weaponSlot is set the hero starts with look 9, the right-facing look handleInput
      // uses in that case.
      if (this.weaponSlot != -1) {
         this.setLook((byte)9);
      }

      // bodyType 0..5 follows the same order as the frame offsets: gender 1 with jobs 0, 1, 2,
      // then gender 0 with jobs 0, 1, 2.
      if (this.gender == 1 && this.jobCode == 0) {
         this.bodyType = 0;
      } else if (this.gender == 1 && this.jobCode == 1) {
         this.bodyType = 1;
      } else if (this.gender == 1 && this.jobCode == 2) {
         this.bodyType = 2;
      } else if (this.gender == 0 && this.jobCode == 0) {
         this.bodyType = 3;
      } else if (this.gender == 0 && this.jobCode == 1) {
         this.bodyType = 4;
      } else if (this.gender == 0 && this.jobCode == 2) {
         this.bodyType = 5;
      }

      // createSprite has to run after gender, team and jobCode are read, since those three pick
      // the action set.
      this.createSprite();
      this.questEntries.removeAllElements();
      byte questCount = input.readByte();

      for(int index = 0; index < questCount; ++index) {
         Option entry = new Option();
         entry.id = input.readInt();
         entry.label = input.readUTF();
         entry.colorIndex = input.readByte();
         entry.priority = input.readByte();
         this.questEntries.addElement(entry);
      }

      this.sortQuests();
      // These entries, an int and a UTF each, are read and dropped only to keep the stream
      // aligned.
      byte skippedCount = input.readByte();

      for(int index = 0; index < skippedCount; ++index) {
         input.readInt();
         input.readUTF();
      }

      this.titles.removeAllElements();
      byte titleCount = input.readByte();

      for(int index = 0; index < titleCount; ++index) {
         LabeledEntry title = new LabeledEntry();
         title.count = input.readInt();
         title.index = input.readInt();
         title.label = input.readUTF();
         title.enabled = input.readBoolean();
         this.titles.addElement(title);
      }

      this.statusX = input.readInt();
      this.statusY = input.readInt();
      this.title = input.readUTF();
      byte eventCount = input.readByte();

      for(int index = 0; index < eventCount; ++index) {
         TierInfo event = new TierInfo();
         event.readFrom(input);
         this.setActiveEvent(event);
      }

      // The 32 setting bytes go into the shared MapManager.flagBytes, which paintLayer and
      // refreshChat read at entries 8, 17 and 18.
      MapManager.flagBytes = new byte[32];
      input.read(MapManager.flagBytes);

      // Settings outside 0..1 are reset; entries 15 and 16 default to on.
      for(int index = 0; index < MapManager.flagBytes.length; ++index) {
         if (MapManager.flagBytes[index] < 0 || MapManager.flagBytes[index] > 1) {
            if (index != 15 && index != 16) {
               MapManager.flagBytes[index] = 0;
            } else {
               MapManager.flagBytes[index] = 1;
            }
         }
      }

      ScriptVm.saveRecord("CROWN_OTHER_SETTING", MapManager.flagBytes);
      this.skills.removeAllElements();
      byte skillCount = input.readByte();

      for(int index = 0; index < skillCount; ++index) {
         Stage stage = new Stage();
         stage.load(input);
         this.skills.addElement(stage);
      }

      // -1 means no attached target; any other value names a skill just loaded, by spriteIndex.
      int targetSkillId = input.readInt();
      if (targetSkillId != -1) {
         this.attachTarget(this.findSkillById(targetSkillId));
      }

      this.translate(0, 0);
      this.ready = true;
      input.close();
      stream.close();
      // nameWidth and iconWidth are cached for paintLayer, and refreshChat runs last because it
      // needs title and flagBytes from this record.
      this.nameWidth = ConnectTask.fontMetrics.stringWidth(this.name);
      this.iconWidth = UiManager.mainUiImages.getFrameWidth(26);
      this.refreshChat();
   }

   /**
    * Parses one equip entry from data and appends it without checking for an existing itemId;
    * errors while closing the streams are ignored.
    */
   public final void addEquipment(byte[] data) {
      SkillInfo info = new SkillInfo();
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(stream);
      info.readFrom(input);
      this.equipItems.addElement(info);

      try {
         input.close();
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Adds title, replacing any entry with the same count, then reorders titles by ascending count
    * with a swap sort. Returns true when the title was new and false when it replaced one.
    */
   public final boolean addTitle(LabeledEntry title) {
      int titleId = title.count;
      LabeledEntry existing = null;

      for(int index = 0; index < this.titles.size(); ++index) {
         existing = (LabeledEntry)this.titles.elementAt(index);
         if (existing.count == titleId) {
            break;
         }

         existing = null;
      }

      if (existing != null) {
         this.titles.removeElement(existing);
      }

      this.titles.addElement(title);
      LabeledEntry[] sorted = new LabeledEntry[this.titles.size()];
      this.titles.copyInto(sorted);

      int index;
      for(index = 0; index < sorted.length; ++index) {
         for(int other = index + 1; other < sorted.length; ++other) {
            if (sorted[other].count < sorted[index].count) {
               LabeledEntry swap = sorted[other];
               sorted[other] = sorted[index];
               sorted[index] = swap;
            }
         }
      }

      this.titles.removeAllElements();

      for(index = 0; index < sorted.length; ++index) {
         this.titles.addElement(sorted[index]);
      }

      return existing == null;
   }

   /**
    * Starts or stops an automatic walk. Enabling is refused for role 1; it returns true when a
    * target or waypoint is set and the hero enters state 7.
    */
   public final boolean setAutoWalk(boolean enable, short mapId, short tileX, short tileY) {
      boolean result;
      if (enable) {
         if (this.role == 1) {
            result = false;
         } else {
            // Tile coordinates become pixels by shifting left 4, times 16, so tile (5, 3) is pixel
            // (80, 48).
            short targetX = (short)(tileX << 4);
            short targetY = (short)(tileY << 4);
            this.autoWalking = enable;
            // When mapId equals spawnX the hero heads straight for the point, and the target is
            // recorded in MapManager.topoData, created if absent.
            if (mapId == this.spawnX) {
               this.pathFinder.updateNearest(this.posX, this.posY, targetX, targetY);
               this.setState((byte)7);
               this.standStill = false;
               if (MapManager.topoData == null) {
                  MapManager.topoData = new MapTopology();
               }

               MapManager.topoData.mapId = mapId;
               MapManager.topoData.x = targetX;
               MapManager.topoData.y = targetY;
               result = true;
            } else if (MapManager.topoData == null) {
               this.autoWalking = false;
               result = false;
            } else if (!MapManager.topoData.findRoute(mapId, targetX, targetY)) {
               com.melmelix.crown.ui3.UiManager.showDialog("路程太遥远或者不允许从这里自动寻路到目标地点，请使用<cff0000>穿越</c>功能来传送", true);
               this.autoWalking = false;
               result = false;
            } else {
               ShortRect waypoint = MapManager.topoData.nextWaypoint();
               if (waypoint != null) {
                  this.pathFinder.updateNearest(this.posX, this.posY, waypoint.top, waypoint.right);
                  this.setState((byte)7);
                  this.standStill = false;
                  result = true;
               } else {
                  this.autoWalking = false;
                  result = false;
               }
            }
         }
      } else {
         // Stopping puts the hero back in state 0 only if a walk was running, and it always
         // reports success.
         if (this.autoWalking) {
            this.setState((byte)0);
         }

         this.autoWalking = false;
         this.standStill = false;
         result = true;
      }

      return result;
   }

   /**
    * Same matching rule as findSkillByPos, applied to bagSlots.
    */
   public final Item findSkillByPosIndexBag(int id, byte kind) {
      for(int index = 0; index < this.bagSlots.size(); ++index) {
         Item item = (Item)this.bagSlots.elementAt(index);
         if (item.type == kind && (item.type == 0 ? item.serial == id : item.typeId == id)) {
            return item;
         }
      }

      return null;
   }

   /**
    * Adds amount to mp, clamped to 0..maxMp the same way setBubblePos clamps hp.
    */
   public final void addMp(int amount) {
      int value = this.mp + amount;
      if (value > this.maxMp) {
         value = this.maxMp;
      }

      this.mp = value < 0 ? 0 : value;
   }

   /**
    * Same insertion rule as insertBagSlot, applied to skillSlotList.
    */
   public final void insertSkillSlot(Item item, int position) {
      if (item.stackCount > 0) {
         if (position >= this.skillSlotList.size()) {
            this.skillSlotList.addElement(item);
         } else {
            this.skillSlotList.insertElementAt(item, position);
         }
      }

   }

   // Replaces the skill slot list (kind 0) or the bag list with the items in the payload.
   public final void loadItemList(DataReader reader) throws IOException {
      // The list kind is read before the payload; the payload starts with a short item count.
      int kind = reader.readInt();
      byte[] payload = reader.readBytes();
      ByteArrayInputStream stream = new ByteArrayInputStream(payload);
      DataInputStream input = new DataInputStream(stream);
      short count = input.readShort();
      if (kind == 0) {
         this.skillSlotList.removeAllElements();

         for(int index = 0; index < count; ++index) {
            Item item = new Item();
            item.readFromStream(input);
            this.skillSlotList.addElement(item);
         }
      } else {
         this.bagSlots.removeAllElements();

         for(int index = 0; index < count; ++index) {
            Item item = new Item();
            item.readFromStream(input);
            this.bagSlots.addElement(item);
         }
      }

      input.close();
      stream.close();
   }

   public final boolean isStandStill() {
      return this.standStill;
   }

   /**
    * Out-of-range indexes, negative ones included, return null instead of throwing.
    */
   public final Item getSkillSlot(int index) {
      return index >= 0 && index < this.skillSlotList.size() ? (Item)this.skillSlotList.elementAt(index) : null;
   }

   public final boolean isAutoWalking() {
      return this.autoWalking;
   }

   /**
    * Searches the skill slot list first, then the bag slots.
    */
   public final Item findItemBySerial(int serial) {
      for(int index = 0; index < this.skillSlotList.size(); ++index) {
         Item item = (Item)this.skillSlotList.elementAt(index);
         if (item.serial == serial) {
            return item;
         }
      }

      for(int index = 0; index < this.bagSlots.size(); ++index) {
         Item item = (Item)this.bagSlots.elementAt(index);
         if (item.serial == serial) {
            return item;
         }
      }

      return null;
   }

   public final Item getBagSlot(int index) {
      return index >= 0 && index < this.bagSlots.size() ? (Item)this.bagSlots.elementAt(index) : null;
   }

   /**
    * Collects, in list order, the skill slot items whose typeId equals page; the array is empty
    * when none do.
    */
   public final Item[] getSkillsInPage(int page) {
      Vector matches = new Vector();

      for(int index = 0; index < this.skillSlotList.size(); ++index) {
         Item item = (Item)this.skillSlotList.elementAt(index);
         if (item.typeId == page) {
            matches.addElement(item);
         }
      }

      Item[] result = new Item[matches.size()];
      matches.copyInto(result);
      return result;
   }

   public final Quest findCompanion(int id) {
      for(int index = 0; index < this.companions.size(); ++index) {
         Quest quest = (Quest)this.companions.elementAt(index);
         if (quest.id == id) {
            return quest;
         }
      }

      return null;
   }

   /**
    * Per-frame upkeep: counts down timed events, picks the nearest player, rotates the chat bubble
    * text and re-reads the mount status.
    */
   @Override
   public final void tick() {
      for(int index = 0; index < this.activeEvents.size(); ++index) {
         TierInfo event = (TierInfo)this.activeEvents.elementAt(index);
         if (event.tier != 1) {
            // For every tier except 1, endTime drops by the milliseconds since createdTime and
            // createdTime moves to now, so endTime counts down in real time however often tick
            // runs.
            event.endTime -= System.currentTimeMillis() - event.createdTime;
            event.createdTime = System.currentTimeMillis();
         }
      }

      Npc2 nearest = null;
      // Only players at a squared distance below 3600, under 60 pixels, qualify; dx 30 and dy 40
      // give 2500 and qualify. Each player closer than the best so far is appended to nearbyList,
      // and the last of them becomes nearestMonster, or null when none is close.
      int nearestDistance = 3600;

      for(int index = 0; index < MapManager.netPlayers.size(); ++index) {
         Npc2 other = (Npc2)MapManager.netPlayers.elementAt(index);
         int dx = other.posX - this.posX;
         int dy = other.posY - this.posY;
         int distance = dx * dx + dy * dy;
         if (distance < nearestDistance) {
            this.nearbyList.addElement(other);
            nearest = other;
            nearestDistance = distance;
         }
      }

      this.nearestMonster = nearest;
      if (this.chatTimer == 0) {
         this.chatBuffer.delete(0, this.chatBuffer.length());
         ++this.chatIndex;
         if (this.chatIndex >= this.chatLines.size()) {
            this.chatIndex = 0;
         }

         if (this.chatLines.size() > 0) {
            this.chatBuffer.append(this.chatLines.elementAt(this.chatIndex));
         }
      }

      // chatTimer runs 0..chatCycleTicks-1, so each line stays up for 100 ticks.
      ++this.chatTimer;
      if (this.chatTimer == chatCycleTicks) {
         this.chatTimer = 0;
      }

      // weaponSlot follows the grade 10 status on every tick, falling to -1 when the entry is
      // missing or its remaining count is 0 or less.
      ItemInfo mount = (ItemInfo)this.statusByType.get(new Byte((byte)10));
      if (mount != null && mount.remaining > 0) {
         this.weaponSlot = mount.extra;
      } else {
         this.weaponSlot = -1;
      }

   }

   public final Option findQuestEntry(int id) {
      int count = this.questEntries.size();

      for(int index = 0; index < count; ++index) {
         Option entry = (Option)this.questEntries.elementAt(index);
         if (entry.id == id) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Rebuilds the lines the chat bubble cycles through and restarts the rotation at the first
    * tick.
    */
   public final void refreshChat() {
      int index = GameConfig.flags.titles.size() - 1;
      String title = "";

      // Scanning from the end and keeping each enabled label leaves the enabled title with the
      // lowest index in GameConfig.flags.titles.
      for(; index >= 0; --index) {
         LabeledEntry entry = (LabeledEntry)GameConfig.flags.titles.elementAt(index);
         title = entry.enabled ? entry.label : title;
      }

      // With settings loaded and entry 18 at 0, a partner gives autoChatText as the partner's icon
      // value plus a suffix chosen by gender; otherwise it is emptied. With no settings loaded it
      // keeps its old value.
      if (MapManager.flagBytes != null) {
         if (MapManager.flagBytes[18] == 0) {
            if (this.partner != null) {
               if (this.gender == 1) {
                  this.autoChatText = String.valueOf(this.partner.getIcon()) + "的老公";
               } else {
                  this.autoChatText = String.valueOf(this.partner.getIcon()) + "的老婆";
               }
            } else {
               this.autoChatText = "";
            }
         } else {
            this.autoChatText = "";
         }
      }

      // Up to three lines are added in this order: the chosen title, this.title when setting 17 is
      // 0, and autoChatText; each is left out when it equals lastChatLine.
      this.chatLines.removeAllElements();
      if (!lastChatLine.equals(title)) {
         this.chatLines.addElement(title);
      }

      if (MapManager.flagBytes != null && MapManager.flagBytes[17] == 0 && !lastChatLine.equals(this.title)) {
         this.chatLines.addElement(this.title);
      }

      if (!lastChatLine.equals(this.autoChatText)) {
         this.chatLines.addElement(this.autoChatText);
      }

      this.chatTimer = 0;
      this.chatIndex = 0;
   }

   /**
    * Matches by spriteIndex and needs load to have created skills.
    */
   public final Stage findSkillById(int id) {
      for(int index = 0; index < this.skills.size(); ++index) {
         Stage stage = (Stage)this.skills.elementAt(index);
         if (stage.spriteIndex == id) {
            return stage;
         }
      }

      return null;
   }

   /**
    * Tries one step in the current look on each idle call, unless role is 1 while the quest list
    * has a current index; the result of findFreeStep is not used.
    */
   @Override
   protected final void onIdle() {
      if (GameConfig.questList.currentIndex == -1 || this.role != 1) {
         this.findFreeStep(false);
      }

   }

   public final SkillInfo findEquipItem(int id) {
      for(int index = 0; index < this.equipItems.size(); ++index) {
         SkillInfo info = (SkillInfo)this.equipItems.elementAt(index);
         if (info.itemId == id) {
            return info;
         }
      }

      return null;
   }

   public final int[] getQuestIds() {
      int count = this.questEntries.size();
      int[] ids = new int[count];

      for(int index = 0; index < count; ++index) {
         ids[index] = ((Option)this.questEntries.elementAt(index)).id;
      }

      return ids;
   }

   /**
    * With the quest list active and role 1, speed is speedBase plus speedBonus when this hero is
    * current, or plus the current Npc2's 上下位置 otherwise, and the value is cached in currentSpeed;
    * outside that case currentSpeed is left unchanged.
    */
   @Override
   public final int getSpeed() {
      int speed;
      if (GameConfig.questList.isActive() && this.role == 1) {
         if (GameConfig.questList.current.spriteIndex == this.spriteIndex) {
            speed = this.speedBase + this.speedBonus;
            this.currentSpeed = speed;
         } else {
            speed = this.speedBase + ((Npc2)GameConfig.questList.current).上下位置;
            this.currentSpeed = speed;
         }
      } else {
         speed = this.speedBase + this.speedBonus;
      }

      return speed;
   }

   /**
    * Returns the itemIds of equip entries whose kind equals type, in list order; type -1 returns
    * all of them.
    */
   public final int[] getEquipIdsByType(int type) {
      Vector matches = new Vector();

      for(int index = 0; index < this.equipItems.size(); ++index) {
         SkillInfo info = (SkillInfo)this.equipItems.elementAt(index);
         if (type == -1 || info.kind == type) {
            matches.addElement(info);
         }
      }

      int[] ids = new int[matches.size()];

      for(int index = 0; index < matches.size(); ++index) {
         ids[index] = ((SkillInfo)matches.elementAt(index)).itemId;
      }

      return ids;
   }

   public final int[] getCompanionIds() {
      int[] ids = new int[this.companions.size()];

      for(int index = 0; index < this.companions.size(); ++index) {
         ids[index] = ((Quest)this.companions.elementAt(index)).id;
      }

      return ids;
   }

   /**
    * Turns this frame's keys into an interaction and a look and state for the hero.
    */
   public final void handleInput() {
      byte look = this.getLook();
      // Key 4 or 16 acts on what is near unless input is locked. With more than one nearby actor,
      // nearestMonster and then interactTarget move to the front, leaving interactTarget first,
      // and the list panel opens; otherwise interactTarget gets action 4, or a nearby Npc2 becomes
      // lockedTarget and the player menu opens.
      if ((ConnectTask.checkKey(4, true) || ConnectTask.checkKey(16, true)) && !GameConfig.flags.inputLocked) {
         if (this.nearbyList.size() > 1) {
            if (this.nearestMonster != null) {
               this.nearbyList.removeElement(this.nearestMonster);
               this.nearbyList.insertElementAt(this.nearestMonster, 0);
            }

            if (this.interactTarget != null) {
               this.nearbyList.removeElement(this.interactTarget);
               this.nearbyList.insertElementAt(this.interactTarget, 0);
            }

            MapManager.playerSprite = new PlayerListPanel("附 近", this.nearbyList);
         } else if (this.interactTarget != null) {
            this.interactTarget.handleAction(4);
         } else if (this.nearestMonster != null && this.nearestMonster instanceof Npc2) {
            this.lockedTarget = this.nearestMonster;
            com.melmelix.crown.ui3.UiManager.openPage("playermenu");
            ConnectTask.releaseKey(4);
            ConnectTask.releaseKey(16);
         }
      }

      boolean moving;
      // Direction keys map to looks: 0 or 13 up (2), 1 or 19 down (3), 2 or 15 left (0), 3 or 17
      // right (1), using 10, 11, 8 and 9 instead while weaponSlot is not -1.
      if ((GameConfig.questList.currentIndex == -1 || this.role != 1) && this.getState() != 4) {
         if (ConnectTask.checkKey(0, false) || ConnectTask.checkKey(13, false)) {
            look = this.weaponSlot != -1 ? (byte)10 : (byte)2;
            moving = true;
         } else if (ConnectTask.checkKey(1, false) || ConnectTask.checkKey(19, false)) {
            look = this.weaponSlot != -1 ? (byte)11 : (byte)3;
            moving = true;
         } else if (ConnectTask.checkKey(2, false) || ConnectTask.checkKey(15, false)) {
            look = this.weaponSlot != -1 ? (byte)8 : (byte)0;
            moving = true;
         } else if (ConnectTask.checkKey(3, false) || ConnectTask.checkKey(17, false)) {
            look = this.weaponSlot != -1 ? (byte)9 : (byte)1;
            moving = true;
         } else {
            moving = false;
         }
      } else {
         moving = false;
      }

      // During an automatic walk the keys change neither state nor look.
      if (!this.autoWalking) {
         this.updateAction(look, moving);
      }

   }

   /**
    * True while nextSkillIndex still points inside skillSlotList.
    */
   public final boolean hasNextSkill() {
      return this.nextSkillIndex < this.skillSlotList.size();
   }

   /**
    * Picks a row of levelDiffTable from this level minus otherLevel: -6 or less gives 0, -5 to -3
    * gives 1, -2 to 2 gives 2, 3 to 5 gives 3, and 6 or more gives 4; level 30 against 34 is -4,
    * so row 1.
    */
   public final int[] getDirectionFrames(int otherLevel) {
      int difference = this.level - otherLevel;
      int index = difference <= -6 ? 0 : (difference <= -3 ? 1 : (difference <= 2 ? 2 : (difference <= 5 ? 3 : 4)));
      return this.levelDiffTable[index];
   }

   /**
    * Builds the sprite from one of the shared action sets. The six action files load on the first
    * call only; the team 1 fields are set to the same objects as the team 0 ones, so both teams
    * share the graphics.
    */
   @Override
   public final FrameCursor createSprite() {
      if (!actionsLoaded) {
         UiManager.reserveActionFourth = new EquipSprite(GameCanvas.loadResource("/humanFemaleSoldier.act", false), true);
         UiManager.reserveActionFirst = new EquipSprite(GameCanvas.loadResource("/humanMaleSoldier.act", false), true);
         UiManager.reserveActionFifth = new EquipSprite(GameCanvas.loadResource("/humanFemaleMagician.act", false), true);
         UiManager.reserveActionSecond = new EquipSprite(GameCanvas.loadResource("/humanMaleMagician.act", false), true);
         UiManager.reserveActionSixth = new EquipSprite(GameCanvas.loadResource("/humanFemaleArcher.act", false), true);
         UiManager.reserveActionThird = new EquipSprite(GameCanvas.loadResource("/humanMaleArcher.act", false), true);
         UiManager.reserveActionTenth = UiManager.reserveActionFourth;
         UiManager.reserveActionSeventh = UiManager.reserveActionFirst;
         UiManager.reserveActionEleventh = UiManager.reserveActionFifth;
         UiManager.reserveActionEighth = UiManager.reserveActionSecond;
         UiManager.reserveActionTwelfth = UiManager.reserveActionSixth;
         UiManager.reserveActionNinth = UiManager.reserveActionThird;
         UiManager.reserveActionFourth.hide();
         UiManager.reserveActionFirst.hide();
         UiManager.reserveActionFifth.hide();
         UiManager.reserveActionSecond.hide();
         UiManager.reserveActionSixth.hide();
         UiManager.reserveActionThird.hide();
         actionsLoaded = true;
      }

      // The set is chosen by gender, team and jobCode; gender 1, team 1, job 2 gives
      // reserveActionNinth, the same object as the male archer set. Values outside 0..1 for gender
      // or team, or 0..2 for job, give null.
      EquipSprite actions = this.gender == 0 && this.team == 0 && this.jobCode == 0 ? UiManager.reserveActionFourth
            : this.gender == 1 && this.team == 0 && this.jobCode == 0 ? UiManager.reserveActionFirst
            : this.gender == 0 && this.team == 1 && this.jobCode == 0 ? UiManager.reserveActionTenth
            : this.gender == 1 && this.team == 1 && this.jobCode == 0 ? UiManager.reserveActionSeventh
            : this.gender == 0 && this.team == 0 && this.jobCode == 1 ? UiManager.reserveActionFifth
            : this.gender == 1 && this.team == 0 && this.jobCode == 1 ? UiManager.reserveActionSecond
            : this.gender == 0 && this.team == 1 && this.jobCode == 1 ? UiManager.reserveActionEleventh
            : this.gender == 1 && this.team == 1 && this.jobCode == 1 ? UiManager.reserveActionEighth
            : this.gender == 0 && this.team == 0 && this.jobCode == 2 ? UiManager.reserveActionSixth
            : this.gender == 1 && this.team == 0 && this.jobCode == 2 ? UiManager.reserveActionThird
            : this.gender == 0 && this.team == 1 && this.jobCode == 2 ? UiManager.reserveActionTwelfth
            : this.gender == 1 && this.team == 1 && this.jobCode == 2 ? UiManager.reserveActionNinth : null;
      this.sprite = null;
      // The new sprite starts at the current position on the sequence for getFacing, replacing any
      // earlier one.
      this.sprite = FrameCursor.create(actions, this.getFacing(), this.posX, this.posY, true);
      return this.sprite;
   }

   /**
    * Returns 1 when an entry with this id was removed and 0 when none existed.
    */
   public final int removeQuest(int id) {
      Option entry = this.findQuestEntry(id);
      int removed;
      if (entry != null) {
         this.questEntries.removeElement(entry);
         removed = 1;
      } else {
         removed = 0;
      }

      return removed;
   }

   /**
    * Reorders questEntries by descending priority with a swap sort while holding the list's lock;
    * entries with equal priority may change places.
    */
   public final void sortQuests() {
      synchronized(this.questEntries) {
         Option[] entries = new Option[this.questEntries.size()];
         this.questEntries.copyInto(entries);

         for(int index = 0; index < entries.length; ++index) {
            for(int other = index; other < entries.length; ++other) {
               Option later = entries[other];
               Option earlier = entries[index];
               // The comparison is negative only when the earlier entry has the lower priority,
               // which triggers a swap; priorities 1, 3, 2 end as 3, 2, 1.
               if ((earlier.priority >= later.priority ? 1 : earlier.priority < later.priority ? -1 : 0) < 0) {
                  Option swap = entries[other];
                  entries[other] = entries[index];
                  entries[index] = swap;
               }
            }
         }

         this.questEntries.removeAllElements();

         for(int index = 0; index < entries.length; ++index) {
            this.questEntries.addElement(entries[index]);
         }
      }
   }

   /**
    * Removes and returns the item at index; returns null and changes nothing when index is out of
    * range.
    */
   public final Item takeSkillSlot(int index) {
      Item item = this.getSkillSlot(index);
      if (item != null) {
         this.skillSlotList.removeElement(item);
      }

      return item;
   }

   /**
    * Same as takeSkillSlot, for bagSlots.
    */
   public final Item takeBagSlot(int index) {
      Item item = this.getBagSlot(index);
      if (item != null) {
         this.bagSlots.removeElement(item);
      }

      return item;
   }

   /**
    * Removes the skill with this spriteIndex, detaching it first if it is the attached target;
    * returns it, or null when absent.
    */
   public final Stage removeSkill(int id) {
      Stage stage = this.findSkillById(id);
      if (stage != null) {
         if (this.getTarget() != null && id == this.getTarget().spriteIndex) {
            this.attachTarget((Stage)null);
         }

         this.skills.removeElement(stage);
      }

      return stage;
   }

   /**
    * Removes the first companion with this id and re-sorts only when one was found.
    */
   public final void removeCompanion(int id) {
      boolean removed = false;

      for(int index = 0; index < this.companions.size(); ++index) {
         Quest quest = (Quest)this.companions.elementAt(index);
         if (quest.id == id) {
            this.companions.removeElement(quest);
            removed = true;
            break;
         }
      }

      if (removed) {
         this.sortCompanions();
      }

   }

   // Orders by sort key, then puts entries with state 0 before the rest.
   private void sortCompanions() {
      // Sorted by ascending order with a swap sort, then copied back in two passes that keep that
      // order within each group; orders 5 (kind 1), 2 (kind 0), 7 (kind 0) end as 2, 7, 5.
      Quest[] sorted = new Quest[this.companions.size()];
      this.companions.copyInto(sorted);
      this.companions.removeAllElements();

      for(int index = 0; index < sorted.length; ++index) {
         for(int other = index; other < sorted.length; ++other) {
            if (sorted[other].order < sorted[index].order) {
               Quest swap = sorted[other];
               sorted[other] = sorted[index];
               sorted[index] = swap;
            }
         }
      }

      int index;
      for(index = 0; index < sorted.length; ++index) {
         if (sorted[index].kind == 0) {
            this.companions.addElement(sorted[index]);
         }
      }

      for(index = 0; index < sorted.length; ++index) {
         if (sorted[index].kind != 0) {
            this.companions.addElement(sorted[index]);
         }
      }

   }
}
