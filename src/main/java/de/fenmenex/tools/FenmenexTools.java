/*
 * Adds two behaviours to the game server and rewrites four tool item assets. During setup it loads
 * or writes a JSON recipe config. It then copies each configured tool's item JSON out of
 * ../Assets.zip into mods/FenmenexTools, with a replaced Recipe section and a larger
 * MaxDurability, and registers an event system that spreads each block hit of the three mining
 * tools to the 26 blocks around it. At start it resolves block indices and schedules a scan every
 * 200 ms that, for each player holding the hoe, finds newly tilled soil near them and tills its
 * tillable neighbours. The scan keeps its state in shared collections keyed by packed positions
 * and player refs, which later scans read to tell fresh tilling from soil already seen.
 */
package de.fenmenex.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Fenmenex's Tools - AoE mining tools and hoe till-assist for Hytale.
 *
 * AoE mining: pickaxe, hatchet, and shovel mine a 3x3 area per swing.
 * Hoe auto-tills: soil tilled by the Thorium Hoe triggers surrounding
 * soil to become tilled too.
 * Recipes are overridden via generated item assets.
 */
public class FenmenexTools extends JavaPlugin {

    /**
     * Written as the Version of the generated asset pack manifest.
     */
    private static final String VERSION = "2.0.0";
    /**
     * Shared by config loading, config saving and asset writing; pretty printing keeps the written
     * files readable, and with HTML escaping off, characters such as < > & = are written as they
     * are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ── Item IDs ────────────────────────────────────────────────────
    private static final String PICKAXE_ID  = "Tool_Pickaxe_Onyxium";
    private static final String HATCHET_ID  = "Tool_Hatchet_Onyxium";
    private static final String SHOVEL_ID   = "Tool_Shovel_Thorium";
    /**
     * The hoe is not in AOE_MINING_TOOLS; only the till scan checks it, against the item in the
     * player's active hotbar slot.
     */
    private static final String HOE_ID      = "Tool_Hoe_Thorium";

    /**
     * AoEDamageBlockSystem checks the damaging item's ID against this set, so hitting blocks with
     * the hoe damages only the one block.
     */
    private static final Set<String> AOE_MINING_TOOLS = new HashSet<>(Arrays.asList(
        PICKAXE_ID, HATCHET_ID, SHOVEL_ID
    ));

    // ── Hoe till-assist ────────────────────────────────────────────
    private static final String TILLED_SOIL = "Soil_Dirt_Tilled";
    /**
     * Block types the scan may turn into TILLED_SOIL; names the block asset map does not know are
     * dropped when resolved, so a missing one simply never gets tilled.
     */
    private static final String[] TILLABLE_BLOCKS = {
        "Soil_Grass", "Soil_Grass_Full", "Soil_Grass_Burnt",
        "Soil_Grass_Cold", "Soil_Grass_Deep", "Soil_Grass_Dry",
        "Soil_Grass_Sunny", "Soil_Grass_Wet",
        "Soil_Dirt", "Soil_Dirt_Burnt", "Soil_Dirt_Cold",
        "Soil_Dirt_Dry", "Soil_Dirt_Poisoned"
    };
    /**
     * Block indices of TILLABLE_BLOCKS, filled once in resolveTillableBlocks during start; if
     * resolution fails it stays empty and nothing is tilled.
     */
    private final Set<Integer> tillableBlockIds = new HashSet<>();
    /**
     * Index of TILLED_SOIL, or -1 until it is resolved or when it cannot be; hoeScanWorld does
     * nothing while it is negative.
     */
    private int tilledSoilId = -1;
    /**
     * Static and per thread, so the flag set in handle only blocks events raised on the same
     * thread while its neighbour damage is applied; it starts false on every thread.
     */
    private static final ThreadLocal<Boolean> aoeActive = ThreadLocal.withInitial(() -> false);
    /**
     * Packed positions the scan tilled itself; such blocks are never taken as fresh, which keeps
     * one hoe strike from spreading outward ring by ring.
     */
    private final Set<Long> selfTilledPositions = ConcurrentHashMap.newKeySet();
    /**
     * Packed positions of every tilled block a scan has seen and not since found untilled; a
     * tilled block in neither this set nor selfTilledPositions is a candidate for fresh tilling.
     */
    private final Set<Long> knownTilledPositions = ConcurrentHashMap.newKeySet();
    // Where each hoe holder's last scan was centred, while they keep the hoe in hand
    private final Map<PlayerRef, int[]> lastScanCentres = new ConcurrentHashMap<>();
    /**
     * Held so shutdown can cancel the repeating scan.
     */
    private ScheduledFuture<?> hoeTillTask;

