/*
 * Holds a label with row and column for its owning ScriptVm.
 */
package com.melmelix.crown.model;

final class Slot {
   short column;
   String label;
   short row;
   private ScriptVm owner;

   Slot(ScriptVm owner) {
      this.owner = owner;
   }
}
