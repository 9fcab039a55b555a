// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shows up to five toasts stacked in the top right corner; more wait in a queue. Time here is game
 * time: each client tick ({@link #tick}) is 50 ms, so a run is repeatable.
 */
public class ToastComponent {
    private static final int SLOTS = 5;
    private final Minecraft minecraft;
    private final List<Shown> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();
    private long millis;

    private static final class Shown {
        final Toast toast;
        final long since;

        Shown(Toast toast, long since) {
            this.toast = toast;
            this.since = since;
        }
    }

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    /** Advances the toasts' clock by one client tick. */
    public void tick() {
        millis += 50L;
    }

    /** Draws the shown toasts and drops those that say HIDE; queued ones move into free places. */
    public void render(GuiGraphics graphics) {
        while (visible.size() < SLOTS && !queued.isEmpty()) {
            visible.add(new Shown(queued.poll(), millis));
        }
        int y = 0;
        for (Shown shown : new ArrayList<>(visible)) {
            graphics.pose().pushPose();
            graphics.pose().translate(graphics.guiWidth() - shown.toast.width(), y, 800.0);
            Toast.Visibility visibility = shown.toast.render(graphics, this, millis - shown.since);
            graphics.pose().popPose();
            y += shown.toast.height();
            if (visibility == Toast.Visibility.HIDE) {
                visible.remove(shown);
            }
        }
    }

    public void clear() {
        visible.clear();
        queued.clear();
    }
}
