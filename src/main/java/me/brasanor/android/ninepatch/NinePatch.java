package me.brasanor.android.ninepatch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * An image with its stretch regions and margins. All indices are pixels of mImage, which never
 * holds the 1-pixel border of a .9.png.
 */
public class NinePatch {

    /**
     * A stretch region, from mLowerBound to mUpperBound inclusive. Horizontal regions lie on the x
     * axis (the top row of a .9.png), vertical ones on the y axis (the left column).
     */
    public class Region {
        boolean mIsHorizontal;
        int mLowerBound;
        int mUpperBound;

        public Region(boolean horizontal, int lower, int upper) {
            mIsHorizontal = horizontal;
            mLowerBound = lower;
            mUpperBound = upper;
        }

        /**
         * Length of this region's axis in pixels.
         */
        public int getMax() {
            return mIsHorizontal ? getWidth() : getHeight();
        }
    }

    /**
     * Colour of the marks in the border of a .9.png.
     */
    private static final int MARK = Color.BLACK;
    /**
     * Res_png_9patch's colour for a patch that is not one solid colour.
     */
    private static final int NO_COLOR = 1;

    Bitmap mImage;
    final LinkedList<Region> mXRegions = new LinkedList<Region>();
    final LinkedList<Region> mYRegions = new LinkedList<Region>();
    /**
     * Each margin is an inset from its own edge. Only meaningful while mMarginsSet.
     */
    final Rect mMargins = new Rect();
    boolean mMarginsSet = false;

    /**
     * With is9Patch the image's border is read into regions and margins and stripped.
     */
    public NinePatch(Bitmap image, boolean is9Patch) {
        if (!is9Patch) {
            mImage = image;
            return;
        }
        // Inner size; the image needs at least 3 pixels on each side for createBitmap to accept
        // it.
        int w = image.getWidth() - 2;
        int h = image.getHeight() - 2;
        mImage = Bitmap.createBitmap(image, 1, 1, w, h);

        int[] top = new int[w], left = new int[h], bottom = new int[w], right = new int[h];
        // Read from x 1 so index 0 matches x 0 of mImage; the bottom row is y h + 1.
        image.getPixels(top, 0, w, 1, 0, w, 1);
        image.getPixels(bottom, 0, w, 1, h + 1, w, 1);
        image.getPixels(left, 0, 1, 0, 1, 1, h);
        image.getPixels(right, 0, 1, w + 1, 1, 1, h);

        // Each run of marks becomes one region: border x 11..20 gives 10..19.
        readRegions(top, true, mXRegions);
        readRegions(left, false, mYRegions);
        int[] x = findRun(bottom), y = findRun(right);
        // Margins exist only when the bottom or right border has a mark; an unmarked axis keeps
        // inset 0.
        if (x != null || y != null) {
            resetMargins();
            if (x != null) {
                mMargins.left = x[0];
                // Width 90 with the last mark at 84 gives 90 - 1 - 84 = 5.
                mMargins.right = w - 1 - x[1];
            }
            if (y != null) {
                mMargins.top = y[0];
                mMargins.bottom = h - 1 - y[1];
            }
        }
    }

    private void readRegions(int[] line, boolean horizontal, LinkedList<Region> regions) {
        for (int i = 0; i < line.length; i++) {
            // Only opaque black counts; semi-transparent black is unmarked.
            if (line[i] == MARK) {
                int start = i;
                while (i + 1 < line.length && line[i + 1] == MARK) {
                    i++;
                }
                regions.add(new Region(horizontal, start, i));
            }
        }
    }

    /**
     * First and last marked pixel of a line, or null when none is marked.
     */
    private static int[] findRun(int[] line) {
        // Gaps between marks are ignored; only the first and last count.
        int first = -1, last = -1;
        for (int i = 0; i < line.length; i++) {
            if (line[i] == MARK) {
                if (first == -1) {
                    first = i;
                }
                last = i;
            }
        }
        return first == -1 ? null : new int[] {first, last};
    }

    public int getWidth() {
        return mImage.getWidth();
    }

    public int getHeight() {
        return mImage.getHeight();
    }

    public void resetMargins() {
        mMargins.set(0, 0, 0, 0);
        mMarginsSet = true;
    }

    public void unsetMargins() {
        mMarginsSet = false;
    }

    public boolean areMarginsUnset() {
        return !mMarginsSet;
    }

    /**
     * True when no pixel is left between the margins on either axis.
     */
    public boolean areMarginsOverlapped() {
        // Width 90 with insets 15 and 75 is overlapped: 15 + 75 >= 90.
        return mMargins.left + mMargins.right >= getWidth()
                || mMargins.top + mMargins.bottom >= getHeight();
    }

    /**
     * The box inside the margins as image points: left x, top y, right x, bottom y.
     */
    public float[] getMarginsAsPoints() {
        // Inclusive ends: width 90 with insets of 5 gives x 5 to 84.
        return new float[] {
                mMargins.left, mMargins.top,
                getWidth() - 1 - mMargins.right, getHeight() - 1 - mMargins.bottom
        };
    }