    // ── Config ─────────────────────────────────────────────────────

    private ToolsConfig config = new ToolsConfig();

    // ── Config POJOs ─────────────────────────────────────────────────

    static class ToolsConfig {
        /**
         * Gson writes this field into config.json alongside the recipes.
         */
        String _info = "FenmenexTools v1.2.3 config. Restart required for changes.";
        Map<String, ToolRecipe> recipes = new LinkedHashMap<>();
        /**
         * The defaults define all four tools; a loaded config replaces the whole object, so a tool
         * left out of the file gets no generated asset.
         */
        ToolsConfig() {
            recipes.put(PICKAXE_ID, new ToolRecipe("Workbench", "Workbench_Tools", 3, 5.0,
                new RecipeInput("Tool_Pickaxe_Mithril", 1),
                new RecipeInput("Ingredient_Bar_Adamantite", 5),
                new RecipeInput("Ingredient_Leather_Storm", 2)));
            recipes.put(HATCHET_ID, new ToolRecipe("Workbench", "Workbench_Tools", 3, 5.0,
                new RecipeInput("Tool_Hatchet_Mithril", 1),
                new RecipeInput("Ingredient_Bar_Adamantite", 5),
                new RecipeInput("Ingredient_Leather_Storm", 2)));
            recipes.put(SHOVEL_ID, new ToolRecipe("Workbench", "Workbench_Tools", 2, 3.5,
                new RecipeInput("Tool_Shovel_Iron", 1),
                new RecipeInput("Ingredient_Bar_Thorium", 3),
                new RecipeInput("Ingredient_Leather_Heavy", 2)));
            recipes.put(HOE_ID, new ToolRecipe("Farmingbench", "Farming", 3, 2.5,
                new RecipeInput("Tool_Hoe_Iron", 1),
                new RecipeInput("Ingredient_Bar_Thorium", 3),
                new RecipeInput("Ingredient_Fabric_Scrap_Cindercloth", 2)));
        }
    }

    /**
     * One tool's recipe as stored in config.json; buildRecipeSection turns it into the item's
     * Recipe JSON. The no-argument constructor is the one Gson can use when reading the file.
     */
    static class ToolRecipe {
        String bench;
        String benchCategory;
        int benchTier;
        double timeSeconds;
        List<RecipeInput> inputs;
        ToolRecipe() {}
        ToolRecipe(String bench, String benchCategory, int benchTier, double timeSeconds, RecipeInput... inputs) {
            this.bench = bench;
            this.benchCategory = benchCategory;
            this.benchTier = benchTier;
            this.timeSeconds = timeSeconds;
            // Arrays.asList gives a fixed-size list backed by the varargs array; the code only
            // iterates it.
            this.inputs = Arrays.asList(inputs);
        }
    }

    /**
     * One ingredient: the item ID and how many are consumed, written out as ItemId and Quantity.
     */
    static class RecipeInput {
        String itemId;
        int quantity;
        RecipeInput() {}
        RecipeInput(String itemId, int quantity) {
            this.itemId = itemId;
            this.quantity = quantity;
        }
    }

    // ── Constructor ─────────────────────────────────────────────────

