/*
 * Checks both bordered and compiled saving by reading the files back: style 1 through NinePatch's
 * own border reader, style 2 through the platform decoder. The sample has two x regions, one y
 * region and margins of 5.
 */
package me.brasanor.android.ninepatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinePatchTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NinePatch sample() throws Exception {
        return TestImages.reopen(TestImages.sample(mFolder.getRoot()));
    }

    /**
     * Style 1 writes the bordered .9.png, so reopening reads back the marks createBordered drew.
     */
    private NinePatch saveAndOpen(NinePatch np) throws Exception {
        File f = mFolder.newFile();
        np.saveToFile(f, 1);
        return TestImages.reopen(f);
    }

    @Test
    public void ninePatchFileOpensAgainAsSaved() throws Exception {
        NinePatch np = sample();
        // Regions touching the right and top edges, with a left margin of 0, check that marks
        // reach the first and last border pixels.
        np.mXRegions.add(np.new Region(true, 80, 89));
        np.mYRegions.addFirst(np.new Region(false, 0, 3));
        np.mMargins.set(0, 2, 30, 50);

        NinePatch back = saveAndOpen(np);
        assertEquals(90, back.getWidth());
        // The bottom-right pixel must still be image colour, so stripping the border lost no row
        // or column.
        assertEquals(TestImages.COLOR, back.mImage.getPixel(89, 59));
        assertEquals(3, back.mXRegions.size());
        assertEquals(80, back.mXRegions.getLast().mLowerBound);
        assertEquals(89, back.mXRegions.getLast().mUpperBound);
        assertEquals(0, back.mYRegions.getFirst().mLowerBound);
        assertEquals(3, back.mYRegions.getFirst().mUpperBound);
        assertEquals(new Rect(0, 2, 30, 50), back.mMargins);

        // Without margins no bottom or right marks are written, and the constructor then leaves
        // mMarginsSet false.
        np.unsetMargins();
        assertTrue(saveAndOpen(np).areMarginsUnset());
    }

    @Test
    public void compiledFileIsANinePatchForAndroid() throws Exception {
        File f = mFolder.newFile();
        sample().saveToFile(f, 2);
        Rect padding = new Rect();
        InputStream in = new FileInputStream(f);
        Bitmap image = BitmapFactory.decodeStream(in, padding, null);
        in.close();

        assertEquals(90, image.getWidth());
        // The margins of 5 come back as the decoder's padding.
        assertEquals(new Rect(5, 5, 5, 5), padding);
        byte[] chunk = image.getNinePatchChunk();
        assertTrue(android.graphics.NinePatch.isNinePatchChunk(chunk));
        // As the decoder hands it on: 4 x divs, 2 y divs, 5 x 3 patches, in device order
        assertEquals(4, chunk[1]);
        assertEquals(2, chunk[2]);
        assertEquals(15, chunk[3]);
        // divs.getInt(4) is the x div offset; the y divs follow straight after, so six ints are
        // read from there.
        ByteBuffer divs = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        // Divs hold exclusive upper bounds: 10..19 and 60..69 give 10, 20, 60, 70, and 20..39
        // gives 20, 40.
        int[] expected = {10, 20, 60, 70, 20, 40};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], divs.getInt(divs.getInt(4) + 4 * i));
        }
    }
}
