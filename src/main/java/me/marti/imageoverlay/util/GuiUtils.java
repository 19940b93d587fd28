package me.marti.imageoverlay.util;

public class GuiUtils {

    /**
     * Calculates a comfortable standard button size that fits on the screen.
     *
     * @param screenWidth  width of the screen
     * @param screenHeight height of the screen
     * @return array [buttonWidth, buttonHeight]
     */
    public static int[] getStandardButtonSize(int screenWidth, int screenHeight) {
        // Button aspect ratio (width / height)
        float aspect = 4.5833335f;

        // Margins relative to screen
        int margin = Math.max(5, screenHeight / 40);   // margin
        // Spacing scales with width, while the margin scales with height.
        int spacing = Math.max(2, screenWidth / 100); // spacing between buttons

        // Maximum width for 8 buttons per row
        int maxTotalWidth = screenWidth - margin;
        // Eight buttons share seven gaps. For example, 800x400 gives margin 10 and spacing 8, so
        // (790 - 56) / 8 = 91 wide and 91 / 4.58 gives 19 high.
        int maxButtonWidth = (maxTotalWidth - spacing * 7) / 8;

        // Max height that fits vertically
        int maxButtonHeight = screenHeight - margin * 2;

        // Calculate width/height according to aspect
        int buttonWidth = maxButtonWidth;
        // Very narrow screens can yield a zero or negative size here.
        int buttonHeight = (int)(buttonWidth / aspect);

        // If height is too large, adjust width accordingly
        if (buttonHeight > maxButtonHeight) {
            // Height is capped first, then width is recomputed to keep the aspect ratio.
            buttonHeight = maxButtonHeight;
            buttonWidth = (int)(buttonHeight * aspect);
        }

        return new int[]{buttonWidth, buttonHeight};
    }
}
