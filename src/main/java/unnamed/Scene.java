package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.KeyListener;
import com.dorrenix.minifc.miniawt.PointerListener;

/**
 * A screen: the components (layouts and 3D views) loaded from a layout file, its settings, loaders
 * and input state. The desktop's loop calls update, updateTimer and tick, then paint.
 */
public class Scene {
    public boolean dirty;
    /** One key press (a game action) waiting for the next update. */
    public int pendingInput;
    /** Held directions: 1 up, 2 down, 4 left, 8 right. */
    public int inputFlags;
    public boolean acceptingInput = true;
    /** Set by endMission: the loop no longer updates the scene, it only paints it. */
    public boolean ended;
    public int screenWidth, screenHeight;
    public ImageLoader imageLoader = new ImageLoader();
    public ModelLoader sceneLoader = new ModelLoader();
    public SoundLoader soundLoader = new SoundLoader();
    public FrameTimer frameTimer = new FrameTimer();
    public PointerListener pointerListener;
    public KeyListener keyListener;
    /** GuiLayouts and RenderTargets in paint order. */
    public ObjectList components = new ObjectList(8, "Scene.components");

    /** Reads a layout file into the settings and builds its components. */
    public final void loadLayout(String path, String name) { }
    /** Reads a text file of key = value lines into the settings (cleared first when clear). */
    public final void loadText(String path, String name, boolean clear) { }
    public final GameSettings getSettings() { return null; }
    /** A GuiLayout or RenderTarget by name, or null. */
    public final Object findComponent(String name) { return null; }
    /** A widget of any layout by name, or null. */
    public final GuiWidget findWidget(String name) { return null; }
    /** The focus of the topmost visible layout that has one, or null. */
    public final GuiWidget getFocusedWidget() { return null; }
    public final BitmapFont getFont(String name) { return null; }
    /** The sound the layout names so. */
    public final Sound loadSound(String name) { return null; }
    /** Paints a progress bar with the text now. */
    public final void showProgress(String text, int percent) { }
    /** Paints the scene now. */
    public final void refreshDisplay() { }
    /** Leaves a message box back to play: input is accepted again. */
    public final void exitToMenu() { }
    /** Stops updating the scene; it is still painted and takes pad events. */
    public final void endMission() { }
    public void dispose() { }

    public void update(float dt) { }
    public void updateTimer(float dt) { }
    /** Called at the loop's fixed step. */
    public void tick(float dt) { }
    public void onAccelerometer(int x, int y) { }
    public void paint(Graphics g, float dt) { }

    public void keyPressed(int keyCode, int gameAction) { }
    public void keyReleased(int keyCode, int gameAction) { }
    public void pointerPressed(int x, int y) { }
    public void pointerReleased(int x, int y) { }
}
