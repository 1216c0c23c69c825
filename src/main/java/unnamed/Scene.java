package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.KeyListener;
import com.dorrenix.minifc.miniawt.PadListener;
import com.dorrenix.minifc.miniawt.PointerListener;

/**
 * A screen: the components (layouts and 3D views) loaded from a layout file, its settings, loaders
 * and input state. The desktop's loop calls update, updateTimer and tick, then paint.
 * The layout file format is described at the top of /gui/GameCanvas.properties.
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

    private GameSettings settings;
    private Hashtable fonts = new Hashtable();
    private Hashtable sounds = new Hashtable();

    public Scene() {
        screenWidth = Application.width;
        screenHeight = Application.height;
    }

    /** Reads a layout file into the settings and builds its components. */
    public final void loadLayout(String path, String name) {
        // The previous layout's settings are closed before they are replaced.
        if (settings != null) {
            settings.close();
        }
        settings = new GameSettings();
        settings.loadFile(path, name);
        // An include entry names one more file, read into the same settings.
        String include = settings.getString("include", null);
        if (include != null) {
            settings.read(path, include, true);
        }
        // Fonts are built from the settings, so cached ones would keep the old layout's sizes and
        // colours.
        fonts.clear();
        // Built aside and swapped in whole, so that a paint meanwhile sees the old screen or the new
        ObjectList list = new ObjectList(8, "Scene.components");
        String[] names = settings.getList("components");
        for (int i = 0; i < names.length; i++) {
            // Type "view" builds a 3D view; any other type, or none, builds a layout.
            list.add(settings.getString(names[i] + ".type", "layout").equals("view") ? (Object) loadView(names[i]) : loadGui(names[i]));
        }
        components = list;
    }

    private RenderTarget loadView(String n) {
        RenderTarget view = new RenderTarget(n, settings.getInt(n + ".x", 0), settings.getInt(n + ".y", 0),
                settings.getInt(n + ".width", screenWidth), settings.getInt(n + ".height", screenHeight));
        String[] models = settings.getList(n + ".models");
        for (int i = 0; i < models.length; i++) {
            // The file entry lists a path and a name. Fewer than two entries throws
            // ArrayIndexOutOfBoundsException.
            String[] file = settings.getList(models[i] + ".file");
            view.put(models[i], sceneLoader.load(file[0], file[1], settings.getFloat(models[i] + ".size", 1), imageLoader));
        }
        return view;
    }

    private GuiLayout loadGui(String n) {
        GuiLayout layout = new GuiLayout();
        layout.name = n;
        layout.x = settings.getInt(n + ".x", 0);
        layout.y = settings.getInt(n + ".y", 0);
        layout.width = settings.getInt(n + ".width", screenWidth);
        layout.height = settings.getInt(n + ".height", screenHeight);
        layout.visible = settings.getBoolean(n + ".visible", true);
        layout.background = settings.getInt(n + ".background", -1);
        String[] names = settings.getList(n + ".widgets");
        for (int i = 0; i < names.length; i++) {
            GuiWidget w = loadWidget(names[i]);
            w.owner = layout;
            layout.widgets.add(w);
        }
        layout.focus = layout.getWidget(settings.getString(n + ".focus", ""));
        return layout;
    }

    private GuiWidget loadWidget(String n) {
        GameSettings s = settings;
        GuiWidget w = new GuiWidget();
        w.name.setString(n);
        w.type = s.getString(key(n, "type"), "text");
        w.x = s.getInt(key(n, "x"), 0);
        w.y = s.getInt(key(n, "y"), 0);
        w.width = s.getInt(key(n, "width"), 0);
        w.height = s.getInt(key(n, "height"), 0);
        w.visible = s.getBoolean(key(n, "visible"), true);
        // Without a focusable entry, types button, option and edit are focusable, and the default
        // type text is not.
        w.focusable = s.getBoolean(key(n, "focusable"), "button option edit".indexOf(w.type) != -1);
        w.next = s.getString(key(n, "next"), null);
        w.setText(s.getString(key(n, "text"), ""));
        w.font = getFont(s.getString(key(n, "font"), "fontText"));
        // The colours are copied from the shared, cached font. A widget can then change its own
        // without changing the others.
        w.textColor = w.font.color;
        w.outlineColor = w.font.outlineColor;
        w.align = s.getInt(key(n, "align"), Graphics.HCENTER);
        w.options = s.getList(key(n, "options"));
        w.min = s.getInt(key(n, "min"), 0);
        // Without a selected entry, the first selection is min.
        w.selected = s.getInt(key(n, "selected"), w.min);
        String[] image = s.getList(key(n, "image"));
        // The image is loaded only when exactly two entries (path and name) are given. It is
        // scaled to the widget's size.
        if (image.length == 2) {
            w.image = imageLoader.load(image[0], image[1], false);
            w.image.scaleTo(w.width, w.height);
        }
        return w;
    }

    /** The key of attribute a of widget n: its own, or else the one of the entry n.like names. */
    private String key(String n, String a) {
        String like = settings.getString(n + ".like", null);
        // An attribute of n's own wins; only a missing one is looked up through n.like. For
        // example, with b.like = a and no b.x, key(b, x) gives a.x, and a chain of likes is
        // followed further.
        return like != null && settings.getString(n + "." + a, null) == null ? key(like, a) : n + "." + a;
    }

    /** Reads a text file of key = value lines into the settings (cleared first when clear). */
    public final void loadText(String path, String name, boolean clear) {
        // Without clear, the new lines add to the settings already loaded.
        if (settings == null || clear) {
            settings = new GameSettings();
        }
        settings.read(path, name, false);
    }

    public final GameSettings getSettings() {
        return settings;
    }

    /** A GuiLayout or RenderTarget by name, or null. */
    public final Object findComponent(String name) {
        ObjectList list = components;
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            // Components are only layouts or views; any other object fails the cast. name must not
            // be null.
            if (name.equals(c instanceof GuiLayout ? ((GuiLayout) c).name : ((RenderTarget) c).name)) {
                return c;
            }
        }
        return null;
    }

    /** A widget of any layout by name, or null. */
    public final GuiWidget findWidget(String name) {
        ObjectList list = components;
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            GuiWidget w = c instanceof GuiLayout ? ((GuiLayout) c).getWidget(name) : null;
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** The focus of the topmost visible layout that has one, or null. */
    public final GuiWidget getFocusedWidget() {
        GuiLayout layout = focusLayout();
        return layout == null ? null : layout.focus;
    }

    /** The topmost visible layout with a focus, or null. */
    final GuiLayout focusLayout() {
        ObjectList list = components;
        // Searched from the end, since the last component is painted on top.
        for (int i = list.size - 1; i >= 0; i--) {
            Object c = list.get(i);
            if (c instanceof GuiLayout && ((GuiLayout) c).visible && ((GuiLayout) c).focus != null) {
                return (GuiLayout) c;
            }
        }
        return null;
    }

    public final BitmapFont getFont(String name) {
        BitmapFont font = (BitmapFont) fonts.get(name);
        if (font == null) {
            // The colour defaults to white, and the outline defaults to the font's own colour.
            int color = settings.getInt(name + ".color", 0xffffff);
            font = new BitmapFont(settings.getInt(name + ".size", Font.SIZE_MEDIUM), settings.getInt(name + ".style", Font.STYLE_PLAIN),
                    color, settings.getInt(name + ".outline", color));
            fonts.put(name, font);
        }
        return font;
    }

    /** The sound the layout names so. */
    public final Sound loadSound(String name) {
        Sound sound = (Sound) sounds.get(name);
        if (sound == null) {
            String[] file = settings.getList(name + ".file");
            // Each sound is loaded once per name and shared from then on.
            sound = soundLoader.load(file[0], file[1], true);
            sounds.put(name, sound);
        }
        return sound;
    }

    /** Paints a progress bar with the text now. */
    public final void showProgress(String text, int percent) {
        Graphics g = Application.desktop.getScreenGraphics();
        // The bar is two thirds of the screen, centred. A 240 wide screen gives a 160 wide bar at
        // x 40.
        int barWidth = screenWidth * 2 / 3, barX = (screenWidth - barWidth) / 2, barY = screenHeight / 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x8090c0);
        g.drawRect(barX, barY, barWidth, 8);
        g.setColor(0xffc000);
        // The fill starts 2 pixels inside the frame. percent 0 to 100 covers 0 to barWidth - 3
        // pixels, so 50 on a 160 bar is 78.
        g.fillRect(barX + 2, barY + 2, (barWidth - 3) * percent / 100, 5);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, screenWidth / 2, barY - 4, Graphics.HCENTER | Graphics.BOTTOM);
        // Flushed here because this paints outside the loop's paint, for example while loading.
        Application.desktop.flushGraphics();
    }

    /** Paints the scene now. */
    public final void refreshDisplay() {
        Application.desktop.repaintNow();
    }

    /** Leaves a message box back to play: input is accepted again. */
    public final void exitToMenu() {
        acceptingInput = true;
    }

    /** Stops updating the scene; it is still painted and takes pad events. */
    public final void endMission() {
        ended = true;
    }

    public void dispose() {
        releaseComponents();
        soundLoader.clear();
        sounds.clear();
        fonts.clear();
        if (settings != null) {
            settings.close();
        }
        settings = null;
    }

    /** Releases the views and the widget images of the components. */
    final void releaseComponents() {
        // Components other than views are taken to be layouts.
        ObjectList list = components;
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            if (c instanceof RenderTarget) {
                ((RenderTarget) c).release();
                continue;
            }
            ObjectList widgets = ((GuiLayout) c).widgets;
            for (int j = 0; j < widgets.size; j++) {
                GuiWidget w = (GuiWidget) widgets.get(j);
                if (w.image != null) {
                    imageLoader.release(w.image);
                    w.image = null;
                }
            }
        }
    }

    public void update(float dt) { }
    public void updateTimer(float dt) { }
    /** Called at the loop's fixed step. */
    public void tick(float dt) { }
    public void onAccelerometer(int x, int y) { }

    public void paint(Graphics g, float dt) {
        ObjectList list = components;
        // Screens without a full view in front are painted on black
        if (list.size == 0 || !(list.get(0) instanceof RenderTarget) || !((RenderTarget) list.get(0)).enabled) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            if (c instanceof RenderTarget) {
                if (((RenderTarget) c).enabled) {
                    ((RenderTarget) c).paint(g, dt);
                }
            } else if (((GuiLayout) c).visible) {
                ((GuiLayout) c).paint(g);
            }
        }
    }

    /**
     * Play keys: directions are held in inputFlags (and the press is the pendingInput) while input
     * is accepted; over a layout shown above another with a focus (a message box) LEFT/RIGHT move
     * its focus; star and pound move the focus of the top layout; fire presses the focus.
     */
    public void keyPressed(int keyCode, int gameAction) {
        GuiLayout top = null;
        boolean over = false;
        ObjectList list = components;
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            // The last visible layout with a focus wins. over is set only when another such layout
            // lies below it.
            if (c instanceof GuiLayout && ((GuiLayout) c).visible && ((GuiLayout) c).focus != null) {
                over = top != null;
                top = (GuiLayout) c;
            }
        }
        // Fire and key 5 are handled before everything else, so they never enter pendingInput or
        // inputFlags.
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            pressFocus();
        } else if ((keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) && top != null) {
            top.moveFocus(keyCode == Canvas.KEY_POUND ? 1 : -1);
        } else if (over && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
            top.moveFocus(gameAction == Canvas.RIGHT ? 1 : -1);
        } else if (acceptingInput && flag(gameAction) != 0) {
            pendingInput = gameAction;
            inputFlags |= flag(gameAction);
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
        // A release clears its flag even while input is not accepted, so a direction held
        // meanwhile is not left set.
        inputFlags &= ~flag(gameAction);
    }

    private static int flag(int gameAction) {
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            default: return 0;
        }
    }

    /** A tap on a focusable widget focuses and presses it. */
    public void pointerPressed(int x, int y) {
        if (focusAt(x, y)) {
            pressFocus();
        }
    }

    public void pointerReleased(int x, int y) { }

    /** Moves the focus to the focusable widget at x, y of the topmost layout there; false when none. */
    final boolean focusAt(int x, int y) {
        ObjectList list = components;
        for (int i = list.size - 1; i >= 0; i--) {
            Object c = list.get(i);
            // Hidden or disabled layouts take no taps. The search goes on to the layouts below
            // them.
            GuiLayout layout = c instanceof GuiLayout && ((GuiLayout) c).visible && ((GuiLayout) c).enabled ? (GuiLayout) c : null;
            GuiWidget w = layout == null ? null : layout.widgetAt(x, y);
            if (w != null && w.focusable) {
                GuiWidget old = layout.focus;
                layout.focus = w;
                // The listener hears only of a real change. Tapping the widget already focused
                // just presses it again.
                if (old != w && layout.widgetListener != null) {
                    layout.widgetListener.onFocusChanged(old, w);
                }
                return true;
            }
        }
        return false;
    }

    /** Presses the focused widget: the scene, as a PadListener, gets event 1. */
    void pressFocus() {
        // Nothing happens without a focus, or when this scene is not a PadListener.
        if (getFocusedWidget() != null && this instanceof PadListener) {
            ((PadListener) this).onPadEvent(1);
        }
    }
}
