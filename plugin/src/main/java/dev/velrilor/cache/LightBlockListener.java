/*
 * Holds only the ChunkSnapshotManager reference and forwards to it; most handlers mark one block,
 * while explosions and pistons mark a list per event, so one event may mark the same block or
 * chunk several times.
 */
package dev.velrilor.cache;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Feeds plain block changes to {@link ChunkSnapshotManager#markDirty} and chunk loads to
 * {@link ChunkSnapshotManager#onChunkLoad}. Only changes that went through are seen (MONITOR,
 * cancelled events ignored).
 */
public final class LightBlockListener implements Listener {

    /**
     * The manager every handler reports to, set once in the constructor.
     */
    private final ChunkSnapshotManager chunks;

    public LightBlockListener(ChunkSnapshotManager chunks) {
        this.chunks = chunks;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // getBlockPlaced is the block that now holds the new state.
        chunks.markDirty(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        chunks.markDirty(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Both the exploding block and every block in its blockList are marked; an empty list
        // marks only the source.
        chunks.markDirty(event.getBlock());
        markAll(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // An entity explosion has no source block, so only the destroyed blocks in blockList are
        // marked.
        markAll(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        chunks.markDirty(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        chunks.markDirty(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        chunks.markDirty(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        chunks.markDirty(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Only the block the liquid enters is marked, not the block it flows from.
        chunks.markDirty(event.getToBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The piston block is marked as well as the moved blocks, since its own state changes when
        // it extends.
        chunks.markDirty(event.getBlock());
        markMoved(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        chunks.markDirty(event.getBlock());
        markMoved(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Chunk loads go to a separate entry point rather than markDirty.
        chunks.onChunkLoad(event.getChunk());
    }

    /**
     * Marks each block in list order; an empty list does nothing.
     */
    private void markAll(List<Block> blocks) {
        for (Block block : blocks) {
            chunks.markDirty(block);
        }
    }

    /** A moved block leaves its place and fills the one in the push direction. */
    private void markMoved(List<Block> blocks, BlockFace direction) {
        for (Block block : blocks) {
            chunks.markDirty(block);
            // Adjacent moved blocks mark the same block twice, since one block's destination is
            // the next block's origin; the duplicates are passed on as they are.
            chunks.markDirty(block.getRelative(direction));
        }
    }
}
