package de.fenmenex.tools.example;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.joml.Vector3i;

/**
 * Example server: does the game server's part for FenmenexTools on the stand-in API in stubs/.
 * Finds the plug-in through the manifest.json on its classpath, sets it going in a small world
 * with one player, hands it a pickaxe hit and a tilled block, and prints what changed. Run it in
 * a server folder of its own: the plug-in writes mods/ there and reads ../Assets.zip.
 */
public class ExampleServer {

    // ── Assets ───────────────────────────────────────────────────────
    static final String[] BLOCK_TYPES = {"Rock_Stone", "Soil_Grass", "Soil_Dirt", "Soil_Dirt_Tilled"};
    static final String[] TOOLS = {"Tool_Pickaxe_Onyxium", "Tool_Hatchet_Onyxium", "Tool_Shovel_Thorium", "Tool_Hoe_Thorium"};

    public static void main(String[] args) throws Exception {
        World world = createWorld();
        // A 3 x 3 x 3 stone cluster around (1, 11, 1)
        for (int x = 0; x <= 2; x++)
            for (int y = 10; y <= 12; y++)
                for (int z = 0; z <= 2; z++) world.setBlock(x, y, z, "Rock_Stone");
        // A 5 x 5 patch of grass and dirt at y 20, with one stone on it
        for (int x = 10; x <= 14; x++)
            for (int z = 0; z <= 4; z++) world.setBlock(x, 20, z, (x + z) % 2 == 0 ? "Soil_Grass" : "Soil_Dirt");
        world.setBlock(13, 21, 3, "Rock_Stone");
        PlayerRef player = addPlayer(world, TOOLS[0], 12.5, 21, 0.5);

        JavaPlugin plugin = load(Path.of("mods", "de.fenmenex_FenmenexTools"));
        plugin.runSetup();
        plugin.runStart();
        System.out.println("Files written:");
        try (Stream<Path> files = Files.walk(Path.of("mods"))) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + file));
        }

        Map<Vector3i, Integer> before = blocks(world);
        damageBlock(plugin, world, TOOLS[0], new Vector3i(1, 11, 1), 1f);
        printChanges("Pickaxe hit at 1,11,1:", before, blocks(world));

        before = blocks(world);
        player.getComponent(Player.getComponentType()).getInventory().getHotbar().setItemStackForSlot((short) 0, new ItemStack(TOOLS[3], 1));
        // The till-assist first scans the soil around the hoe holder, then sees the tilled block as new.
        Thread.sleep(1300);
        world.execute(() -> world.setBlock(12, 20, 2, "Soil_Dirt_Tilled"));
        Thread.sleep(600);
        printChanges("Player tilled 12,20,2 holding the Thorium Hoe:", before, blocks(world));
        plugin.runShutdown();
    }

    // ── The server's part ────────────────────────────────────────────

    /** Finds the plug-in class through manifest.json and creates it, as the server loads a jar. */
    public static JavaPlugin load(Path dataDirectory) throws Exception {
        try (InputStream in = ExampleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            String main = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("Main").getAsString();
            return (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        }
    }

    /** Registers the block types and tools, and makes an empty world named "default". */
    public static World createWorld() {
        for (String key : BLOCK_TYPES) BlockType.getAssetMap().register(key, new BlockType());
        for (String id : TOOLS) Item.getAssetMap().register(id, new Item(new ItemTool()));
        World world = new World();
        Universe.get().getWorlds().put("default", world);
        return world;
    }

    /** A player at the position, holding the item in the active hotbar slot. */
    public static PlayerRef addPlayer(World world, String itemId, double x, double y, double z) {
        Player player = new Player();
        player.getInventory().getHotbar().setItemStackForSlot((short) 0, new ItemStack(itemId, 1));
        PlayerRef ref = new PlayerRef(player, new Transform(new Vector3d(x, y, z)));
        world.getPlayerRefs().add(ref);
        return ref;
    }

    /** Hands the plug-in's registered systems a block hit, on the world's thread. */
    public static void damageBlock(JavaPlugin plugin, World world, String itemId, Vector3i target, float damage) {
        DamageBlockEvent event = new DamageBlockEvent(itemId == null ? null : new ItemStack(itemId, 1), target, damage);
        CompletableFuture.runAsync(() -> plugin.getEntityStoreRegistry().dispatch(event, new Store<>(new EntityStore(world))), world::execute).join();
    }

    // ── Output ───────────────────────────────────────────────────────

    private static Map<Vector3i, Integer> blocks(World world) throws Exception {
        Map<Vector3i, Integer> blocks = new LinkedHashMap<>();
        CompletableFuture.runAsync(() -> {
            for (int x = -1; x <= 15; x++)
                for (int y = 9; y <= 21; y++)
                    for (int z = -1; z <= 5; z++) blocks.put(new Vector3i(x, y, z), world.getBlock(x, y, z));
        }, world::execute).join();
        return blocks;
    }

    private static void printChanges(String title, Map<Vector3i, Integer> before, Map<Vector3i, Integer> after) {
        System.out.println(title);
        before.forEach((pos, id) -> {
            if (!id.equals(after.get(pos)))
                System.out.println("  " + pos.x + "," + pos.y + "," + pos.z + ": " + name(id) + " -> " + name(after.get(pos)));
        });
    }

    private static String name(int id) {
        for (String key : BLOCK_TYPES) if (BlockType.getAssetMap().getIndex(key) == id) return key;
        return BlockType.EMPTY;
    }
}
