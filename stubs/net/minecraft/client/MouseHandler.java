// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client;

/** Where the pointer is, in window pixels, and whether the left button is down. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isLeftPressed() { return leftPressed; }

    /** Called by the host when the pointer moves or the left button changes. */
    public void update(double xpos, double ypos, boolean leftPressed) {
        this.xpos = xpos;
        this.ypos = ypos;
        this.leftPressed = leftPressed;
    }
}
