/*
 * Builds and runs a settings menu that lists labelled options, each with a square icon button on
 * its right. init builds the option list, sizes everything from the screen height and centres it,
 * and stores the layout in fields. extractRenderState reads those fields to draw the screen, and
 * mouseClicked reads them to hit-test clicks. Each option holds a Runnable that either flips the
 * chat setting or opens another screen. Every way out, whether quit button, right click or Escape,
 * goes through onClose, which saves settings and restores the parent screen.
 */
package me.marti.imageoverlay.client.screen;

import java.util.ArrayList;
import java.util.List;

import me.marti.imageoverlay.client.config.Settings;
import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.twitch.TwitchEventType;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT) public class SettingsScreen extends Screen {
   private static final Identifier TICK = Identifier.fromNamespaceAndPath("imageoverlay", "textures/tick.png");
   private static final Identifier CROSS = Identifier.fromNamespaceAndPath("imageoverlay", "textures/cross.png");
   private static final Identifier ARROW = Identifier.fromNamespaceAndPath("imageoverlay", "textures/arrow.png");
   private static final Identifier QUIT_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");
   /**
    * Translucent black drawn over an icon while the pointer is on it.
    */
   private static final int HOVER_EFFECT = 0x55000000;
   private static final int COLUMN_GAP = 10; // Space between text and button columns

   private static final Component SCREEN_TITLE = Component.translatable("imageoverlay.settings.settings_title");
   private static final Component CHAT_TEXT = Component.translatable("imageoverlay.settings.toggle_chat");
   private static final Component TIER1_TEXT = Component.translatable("imageoverlay.settings.tier_1_images");
   private static final Component TIER2_TEXT = Component.translatable("imageoverlay.settings.tier_2_images");
   private static final Component TIER3_TEXT = Component.translatable("imageoverlay.settings.tier_3_images");
   private static final Component FOLLOW_TEXT = Component.translatable("imageoverlay.settings.follow_images");
   private static final Component PRIME_TEXT = Component.translatable("imageoverlay.settings.prime_images");
   private static final Component POSITION_TEXT = Component.translatable("imageoverlay.settings.configure_position");

   private final Screen parentScreen;
   private final ImageManager imageManager;
   private final List<Option> options = new ArrayList<>();
   private Button quitButton;
   /**
    * buttonSize, titleYOffset, titleScale and the two column X values are set in init and read by
    * both rendering and click handling, so they must be recomputed together.
    */
   private int buttonSize; // Store the button size
   private int titleYOffset;
   private float titleScale;
   private int textColumnX;
   private int buttonColumnX;

   public SettingsScreen(Screen parent, ImageManager imageManager) {
      super(SCREEN_TITLE);
      this.parentScreen = parent;
      this.imageManager = imageManager;
   }

   @Override
   protected void init() {
      // init can run more than once on the same screen, for example after a resize, so the list is
      // rebuilt rather than appended to.
      this.options.clear();
      // The only toggle option; it saves at once, so the change survives even if the screen is
      // left some other way than onClose.
      this.options.add(new Option(CHAT_TEXT, () -> {
         Settings s = Settings.get();
         s.enableChatMessages = !s.enableChatMessages;
         Settings.save();
      }, true, false));
      // Each tier option opens the image list for its event type, passing this screen as the
      // parent to come back to.
      this.options.add(new Option(TIER1_TEXT, () -> Minecraft.getInstance().gui.setScreen(new ImageListScreen(this, this.imageManager, TwitchEventType.TIER1)), false, true));
      this.options.add(new Option(TIER2_TEXT, () -> Minecraft.getInstance().gui.setScreen(new ImageListScreen(this, this.imageManager, TwitchEventType.TIER2)), false, true));
      this.options.add(new Option(TIER3_TEXT, () -> Minecraft.getInstance().gui.setScreen(new ImageListScreen(this, this.imageManager, TwitchEventType.TIER3)), false, true));
      this.options.add(new Option(FOLLOW_TEXT, () -> Minecraft.getInstance().gui.setScreen(new ImageListScreen(this, this.imageManager, TwitchEventType.FOLLOW)), false, true));
      this.options.add(new Option(PRIME_TEXT, () -> Minecraft.getInstance().gui.setScreen(new ImageListScreen(this, this.imageManager, TwitchEventType.PRIME)), false, true));
      // Turns on move mode and adds a placeholder image before opening the overlay screen, which
      // is given no reference to this screen.
      this.options.add(new Option(POSITION_TEXT, () -> {
         Minecraft client = Minecraft.getInstance();
         this.imageManager.toggleMoveMode();
         this.imageManager.addPlaceholderImage();
         client.gui.setScreen(new ImageOverlayScreen(this.imageManager));
      }, false, true));

      // Calculate scaling factors
      int numOptions = this.options.size();
      // With 7 options this estimates 150 + 7*30 = 360 pixels.
      int baseRequiredHeight = 150 + numOptions * 30; // Estimate base layout height
      // The layout only shrinks, never grows: at height 480, 480/360 > 1 so scale stays 1.0,
      // giving 20 px buttons, 30 px rows and a 1.5 title scale.
      float scale = Math.min(1.0F, (float)this.height / baseRequiredHeight);
      scale = Math.max(0.7F, scale); // Minimum scale
      this.buttonSize = (int)(20.0F * scale);
      int rowHeight = (int)(30.0F * scale);
      this.titleScale = 1.5F * scale;
      // These floors apply after scaling; at height 240 the scale is clamped to 0.7, rowHeight
      // rises to its 22 px floor, and titleScale becomes 1.05.
      this.buttonSize = Math.max(14, this.buttonSize);
      rowHeight = Math.max(22, rowHeight);
      this.titleScale = Math.max(0.9F, this.titleScale);

      // 9 is the font line height scaled by the title scale, e.g. (int)(9*1.05) = 9.
      int titleHeight = (int)(9.0F * this.titleScale);
      int totalContentHeight = titleHeight + 20 + numOptions * rowHeight;
      // Title and rows are centred as one block: at height 240 with 7 options, content is 9 + 20 +
      // 7*22 = 183, so the title sits at y = 28 and the first row at 28 + 9 + 20 = 57.
      int optionsStartY = (this.height - totalContentHeight) / 2 + titleHeight + 20;
      this.titleYOffset = (this.height - totalContentHeight) / 2;
      int screenCenterX = this.width / 2;

      // Calculate column positions
      int maxTextWidth = 0;
      // The text column is as wide as the widest label, so all icons line up in one column.
      for (Option option : this.options) {
         maxTextWidth = Math.max(maxTextWidth, this.font.width(option.text));
      }

      // Calculate total width of both columns
      int totalWidth = maxTextWidth + COLUMN_GAP + this.buttonSize;
      // With a 120 px widest label and 20 px buttons, the block is 150 px wide, starting 75 px
      // left of centre, with icons 130 px to its right.
      this.textColumnX = screenCenterX - totalWidth / 2;
      this.buttonColumnX = this.textColumnX + maxTextWidth + COLUMN_GAP;

      // Rows are spaced by rowHeight, which is at least buttonSize, so icons in adjacent rows do
      // not overlap.
      for (int i = 0; i < this.options.size(); i++) {
         this.options.get(i).y = optionsStartY + i * rowHeight;
      }

      // Create quit button at bottom-right with standard quit button size
      int[] buttonSizeArr = GuiUtils.getStandardButtonSize(this.width, this.height);
      int quitButtonWidth = buttonSizeArr[0];
      int quitButtonHeight = buttonSizeArr[1];
      // Margin grows with the screen height but is never below 5 px.
      int margin = Math.max(5, this.height / 40);
      int quitX = this.width - quitButtonWidth - margin;
      int quitY = this.height - quitButtonHeight - margin;
      // The label is empty because the quit texture is drawn over these bounds in
      // extractRenderState; the widget still handles its own clicks through super.
      this.quitButton = Button.builder(Component.empty(), button -> this.onClose())
              .bounds(quitX, quitY, quitButtonWidth, quitButtonHeight)
              .build();
      this.addRenderableWidget(this.quitButton);
   }

   /**
    * Returning false lets the game keep running while this screen is open.
    */
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
      // Semi-transparent dark background
      guiGraphics.fill(0, 0, this.width, this.height, 0xCC000000);
      
      // Draw scaled title
      int titleWidth = this.font.width(SCREEN_TITLE);
      // The title width is multiplied by the title scale so the scaled text, not the unscaled
      // text, is centred.
      int titleX = (int)((this.width - titleWidth * this.titleScale) / 2.0F);
      // Push and pop keep the title's translate and scale from affecting the option rows drawn
      // afterwards.
      guiGraphics.pose().pushMatrix();
      guiGraphics.pose().translate(titleX, this.titleYOffset);
      guiGraphics.pose().scale(this.titleScale, this.titleScale);
      guiGraphics.text(this.font, SCREEN_TITLE, 0, 0, 0xFFF0F0F0, true);
      guiGraphics.pose().popMatrix();

      for (Option option : this.options) {
         // Draw option text in left column
         int drawY = option.y;
         // Centres the 9 px text line vertically against the icon.
         int textY = drawY + (this.buttonSize - 9) / 2;
         
         // Truncate text if it's too long for the column
         String displayText = option.text.getString();
         // This width works out to the widest label measured in init, so labels are cut and given
         // an ellipsis only if they render wider than that.
         int maxTextWidthForColumn = buttonColumnX - textColumnX - COLUMN_GAP;
         if (this.font.width(displayText) > maxTextWidthForColumn) {
            displayText = this.font.plainSubstrByWidth(displayText, maxTextWidthForColumn - this.font.width("...")) + "...";
         }
         
         guiGraphics.text(this.font, Component.literal(displayText), this.textColumnX, textY, 0xFFFFFFFF, false);

         // Determine which icon to use for the button
         Identifier icon;
         // The tick or cross follows the current chat setting on every frame, so it changes as
         // soon as the option is clicked.
         if (option.toggle) {
            // For chat toggle: use TICK when enabled, CROSS when disabled
            icon = Settings.get().enableChatMessages ? TICK : CROSS;
         } else if (option.arrow) {
            // For navigation options: use ARROW
            icon = ARROW;
         } else {
            // Fallback: use TICK
            icon = TICK;
         }
         
         // Draw button in right column with scaled size
         guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, this.buttonColumnX, drawY, 0.0F, 0.0F, this.buttonSize, this.buttonSize, this.buttonSize, this.buttonSize, 0xFFFFFFFF);
         // Both edges are inclusive, matching the hit test in mouseClicked, so the highlight and
         // the clickable area agree.
         if (mouseX >= this.buttonColumnX && mouseX <= this.buttonColumnX + this.buttonSize && mouseY >= drawY && mouseY <= drawY + this.buttonSize) {
            guiGraphics.fill(this.buttonColumnX, drawY, this.buttonColumnX + this.buttonSize, drawY + this.buttonSize, HOVER_EFFECT);
         }
      }
      
      // Draw quit button
      guiGraphics.blit(RenderPipelines.GUI_TEXTURED, QUIT_TEXTURE, this.quitButton.getX(), this.quitButton.getY(), 0.0F, 0.0F, this.quitButton.getWidth(), this.quitButton.getHeight(), this.quitButton.getWidth(), this.quitButton.getHeight(), 0xFFFFFFFF);
      // Same inclusive bounds as the quit check in mouseClicked.
      if (mouseX >= this.quitButton.getX() && mouseX <= this.quitButton.getX() + this.quitButton.getWidth() && mouseY >= this.quitButton.getY() && mouseY <= this.quitButton.getY() + this.quitButton.getHeight()) {
         guiGraphics.fill(this.quitButton.getX(), this.quitButton.getY(), this.quitButton.getX() + this.quitButton.getWidth(), this.quitButton.getY() + this.quitButton.getHeight(), HOVER_EFFECT);
      }
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
      double mx = click.x();
      double my = click.y();
      // Only the left button (0) runs these hit tests; other buttons skip them and fall through
      // to super, which lets the registered quit widget handle its own clicks.
      if (click.button() == 0) {
         // Check quit button
         if (mx >= this.quitButton.getX() && mx <= this.quitButton.getX() + this.quitButton.getWidth() && my >= this.quitButton.getY() && my <= this.quitButton.getY() + this.quitButton.getHeight()) {
            this.onClose();
            return true;
         }
         
         // Check option buttons - only in right column
         for (Option option : this.options) {
            if (mx >= this.buttonColumnX && mx <= this.buttonColumnX + this.buttonSize && my >= option.y && my <= option.y + this.buttonSize) {
               option.action.run();
               return true;
            }
         }
      }

      // The right button (1) closes the screen wherever the pointer is.
      if (click.button() == 1) {
         this.onClose();
         return true;
      } else {
         return super.mouseClicked(click, doubleClick);
      }
   }

   @Override
   public boolean keyPressed(KeyEvent input) {
      // Escape goes through onClose so settings are saved and the parent screen returns, rather
      // than using the default close path.
      if (input.isEscape()) {
         this.onClose();
         return true;
      } else {
         return super.keyPressed(input);
      }
   }

   @Override
   public void onClose() {
      // Saving here covers changes made in child screens opened from this menu as well as the chat
      // toggle.
      Settings.save();
      Minecraft.getInstance().gui.setScreen(this.parentScreen);
   }

   /**
    * One menu row: toggle picks a tick or cross icon from the chat setting, and arrow picks the
    * arrow icon. y is filled in by init, and action runs when the row's icon is clicked.
    */
   private static class Option {
      Component text;
      int y;
      Runnable action;
      boolean toggle;
      boolean arrow;

      Option(Component text, Runnable action, boolean toggle, boolean arrow) {
         this.text = text;
         this.action = action;
         this.toggle = toggle;
         this.arrow = arrow;
      }
   }
}