    public FenmenexTools(@Nonnull JavaPluginInit init) {
        super(init);
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    @Override
    protected void setup() {
        // Config handling (loads from the plugin's data directory)
        loadConfig();
        // Must follow loadConfig, since it reads its recipes from this.config.
        generateRecipeAssets();
        // Registers the AoE handler with the entity store so it receives DamageBlockEvent.
        getEntityStoreRegistry().registerSystem(new AoEDamageBlockSystem());
    }

    /** Load config from plugin's own directory, falling back to defaults. */
    private void loadConfig() {
        // A file that parses to a config with at least one recipe replaces the defaults. A file
        // that is empty, parses to null or has no recipes is overwritten with the defaults, and a
        // missing file and directory are created with them. Any exception, such as malformed JSON,
        // leaves the built-in defaults in memory and the file untouched.
        Path dir = getDataDirectory();
        Path cfgFile = dir.resolve("config.json");
        try {
            if (Files.exists(cfgFile)) {
                String content = new String(Files.readAllBytes(cfgFile), StandardCharsets.UTF_8);
                ToolsConfig loaded = GSON.fromJson(content, ToolsConfig.class);
                if (loaded != null && loaded.recipes != null && !loaded.recipes.isEmpty()) {
                    this.config = loaded;
                } else {
                    saveDefaultConfig(cfgFile);
                }
            } else {
                Files.createDirectories(dir);
                saveDefaultConfig(cfgFile);
            }
        } catch (Exception e) {
            // Keep built-in defaults
        }
    }

    /**
     * Writes whatever this.config holds, which on every call path here is still the built-in
     * default; a write failure is ignored and the defaults stay in effect.
     */
    private void saveDefaultConfig(Path cfgFile) {
        try {
            Files.write(cfgFile, GSON.toJson(this.config).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    @Override
    protected void start() {
        // Resolve tillable block IDs after asset system is ready
        resolveTillableBlocks();

        // Start hoe till-assist: scan for tool in hand every 200ms, till surrounding soil
        hoeTillTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                // The first run is 1000 ms after start, then every 200 ms; an exception escaping a
                // scheduled task would stop all later runs, so both the world loop and each
                // world's scan catch everything.
                try {
                    Universe.get().getWorlds().forEach((name, world) -> {
                        // Each world's scan is handed to that world through execute instead of
                        // running on the shared executor thread.
                        world.execute(() -> {
                            try { hoeScanWorld(world); } catch (Exception ignored) {}
                        });
                    });
                } catch (Exception e) {}
        }, 1000, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a run already in progress finish; no later runs start.
        if (hoeTillTask != null) hoeTillTask.cancel(false);
    }

    // ── Hoe till-assist ────────────────────────────────────────────

    private static long posKey(int x, int y, int z) {
        // Packs a block position into one long: z in the low 28 bits, y in the next 12, x from bit
        // 40 up. For example (1, 2, 3) gives 1099511627776 + 536870912 + 3 = 1100048498691.
        // Negative y and z are masked to their low bits, and x is shifted with its sign.
        return ((long) x << 40) | ((long) (y & 0xFFF) << 28) | (z & 0xFFFFFFF);
    }

    /**
     * For each player in the world, checks the active hotbar item and, while it is the hoe, scans
     * a 17 by 6 by 17 box around the player's floored position, records the tilled blocks and
     * tills around those that look freshly tilled. Exceptions are swallowed per player, so one
     * player cannot stop the scan for the rest.
     */
    private void hoeScanWorld(World world) {
        if (tilledSoilId < 0) return;
        for (PlayerRef ref : world.getPlayerRefs()) {
            try {
                Player player = ref.getComponent(Player.getComponentType());
                if (player == null) continue;

                // Check if holding the Thorium Hoe
                ItemStack active = player.getInventory().getHotbar().getItemStack((short) player.getInventory().getActiveHotbarSlot());
                // Dropping the centre when the hoe is not held means the first scan after picking
                // it up again has no last centre, so it only records tilled soil and spreads
                // nothing.
                if (active == null || active.isEmpty() || !HOE_ID.equals(active.getItemId())) { lastScanCentres.remove(ref); continue; }

                Transform t = ref.getTransform();
                if (t == null) continue;
                // Example: at (10.7, 64.2, -3.4) the centre is (10, 64, -4), since floor rounds
                // -3.4 down; the box then covers x 2..18, y 61..66, z -12..4.
                int px = (int) Math.floor(t.getPosition().x);
                int py = (int) Math.floor(t.getPosition().y);
                int pz = (int) Math.floor(t.getPosition().z);
                // put returns the previous centre, so last is the box of the scan before this one,
                // or null on the first scan with the hoe.
                int[] last = lastScanCentres.put(ref, new int[]{px, py, pz});

                // Collect tilled block positions (from all sources) in this zone
                Set<Long> currentZone = new HashSet<>();
                List<long[]> unregistered = new ArrayList<>();

                for (int x = -8; x <= 8; x++) {
                    for (int z = -8; z <= 8; z++) {
                        for (int y = -3; y <= 2; y++) {
                            int bx = px + x, by = py + y, bz = pz + z;
                            int blockId = BlockAccess.getBlock(world, bx, by, bz);
                            if (blockId == tilledSoilId) {
                                long posKey = posKey(bx, by, bz);
                                currentZone.add(posKey);
                                // A tilled block found in neither set is taken as freshly tilled
                                // by the player only where this player's last scan looked too:
                                // that scan recorded every tilled block there. Tilled soil the
                                // player only now comes near is just recorded. Blocks this task
                                // tilled itself are in selfTilledPositions, so they never spread
                                // further on later scans.
                                if (!knownTilledPositions.contains(posKey) && !selfTilledPositions.contains(posKey)
                                        && last != null && Math.abs(bx - last[0]) <= 8 && Math.abs(bz - last[2]) <= 8
                                        && by - last[1] >= -3 && by - last[1] <= 2) {
                                    // Example: with last centre (9, 64, -4), a new tilled block at
                                    // (18, 63, 0) is 9 off in x, outside that box, so it is only
                                    // recorded; one at (17, 63, 0) is inside and spreads.
                                    unregistered.add(new long[]{bx, by, bz});
                                }
                            } else {
                                // A block that is no longer tilled is forgotten, so tilling it
                                // again counts as new.
                                long posKey = posKey(bx, by, bz);
                                knownTilledPositions.remove(posKey);
                                selfTilledPositions.remove(posKey);
                            }
                        }
                    }
                }

                // Batch-insert current zone into knownTilledPositions
                knownTilledPositions.addAll(currentZone);

                // Newly tilled blocks: till adjacent tillable blocks with air above
                for (long[] pos : unregistered) {
                    // Each fresh block's eight same-height neighbours, diagonals included, are
                    // tilled if their type is in tillableBlockIds and the block above has index 0,
                    // taken as air. Results go into both sets at once, so neither this loop nor
                    // later scans take them as fresh.
                    int bx = (int) pos[0];
                    int by = (int) pos[1];
                    int bz = (int) pos[2];
                    for (int ox = -1; ox <= 1; ox++) {
                        for (int oz = -1; oz <= 1; oz++) {
                            if (ox == 0 && oz == 0) continue;
                            int nx = bx + ox, nz = bz + oz;
                            int nid = BlockAccess.getBlock(world, nx, by, nz);
                            if (tillableBlockIds.contains(nid)) {
                                if (BlockAccess.getBlock(world, nx, by + 1, nz) == 0) {
                                    BlockAccess.setBlock(world, nx, by, nz, TILLED_SOIL);
                                    long newKey = posKey(nx, by, nz);
                                    selfTilledPositions.add(newKey);
                                    knownTilledPositions.add(newKey);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) { /* swallow */ }
        }
        // Bound the tracking sets
        if (selfTilledPositions.size() > 5000) selfTilledPositions.clear();
        // The centres go too, so no scan takes the blocks it forgot for freshly tilled ones.
        if (knownTilledPositions.size() > 10000) { knownTilledPositions.clear(); lastScanCentres.clear(); }
    }

    // ── Recipe asset generation ──────────────────────────────────────

    private int generateRecipeAssets() {
        // Paths are relative to the server's working directory. The manifest is written first,
        // even when ../Assets.zip is missing; in that case 0 is returned and no item files are
        // written. Otherwise the result counts the item files written.
        int count = 0;
        File manifest = new File("mods/FenmenexTools/manifest.json");
        manifest.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(manifest), StandardCharsets.UTF_8))) {
            JsonObject m = new JsonObject();
            m.addProperty("Group", "de.fenmenex");
            m.addProperty("Name", "FenmenexToolsPack");
            m.addProperty("Version", VERSION);
            m.addProperty("Description", "AoE Super-Tools recipe overrides");
            out.print(GSON.toJson(m));
        } catch (Exception e) {}

        Map<String, String> assetPaths = new LinkedHashMap<>();
        assetPaths.put(PICKAXE_ID, "Server/Item/Items/Tool/Pickaxe/Tool_Pickaxe_Onyxium.json");
        assetPaths.put(HATCHET_ID, "Server/Item/Items/Tool/Hatchet/Tool_Hatchet_Onyxium.json");
        assetPaths.put(SHOVEL_ID, "Server/Item/Items/Tool/Shovel/Tool_Shovel_Thorium.json");
        assetPaths.put(HOE_ID, "Server/Item/Items/Tool/Hoe/Tool_Hoe_Thorium.json");

        // The base item JSON is read from this archive; only tools whose ID is in assetPaths and
        // whose entry exists in the archive get an output file, and the rest are skipped without a
        // message.
        File zipFile = new File("../Assets.zip");
        if (!zipFile.exists()) return 0;

        try (ZipFile zf = new ZipFile(zipFile)) {
            for (Map.Entry<String, ToolRecipe> entry : config.recipes.entrySet()) {
                // Each tool is tried on its own, so one bad recipe or asset file does not stop the
                // others.
                try {
                    String toolId = entry.getKey();
                    ToolRecipe recipe = entry.getValue();
                    String assetPath = assetPaths.get(toolId);
                    if (assetPath == null) continue;
                    ZipEntry ze = zf.getEntry(assetPath);
                    if (ze == null) continue;
                    String json = readStream(zf.getInputStream(ze));
                    // Text saved with a UTF-8 byte order mark decodes with U+FEFF as its first
                    // character; it is dropped so parsing starts at the opening brace.
                    if (json.startsWith("\uFEFF")) json = json.substring(1);
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    JsonObject recipeJson = buildRecipeSection(recipe);
                    // add replaces any Recipe the base asset already has; every other property is
                    // kept as read.
                    root.add("Recipe", recipeJson);
                    // Multiply MaxDurability by 200
                    if (root.has("MaxDurability")) {
                        // Example: a base MaxDurability of 500 becomes 100000. The product is an
                        // int, so a base above 10737418 wraps past Integer.MAX_VALUE.
                        int baseDur = root.get("MaxDurability").getAsInt();
                        root.addProperty("MaxDurability", baseDur * 200);
                    }
                    // The output mirrors the archive path, e.g.
                    // mods/FenmenexTools/Server/Item/Items/Tool/Hoe/Tool_Hoe_Thorium.json.
                    File out = new File("mods/FenmenexTools/" + assetPath);
                    out.getParentFile().mkdirs();
                    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
                        pw.print(GSON.toJson(root));
                    }
                    count++;
                } catch (Exception e) {
                    System.err.println("FenmenexTools: no recipe asset for " + entry.getKey() + ": " + e);
                }
            }
        } catch (Exception e) {}
        return count;
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8 once at the end,
     * so a multi-byte character split across chunks still decodes correctly.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int rd;
        while ((rd = is.read(buf)) != -1) b.write(buf, 0, rd);
        return b.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Example: the default shovel becomes TimeSeconds 3.5, Input [{ItemId Tool_Shovel_Iron,
     * Quantity 1}, …] and one BenchRequirement {Id Workbench, Type Crafting, Categories
     * [Workbench_Tools], RequiredTierLevel 2}. A null inputs list from a hand-edited config throws
     * here, and the caller's per-tool catch reports it.
     */
    private JsonObject buildRecipeSection(ToolRecipe recipe) {
        JsonObject r = new JsonObject();
        r.addProperty("TimeSeconds", recipe.timeSeconds);
        JsonArray inputs = new JsonArray();
        for (RecipeInput ri : recipe.inputs) {
            JsonObject inp = new JsonObject();
            inp.addProperty("ItemId", ri.itemId);
            inp.addProperty("Quantity", ri.quantity);
            inputs.add(inp);
        }
        r.add("Input", inputs);
        JsonArray req = new JsonArray();
        JsonObject bench = new JsonObject();
        bench.addProperty("Id", recipe.bench);
        bench.addProperty("Type", "Crafting");
        JsonArray cats = new JsonArray();
        cats.add(recipe.benchCategory);
        bench.add("Categories", cats);
        bench.addProperty("RequiredTierLevel", recipe.benchTier);
        req.add(bench);
        r.add("BenchRequirement", req);
        return r;
    }

    /**
     * Called from start; getIndex signals an unknown name with Integer.MIN_VALUE. Without the
     * tilled soil index the whole till-assist stays off, while unknown tillable names are just
     * left out of the set.
     */
    private void resolveTillableBlocks() {
        try {
            tilledSoilId = BlockType.getAssetMap().getIndex(TILLED_SOIL);
            if (tilledSoilId == Integer.MIN_VALUE) {
                tilledSoilId = -1;
                return;
            }
            for (String id : TILLABLE_BLOCKS) {
                int idx = BlockType.getAssetMap().getIndex(id);
                if (idx != Integer.MIN_VALUE) // Integer.MIN_VALUE = not found
                    tillableBlockIds.add(idx);
            }
        } catch (Exception e) {
            tilledSoilId = -1;
        }
    }

    // ── AoE mining ───────────────────────────────────────────────────

    public class AoEDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {

        /**
         * Registers for DamageBlockEvent only.
         */
        public AoEDamageBlockSystem() { super(DamageBlockEvent.class); }

        /**
         * For one of the three mining tools with positive damage, damages each of the 26 blocks in
         * the 3 by 3 by 3 cube around the target, skipping blocks at y below 0 and those with
         * index 0, and passes the tool's ItemTool data when the item asset has one.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull DamageBlockEvent event) {

            if (aoeActive.get()) return;

            ItemStack tool = event.getItemInHand();
            if (tool == null || tool.isEmpty()) return;
            String toolId = tool.getItemId();
            if (toolId == null || !AOE_MINING_TOOLS.contains(toolId)) return;
            // Events with zero or negative damage are ignored, so only real hits spread.
            if (event.getDamage() <= 0) return;

            Vector3i originPos = event.getTargetBlock();
            // The world comes from the entity store's external data; without one nothing spreads.
            World world = store.getExternalData().getWorld();
            if (world == null) return;

            int cx = originPos.x(), cy = originPos.y(), cz = originPos.z();
            ChunkStore chunkStore = world.getChunkStore();
            Store<ChunkStore> chunkStoreInner = chunkStore.getStore();

            // Stays null if the asset lookup throws or the item has no tool data; the damage call
            // then receives null.
            ItemTool itemTool = null;
            try {
                Item itemAsset = Item.getAssetMap().getAsset(toolId);
                if (itemAsset != null) itemTool = itemAsset.getTool();
            } catch (Exception ignored) {}

            // Guards against recursion from the damage applied below
            aoeActive.set(true);
            try {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) continue;
                            int x = cx + dx, y = cy + dy, z = cz + dz;
                            if (y < 0) continue;
                            if (BlockAccess.getBlock(world, x, y, z) == 0) continue;
                            // A neighbour may lie in a different chunk section than the target, so
                            // the section reference is fetched for each block; a null or invalid
                            // one is skipped.
                            Ref<ChunkStore> chunkRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
                            if (chunkRef != null && chunkRef.isValid())
                                BlockHarvestUtils.performBlockDamage(
                                    new Vector3i(x, y, z), tool, itemTool, 1.0f, 0,
                                    false, chunkRef, commandBuffer, chunkStoreInner);
                        }
            } catch (Exception e) {
            } finally {
                // Reset in finally so an exception mid-loop cannot leave the flag set and switch
                // off AoE on this thread for good.
                aoeActive.set(false);
            }
        }

        /**
         * The handler reads only the event and the store's world, not the firing entity's
         * components; the query is the empty archetype and the dependencies are
         * RootDependency.lastSet().
         */
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }
}
