/*
 * Runs the plug-in as ExampleServer does and checks its three jobs: writing config.json and the
 * recipe-override pack, breaking blocks around a tool hit, and tilling around a hoe holder. Each
 * test gets a fresh plug-in, data folder and "default" world, while ../Assets.zip and
 * mods/FenmenexTools, which resolve against the working directory, are cleared in setUp. The
 * till-assist tests depend on timing: the plug-in must be started, its first scan passed, and only
 * then the tilled block set on the world thread.
 */
package de.fenmenex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import de.fenmenex.tools.example.ExampleServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joml.Vector3i;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in's jobs, run as the example server runs them, in the server folder target/server. */
public class FenmenexToolsTest {

    /**
     * The same relative path names the pickaxe's entry in Assets.zip and its override file under
     * PACK.
     */
    private static final String PICKAXE_ASSET = "Server/Item/Items/Tool/Pickaxe/Tool_Pickaxe_Onyxium.json";
    private static final Path ASSETS_ZIP = Path.of("../Assets.zip");
    private static final Path PACK = Path.of("mods/FenmenexTools");

    /**
     * A new folder per test, so a config.json written by one test is never read by the next.
     */
    @Rule public TemporaryFolder dataFolder = new TemporaryFolder();
    private JavaPlugin plugin;
    private Path config;
    private World world;

