// Stand-in for the game client (not served here): only what the mod calls. It is no renderer:
// each draw call becomes one text line, with the pose's translation and scale applied to the
// coordinates and its rotation shown, for the host to print when a frame is asked for.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> out;

    /** Draw calls are added to out; with null they are only made. */
    public GuiGraphicsExtractor(List<String> out) {
        this.out = out;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        add("fill " + num(a.x) + " " + num(a.y) + " " + num(b.x) + " " + num(b.y) + " " + hex(color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        add("outline " + place(x, y, width, height) + " " + hex(color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        add("text \"" + text + "\" " + num(at.x) + " " + num(at.y) + " " + hex(color) + rotation());
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
        add("blit " + texture + " " + place(x, y, width, height) + " " + hex(color) + rotation());
        if (out != null && !Minecraft.getInstance().getTextureManager().exists(texture)) {
            out.add("missing texture " + texture);
        }
    }

    private String place(int x, int y, int width, int height) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        float scaleX = (float) Math.hypot(pose.m00(), pose.m01());
        float scaleY = (float) Math.hypot(pose.m10(), pose.m11());
        return num(at.x) + " " + num(at.y) + " " + num(width * scaleX) + " " + num(height * scaleY);
    }

    private String rotation() {
        float degrees = (float) Math.toDegrees(Math.atan2(pose.m01(), pose.m00()));
        return Math.abs(degrees) < 0.05f ? "" : " rotated " + num(degrees);
    }

    private void add(String line) {
        if (out != null) out.add(line);
    }

    private static String num(float value) {
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    private static String hex(int color) {
        return String.format("%08X", color);
    }
}