    /**
     * Save styles: 0 writes the plain image, 1 the .9.png with its border and 2 the compiled form
     * with an npTc chunk.
     */
    public void saveToFile(File file, int saveStyle) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            switch (saveStyle) {
                case 1:
                    writePng(createBordered(), out);
                    break;
                case 2:
                    // The chunk goes inside the PNG stream, so the image is encoded to memory
                    // first.
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    writePng(mImage, png);
                    out.write(insertChunk(png.toByteArray(), "npTc", createChunk()));
                    break;
                default:
                    writePng(mImage, out);
                    break;
            }
        } finally {
            out.close();
        }
    }

    private static void writePng(Bitmap bitmap, OutputStream out) throws IOException {
        // compress reports failure by returning false, not by throwing.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new IOException("Unable to encode image.");
        }
    }

    /**
     * The image inside a transparent 1-pixel border marked with the regions and margins.
     */
    private Bitmap createBordered() {
        int w = getWidth(), h = getHeight();
        Bitmap b = Bitmap.createBitmap(w + 2, h + 2, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[w * h];
        mImage.getPixels(pixels, 0, w, 0, 0, w, h);
        b.setPixels(pixels, 0, w, 1, 1, w, h);
        for (Region r : mXRegions) {
            for (int i = r.mLowerBound; i <= r.mUpperBound; i++) {
                // + 1 moves image indices past the border column.
                b.setPixel(i + 1, 0, MARK);
            }
        }
        for (Region r : mYRegions) {
            for (int i = r.mLowerBound; i <= r.mUpperBound; i++) {
                b.setPixel(0, i + 1, MARK);
            }
        }
        if (mMarginsSet) {
            float[] box = getMarginsAsPoints();
            for (int i = (int) box[0]; i <= box[2]; i++) {
                b.setPixel(i + 1, h + 1, MARK);
            }
            for (int i = (int) box[1]; i <= box[3]; i++) {
                b.setPixel(w + 1, i + 1, MARK);
            }
        }
        return b;
    }

    /**
     * The serialized Res_png_9patch as aapt writes it: the divs, padding and colours big-endian,
     * the three offsets in the little-endian order the decoder reads them in place.
     */
    private byte[] createChunk() {
        // Two divs per region, its start and its end past the last pixel; the counts are single
        // bytes.
        int xDivs = mXRegions.size() * 2, yDivs = mYRegions.size() * 2;
        int colors = countPatches(mXRegions, getWidth()) * countPatches(mYRegions, getHeight());
        // 32-byte header, then 4 bytes per div and colour: 2 x regions, 1 y region and 15 patches
        // give 32 + 4 * 21 = 116.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs + yDivs + colors));
        chunk.put((byte) 0).put((byte) xDivs).put((byte) yDivs).put((byte) colors);
        chunk.order(ByteOrder.LITTLE_ENDIAN).putInt(32).putInt(32 + 4 * xDivs);
        chunk.order(ByteOrder.BIG_ENDIAN);
        if (mMarginsSet) {
            // Res_png_9patch orders padding left, right, top, bottom.
            chunk.putInt(mMargins.left).putInt(mMargins.right)
                    .putInt(mMargins.top).putInt(mMargins.bottom);
        } else {
            chunk.putInt(0).putInt(0).putInt(0).putInt(0);
        }
        chunk.order(ByteOrder.LITTLE_ENDIAN).putInt(32 + 4 * (xDivs + yDivs));
        chunk.order(ByteOrder.BIG_ENDIAN);
        for (Region r : mXRegions) {
            // Ends are exclusive: region 10..19 writes 10 and 20.
            chunk.putInt(r.mLowerBound).putInt(r.mUpperBound + 1);
        }
        for (Region r : mYRegions) {
            chunk.putInt(r.mLowerBound).putInt(r.mUpperBound + 1);
        }
        for (int i = 0; i < colors; i++) {
            chunk.putInt(NO_COLOR);
        }
        return chunk.array();
    }

    /**
     * Number of patches the regions cut an axis of the given length into.
     */
    private static int countPatches(LinkedList<Region> regions, int length) {
        if (regions.isEmpty()) {
            return 1;
        }
        // n regions cut 2n + 1 patches, one fewer for a region on either end: 10..19 and 60..69
        // over 90 give 5. The regions must be in order.
        int patches = regions.size() * 2 + 1;
        if (regions.getFirst().mLowerBound == 0) {
            patches--;
        }
        if (regions.getLast().mUpperBound + 1 == length) {
            patches--;
        }
        return patches;
    }

    /**
     * Puts a chunk into a PNG stream before its first IDAT chunk.
     */
    private static byte[] insertChunk(byte[] png, String type, byte[] data) {
        // Skips the 8-byte signature; the stream must hold an IDAT chunk for the loop to end.
        int pos = 8;
        while (!new String(png, pos + 4, 4).equals("IDAT")) {
            // A chunk is a big-endian length, the type, the data and a CRC, 12 bytes plus its
            // data.
            pos += 12 + ByteBuffer.wrap(png, pos, 4).getInt();
        }
        ByteBuffer out = ByteBuffer.allocate(png.length + 12 + data.length);
        out.put(png, 0, pos);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        out.putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue());
        out.put(png, pos, png.length - pos);
        return out.array();
    }
}
