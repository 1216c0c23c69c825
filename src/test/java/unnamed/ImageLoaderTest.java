package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import com.dorrenix.supergstuntjava.Phone;

/**
 * The animated menu movie: every GIF frame is decoded over the previous one, and update() steps
 * the frames by their delays, telling the listener, until the last frame when it does not loop.
 */
public class ImageLoaderTest {
    @Test
    public void animatedGifStepsToItsLastFrame() {
        Phone.device();
        // A folder without a leading slash still gives a name rooted at "/".
        Texture movie = new ImageLoader().load("gui/", "movie0.gif", false);
        assertEquals("/gui/movie0.gif", movie.name);
        assertEquals(3, movie.frameCount);
        // Frame 0 fills the 8x8 canvas; frames 1 and 2 paint 4x4 squares over what came before
        int background = movie.frames[0].pixels[0];
        int square = movie.frames[1].pixels[0];
        // Both colours are fully opaque.
        assertEquals(0xFF000000, background & 0xFF000000);
        assertEquals(0xFF000000, square & 0xFF000000);
        // Pixel 63 is the last of 8x8; frame 1's square leaves it alone, frame 2's square covers
        // it while pixel 0 keeps frame 1's colour.
        assertEquals(background, movie.frames[0].pixels[63]);
        assertEquals(background, movie.frames[1].pixels[63]);
        assertEquals(square, movie.frames[2].pixels[0]);
        assertEquals(square, movie.frames[2].pixels[63]);

        final Vector shown = new Vector();
        movie.listener = new MovieListener() {
            public void onMovieFrame(Texture m, int currentFrame) {
                shown.addElement(new Integer(currentFrame));
            }
        };
        movie.loop = false;
        movie.setFrame(0);
        // The first update reports frame 0; 0.11 s in all passes its delay and reaches frame 1.
        movie.update(0.05f);
        assertEquals(1, shown.size());
        movie.update(0.06f);
        assertEquals(2, shown.size());
        assertSame(movie.frames[1], movie.getFrame());
        // Without looping, further updates stay on frame 2 and do not report it again.
        movie.update(1f);
        movie.update(1f);
        assertEquals("[0, 1, 2]", shown.toString());
        assertSame(movie.frames[2], movie.getFrame());
    }
}
