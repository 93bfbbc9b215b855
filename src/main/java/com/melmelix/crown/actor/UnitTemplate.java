/*
 * Holds one template record, filled by load from a DataReader in a fixed field order, with setters
 * to change fields afterwards. tierKind and variant turn the two tier bytes read at the end of
 * load into skinId and weaponId. Together with team, they also pick which of twelve UiManager
 * action sprites createSprite builds. Because both tier setters read tierKind and variant, those
 * must be set before either setter is called, as load does.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;

public final class UnitTemplate extends Actor {
    private int category;
    private int rank;
    private int limit;
    private int count;
    private int cost;
    private int power;
    private int charge;
    private int quality;
    private short cooldown;
    private short speed2;
    private int range;
    private byte grade;
    private byte tierKind;
    private byte variant;
    private boolean enabled;
    private byte element;
    private String title2;
    private String icon;
    private String detail;
    private int level;
    private int subtype;

    public final String getTitle() {
        return title2;
    }

    /** Stores the tier shifted by the variant, plus 3 when tierKind is 0; -1 counts as 0. */
    public final void setPrimaryTier(byte n) {
        // Worked case: tierKind 0, variant 1 and n 2 give 2 + 4 = 6. Any tierKind other than 0 or
        // 1, or any variant other than 0 to 2, leaves skinId unchanged.
        int tv = n == -1 ? 0 : n;
        if (tierKind == 1 && variant == 0) {
            skinId = (byte)tv;
        } else if (tierKind == 1 && variant == 1) {
            tv++;
            skinId = (byte)tv;
        } else if (tierKind == 1 && variant == 2) {
            tv += 2;
            skinId = (byte)tv;
        } else if (tierKind == 0 && variant == 0) {
            tv += 3;
            skinId = (byte)tv;
        } else if (tierKind == 0 && variant == 1) {
            tv += 4;
            skinId = (byte)tv;
        } else if (tierKind == 0 && variant == 2) {
            tv += 5;
            skinId = (byte)tv;
        }
    }

    public final void setCategory(int n) {
        category = n;
    }

    /**
     * Fields are read in the exact order the stream writes them, so adding or moving a field here
     * must match the sender. If a read throws, the trace is printed; fields read so far keep their
     * new values and the rest keep their old ones.
     */
    public final void load(DataReader stream) {
        try {
            category = stream.readInt();
            limit = stream.readInt();
            rank = stream.readInt();
            title2 = stream.readString();
            subtype = stream.readInt();
            icon = stream.readString();
            level = stream.readInt();
            grade = stream.readByte();
            tierKind = stream.readByte();
            element = stream.readByte();
            variant = stream.readByte();
            quality = stream.readInt();
            enabled = stream.readBoolean();
            count = stream.readInt();
            detail = stream.readString();
            cooldown = stream.readShort();
            speed2 = stream.readShort();
            range = stream.readInt();
            cost = stream.readInt();
            power = stream.readInt();
            charge = stream.readInt();
            // Relies on tierKind and variant having been read above; calling it earlier would
            // apply the offsets of the previous values.
            setPrimaryTier(stream.readByte());
            setSecondaryTier(stream.readByte());
            accessoryA = stream.readByte();
            accessoryB = stream.readByte();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void setCooldown(short s) {
        cooldown = s;
    }

    public final void setEnabled(boolean b) {
        enabled = b;
    }

    @Override
    public final void tick() {
    }

    public final int getSubtype() {
        return subtype;
    }

    public final int getCategory() {
        return category;
    }

    /** Same mapping as setPrimaryTier, stored in weaponId. */
    public final void setSecondaryTier(byte n) {
        // Example: tierKind 1, variant 2 and n -1 give 0 + 2 = 2, stored as weaponId.
        int tv = n == -1 ? 0 : n;
        if (tierKind == 1 && variant == 0) {
            weaponId = (byte)tv;
        } else if (tierKind == 1 && variant == 1) {
            tv++;
            weaponId = (byte)tv;
        } else if (tierKind == 1 && variant == 2) {
            tv += 2;
            weaponId = (byte)tv;
        } else if (tierKind == 0 && variant == 0) {
            tv += 3;
            weaponId = (byte)tv;
        } else if (tierKind == 0 && variant == 1) {
            tv += 4;
            weaponId = (byte)tv;
        } else if (tierKind == 0 && variant == 2) {
            tv += 5;
            weaponId = (byte)tv;
        }
    }

    public final void setRank(int n) {
        rank = n;
    }

    public final void setLimit(int n) {
        limit = n;
    }

    public final String getIcon() {
        return icon;
    }

    public final void setCount(int n) {
        count = n;
    }

    public final void setDetail(String s) {
        detail = s;
    }

    public final void setSpeed(short s) {
        speed2 = s;
    }

    public final int getRank() {
        return rank;
    }

    public final void setRange(int n) {
        range = n;
    }

    public final void setCost(int n) {
        cost = n;
    }

    public final void setPower(int n) {
        power = n;
    }

    public final void setCharge(int n) {
        charge = n;
    }

    public final byte getVariant() {
        return variant;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getDetail() {
        return detail;
    }

    @Override
    public final FrameCursor createSprite() {
        // Each of the twelve branches covers one combination of tierKind 0 or 1, team 0 or 1 and
        // variant 0 to 2. Any other combination leaves def null.
        EquipSprite def = null;
        if (tierKind == 0 && team == 0 && variant == 0) {
            def = UiManager.reserveActionFourth;
        } else if (tierKind == 1 && team == 0 && variant == 0) {
            def = UiManager.reserveActionFirst;
        } else if (tierKind == 0 && team == 1 && variant == 0) {
            def = UiManager.reserveActionTenth;
        } else if (tierKind == 1 && team == 1 && variant == 0) {
            def = UiManager.reserveActionSeventh;
        } else if (tierKind == 0 && team == 0 && variant == 1) {
            def = UiManager.reserveActionFifth;
        } else if (tierKind == 1 && team == 0 && variant == 1) {
            def = UiManager.reserveActionSecond;
        } else if (tierKind == 0 && team == 1 && variant == 1) {
            def = UiManager.reserveActionEleventh;
        } else if (tierKind == 1 && team == 1 && variant == 1) {
            def = UiManager.reserveActionEighth;
        } else if (tierKind == 0 && team == 0 && variant == 2) {
            def = UiManager.reserveActionSixth;
        } else if (tierKind == 1 && team == 0 && variant == 2) {
            def = UiManager.reserveActionThird;
        } else if (tierKind == 0 && team == 1 && variant == 2) {
            def = UiManager.reserveActionTwelfth;
        } else if (tierKind == 1 && team == 1 && variant == 2) {
            def = UiManager.reserveActionNinth;
        }
        sprite = null;
        // Builds the sprite at the template's position and facing, replacing any earlier one in
        // the field and returning it.
        sprite = FrameCursor.create(def, getFacing(), posX, posY, true);
        return sprite;
    }

    public final int getLimit() {
        return limit;
    }
}
