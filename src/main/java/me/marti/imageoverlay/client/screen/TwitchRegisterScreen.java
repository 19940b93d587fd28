/*
 * Shows a Twitch credentials form with six text fields and three buttons (connect, disconnect,
 * back), and passes the result to the Twitch manager. init reloads the saved TwitchConfig, scales
 * every size to the screen height and computes all positions. The buttons are not widgets: their
 * textures are drawn by hand and their clicks are hit-tested by hand against the same stored
 * coordinates. Connect checks the required fields, hands the password to TempPasswordStorage,
 * saves the field values into the config and calls connect. Disconnect clears both tokens and
 * saves. init must run before rendering or clicks, because it creates the fields that both of them
 * read.
 */
package me.marti.imageoverlay.client.screen;

import java.util.Arrays;

import me.marti.imageoverlay.client.crypto.TempPasswordStorage;
import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.twitch.TwitchConfig;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
public class TwitchRegisterScreen extends Screen {

    private static final Identifier CONNECT_BUTTON_TEXTURE =
        Identifier.fromNamespaceAndPath("imageoverlay", "textures/connect.png");
    private static final Identifier DISCONNECT_BUTTON_TEXTURE =
        Identifier.fromNamespaceAndPath("imageoverlay", "textures/disconnect.png");
    private static final Identifier QUIT_BUTTON_TEXTURE =
        Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");

    /**
     * Sizes at full scale; init multiplies each of them by scale and truncates to int.
     */
    private static final int BASE_BUTTON_WIDTH = 110;
    private static final int BASE_BUTTON_HEIGHT = 24;
    private static final int BASE_FIELD_WIDTH = 240;
    private static final int BASE_FIELD_HEIGHT = 20;
    private static final int BASE_SPACING = 10;
    private static final float GOLDEN_RATIO = 1.618F;

    /**
     * ARGB colours with full alpha, used for the timed error and success messages.
     */
    private static final int COLOR_ERROR = 0xFFDC0042;
    private static final int COLOR_SUCCESS = 0xFF00DC42;

    private static final Component SCREEN_TITLE = Component.translatable("twitch.screen.title");

    /**
     * Translucent black, alpha 0x55, drawn over a button to darken it while the mouse is over it.
     */
    private static final int HOVER_EFFECT = 0x55000000;

    private final Screen parentScreen;
    private final ImageManager imageManager;

    /**
     * Set in init and read by both the render and the click code, so the drawn buttons and their
     * hitboxes always match.
     */
    private int connectButtonX, connectButtonY;
    private int disconnectButtonX, disconnectButtonY;
    private int quitButtonX, quitButtonY;

    private EditBox channelNameField;
    private EditBox accessTokenField;
    private EditBox clientIdField;
    private EditBox refreshTokenField;
    private EditBox clientSecretField;
    private EditBox passwordField;

    /**
     * At most one of the two messages is drawn, with the error taking priority, and only within
     * 5000 ms of messageTimestamp.
     */
    private MutableComponent errorMessage;
    private MutableComponent statusMessage;
    private long messageTimestamp;

    private TwitchConfig twitchConfiguration;
    /**
     * Layout values cached by init for the render and click methods; scale also sets the title
     * size and the label offset.
     */
    private float scale = 1.0f;
    private int fieldHeight, buttonWidth, buttonHeight, spacing,
            titleY, quitBtnWidth, quitBtnHeight;

    public TwitchRegisterScreen(Screen parentScreen, ImageManager imageManager) {
        super(Component.literal("Twitch Configuration"));
        this.parentScreen = parentScreen;
        this.imageManager = imageManager;
    }

