/*
 * Holds a hit's held item, target position and damage, fixed at construction.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** Stand-in for the game server's API (not served by any registry reached). */
public class DamageBlockEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final float damage;

    public DamageBlockEvent(ItemStack itemInHand, Vector3i targetBlock, float damage) {
        this.itemInHand = itemInHand; this.targetBlock = targetBlock; this.damage = damage;
    }
    public ItemStack getItemInHand() { return itemInHand; }
    public Vector3i getTargetBlock() { return targetBlock; }
    public float getDamage() { return damage; }
}
