// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTSourceDistanceModel;
import org.lwjgl.opengl.GL;

/**
 * The game client: a hidden GLFW window with a current GL context, an OpenAL device and context,
 * the open screen, the client level and player, and the per-tick work ({@link #runTick()}).
 * Made on first use; the thread that makes it is the game and render thread.
 */
public class Minecraft {
    /** The GUI is laid out for 1920 x 1080 at GUI scale 3. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final double REACH = 5.0;

    @Nullable
    private static Minecraft instance;

    @Nullable
    public Screen screen;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread;
    private GuiGraphics lastGui = new GuiGraphics();

    private Minecraft() {
        gameThread = Thread.currentThread();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run -a)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(GUI_WIDTH * 3, GUI_HEIGHT * 3, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No OpenGL window could be made (run under xvfb-run -a)");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();

        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            throw new IllegalStateException("No OpenAL device (without a sound card set ALSOFT_DRIVERS=null)");
        }
        ALCCapabilities alc = ALC.createCapabilities(device);
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(alc);
        // Each source picks its own distance model (AL_SOURCE_DISTANCE_MODEL).
        AL10.alEnable(EXTSourceDistanceModel.AL_SOURCE_DISTANCE_MODEL);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task on the game thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Single player: an open pause screen pauses the game. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public void setScreen(@Nullable Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** What the last frame drew of the open screen (empty with no screen). */
    public GuiGraphics lastGui() {
        return lastGui;
    }

    /**
     * Host hook, one client tick: queued tasks, the camera and listener at the player's eyes, the tick
     * event, the open screen's tick, then one frame (block-entity renderers, the level render stage,
     * the screen).
     */
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        Camera camera = gameRenderer.getMainCamera();
        if (player != null) {
            camera.setup(player);
        }
        // Only the post-tick event is sent; the game also sends a pre-tick event.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (screen != null) {
            screen.tick();
        }
        renderFrame(camera);
    }

    private void renderFrame(Camera camera) {
        Vec3 eye = camera.getPosition();
        AL10.alListener3f(AL10.AL_POSITION, (float) eye.x, (float) eye.y, (float) eye.z);
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        buffers.endBatch();
        PoseStack poseStack = new PoseStack();
        if (level != null && player != null) {
            Vec3 look = look(player.getXRot(), player.getYRot());
            AL10.alListenerfv(AL10.AL_ORIENTATION, new float[]{(float) look.x, (float) look.y, (float) look.z, 0f, 1f, 0f});
            // Only blocks are hit here; the game's pick also finds entities.
            hitResult = level.clip(new ClipContext(eye, eye.add(look.scale(REACH)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Every block entity is drawn each frame, with no distance or view culling.
            for (BlockEntity be : level.allBlockEntities()) {
                renderBlockEntity(be, poseStack, buffers, eye);
            }
            // This is the only level render stage posted here; the game posts many.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    poseStack, camera));
        }
        GuiGraphics gui = new GuiGraphics();
        if (screen != null) {
            // The mouse is always at 0, 0 here.
            screen.render(gui, 0, 0, 1.0f);
        }
        lastGui = gui;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderBlockEntity(BlockEntity be, PoseStack poseStack, MultiBufferSource buffers, Vec3 eye) {
        BlockEntityRenderer renderer = BlockEntityRenderers.rendererFor(be.getType());
        if (renderer == null) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
        // Partial tick 1 and full-bright light for every block entity; the game uses the frame's
        // partial tick and the light at the block.
        renderer.render(be, 1.0f, poseStack, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /** The unit view vector for a pitch (down positive) and yaw (0 = south, 90 = west), in degrees. */
    private static Vec3 look(float pitch, float yaw) {
        double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
}
