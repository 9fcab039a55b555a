// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Draws nothing: records each text, fill, blit, item and tooltip of a frame, at its screen position
 * (after the pose's transform), in a list the host can print.
 */
public class GuiGraphics {
    /** One recorded draw: its kind, screen rectangle, colour (ARGB) and text or texture. */
    public record Drawn(String kind, int x, int y, int width, int height, int color, String text) {
        @Override
        public String toString() {
            String at = kind + " " + x + "," + y;
            return switch (kind) {
                case "text" -> at + " #" + String.format("%08X", color) + " \"" + text + "\"";
                case "fill" -> at + " " + width + "x" + height + " #" + String.format("%08X", color);
                case "tooltip" -> at + " \"" + text + "\"";
                default -> at + " " + width + "x" + height + " " + text;
            };
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public PoseStack pose() {
        return pose;
    }

    /** What this frame drew so far, in order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0.0F, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0.0F, new Vector3f());
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        drawn.add(new Drawn(kind, left, top, Math.round(Math.max(a.x, b.x)) - left,
                Math.round(Math.max(a.y, b.y)) - top, color, text));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int width = font.width(text);
        record("text", x, y, x + width, y + font.lineHeight, color, text);
        return x + width + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "");
    }

    /**
     * The blitOffset argument is ignored in this stub, unlike the game, which uses it as the z
     * depth of the drawn quad.
     */
    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /**
     * uWidth, vHeight, textureWidth and textureHeight are ignored in this stub, which records only
     * the target rectangle and the starting u,v, unlike the game, which samples that region of the
     * texture into the rectangle.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {
        record("blit", x, y, x + width, y + height, 0xFFFFFFFF, texture + " uv " + (int) u + "," + (int) v);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("sprite", x, y, x + width, y + height, 0xFFFFFFFF, sprite.toString());
    }

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int u, int v, int x, int y,
            int width, int height) {
        record("sprite", x, y, x + width, y + height, 0xFFFFFFFF, sprite + " uv " + u + "," + v);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            record("item", x, y, x + 16, y + 16, 0xFFFFFFFF,
                    BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        StringBuilder text = new StringBuilder();
        for (Component line : lines) {
            width = Math.max(width, font.width(line));
            text.append(text.length() == 0 ? "" : " | ").append(line.getString());
        }
        int x = mouseX + 12 + width > guiWidth ? Math.max(4, mouseX - 16 - width) : mouseX + 12;
        int y = Math.max(4, Math.min(mouseY - 12, guiHeight - lines.size() * 10 - 4));
        record("tooltip", x, y, x + width, y + lines.size() * 10, 0xFFFFFFFF, text.toString());
    }
}
