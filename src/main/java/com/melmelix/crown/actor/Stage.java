/*
 * Holds one battle unit read from a serialized layout: a fixed header of sprite, name, box size,
 * health and position values, then an optional extended block of tier, animation, motion and
 * combat numbers, a list of SkillInfo entries, ItemInfo records keyed by grade and TierInfo
 * effects. loadFrom and load read the same layout; loadFrom takes a DataReader and gets the
 * extended block as one byte array, while load reads everything straight from a DataInputStream
 * with UTF strings. After reading, entries are sorted into vectors by kind and can be looked up by
 * id or kind. Tier effects pass through updateTier, which keeps at most one active effect per
 * tier. Drawing goes through the inherited paint or the static drawInto, which uses the sprite
 * that createSprite builds.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.battle.TierInfo;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Stage extends BattleUnit
{

	/**
	 * lightLevel is read in the header and read again in the extended block, which overwrites it;
	 * rowIndex is only set by the extended block.
	 */
	public byte category, lightLevel, rowIndex;
	public int health, maxHealth, x, y, zoom, layer;
	
	/**
	 * These fields are set only when the extended block is present; otherwise they keep their
	 * previous values.
	 */
	public int offsetX, offsetY,
			frameCount,
			frameRate,
			startFrame,
			endFrame,
			loopCount,
			frameDelay,
			flags,
			speedX,
			speedY,
			hitWidth,
			hitHeight,
			spawnX,
			spawnY,
			colorKey,
			mode,
			stateA,
			stateB,
			stateC,
			stateD,
			timerA,
			timerB,
			rangeMin,
			rangeMax,
			gravity,
			friction,
			bounceX,
			bounceY,
			damage,
			armor,
			jumpForce,
			dashForce,
			reloadTime,
			cooldown,
			burstCount,
			burstDelay,
			ammo,
			maxAmmo;

	public byte jobCode, gender, level;
	public int exp, activity, fullness, loyalty, strengthBonus, agilityBonus, wisdomBonus, physiqueBonus;
	// Base values shown next to the bonuses in PetPanel (attribute codes 1..4).
	public int strength, agility, wisdom, physique;
	// Attribute values by update code (PacketParser.applyAttributes) that no named field holds yet.
	public int attr6, attr7, attr8, attr9, attr10, attr11, attr14, attr15, attr16, attr17, attr18, attr19, attr20, attr21, attr22,
			attr23, attr24, attr25, attr26, attr27, attr28, attr29, attr30, attr31, attr40, attr41, attr64,
			attr72, attr73, attr74, attr75, attr76, attr77, attr78, attr79, attr80, attr102;
	/**
	 * Records the flag from the most recent load and decides whether the extended block was
	 * parsed.
	 */
	public boolean hasExtended;
	// Set from another player's update (Npc2); not read here.
	public String areaKey;
	public byte usedSprite, boxHeightCode;
	public int spin;
	public int score;
	public int lives;
	public long startTime, endTime;
	private String label;
	/**
	 * Holds the short read before each SkillInfo in the latest load, so indexList[i] pairs with
	 * the i-th entry added by that load.
	 */
	private int[] indexList; 
	
	/**
	 * Every SkillInfo in the order it was read; findActorById and actorIdsOfType search this
	 * vector.
	 */
	public Vector entries = new Vector();

	public Stage()
	{ 
		// ready starts true so paint draws from construction on; paint skips drawing while it is
		// false.
		ready = true;
	}
	
	/**
	 * These vectors are subsets of entries split by kind 0, 1 and 2; an entry of any other kind
	 * appears only in entries.
	 */
	public Vector typeZeroEntries = new Vector();
	public Vector typeOneEntries = new Vector();
	public Vector typeTwoEntries = new Vector();
	
	/**
	 * ItemInfo entries keyed by their byte key
	 */
	public Hashtable tilesByKey = new Hashtable();

	public String description;
	
	/**
	 * Changed only by updateTier, which keeps at most one effect per tier value.
	 */
	private Vector activeEffects = new Vector();
	
	/**
	 * Empty: this unit does nothing of its own on each tick.
	 */
	@Override
	public final void tick()
	{}
 
	public final void loadFrom(DataReader dis)
	{
		// An IOException is swallowed. Fields read before the failure keep their new values and
		// the rest keep their old ones.
		try
		{ 
			this.spriteIndex = dis.readInt();
			this.name = dis.readString();
			this.description = dis.readString();
			
			this.category = dis.readByte();
			this.lightLevel = dis.readByte();
			
			this.depth = dis.readInt();
			this.boxWidth = dis.readInt();
			this.boxHeight = dis.readInt();
			this.health = dis.readInt();
 			this.maxHealth = dis.readInt();
 			this.baseArmor = dis.readInt();
 			this.baseSpeed = dis.readInt();
			this.x = dis.readInt();
			
			this.y = dis.readInt();
			
			this.zoom = dis.readInt();
			this.flags = dis.readInt();
		    this.label = dis.readString();
		    
		    // The extended block arrives as one byte array from readBytes and is parsed with its
		    // own stream, in the same field order that load uses.
		    hasExtended = dis.readBoolean();
		    if(hasExtended == true)
		    { 
		    	byte[] bytes = dis.readBytes();
			    
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				
				DataInputStream dis2 = new DataInputStream(bais);
		    	
		    	this.tier = dis2.readByte();
		    	
		    	this.rowIndex = dis2.readByte();
		    	
		    	// Overwrites the lightLevel read in the header; health, maxHealth, baseArmor and
		    	// baseSpeed below are overwritten the same way.
		    	this.lightLevel = dis2.readByte();
		    	
		    	this.baseSkill = dis2.readByte();
		    	
		    	this.health = dis2.readInt();
		    	
		    	this.maxHealth = dis2.readInt();
		    	
		    	this.baseArmor = dis2.readInt();
		    	
		    	this.baseSpeed = dis2.readInt();
		    	 
		    	this.layer = dis2.readInt();
		    	this.offsetX = dis2.readInt();
		    	this.offsetY = dis2.readInt();
		    	this.frameCount = dis2.readInt();
		    	this.frameRate = dis2.readInt();
		    	this.startFrame = dis2.readInt();
		    	this.endFrame = dis2.readInt();
		    	this.frameDelay = dis2.readInt();
		    	this.loopCount = dis2.readInt();
		    	this.speedX = dis2.readInt();
		    	this.speedY = dis2.readInt();
		    	this.hitWidth = dis2.readInt();
		    	this.hitHeight = dis2.readInt();
		    	this.spawnX = dis2.readInt();
		    	this.spawnY = dis2.readInt();
		    	this.colorKey = dis2.readInt();
		    	this.mode = dis2.readInt();
		    	this.stateA = dis2.readInt();
		    	this.stateB = dis2.readInt();
		    	this.stateC = dis2.readInt();
		    	this.stateD = dis2.readInt();
		    	this.timerA = dis2.readInt();
		    	this.timerB = dis2.readInt();
		    	this.rangeMin = dis2.readInt();
		    	this.rangeMax = dis2.readInt();
		    	this.gravity = dis2.readInt();
		    	this.friction = dis2.readInt();
		    	this.bounceX = dis2.readInt();
		    	this.bounceY = dis2.readInt();
		    	this.damage = dis2.readInt();
		    	this.armor = dis2.readInt();
		    	// dashForce is read before jumpForce, unlike the field declaration order; the
		    	// stream order must match exactly in both loaders.
		    	this.dashForce = dis2.readInt();
		    	this.jumpForce = dis2.readInt();
		    	this.reloadTime = dis2.readInt();
		    	this.cooldown = dis2.readInt();
		    	this.burstCount = dis2.readInt();
		    	this.burstDelay = dis2.readInt();
		    	this.ammo = dis2.readInt();
		    	this.maxAmmo = dis2.readInt();
		    	
		    	// The count is a signed byte, so at most 127 entries can be listed.
		    	byte sizeOf = dis2.readByte();
			    
		    	indexList = new int[sizeOf];
		    	
		    	for(int i=0;i<indexList.length;i++)
		    	{
		    		indexList[i] = dis2.readShort();
		    		SkillInfo actor = new SkillInfo();
		    		actor.readFrom(dis2);
		    		entries.addElement(actor );
		    	}

		    	// This loop walks all of entries, including any left from an earlier load, and
		    	// files each one by its kind.
		    	for(int i=0;i<entries.size();i++)
		    	{
		    		SkillInfo actor = (SkillInfo)entries.elementAt(i);
		    		if(actor.kind == 0)
		    		{
		    			typeZeroEntries.addElement(actor);
		    		}
		    		else if(actor.kind == 1)
		    		{
		    			typeOneEntries.addElement(actor);
		    		}
		    		else if(actor.kind == 2)
		    		{
		    			typeTwoEntries.addElement(actor);
		    		}
		    	}
            	short itemCount = dis2.readShort();
			    
		    
				for(int i=0;i<itemCount;i++)
				{
			    	ItemInfo info = new ItemInfo();
			    	info.readFromStream(dis2);
			    	// Entries with the same grade share a key, so a later one replaces an earlier
			    	// one.
			    	tilesByKey.put(new Byte(info.grade),info);
				}
				

            	// sizeOf is reused here for the number of TierInfo records, each applied in stream
            	// order.
            	sizeOf = dis2.readByte();
			    
				for(int i=0;i<sizeOf;i++)
				{
					TierInfo info = new TierInfo();
					info.readFrom(dis2);
					updateTier(info);
				}
				
				bais.close();
				dis2.close();
		    	
		    }
			 
		} catch(IOException ioex)
		{
			
		} 
	}
	
	/**
	 * Reads the same layout as loadFrom, but strings come through readUTF and the extended block
	 * follows inline.
	 */
	@Override
	public final void load(DataInputStream dis)
	{
		try
		{
		    this.spriteIndex = dis.readInt();
		    this.name = dis.readUTF();
		    this.description = dis.readUTF();
			this.category = (byte) dis.readByte();
			this.lightLevel = (byte) dis.readByte();
			this.depth = dis.readInt();
			this.boxWidth = dis.readInt();
			this.boxHeight = dis.readInt();
			this.health = dis.readInt();
 			this.maxHealth = dis.readInt();
 			this.baseArmor = dis.readInt();
 			this.baseSpeed = dis.readInt();
			this.x = dis.readInt();
			this.y = dis.readInt();
			this.zoom = dis.readInt();
			this.flags = dis.readInt();
		    this.label = dis.readUTF();
		   
		    hasExtended = dis.readBoolean();
		    if(hasExtended == true)
		    {
		    	this.tier = (byte) dis.readByte();
		    	
		    	this.rowIndex = (byte) dis.readByte();
		    	
		    	this.lightLevel = (byte) dis.readByte();
		    	
		    	this.baseSkill = (byte) dis.readByte();
		    	
		    	this.health = dis.readInt();
		    	
		    	this.maxHealth = dis.readInt();
		    	
		    	this.baseArmor = dis.readInt();
		    	
		    	this.baseSpeed = dis.readInt();
		    	
		    	this.layer = dis.readInt();
		    	this.offsetX = dis.readInt();
		    	this.offsetY = dis.readInt();
		    	this.frameCount = dis.readInt();
		    	this.frameRate = dis.readInt();
		    	this.startFrame = dis.readInt();
		    	this.endFrame = dis.readInt();
		    	this.frameDelay = dis.readInt();
		    	this.loopCount = dis.readInt();
		    	this.speedX = dis.readInt();
		    	this.speedY = dis.readInt();
		    	this.hitWidth = dis.readInt();
		    	this.hitHeight = dis.readInt();
		    	this.spawnX = dis.readInt();
		    	this.spawnY = dis.readInt();
		    	this.colorKey = dis.readInt();
		    	this.mode = dis.readInt();
		    	this.stateA = dis.readInt();
		    	this.stateB = dis.readInt();
		    	this.stateC = dis.readInt();
		    	this.stateD = dis.readInt();
		    	this.timerA = dis.readInt();
		    	this.timerB = dis.readInt();
		    	this.rangeMin = dis.readInt();
		    	this.rangeMax = dis.readInt();
		    	this.gravity = dis.readInt();
		    	this.friction = dis.readInt();
		    	this.bounceX = dis.readInt();
		    	this.bounceY = dis.readInt();
		    	this.damage = dis.readInt();
		    	this.armor = dis.readInt();
		    	this.dashForce = dis.readInt();
		    	this.jumpForce = dis.readInt();
		    	this.reloadTime = dis.readInt();
		    	this.cooldown = dis.readInt();
		    	this.burstCount = dis.readInt();
		    	this.burstDelay = dis.readInt();
		    	this.ammo = dis.readInt();
		    	this.maxAmmo = dis.readInt();
		    	
		    	byte sizeOf = (byte)dis.readByte();
			    
		    	indexList = new int[sizeOf];
		    	
		    	for(int i=0;i<indexList.length;i++)
		    	{
		    		indexList[i] = (int)dis.readShort();
		    		SkillInfo actor = new SkillInfo();
		    		
 		    		actor.readFrom(dis);
		    		entries.addElement(actor);
		    	}

		    	for(int i=0;i<entries.size();i++)
		    	{
		    		SkillInfo actor = (SkillInfo)entries.elementAt(i);
		    		if(actor.kind == 0)
		    		{
		    			typeZeroEntries.addElement(actor);
		    		}
		    		else if(actor.kind == 1)
		    		{
		    			typeOneEntries.addElement(actor);
		    		}
		    		else if(actor.kind == 2)
		    		{
		    			typeTwoEntries.addElement(actor);
		    		}
		    	}
            	
            	
            	short itemCount = dis.readShort();
			    
		    
				for(int i=0;i<itemCount;i++)
				{
			    	ItemInfo info = new ItemInfo();
			    	info.readFromStream(dis);
			    	tilesByKey.put(new Byte(info.grade),info);
				}
				
		  
		   		sizeOf = (byte)dis.readByte();
			    
				for(int i=0;i<sizeOf;i++)
				{
					TierInfo info = new TierInfo();
 					info.readFrom(dis);
					updateTier(info);
				}

		    }	
		    
		}catch(IOException ex)
		{
			
		}
	}
	
	/**
	 * Replaces any active effect of the same tier; an effect without
	 * remaining time is only removed, not added.
	 */
	private void updateTier( TierInfo effect )
	{
		
		// An effect counts as void when nothing remains of it. For tier 1 that means startTime is
		// 0 or less; for any other tier, endTime is 0 or less. Example: tier 1 with startTime 0 is
		// void, so it only removes the existing tier-1 effect. Tier 3 with endTime 5000 is not
		// void, so it replaces the existing tier-3 effect.
		boolean isVoid =  ((effect.tier != 1 && effect.endTime > 0) || (effect.tier == 1 && effect.startTime > 0))? false : true;
		
		TierInfo old = null; 
		
		TierInfo removeEffect = null;
		
		for (int i = 0; i < activeEffects.size(); i++) 
		{
			
			old = (TierInfo) activeEffects.elementAt(i);
			
			if (old.tier == effect.tier) 
			{
				
				removeEffect = old;
				// Stops at the first match; since every add first removes the old effect, there is
				// never more than one per tier.
				break;
			}
			
 		}
		
		if (removeEffect != null)
		{
			
			activeEffects.removeElement(removeEffect);
			
  		}
 		if (!isVoid)
		{
			
			activeEffects.addElement(effect);
			
  		} 
 		
	}
	
	/**
	 * Draws through BattleUnit only while ready is set.
	 */
	@Override
	public final void paint(javax.microedition.ui.Graphics g)
	{ 
		 if(ready)
		 {
 			 super.paint(g);
		 }
	}
	
	/**
	 * Linear search by itemId that returns the first match in read order, or null when none
	 * matches.
	 */
	public final SkillInfo findActorById(int id)
	{
		 for(int i=0;i<entries.size();i++)
		 {
			SkillInfo info = (SkillInfo)entries.elementAt(i);
			if(info.itemId == id)
			{
			    return info;
 			}
 		 }
	
		return null;
	} 
	
	/**
	 * A kind of -1 matches every entry. Example: entries with kinds [0,2,0] and ids [5,7,9] give
	 * [5,9] for kind 0 and [5,7,9] for -1.
	 */
	public final int[] actorIdsOfType(int kind)
	{
		Vector flaggedObjects = new Vector();
		for(int i=0;i<entries.size();i++)
		{
			SkillInfo actor = (SkillInfo)entries.elementAt(i);
			
			if(kind == -1 || actor.kind == kind)
			{
				flaggedObjects.addElement(actor);
			}
		}
		

		// The result is sized to the matches, so an unmatched kind gives an empty array rather
		// than null.
		int[] values = new int[flaggedObjects.size()];
		
		for(int i=0;i<flaggedObjects.size();i++)
		{
			values[i] = ((SkillInfo)flaggedObjects.elementAt(i)).itemId;
		}
		
		return values;
	}
	
	/**
	 * Adds amt, then clamps the result to 0..maxHealth. Example: health 80, maxHealth 100, amt 50
	 * gives 130, clamped to 100; amt -90 gives -10, clamped to 0.
	 */
	public final void adjustHealth(int amt)
	{
		health += amt;
		
		if(health > maxHealth)
		{
			health = maxHealth;
		}
		
		if(health < 0)
		{ 
			health = 0;
		}
		
	}
	
	/**
	 * Expects unit.sprite to be set already, as createSprite does. It advances one frame, switches
	 * to sequence 1 and draws at the given canvas position.
	 */
	public static void drawInto(Stage unit, javax.microedition.ui.Graphics canvas, int posX, int posY) 
	{
        // The image is requested by box width only while boundsDirty is false.
        if(!unit.boundsDirty)
        {

            ImageCache.requestImage(unit.getBoxWidth(), unit);
        }

        unit.sprite.nextFrame();

        unit.sprite.setSequence(1);

        unit.sprite.drawAt(canvas, posX, posY);
    }

	/**
	 * Builds the sprite from the monster action set with the current facing and position, stores
	 * it in sprite and returns that same object.
	 */
	@Override
	public final FrameCursor createSprite()
	{
		sprite = FrameCursor.create(UiManager.monsterActionSet, getFacing(), posX, posY, true); 
		return sprite;
	}
	
}
