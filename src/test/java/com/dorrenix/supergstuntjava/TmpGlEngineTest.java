package com.dorrenix.supergstuntjava;

import org.junit.Test;

public class TmpGlEngineTest {
    @Test public void run() throws Exception {
        String eng = System.getProperty("eng", "engine=2");
        App app = Phone.start(eng);
        Phone.stopLoop();
        app.startGame(0, 0, "x");
        javax.microedition.khronos.opengles.GL10Impl.resetCounters();
        javax.microedition.m3g.Graphics3D.resetCounters();
        Phone.frames(60, 0.04f);
        System.err.println("GLCHK " + eng + " draws=" + javax.microedition.khronos.opengles.GL10Impl.drawCalls
            + " tris=" + javax.microedition.khronos.opengles.GL10Impl.trianglesDrawn
            + " m3g=" + javax.microedition.m3g.Graphics3D.renderCalls + " m3gTris=" + javax.microedition.m3g.Graphics3D.trianglesRendered
            + " swaps=" + javax.microedition.khronos.egl.EGLImpl.swapCount
            + " groups=" + app.flight.mainScene.renderer.groupCount + " faces=" + app.flight.mainScene.renderer.faceCount);
    }
}
