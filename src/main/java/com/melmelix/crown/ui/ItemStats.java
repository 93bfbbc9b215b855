/*
 * Holds one item's stats for a CharacterScreen owner, copying most constructor arguments
 * unchanged. The four level values are shifted by an offset picked from category and tier.
 * Category 1 with tier 0, 1 or 2 gives offsets 0, 1, 2, and category 0 with the same tiers gives
 * 3, 4, 5. For levelA and levelB an input of -1 stores just the offset; for levelC and levelD, -1
 * is stored as -1. Any category and tier pair outside these six leaves the level at its default of
 * 0.
 */
package com.melmelix.crown.ui;

public final class ItemStats {
    /**
     * Not set by the constructor, so both start at 0.
     */
    byte flagA;
    byte flagB;
    private CharacterScreen owner;
    String name;
    byte category;
    byte type;
    byte tier;
    String description;
    byte cost;
    byte levelA;
    byte levelB;
    byte levelC;
    byte levelD;
    byte valueA;
    byte valueB;
    byte valueC;
    byte valueD;

    public ItemStats(CharacterScreen owner, String name, byte category, byte type, byte tier, String description, byte cost, byte levelA, byte levelB, byte levelC, byte levelD, byte valueA, byte valueB, byte valueC, byte valueD) {
        this.owner = owner;
        this.name = name;
        this.category = category;
        this.type = type;
        this.tier = tier;
        this.description = description;
        this.cost = cost;
        // Levels are offset by the category/tier combination; -1 picks the default for levelA and levelB
        if (levelA == -1) {
            // Example: category 0 with tier 1 picks offset 4, so a levelA of -1 becomes 4.
            // Category 2, or tier 3, matches no branch and leaves levelA at 0.
            if (category == 1 && tier == 0) {
                this.levelA = 0;
            } else if (category == 1 && tier == 1) {
                this.levelA = 1;
            } else if (category == 1 && tier == 2) {
                this.levelA = 2;
            } else if (category == 0 && tier == 0) {
                this.levelA = 3;
            } else if (category == 0 && tier == 1) {
                this.levelA = 4;
            } else if (category == 0 && tier == 2) {
                this.levelA = 5;
            }
        } else if (this.category == 1 && this.tier == 0) {
            this.levelA = levelA;
        } else if (this.category == 1 && this.tier == 1) {
            // byte plus int gives an int, so the sum is cast back to byte. Above 127 it wraps: 125
            // + 5 stores -126.
            this.levelA = (byte) (levelA + 1);
        } else if (this.category == 1 && this.tier == 2) {
            this.levelA = (byte) (levelA + 2);
        } else if (this.category == 0 && this.tier == 0) {
            this.levelA = (byte) (levelA + 3);
        } else if (this.category == 0 && this.tier == 1) {
            this.levelA = (byte) (levelA + 4);
        } else if (this.category == 0 && this.tier == 2) {
            // Example: category 0, tier 2 and levelA 10 store 15.
            this.levelA = (byte) (levelA + 5);
        }
        // levelB follows the same offsets and -1 handling as levelA, so the same inputs give the
        // same stored value.
        if (levelB == -1) {
            if (category == 1 && tier == 0) {
                this.levelB = 0;
            } else if (category == 1 && tier == 1) {
                this.levelB = 1;
            } else if (category == 1 && tier == 2) {
                this.levelB = 2;
            } else if (category == 0 && tier == 0) {
                this.levelB = 3;
            } else if (category == 0 && tier == 1) {
                this.levelB = 4;
            } else if (category == 0 && tier == 2) {
                this.levelB = 5;
            }
        } else if (this.category == 1 && this.tier == 0) {
            this.levelB = levelB;
        } else if (this.category == 1 && this.tier == 1) {
            this.levelB = (byte) (levelB + 1);
        } else if (this.category == 1 && this.tier == 2) {
            this.levelB = (byte) (levelB + 2);
        } else if (this.category == 0 && this.tier == 0) {
            this.levelB = (byte) (levelB + 3);
        } else if (this.category == 0 && this.tier == 1) {
            this.levelB = (byte) (levelB + 4);
        } else if (this.category == 0 && this.tier == 2) {
            this.levelB = (byte) (levelB + 5);
        }
        if (levelC == -1) {
            // Unlike levelA and levelB, -1 here is stored unchanged instead of being replaced by
            // the offset.
            this.levelC = levelC;
        } else if (this.category == 1 && this.tier == 0) {
            this.levelC = levelC;
        } else if (this.category == 1 && this.tier == 1) {
            this.levelC = (byte) (levelC + 1);
        } else if (this.category == 1 && this.tier == 2) {
            this.levelC = (byte) (levelC + 2);
        } else if (this.category == 0 && this.tier == 0) {
            this.levelC = (byte) (levelC + 3);
        } else if (this.category == 0 && this.tier == 1) {
            this.levelC = (byte) (levelC + 4);
        } else if (this.category == 0 && this.tier == 2) {
            this.levelC = (byte) (levelC + 5);
        }
        if (levelD == -1) {
            // levelD follows levelC's rule: -1 is kept, and any other value gets the category and
            // tier offset.
            this.levelD = levelD;
        } else if (this.category == 1 && this.tier == 0) {
            this.levelD = levelD;
        } else if (this.category == 1 && this.tier == 1) {
            this.levelD = (byte) (levelD + 1);
        } else if (this.category == 1 && this.tier == 2) {
            this.levelD = (byte) (levelD + 2);
        } else if (this.category == 0 && this.tier == 0) {
            this.levelD = (byte) (levelD + 3);
        } else if (this.category == 0 && this.tier == 1) {
            this.levelD = (byte) (levelD + 4);
        } else if (this.category == 0 && this.tier == 2) {
            this.levelD = (byte) (levelD + 5);
        }
        // The four values get no offset.
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.valueD = valueD;
    }
}