    @Override
    protected void init() {
        // Reloaded on every init, so the fields are refilled from the saved config and not from
        // earlier unsaved input.
        twitchConfiguration = TwitchConfig.load();

        int requiredHeight = 420;
        // Clamped to 0.6–1.0, for example height 300 gives 300/420 ≈ 0.714, height 200 gives 0.476
        // and is raised to 0.6, and height 500 is capped at 1.0.
        scale = Math.min(1.0f, (float)height / requiredHeight);
        scale = Math.max(0.6f, scale);

        // At scale 0.714 this gives a field of 171×14, a button of 78×17 and spacing 7.
        final int fieldWidth = (int)(BASE_FIELD_WIDTH * scale);
        fieldHeight = (int)(BASE_FIELD_HEIGHT * scale);
        buttonWidth = (int)(BASE_BUTTON_WIDTH * scale);
        buttonHeight = (int)(BASE_BUTTON_HEIGHT * scale);
        spacing = (int)(BASE_SPACING * scale);

        // Calculate quit button size using GuiUtils for consistency
        int[] quitButtonSize = GuiUtils.getStandardButtonSize(this.width, this.height);
        quitBtnWidth = quitButtonSize[0];
        quitBtnHeight = quitButtonSize[1];

        // Keeps the back button at least 5 px from the bottom-right corner and grows the gap with
        // screen height.
        final int quitMargin = Math.max(5, this.height / 40);
        quitButtonX = this.width - quitBtnWidth - quitMargin;
        quitButtonY = this.height - quitBtnHeight - quitMargin;

        // Calculate layout based on scaled title height and available space
        final float titleScale = 1.5f * scale;
        // The title is drawn at 1.5 times the scale, so its height shrinks with the layout.
        int titleHeight = (int)(font.lineHeight * titleScale);

        // Each field takes twice its height, plus the buttons row
        int formHeight = (6 * (fieldHeight * 2)) + fieldHeight + spacing + buttonHeight + (2 * spacing);

        // Dynamically determine vertical positions
        final int freeSpace = this.height - formHeight;
        // 15% of the leftover height goes into the gap under the title. At height 420 and scale
        // 1.0 the free space is 106, which gives 15. If the form is taller than the screen, this
        // value is negative and the gap shrinks.
        final int extraTitleSpacing = (int)(freeSpace * 0.15F);
        // At scale 1.0 the base gap is (int)(20 × 1.618) = 32, plus the 15 from above, for 47 px.
        final int titleSpacing = (int)(fieldHeight * GOLDEN_RATIO) + extraTitleSpacing;

        // Calculate where the form should start based on title and its spacing
        final int totalHeight = titleHeight + titleSpacing + formHeight;
        // Center everything vertically on screen
        titleY = (this.height - totalHeight) / 2;

        // Form position starts after title height and title spacing
        final int fieldsStartY = titleY + titleHeight + titleSpacing;

        // Center the fields horizontally
        final int screenCenterX = this.width / 2;
        // The fields are centred on the screen; the buttons row is centred separately from its own
        // width.
        final int fieldX = screenCenterX - fieldWidth / 2;

        // Initialize fields based on the calculated starting position
        int currentY = fieldsStartY;

        channelNameField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("imageoverlay.twitch.channel_name"));
        // Each field moves down by twice its height, which leaves one field height of space where
        // renderFieldLabel draws the label above the next field.
        currentY += fieldHeight * 2;

