/*
 * Turns an image resource from the jar into a Texture of ARGB frames. load builds the key, answers
 * from the Hashtable when caching is asked for, and otherwise decodes through lcdui Image for any
 * name not ending in .gif, or through readGif, which copies the stream into data and walks it with
 * pos via readShort, readColorTable and readBlocks, passing each frame's code stream to the static
 * decodeLzw. Since data and pos are fields, one loader decodes one GIF at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar as Textures: PNG and JPEG through lcdui, GIF decoded here so that an
 * animated GIF gives one frame each. With cache set, a second load of the same file shares it.
 */
public final class ImageLoader {
    /**
     * Interlaced GIF rows come in four passes that start at these rows and advance by these steps;
     * for a 5-row image the stored rows land on rows 0, 4, 2, 1, 3.
     */
    private static final int[] PASS_START = {0, 4, 2, 1}, PASS_STEP = {8, 8, 4, 2};

    private final Hashtable cache = new Hashtable();
    private byte[] data;
    private int pos;

    public final Texture load(String path, String name, boolean cache) {
        // A relative name would resolve against this class's package, so the path is made absolute
        // from the jar root.
        if (path.charAt(0) != '/') path = "/".concat(path);
        // name is appended as is, so path must end with a separator for a file inside that folder.
        String key = path.concat(name);
        Texture texture = cache ? (Texture) this.cache.get(key) : null;
        if (texture != null) return texture;
        InputStream in = getClass().getResourceAsStream(key);
        if (in == null) {
            // Missing placeholder art must not stop the game
            System.out.println("Image not found: ".concat(key));
            // The 1x1 texture is still named and, with cache set, cached, so a later load of this
            // key does not search the jar again.
            texture = new Texture(1, 1, false);
        } else {
            try {
                if (key.toLowerCase().endsWith(".gif")) {
                    texture = readGif(in);
                } else {
                    Image img = Image.createImage(in);
                    int w = img.getWidth(), h = img.getHeight();
                    FrameOutput frame = new FrameOutput(new int[w * h], w, h, key.toLowerCase().endsWith(".png"));
                    img.getRGB(frame.pixels, 0, w, 0, 0, w, h);
                    frame.image = img;
                    texture = new Texture(null, new FrameOutput[] {frame}, null);
                }
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(key.concat(": ").concat(e.toString()));
            }
        }
        texture.name = key;
        if (cache) this.cache.put(key, texture);
        return texture;
    }

    public final void release(Texture texture) {
        // Removes the entry only when the cached one is this very object, so releasing an uncached
        // texture with the same key leaves the cached one alone.
        if (cache.get(texture.name) == texture) cache.remove(texture.name);
        texture.dispose();
    }

    private int readShort() {
        pos += 2;
        return (data[pos - 2] & 0xFF) | (data[pos - 1] & 0xFF) << 8;
    }

