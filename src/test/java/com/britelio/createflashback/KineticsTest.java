/*
 * Tests how Create's kinetic parts behave on the client during a replay. Block entity speeds come
 * from the matching block entity on the replay server. Saw animation speeds are estimated from the
 * contraption's movement when no motion is recorded. Deployers keep their reach, held items and
 * fake-player owner. Spawn data writes on contraption entities whose train id or controller
 * position is null are also checked. Each test first calls openReplay, and one leaves the replay
 * by clearing the integrated server to show that normal behaviour returns.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.moulberry.flashback.playback.ReplayServer;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;
import com.simibubi.create.content.kinetics.deployer.DeployerMovementBehaviour;
import com.simibubi.create.content.kinetics.deployer.DeployerRenderer;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KineticsTest extends HostTest {
    /**
     * Blocks are built from translation keys; the saw is the actor whose animation speed is
     * checked, and the bearing serves as a block that is not a saw.
     */
    private static final BlockState SAW = new Block("block.create.mechanical_saw").defaultBlockState();
    private static final BlockState BEARING = new Block("block.create.mechanical_bearing").defaultBlockState();

    @Test
    void kineticSpeedsComeFromTheReplayServerInAReplay() {
        ReplayServer server = openReplay();
        BlockPos pos = new BlockPos(3, 64, 3);
        // Server and client entities share a position, so the client reports the server's speed of
        // 64 even while marked overstressed, which outside a replay gives 0, as the end of this
        // test shows.
        KineticBlockEntity onServer = new KineticBlockEntity(pos), onClient = new KineticBlockEntity(pos);
        onServer.speed = 64;
        server.overworld().setBlockEntity(onServer);
        minecraft.level.setBlockEntity(onClient);
        onClient.overStressed = true;
        assertEquals(64, onClient.getSpeed());

        // No server block entity stands at this position, so the speed read from the saved tag is
        // kept: -32.
        KineticBlockEntity unmatched = new KineticBlockEntity(new BlockPos(9, 64, 9));
        minecraft.level.setBlockEntity(unmatched);
        CompoundTag saved = new CompoundTag();
        saved.putFloat("Speed", -32);
        unmatched.read(saved, RegistryAccess.EMPTY, true);
        assertEquals(-32, unmatched.getSpeed());

        // On ticking, the block entity on the replay server still flags a speed update, while the
        // client one does not.
        KineticBlockEntity stalled = new KineticBlockEntity(new BlockPos(5, 64, 5));
        server.overworld().setBlockEntity(stalled);
        stalled.tick();
        onClient.tick();
        assertTrue(stalled.updateSpeed);
        assertFalse(onClient.updateSpeed);

        // Leaving the replay restores the usual client rules: overstressed gives 0, otherwise the
        // entity's own 16, and a frozen tick rate gives 0 again.
        minecraft.singleplayerServer = null;
        onClient.speed = 16;
        assertEquals(0, onClient.getSpeed());
        onClient.overStressed = false;
        assertEquals(16, onClient.getSpeed());
        minecraft.level.tickRateManager().setFrozen(true);
        assertEquals(0, onClient.getSpeed());
    }

    @Test
    void actorsWithoutRecordedMotionGetASpeedEstimatedFromTheirContraption() {
        openReplay();
        ControlledContraptionEntity entity = new ControlledContraptionEntity(minecraft.level);
        entity.setContraption(new Contraption("bearing"));
        // A saw actor two blocks out along x from the contraption's origin.
        MovementContext saw = actor(entity, SAW, new BlockPos(2, 0, 0));

        // With recorded motion the speed comes from that motion: -600. With zero motion it is
        // estimated from the contraption: -100 at rest, -300 once the entity has moved 0.25 along
        // x, and -700 when it turns about Y from 350 to 10 degrees, a turn across 360.
        saw.motion = new Vec3(0.5, 0, 0);
        assertEquals(-600, saw.getAnimationSpeed());
        saw.motion = Vec3.ZERO;
        assertEquals(-100, saw.getAnimationSpeed());
        entity.setPos(0.25, 0, 0);
        assertEquals(-300, saw.getAnimationSpeed());
        entity.setPos(0, 0, 0);
        set(entity, "rotationAxis", Direction.Axis.Y);
        set(entity, "prevAngle", 350f);
        set(entity, "angle", 10f);
        assertEquals(-700, saw.getAnimationSpeed());

        // A disabled actor reports 0, and so does an actor that is not a saw, even while the
        // bearing's angle changes.
        saw.disabled = true;
        assertEquals(0, saw.getAnimationSpeed());
        set(entity, "angle", 350f);
        assertEquals(0, actor(entity, BEARING, BlockPos.ZERO).getAnimationSpeed());
    }

    @Test
    void deployersKeepTheirReachHeldItemsAndFakePlayersInAReplay() {
        openReplay();
        DeployerBlockEntity deployer = new DeployerBlockEntity(BlockPos.ZERO, Direction.SOUTH);
        minecraft.level.setBlockEntity(deployer);
        CompoundTag held = new CompoundTag();
        held.put("HeldItem", new ItemStack("minecraft:stick", 1).saveOptional(RegistryAccess.EMPTY));
        deployer.read(held, RegistryAccess.EMPTY, true);
        // Reading a held item from a replayed tag sets the deployer's reach to 1.25 and keeps the
        // item itself.
        assertEquals(1.25f, (float) field(deployer, "reach"), 1e-4);
        assertEquals(held.get("HeldItem"), heldItem(deployer));

        // With a block two places to the south, the direction the deployer faces, reach drops to
        // 0.5, and the held item is taken from slot 0 (stone), not slot 1.
        minecraft.level.setBlock(new BlockPos(0, 0, 2), BEARING, 3);
        deployer.read(inventory(1, "minecraft:dirt", 0, "minecraft:stone"), RegistryAccess.EMPTY, true);
        assertEquals(0.5f, (float) field(deployer, "reach"), 1e-4);
        assertEquals("minecraft:stone", heldItem(deployer).getString("id"));
        // When the inventory holds only a stack in slot 3, that stack (dirt) becomes the held
        // item.
        deployer.read(inventory(3, "minecraft:dirt"), RegistryAccess.EMPTY, true);
        assertEquals("minecraft:dirt", heldItem(deployer).getString("id"));
        // Ticking in a replay still counts the deployer's timer down by exactly one.
        int timer = field(deployer, "timer");
        deployer.tick();
        assertEquals(timer - 1, (int) field(deployer, "timer"));

        UUID owner = UUID.randomUUID();
        // An actor with no contraption whose block entity data holds an owner UUID and a Filter
        // item.
        MovementContext moving = actor(null, BEARING, BlockPos.ZERO);
        moving.blockEntityData.putUUID("Owner", owner);
        moving.blockEntityData.put("Filter", held.get("HeldItem"));
        // Ticking the movement behaviour creates a fake player with the recorded owner and copies
        // the Filter item into the actor's HeldItem.
        new DeployerMovementBehaviour().tick(moving);
        assertEquals(owner, ((DeployerFakePlayer) moving.temporaryData).getUUID());
        assertEquals(held.get("HeldItem"), moving.data.get("HeldItem"));
        MovementContext unowned = actor(null, BEARING, BlockPos.ZERO);
        // Without an Owner entry the fake player gets the fallback id.
        new DeployerMovementBehaviour().tick(unowned);
        assertEquals(DeployerFakePlayer.fallbackID, ((DeployerFakePlayer) unowned.temporaryData).getUUID());

        MovementContext rendered = actor(null, BEARING, BlockPos.ZERO);
        rendered.blockEntityData.put("HeldItem", held.get("HeldItem"));
        // Rendering copies HeldItem from the block entity data when the actor's own data has none;
        // an entry already there is kept as the very same object.
        DeployerRenderer.renderInContraption(rendered, null, null, null);
        assertEquals(held.get("HeldItem"), rendered.data.get("HeldItem"));
        CompoundTag own = new CompoundTag();
        rendered.data.put("HeldItem", own);
        DeployerRenderer.renderInContraption(rendered, null, null, null);
        assertTrue(own == rendered.data.get("HeldItem"));
    }

    @Test
    void writesWithANullTrainIdOrControllerPositionDoNotFail() {
        ReplayServer replay = openReplay();
        CarriageContraptionEntity carriage = new CarriageContraptionEntity(replay.overworld());
        // Writing spawn data for a carriage without a train id must not throw, and it leaves
        // trainId null.
        spawnData(carriage);
        assertNull(carriage.trainId);
        CarriageContraptionEntity onTrain = new CarriageContraptionEntity(replay.overworld());
        UUID trainId = UUID.randomUUID();
        onTrain.trainId = trainId;
        // A train id that is set is written as TrainId and left unchanged on the entity.
        assertEquals(trainId, ContraptionSpawnDataFixer.bytesToTag(spawnData(onTrain)).getUUID("TrainId"));
        assertEquals(trainId, onTrain.trainId);
        // On a plain integrated server the same null train id still throws, so the tolerance is
        // tied to the replay server.
        assertThrows(NullPointerException.class, () -> spawnData(new CarriageContraptionEntity(new IntegratedServer().overworld())));

        ControlledContraptionEntity controlled = new ControlledContraptionEntity(replay.overworld());
        controlled.setPos(4.5, 70, 4.5);
        // With no controller position, the written Controller comes from the entity's block
        // position, (4.5, 70, 4.5) floored to (4, 70, 4), while the field itself stays null.
        CompoundTag controller = ContraptionSpawnDataFixer.bytesToTag(spawnData(controlled)).getCompound("Controller");
        assertEquals(new BlockPos(4, 70, 4), new BlockPos(controller.getInt("X"), controller.getInt("Y"), controller.getInt("Z")));
        assertNull(field(controlled, "controllerPos"));
    }

    private MovementContext actor(ControlledContraptionEntity entity, BlockState state, BlockPos localPos) {
        // A movement context on the client level for a block at localPos, attached to the entity's
        // contraption, or to none when entity is null.
        return new MovementContext(minecraft.level, new StructureBlockInfo(localPos, state, new CompoundTag()),
                entity == null ? null : entity.getContraption());
    }

    private static CompoundTag heldItem(DeployerBlockEntity deployer) {
        // Reads the private heldItem field and saves it as a tag so it can be compared with saved
        // item tags.
        return (CompoundTag) HostTest.<ItemStack>field(deployer, "heldItem").saveOptional(RegistryAccess.EMPTY);
    }

    /** An inventory of (slot, item) pairs. */
    private static CompoundTag inventory(Object... slotsAndItems) {
        ListTag list = new ListTag();
        for (int i = 0; i < slotsAndItems.length; i += 2) {
            CompoundTag stack = (CompoundTag) new ItemStack((String) slotsAndItems[i + 1], 1).saveOptional(RegistryAccess.EMPTY);
            // Each stack is saved with a one-byte Slot entry next to its item data, the shape the
            // deployer reads back from Inventory.
            stack.putByte("Slot", (byte) (int) (Integer) slotsAndItems[i]);
            list.add(stack);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Inventory", list);
        return tag;
    }
}
