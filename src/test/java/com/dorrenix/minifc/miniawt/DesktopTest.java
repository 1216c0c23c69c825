/*
 * Tests Desktop against a Scene subclass that only counts and logs its calls: frame timing, key
 * and on-screen pad input passed to the scene, and Sound state changes when no audio plays. setUp
 * calls Phone.device() before it makes the Desktop, stores it as Application.desktop and then sets
 * the scene on it.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.dorrenix.supergstuntjava.Phone;

import unnamed.Scene;
import unnamed.Sound;
import unnamed.SoundEffects;

public class DesktopTest {
    /** The real Scene, recording what the desktop calls. */
    static final class Recorder extends Scene {
        int updates, ticks, redraws;
        StringBuffer events = new StringBuffer();
        public void update(float dt) { updates++; }
        public void tick(float dt) { ticks++; }
        public void keyPressed(int code, int action) { events.append("+").append(action); }
        public void keyReleased(int code, int action) { events.append("-").append(action); }
        public void pointerPressed(int x, int y) { events.append("p").append(x); }
    }

    private Desktop desktop;
    private Recorder scene;

    @Before
    public void setUp() {
        // Runs before the Desktop is built.
        Phone.device();
        desktop = Application.desktop = new Desktop();
        scene = new Recorder();
        desktop.setScene(scene);
    }

    @Test
    public void loopTicksAtTheFixedStepAndStopsUpdatingAnEndedScene() {
        // With the 0.5 s step that these counts imply, 1.2 s gives two ticks and leaves 0.2 s.
        desktop.frame(1.2f);
        assertEquals(2, scene.ticks);
        // 0.2 s was left over
        desktop.frame(0.3f);
        // Adding 0.3 s to the 0.2 s left over fills exactly one more step; update still runs once
        // per frame, so two frames give two updates.
        assertEquals(3, scene.ticks);
        assertEquals(2, scene.updates);
        // Once the scene is ended, a full second adds neither ticks nor updates.
        scene.ended = true;
        desktop.frame(1f);
        assertEquals(3, scene.ticks);
        assertEquals(2, scene.updates);
    }

    @Test
    public void keysAndPadTapsReachTheScene() {
        scene.keyListener = new KeyListener() {
            public void requestRedraw() { scene.redraws++; }
        };
        // The scene logs the game action, not the raw key code, and the key listener asks for one
        // redraw.
        desktop.keyPressed(desktop.getKeyCode(Canvas.UP));
        assertEquals("+" + Canvas.UP, scene.events.toString());
        assertEquals(1, scene.redraws);

        desktop.configurePad(0, 0, 0, 20, 0x1f);
        VirtualTPad pad = desktop.getTPad();
        VirtualTPad left = pad.buttons(2);
        scene.events.setLength(0);
        // Adding the button's offset to the pad's, plus 5, puts the press inside the left button.
        desktop.pointerPressed(pad.posX + left.posX + 5, pad.posY + left.posY + 5);
        // The release belongs to the pressed button even off the pad
        desktop.pointerReleased(0, 0);
        // A press away from the pad reaches the scene as a pointer event with its x.
        desktop.pointerPressed(3, 0);
        assertEquals("+" + Canvas.LEFT + "-" + Canvas.LEFT + "p3", scene.events.toString());
    }

    @Test
    public void soundStateFollowsPlayAndStopWithoutAudio() {
        SoundEffects speaker = new SoundEffects();
        Sound sound = new Sound("/sounds/", "missing.wav");
        speaker.playLoop(sound);
        // state reads 2 after playLoop and resume, and 1 after pause and stopAll.
        assertEquals(2, sound.state);
        speaker.pause();
        assertEquals(1, sound.state);
        speaker.resume();
        assertEquals(2, sound.state);
        speaker.stopAll();
        assertEquals(1, sound.state);
        // setEnabled is static, so it is switched back on before the assert to keep later tests
        // from running with sound off.
        SoundEffects.setEnabled(false);
        speaker.play(sound);
        SoundEffects.setEnabled(true);
        assertEquals(1, sound.state);
    }
}