        accessTokenField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("imageoverlay.twitch.access_token"));
        currentY += fieldHeight * 2;

        clientIdField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("imageoverlay.twitch.client_id"));
        currentY += fieldHeight * 2;

        refreshTokenField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("imageoverlay.twitch.refresh_token"));
        currentY += fieldHeight * 2;

        clientSecretField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("imageoverlay.twitch.client_secret"));
        currentY += fieldHeight * 2;

        passwordField = new EditBox(font, fieldX, currentY, fieldWidth, fieldHeight, Component.translatable("twitch.screen.password"));
        // Only the displayed text is masked, with one asterisk per character; getValue still
        // returns the typed password.
        passwordField.addFormatter((string, i) -> FormattedCharSequence.forward("*".repeat(string.length()), Style.EMPTY));
        // Removes spaces as they are typed. The setValue call fires this responder again, but the
        // new text has no spaces, so it stops after one round.
        passwordField.setResponder(s -> {
            if (s.contains(" ")) {
                passwordField.setValue(s.replace(" ", ""));
            }
        });

        // Five fields are filled from the config; the password field always starts empty.
        channelNameField.setValue(twitchConfiguration.getChannelName());
        clientIdField.setValue(twitchConfiguration.getClientId());
        clientSecretField.setValue(twitchConfiguration.getClientSecret());
        accessTokenField.setValue(twitchConfiguration.getAccessToken());
        refreshTokenField.setValue(twitchConfiguration.getRefreshToken());

        // Registered as widgets so that the calls to super in render, click and key handling draw
        // them and give them focus and typing.
        this.addRenderableWidget(channelNameField);
        this.addRenderableWidget(accessTokenField);
        this.addRenderableWidget(clientIdField);
        this.addRenderableWidget(refreshTokenField);
        this.addRenderableWidget(clientSecretField);
        this.addRenderableWidget(passwordField);

        // Position buttons using dynamic spacing based on password field
        final int buttonsY = passwordField.getY() + fieldHeight + spacing;
        // Two buttons plus the gap between them; at scale 1.0 that is 230 px, so startX = (width −
        // 230) / 2.
        final int totalWidth = buttonWidth * 2 + spacing;
        final int startX = (this.width - totalWidth) / 2;

        // Define visual button positions only
        connectButtonX = startX;
        connectButtonY = buttonsY;

        disconnectButtonX = startX + buttonWidth + spacing;
        disconnectButtonY = buttonsY;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
        // Dark overlay with alpha 0xCC across the whole screen, drawn first so everything else
        // sits on top.
        guiGraphics.fill(0, 0, this.width, this.height, 0xCC000000);

        renderScreenTitle(guiGraphics);
        // Draws the registered fields; the labels, buttons and messages drawn afterwards appear
        // above them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, deltaTicks);

        renderFieldLabel(guiGraphics, Component.translatable("imageoverlay.twitch.channel_name"), channelNameField);
        renderFieldLabel(guiGraphics, Component.translatable("imageoverlay.twitch.access_token"), accessTokenField);
        renderFieldLabel(guiGraphics, Component.translatable("imageoverlay.twitch.client_id"), clientIdField);
        renderFieldLabel(guiGraphics, Component.translatable("imageoverlay.twitch.refresh_token"), refreshTokenField);
        renderFieldLabel(guiGraphics, Component.translatable("imageoverlay.twitch.client_secret"), clientSecretField);
        renderFieldLabel(guiGraphics, Component.translatable("twitch.screen.password"), passwordField);

        // Custom button rendering - button hitboxes are managed internally
        renderButton(guiGraphics, CONNECT_BUTTON_TEXTURE, connectButtonX, connectButtonY, buttonWidth, buttonHeight);
        renderButton(guiGraphics, DISCONNECT_BUTTON_TEXTURE, disconnectButtonX, disconnectButtonY, buttonWidth, buttonHeight);
        renderButton(guiGraphics, QUIT_BUTTON_TEXTURE, quitButtonX, quitButtonY, quitBtnWidth, quitBtnHeight);

        // Add hover effect for buttons using our internal button positions
        renderButtonHover(guiGraphics, mouseX, mouseY);

        renderStatusMessages(guiGraphics);
    }

    private void renderButton(GuiGraphicsExtractor guiGraphics, Identifier texture, int x, int y, int width, int height) {
        // The draw size is also passed as the texture size, so the whole texture is stretched to
        // width×height; the white colour leaves it untinted.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height, width, height, 0xFFFFFFFF);
    }

    private void renderButtonHover(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Darken whichever button the mouse is over
        if (isInside(mouseX, mouseY, connectButtonX, connectButtonY, buttonWidth, buttonHeight)) {
            drawHover(guiGraphics, connectButtonX, connectButtonY, buttonWidth, buttonHeight);
        }

        if (isInside(mouseX, mouseY, disconnectButtonX, disconnectButtonY, buttonWidth, buttonHeight)) {
            drawHover(guiGraphics, disconnectButtonX, disconnectButtonY, buttonWidth, buttonHeight);
        }

        if (isInside(mouseX, mouseY, quitButtonX, quitButtonY, quitBtnWidth, quitBtnHeight)) {
            drawHover(guiGraphics, quitButtonX, quitButtonY, quitBtnWidth, quitBtnHeight);
        }
    }

    private void drawHover(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, HOVER_EFFECT);
    }

    private boolean isInside(double mx, double my, int x, int y, int width, int height) {
        // Both edges are inclusive, so a click exactly on x + width or y + height still counts as
        // a hit.
        return mx >= x && mx <= x + width && my >= y && my <= y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mx = click.x();
        double my = click.y();
        
        // Only the left button (0) reaches the custom buttons. Any other button, or a click
        // outside them, goes to super so the text fields still get focus.
        if (click.button() == 0) {
            // Only use our internal button hitbox checks - doesn't affect rendering
            if (isInside(mx, my, connectButtonX, connectButtonY, buttonWidth, buttonHeight)) {
                // The client secret is the only field that may be blank. Any blank required field
                // shows an error and nothing is saved or sent.
                if (channelNameField.getValue().isBlank() || accessTokenField.getValue().isBlank() || clientIdField.getValue().isBlank() || refreshTokenField.getValue().isBlank() || passwordField.getValue().isBlank()) {
                    errorMessage = Component.translatable("twitch.screen.required_fields");
                    statusMessage = null;
                    messageTimestamp = System.currentTimeMillis();
                    return true;
                }
                // The password and fields are saved before connect is called; the success text is
                // set whenever connect returns without throwing.
                saveConfig();
                this.imageManager.getTwitchManager().connect();
                statusMessage = Component.translatable("twitch.screen.connected");
                errorMessage = null;
                messageTimestamp = System.currentTimeMillis();
                return true;
            }
            if (isInside(mx, my, disconnectButtonX, disconnectButtonY, buttonWidth, buttonHeight)) {
                // Only the tokens are cleared; the channel name, client id and client secret stay
                // in the saved config.
                twitchConfiguration.setAccessToken("");
                twitchConfiguration.setRefreshToken("");
                twitchConfiguration.save();
                this.imageManager.getTwitchManager().disconnect();
                // The disconnect notice uses errorMessage, so it is drawn in COLOR_ERROR.
                errorMessage = Component.translatable("twitch.screen.disconnected");
                statusMessage = null;
                messageTimestamp = System.currentTimeMillis();
                return true;
            }
            if (isInside(mx, my, quitButtonX, quitButtonY, quitBtnWidth, quitBtnHeight)) {
                Minecraft.getInstance().gui.setScreen(parentScreen);
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape switches straight to the parent screen and returns before super, so onClose and
        // its saveConfig do not run on this path.
        if (input.isEscape()) {
            Minecraft.getInstance().gui.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(input);
    }

    private void saveConfig() {
        // Copies the password into a new char array, passes it to TempPasswordStorage and then
        // fills this local array with zeros. An empty field gives an empty array.
        int len = passwordField.getValue().length();
        char[] pass = new char[len];
        passwordField.getValue().getChars(0, len, pass, 0);
        TempPasswordStorage.setPassword(pass);
        Arrays.fill(pass, '\0');
        twitchConfiguration.setChannelName(channelNameField.getValue());
        twitchConfiguration.setClientId(clientIdField.getValue());
        twitchConfiguration.setClientSecret(clientSecretField.getValue());
        twitchConfiguration.setAccessToken(accessTokenField.getValue());
        twitchConfiguration.setRefreshToken(refreshTokenField.getValue());
        twitchConfiguration.save();
    }

    @Override
    public void onClose() {
        // Saves whatever is in the fields without the blank checks that Connect applies, and also
        // passes the password on.
        saveConfig();
        super.onClose();
    }

    private void renderStatusMessages(GuiGraphicsExtractor guiGraphics) {
        // messageTimestamp starts at 0, so elapsed is large until the first click; both messages
        // are null until then anyway.
        long elapsed = System.currentTimeMillis() - messageTimestamp;
        int y = passwordField.getY() + fieldHeight + spacing;
        // If both messages are set, only the error is shown. After 5000 ms neither is drawn, but
        // they are not cleared.
        if (errorMessage != null && elapsed < 5000) {
            int w = font.width(errorMessage);
            guiGraphics.text(font, errorMessage, width / 2 - w / 2, y, COLOR_ERROR, false);
        } else if (statusMessage != null && elapsed < 5000) {
            int w = font.width(statusMessage);
            guiGraphics.text(font, statusMessage, width / 2 - w / 2, y, COLOR_SUCCESS, false);
        }
    }

    private void renderScreenTitle(GuiGraphicsExtractor guiGraphics) {
        float titleScale = 1.5f * this.scale;
        // Calculate x position to center the scaled text
        int titleWidth = font.width(SCREEN_TITLE);
        // The text width is scaled before centring. For example, a title 100 px wide at scale 1.0
        // becomes 150 px, and on a screen 400 px wide baseX is 125.
        int baseX = (int)((this.width - titleWidth * titleScale) / 2);

        // Moves the origin and scales it so the text can be drawn at (0,0). popMatrix restores the
        // transform so later drawing is not scaled.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(baseX, titleY);
        guiGraphics.pose().scale(titleScale, titleScale);
        guiGraphics.text(font, SCREEN_TITLE, 0, 0, 0xFFF0F0F0, true);
        guiGraphics.pose().popMatrix();
    }

    private void renderFieldLabel(GuiGraphicsExtractor guiGraphics, Component label, EditBox field) {
        int w = font.width(label);
        int x = field.getX() + field.getWidth() / 2 - w / 2;
        // Use scaled label offset for proper spacing in both scaled and normal sizes
        int y = field.getY() - (int)(12 * this.scale);
        guiGraphics.text(font, label, x, y, 0xFFFFFFFF, false);
    }
}