    @Before
    public void setUp() throws Exception {
        // Clears what an earlier test wrote; reverse order deletes files before their directories,
        // which must be empty to be deleted.
        Files.deleteIfExists(ASSETS_ZIP);
        if (Files.exists(PACK)) try (Stream<Path> files = Files.walk(PACK)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        plugin = ExampleServer.load(dataFolder.getRoot().toPath());
        config = dataFolder.getRoot().toPath().resolve("config.json");
        // Registering the same keys again keeps their first indexes in the asset map, so block ids
        // stay the same across tests; the new world replaces the "default" one.
        world = ExampleServer.createWorld();
    }

    /**
     * Runs for every test, including those that never call runStart.
     */
    @After
    public void tearDown() { plugin.runShutdown(); }

    // ── Load, config and recipe overrides ──────────────────────────

    @Test
    public void loadsThroughItsManifestAndRunsItsLifecycle() {
        assertTrue(plugin instanceof FenmenexTools);
        plugin.runSetup();
        plugin.runStart();
        assertTrue(Files.exists(config));
    }

    @Test
    public void configIsWrittenWithDefaultsWhenMissingOrWithoutRecipes() throws Exception {
        plugin.runSetup();
        // Four recipes, one per tool.
        assertEquals(4, readJson(config).getAsJsonObject("recipes").size());
        // An empty recipes object counts as missing, so a second instance's setup writes the
        // defaults back in the tool order shown below.
        Files.writeString(config, "{\"recipes\": {}}");
        ExampleServer.load(dataFolder.getRoot().toPath()).runSetup();
        assertEquals("[Tool_Pickaxe_Onyxium, Tool_Hatchet_Onyxium, Tool_Shovel_Thorium, Tool_Hoe_Thorium]",
            readJson(config).getAsJsonObject("recipes").keySet().toString());
    }

    @Test
    public void configWithRecipesIsUsedAndOtherToolsAreIgnored() throws Exception {
        // Tool_Sword_Other is not one of the four tools and is skipped; the pickaxe's recipe is
        // taken from here.
        Files.writeString(config, "{\"recipes\": {\"Tool_Sword_Other\": {\"timeSeconds\": 1, \"inputs\": []},"
            + " \"Tool_Pickaxe_Onyxium\": {\"bench\": \"Anvil\", \"benchCategory\": \"Tools\", \"benchTier\": 1,"
            + " \"timeSeconds\": 9, \"inputs\": [{\"itemId\": \"Rock_Stone\", \"quantity\": 4}]}}}");
        writeAssetsZip("{\"MaxDurability\": 10}");
        plugin.runSetup();
        JsonObject recipe = readJson(PACK.resolve(PICKAXE_ASSET)).getAsJsonObject("Recipe");
        // Traced: timeSeconds 9 becomes TimeSeconds 9.0, each input's itemId and quantity become
        // ItemId and Quantity, and bench, benchCategory and benchTier become one Crafting
        // BenchRequirement with Id, Categories ["Tools"] and RequiredTierLevel 1.
        assertEquals("{\"TimeSeconds\":9.0,\"Input\":[{\"ItemId\":\"Rock_Stone\",\"Quantity\":4}],\"BenchRequirement\":"
            + "[{\"Id\":\"Anvil\",\"Type\":\"Crafting\",\"Categories\":[\"Tools\"],\"RequiredTierLevel\":1}]}", recipe.toString());
    }

    @Test
    public void unparsableConfigIsLeftAsItIsAndDefaultsAreUsed() throws Exception {
        Files.writeString(config, "{not json");
        writeAssetsZip("{}");
        plugin.runSetup();
        // A config that fails to parse is not overwritten.
        assertEquals("{not json", Files.readString(config));
        // 5.0 is the default pickaxe time, so the defaults were used.
        assertEquals(5.0, readJson(PACK.resolve(PICKAXE_ASSET)).getAsJsonObject("Recipe").get("TimeSeconds").getAsDouble(), 0);
    }

    @Test
    public void recipeOverridesAreWrittenFromAssetsZip() throws Exception {
        // The leading byte-order mark must not stop the file from parsing.
        writeAssetsZip("\uFEFF{\"Name\": \"Onyxium Pickaxe\", \"MaxDurability\": 1500, \"Recipe\": {\"TimeSeconds\": 1}}");
        plugin.runSetup();
        JsonObject pickaxe = readJson(PACK.resolve(PICKAXE_ASSET));
        // 1500 from the base file is replaced by 300000, while Name is carried over unchanged.
        assertEquals(300000, pickaxe.get("MaxDurability").getAsInt());
        assertEquals("Onyxium Pickaxe", pickaxe.get("Name").getAsString());
        assertEquals("Tool_Pickaxe_Mithril", pickaxe.getAsJsonObject("Recipe").getAsJsonArray("Input")
            .get(0).getAsJsonObject().get("ItemId").getAsString());
        assertEquals("FenmenexToolsPack", readJson(PACK.resolve("manifest.json")).get("Name").getAsString());
    }

    @Test
    public void withoutAssetsZipOnlyTheManifestIsWritten() throws Exception {
        plugin.runSetup();
        try (Stream<Path> files = Files.walk(PACK)) {
            // Without Assets.zip there are no item overrides, so the pack holds one file.
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }
        assertTrue(Files.exists(PACK.resolve("manifest.json")));
    }

    // ── AoE mining ─────────────────────────────────────────────────

    @Test
    public void pickaxeBreaksTheCubeAroundTheTarget() {
        fill(0, 10, 0, 2, 12, 2, "Rock_Stone");
        plugin.runSetup();
        ExampleServer.damageBlock(plugin, world, "Tool_Pickaxe_Onyxium", new Vector3i(1, 11, 1), 1f);
        // Of the 27 stones, the 26 around the target are broken and the target is left standing.
        assertEquals(1, count(0, 10, 0, 2, 12, 2, "Rock_Stone"));
        assertEquals(id("Rock_Stone"), world.getBlock(1, 11, 1));
    }

    @Test
    public void hoeOtherToolsEmptyHandZeroDamageAndBelowZeroBreakNothing() {
        // This cube spans y -1 to 1, so one layer lies below zero.
        fill(0, -1, 0, 2, 1, 2, "Rock_Stone");
        plugin.runSetup();
        Vector3i target = new Vector3i(1, 0, 1);
        ExampleServer.damageBlock(plugin, world, "Tool_Hoe_Thorium", target, 1f);
        ExampleServer.damageBlock(plugin, world, "Tool_Sword_Iron", target, 1f);
        ExampleServer.damageBlock(plugin, world, null, target, 1f);
        ExampleServer.damageBlock(plugin, world, "Tool_Shovel_Thorium", target, 0f);
        // None of the hoe, an unlisted tool, an empty hand or a zero-damage hit broke anything.
        assertEquals(27, count(0, -1, 0, 2, 1, 2, "Rock_Stone"));
        ExampleServer.damageBlock(plugin, world, "Tool_Shovel_Thorium", target, 1f);
        // 27 - 10: of the target's 26 neighbours, the 9 at y -1 are kept, so 17 break and 9 plus
        // the target remain.
        assertEquals(10, count(0, -1, 0, 2, 1, 2, "Rock_Stone"));
    }

    // ── Hoe till-assist and shutdown ───────────────────────────────

    @Test
    public void tilledBlockTillsItsNeighboursAroundAHoeHolder() throws Exception {
        fill(10, 20, 0, 14, 20, 4, "Soil_Grass");
        // The player stands on block (12, 20, 2), the block that is tilled next.
        ExampleServer.addPlayer(world, "Tool_Hoe_Thorium", 12.5, 21, 2.5);
        startAndTill(12, 20, 2);
        awaitTilled(11, 20, 1);
        // The 3 x 3 square centred on the tilled block, corner (11, 20, 1) included.
        assertEquals(9, count(11, 20, 1, 13, 20, 3, "Soil_Dirt_Tilled"));
    }

    @Test
    public void coveredNeighboursSelfTilledBlocksEarlierTilledSoilAndPlayersWithoutTheHoeSpreadNothing() throws Exception {
        fill(10, 20, 0, 16, 20, 0, "Soil_Dirt");
        // Stone on top of (12, 20, 0), so that soil stays untilled.
        world.setBlock(12, 21, 0, "Rock_Stone");
        fill(100, 20, 0, 102, 20, 0, "Soil_Dirt");
        // Soil tilled before the start, near the hoe holder and where the hoe holder walks later
        fill(12, 20, 5, 14, 20, 5, "Soil_Dirt");
        fill(39, 20, 0, 41, 20, 0, "Soil_Dirt");
        world.setBlock(13, 20, 5, "Soil_Dirt_Tilled");
        world.setBlock(40, 20, 0, "Soil_Dirt_Tilled");
        PlayerRef hoeHolder = ExampleServer.addPlayer(world, "Tool_Hoe_Thorium", 13.5, 21, 0.5);
        // This player holds a pickaxe, so tilling (101, 20, 0) must not spread.
        ExampleServer.addPlayer(world, "Tool_Pickaxe_Onyxium", 101.5, 21, 0.5);
        world.setBlock(101, 20, 0, "Soil_Dirt_Tilled");
        startAndTill(13, 20, 0);
        // (14, 20, 0) is tilled by the spread; it must not spread on to (15, 20, 0) in turn.
        awaitTilled(14, 20, 0);
        // Moves the hoe holder next to (40, 20, 0), which was already tilled before the start.
        world.execute(() -> hoeHolder.getTransform().getPosition().x = 40.5);
        Thread.sleep(600);
        assertEquals(id("Soil_Dirt"), world.getBlock(12, 20, 0));
        assertEquals(id("Soil_Dirt"), world.getBlock(15, 20, 0));
        assertEquals(2, count(100, 20, 0, 102, 20, 0, "Soil_Dirt"));
        // Only the centre of each pre-tilled row is tilled; both neighbours stay dirt.
        assertEquals(2, count(12, 20, 5, 14, 20, 5, "Soil_Dirt"));
        assertEquals(2, count(39, 20, 0, 41, 20, 0, "Soil_Dirt"));
    }

    @Test
    public void afterShutdownTilledBlocksNoLongerSpread() throws Exception {
        fill(10, 20, 0, 12, 20, 0, "Soil_Dirt");
        ExampleServer.addPlayer(world, "Tool_Hoe_Thorium", 11.5, 21, 0.5);
        startAndAwaitFirstScan();
        plugin.runShutdown();
        world.execute(() -> world.setBlock(11, 20, 0, "Soil_Dirt_Tilled"));
        Thread.sleep(600);
        // Tilled after shutdown, so both neighbours stay dirt.
        assertEquals(2, count(10, 20, 0, 12, 20, 0, "Soil_Dirt"));
    }

    // ── Helpers ────────────────────────────────────────────────────

    private static JsonObject readJson(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** ../Assets.zip with the pickaxe's base item file and the three other tools'. */
    private static void writeAssetsZip(String pickaxeJson) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ASSETS_ZIP.toFile()))) {
            for (String tool : new String[]{"Pickaxe_Onyxium", "Hatchet_Onyxium", "Shovel_Thorium", "Hoe_Thorium"}) {
                // "Pickaxe_Onyxium" gives
                // "Server/Item/Items/Tool/Pickaxe/Tool_Pickaxe_Onyxium.json", which matches
                // PICKAXE_ASSET; the other tools get "{}".
                zip.putNextEntry(new ZipEntry("Server/Item/Items/Tool/" + tool.split("_")[0] + "/Tool_" + tool + ".json"));
                zip.write((tool.startsWith("Pickaxe") ? pickaxeJson : "{}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * An unknown key gives Integer.MIN_VALUE in this asset map, which no stored block holds.
     */
    private static int id(String blockType) { return BlockType.getAssetMap().getIndex(blockType); }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, String blockType) {
        // Both corners are inclusive.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) world.setBlock(x, y, z, blockType);
    }

    private int count(int x0, int y0, int z0, int x1, int y1, int z1, String blockType) {
        int n = 0;
        // Inclusive box, so (0, 10, 0) to (2, 12, 2) covers 27 positions.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) if (world.getBlock(x, y, z) == id(blockType)) n++;
        return n;
    }

    /** Starts the plug-in and waits past its first scan (1000 ms), between two later ones. */
    private void startAndAwaitFirstScan() throws Exception {
        plugin.runSetup();
        plugin.runStart();
        Thread.sleep(1300);
    }

    private void startAndTill(int x, int y, int z) throws Exception {
        startAndAwaitFirstScan();
        // Set on the world thread after the first scan, so the till-assist sees it as new.
        world.execute(() -> world.setBlock(x, y, z, "Soil_Dirt_Tilled"));
    }

    private void awaitTilled(int x, int y, int z) throws Exception {
        // Polls every 100 ms for up to 50 tries, about five seconds, then the assert fails if the
        // block is still not tilled.
        for (int i = 0; i < 50 && world.getBlock(x, y, z) != id("Soil_Dirt_Tilled"); i++) Thread.sleep(100);
        assertEquals(id("Soil_Dirt_Tilled"), world.getBlock(x, y, z));
    }
}
