package com.hypixel.hytale.server.core.asset.type.item.config;

/** Stand-in for the game server's API (not served by any registry reached). */
public class ItemTool {}