    private int[] readColorTable(int flags) {
        // The low three flag bits n give 2 << n entries, 2 to 256; each is three bytes R, G, B
        // made opaque.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++, pos += 3) {
            table[i] = 0xFF000000 | (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF);
        }
        return table;
    }

    /** Joins the data sub-blocks that start at pos into one array. */
    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sub-block is a length byte and that many bytes; a zero length ends the run and pos
        // is left just after it.
        for (int n; (n = data[pos++] & 0xFF) != 0; pos += n) out.write(data, pos, n);
        return out.toByteArray();
    }

    /** Decodes every frame of a GIF87a/89a onto a canvas that keeps the previous frame. */
    private Texture readGif(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
        data = bytes.toByteArray();
        pos = 6;
        int width = readShort(), height = readShort(), flags = data[pos];
        pos += 3;
        int[] globalTable = (flags & 0x80) != 0 ? readColorTable(flags) : null;
        // The canvas persists across frames, so a frame changes only its own rectangle and its
        // non-transparent pixels; the earlier picture shows through elsewhere.
        int[] canvas = new int[width * height];
        Vector frames = new Vector();
        Vector delays = new Vector();
        int transparent = -1, delay = 0;
        // Any block other than an extension is read as an image descriptor, until the 0x3B
        // trailer.
        for (int block; (block = data[pos++] & 0xFF) != 0x3B;) {
            if (block == 0x21) {
                if ((data[pos++] & 0xFF) == 0xF9) {
                    byte[] control = readBlocks();
                    // Delay is in hundredths of a second, little endian: bytes 0x0A, 0x00 give 10,
                    // stored as 0.1 below.
                    delay = (control[1] & 0xFF) | (control[2] & 0xFF) << 8;
                    // The transparent index counts only when bit 0 of the packed byte is set; -1
                    // never equals an index from 0 to 255.
                    transparent = (control[0] & 1) != 0 ? control[3] & 0xFF : -1;
                } else {
                    readBlocks();
                }
                continue;
            }
            int left = readShort(), top = readShort(), w = readShort(), h = readShort();
            flags = data[pos++];
            int[] table = (flags & 0x80) != 0 ? readColorTable(flags) : globalTable;
            int codeSize = data[pos++];
            // Exactly w * h indices come back; any the code stream does not reach stay 0.
            byte[] indices = decodeLzw(readBlocks(), codeSize, w * h);
            int pass = 0, next = 0;
            for (int r = 0; r < h; r++) {
                int row = r;
                if ((flags & 0x40) != 0) {
                    row = next;
                    next += PASS_STEP[pass];
                    while (next >= h && pass < 3) next = PASS_START[++pass];
                }
                int dst = (top + row) * width + left;
                for (int x = 0, src = r * w; x < w; x++, src++) {
                    int index = indices[src] & 0xFF;
                    if (index != transparent) canvas[dst + x] = table[index];
                }
            }
            int[] pixels = new int[canvas.length];
            System.arraycopy(canvas, 0, pixels, 0, pixels.length);
            FrameOutput frame = new FrameOutput(pixels, width, height, true);
            frame.updateImage();
            frames.addElement(frame);
            delays.addElement(new Float(delay / 100f));
            transparent = -1;
            delay = 0;
        }
        data = null;
        FrameOutput[] frameArray = new FrameOutput[frames.size()];
        float[] delayArray = new float[frameArray.length];
        for (int i = 0; i < frameArray.length; i++) {
            frameArray[i] = (FrameOutput) frames.elementAt(i);
            delayArray[i] = ((Float) delays.elementAt(i)).floatValue();
        }
        return new Texture(null, frameArray, delayArray);
    }

    /** Variable-length LZW as GIF uses it; codes are read least significant bit first. */
    private static byte[] decodeLzw(byte[] in, int minSize, int count) {
        byte[] out = new byte[count];
        // A code above clear stands for the string of prefix[code] followed by suffix[code]; codes
        // below clear are single bytes. Twelve-bit codes cap the table at 4096.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        // With minSize 8: clear is 256, end is 257, the first free code is 258 and codes start 9
        // bits wide.
        int clear = 1 << minSize, size = minSize + 1, available = clear + 2, old = -1, first = 0;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int bits = 0, bitCount = 0, inPos = 0, n = 0;
        while (n < count) {
            while (bitCount < size && inPos < in.length) {
                bits |= (in[inPos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            if (bitCount < size) break;
            int code = bits & ((1 << size) - 1);
            bits >>>= size;
            bitCount -= size;
            if (code == clear) {
                size = minSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) break;
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int current = code, sp = 0;
            // A code not yet in the table means old's string followed by its first byte, kept in
            // first; pushing that byte first makes it come out last.
            if (code >= available) {
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code > clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[sp++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available++] = (byte) first;
                // Width grows once the next free code needs another bit: when available reaches
                // 512, 9-bit codes become 10-bit.
                if (available == 1 << size && size < 12) size++;
            }
            old = current;
            while (sp > 0 && n < count) out[n++] = stack[--sp];
        }
        return out;
    }
}
